/*
 * Applies a server delta of legal aid entries. Items whose "action" equals "delete", ignoring
 * case, are removed by id at once. Every other item becomes a LegalAid with id, name and
 * information, and all of them are saved in one LegalAid.saveAll call after the loop. A
 * JSONException from any item stops processing before that save, leaving earlier deletes in place.
 */
package ru.selbedex.mid.service.request;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.selbedex.mid.db.model.LegalAid;

public class LegalAidResponse {

    public void synchronize(JSONArray response) throws JSONException {
        List<LegalAid> legalAids = new ArrayList<>();
        for (int i = 0; i < response.length(); i++) {
            JSONObject jsonObject = response.getJSONObject(i);
            if (jsonObject.getString(ACTION).equalsIgnoreCase("delete")) {
                LegalAid.delete(jsonObject.getInt(JSONColumns.ID));
            } else {
                legalAids.add(createLegalAid(jsonObject));
            }
        }
        LegalAid.saveAll(legalAids);
    }

    private LegalAid createLegalAid(JSONObject jsonObject) throws JSONException {
        return new LegalAid(
                jsonObject.getInt(JSONColumns.ID),
                jsonObject.getString(JSONColumns.NAME),
                jsonObject.getString(JSONColumns.INFORMATION)
        );
    }

    private class JSONColumns {
        public static final String ID = "id";
        public static final String INFORMATION = "information";
        public static final String NAME = "name";
    }
    private static final String ACTION = "action";
}
