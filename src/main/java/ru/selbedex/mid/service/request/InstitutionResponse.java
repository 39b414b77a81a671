/*
 * Converts server JSON into Institution objects in two ways. parse reads the body stored in the
 * instance and returns the entries under data.list. synchronize applies a delta array: it deletes
 * items marked "delete" and saves the rest in one Institution.saveAll call. Both go through
 * createInstitution, which also fills in a distance text when a current Location was supplied. The
 * no-argument constructor leaves both fields null, which suits synchronize; parse on such an
 * instance returns an empty list.
 */
package ru.selbedex.mid.service.request;

import android.location.Location;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.selbedex.mid.db.model.Institution;

public class InstitutionResponse {
    private String responseBody;
    private Location currentLocation;

    public InstitutionResponse(){}

    public InstitutionResponse(String responseBody, Location currentLocation) {
        this.responseBody = responseBody;
        this.currentLocation = currentLocation;
    }

    public ArrayList<Institution> parse() throws JSONException {
        ArrayList<Institution> institutions = new ArrayList<>();
        // An empty or null body gives an empty list instead of a JSONException from the parser.
        if (TextUtils.isEmpty(responseBody)) {
            return institutions;
        }
        JSONObject jsonObject = new JSONObject(responseBody);
        // Expects the shape {"data":{"list":[...]}}. A missing key, or one malformed entry, throws
        // JSONException and no partial list is returned.
        JSONArray institutionsJSON = jsonObject.getJSONObject("data").getJSONArray("list");
        for (int i = 0; i < institutionsJSON.length(); i++) {
            JSONObject item = institutionsJSON.getJSONObject(i);
            Institution institution = createInstitution(item);
            institutions.add(institution);
        }
        return institutions;
    }

    public void synchronize(JSONArray response) throws JSONException {
        ArrayList<Institution> institutions = new ArrayList<>();
        for (int i = 0; i < response.length(); i++) {
            JSONObject jsonObject = response.getJSONObject(i);
            // Deletes happen as soon as they are met, but other items are saved only after the
            // loop. So a bad item later in the array leaves earlier deletes applied while saving
            // nothing.
            if (jsonObject.getString(ACTION).equalsIgnoreCase("delete")) {
                Institution.delete(jsonObject.getInt(JSONColumns.ID));
            } else {
                institutions.add(createInstitution(jsonObject));
            }
        }
        Institution.saveAll(institutions);
    }

    /**
     * Each key read here must be present with a compatible type, otherwise getString, getInt or
     * getDouble throws JSONException. "sort" is declared but not read.
     */
    private Institution createInstitution(JSONObject jsonObject) throws JSONException {
        Institution institution = new Institution(
                jsonObject.getInt(JSONColumns.ID),
                jsonObject.getString(JSONColumns.NAME),
                jsonObject.getInt(JSONColumns.COUNTRY_ID),
                jsonObject.getString(JSONColumns.ADDRESS),
                jsonObject.getString(JSONColumns.ADDRESS_ENG),
                jsonObject.getString(JSONColumns.ADDRESS_ORIG),
                jsonObject.getDouble(JSONColumns.LAT),
                jsonObject.getDouble(JSONColumns.LNG),
                jsonObject.getString(JSONColumns.PHONES),
                jsonObject.getString(JSONColumns.FAX),
                jsonObject.getString(JSONColumns.EMAIL),
                jsonObject.getString(JSONColumns.WEB),
                jsonObject.getString(JSONColumns.HOURS),
                jsonObject.getString(JSONColumns.EMERGENCY_PHONE),
                jsonObject.getString(JSONColumns.NAME_ENG),
                jsonObject.getString(JSONColumns.NAME_ORIG),
                jsonObject.getString(JSONColumns.REGIONS),
                jsonObject.getString(JSONColumns.LINKS),
                jsonObject.getString(JSONColumns.ADDITIONAL),
                jsonObject.getInt(JSONColumns.TYPE)
        );
        // Without a location, the institution's distance is not set here.
        if (currentLocation != null) {
            float[] result = new float[1];
            // distanceBetween writes the distance in meters into result[0], which is why a
            // one-element array is passed.
            Location.distanceBetween(currentLocation.getLatitude(), currentLocation.getLongitude(), institution.getLatLng().latitude, institution.getLatLng().longitude, result);
            // Meters become kilometers with two decimals in the device locale. For example, 1534 m
            // gives "1.53 км", or "1,53 км" where the decimal separator is a comma.
            institution.setDistance(String.format(Locale.getDefault(), "%.2f км", result[0] / 1000));
        }
        return institution;
    }

    private static final String ACTION = "action";

    private class JSONColumns {
        public static final String SORT = "sort";
        public static final String ID = "id";
        public static final String NAME = "name";
        public static final String ADDRESS = "address";
        public static final String ADDRESS_ENG = "address_eng";
        public static final String ADDRESS_ORIG = "address_orig";
        public static final String LAT = "lat";
        public static final String LNG = "lng";
        public static final String PHONES = "phones";
        public static final String FAX = "fax";
        public static final String EMAIL = "email";
        public static final String WEB = "web";
        public static final String HOURS = "hours";
        public static final String EMERGENCY_PHONE = "emergency_phone";
        public static final String NAME_ENG = "name_eng";
        public static final String NAME_ORIG = "name_orig";
        public static final String REGIONS = "regions";
        public static final String LINKS = "links";
        public static final String ADDITIONAL = "additional";
        public static final String TYPE = "type";
        public static final String COUNTRY_ID = "country_id";
    }
}
