/*
 * Turns a server JSON array of agency changes into deletes and saves on the Agency model. Each
 * item has an action. A "delete" item needs only an id, and any other action counts as a save that
 * needs every key in JSONColumns.
 */
package ru.selbedex.mid.service.request;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.selbedex.mid.db.model.news.Agency;

/**
 * Applies a sync batch of news agencies ("resources") from the server.
 */
public class AgencyResponse {

    /**
     * Deletes run immediately and the rest are saved in one call after the loop.
     */
    public void synchronize(JSONArray response) throws JSONException {
        List<Agency> agencies = new ArrayList<>();
        for (int i = 0; i < response.length(); i++) {
            JSONObject jsonObject = response.getJSONObject(i);
            // The action is compared case-insensitively, so "DELETE" also deletes. A missing key
            // throws JSONException and aborts the batch, which keeps the deletes already run and
            // saves nothing.
            if (jsonObject.getString(ACTION).equalsIgnoreCase("delete")) {
                Agency.delete(jsonObject.getInt(JSONColumns.ID));
            } else {
                agencies.add(createAgency(jsonObject));
            }
        }
        // This is called even with an empty list, when the batch held only deletes.
        Agency.saveAll(agencies);
    }

    private Agency createAgency(JSONObject jsonObject) throws JSONException {
        return new Agency(
                jsonObject.getInt(JSONColumns.ID),
                jsonObject.getString(JSONColumns.NAME),
                jsonObject.getString(JSONColumns.TEXT),
                jsonObject.getString(JSONColumns.URL),
                jsonObject.getInt(JSONColumns.TYPE),
                jsonObject.getString(JSONColumns.IMAGE),
                jsonObject.getLong(JSONColumns.DATE)
        );
    }

    private class JSONColumns {
        public static final String ID = "id";
        public static final String NAME = "name";
        public static final String TEXT = "text";
        public static final String URL = "url";
        public static final String TYPE = "type";
        public static final String IMAGE = "image";
        public static final String DATE = "date";
    }
    private static final String ACTION = "action";
}
