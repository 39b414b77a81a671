/*
 * Turns a server JSON array of legal-institution changes into deletes and saves on the
 * InstitutionLegal model. An item whose action is "delete" needs only an id. Any other item
 * becomes a full record built from every key in JSONColumns, and all such records are saved
 * together after the loop.
 */
package ru.selbedex.mid.service.request;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.selbedex.mid.db.model.InstitutionLegal;

/**
 * Applies a sync batch of legal institutions from the server.
 */
public class InstitutionLegalResponse {

    /**
     * Deletes run immediately and the rest are saved in one call after the loop. phones may come
     * as a JSON array; getString keeps its JSON text, which is what the detail screen parses.
     */
    public void synchronize(JSONArray response) throws JSONException {
        List<InstitutionLegal> institutions = new ArrayList<>();
        for (int i = 0; i < response.length(); i++) {
            JSONObject jsonObject = response.getJSONObject(i);
            // A missing action or id throws JSONException. One bad item therefore stops the batch
            // after the earlier deletes but before anything is saved.
            if (jsonObject.getString(ACTION).equalsIgnoreCase("delete")) {
                InstitutionLegal.delete(jsonObject.getInt(JSONColumns.ID));
            } else {
                institutions.add(createInstitutionLegal(jsonObject));
            }
        }
        InstitutionLegal.saveAll(institutions);
    }

    private InstitutionLegal createInstitutionLegal(JSONObject jsonObject) throws JSONException {
        // Every key must be present. getString turns numbers and arrays into their text but throws
        // when a key is absent, and country_id must read as a number.
        return new InstitutionLegal(
                jsonObject.getInt(JSONColumns.ID),
                jsonObject.getString(JSONColumns.NAME),
                jsonObject.getString(JSONColumns.EMAILS),
                jsonObject.getString(JSONColumns.WORKING_HOURS),
                jsonObject.getString(JSONColumns.PHONES),
                jsonObject.getString(JSONColumns.LOCATION),
                jsonObject.getString(JSONColumns.ADDRESS),
                jsonObject.getString(JSONColumns.TEXT),
                jsonObject.getLong(JSONColumns.COUNTRY_ID)
        );
    }

    private class JSONColumns {
        public static final String ID = "id";
        public static final String NAME = "name";
        public static final String EMAILS = "emails";
        public static final String WORKING_HOURS = "working_hours";
        public static final String PHONES = "phones";
        public static final String LOCATION = "location";
        public static final String ADDRESS = "address";
        public static final String TEXT = "text";
        public static final String COUNTRY_ID = "country_id";
    }
    private static final String ACTION = "action";
}
