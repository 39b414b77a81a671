/*
 * Applies a server delta of dialing entries to local storage. An item whose "action" is "delete"
 * removes the stored Dialing with that id at once, and every other item is built into a Dialing
 * and collected for one Dialing.saveAll call after the loop. A missing key throws JSONException
 * before saveAll runs, so earlier deletes stay applied and nothing new is saved.
 */
package ru.selbedex.mid.service.request;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.selbedex.mid.db.model.Dialing;

public class DialingResponse {

    public void synchronize(JSONArray response) throws JSONException {
        ArrayList<Dialing> dialings = new ArrayList<>();
        for (int i = 0; i < response.length(); i++) {
            JSONObject jsonObject = response.getJSONObject(i);
            // The match ignores case, so "DELETE" also deletes. Any other value, including an
            // empty one, sends the item to the save list.
            if (jsonObject.getString(ACTION).equalsIgnoreCase("delete")) {
                Dialing.delete(jsonObject.getInt(ID));
            } else {
                dialings.add(createDialingItem(jsonObject));
            }
        }
        Dialing.saveAll(dialings);
    }

    private Dialing createDialingItem(JSONObject jsonObject) throws JSONException {
        return new Dialing(
                jsonObject.getInt(ID),
                jsonObject.getString(MCC_CODE),
                jsonObject.getString(MNC_CODE),
                jsonObject.getString(OPERATOR),
                jsonObject.getString(PREFIX)
        );
    }

    private static final String MCC_CODE = "mcc_code";
    private static final String MNC_CODE = "mnc_code";
    private static final String OPERATOR = "operator";
    private static final String ID = "id";
    private static final String PREFIX = "prefix";
    private static final String ACTION = "action";
}
