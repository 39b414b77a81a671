/*
 * Serializes a list of companions into a JSONArray for the "companions" field of RouteRequest.
 * Each companion becomes one object with id, names, birthday and passport number, in list order.
 */
package ru.selbedex.mid.service.request;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.selbedex.mid.db.model.route.WithMe;

public class WithMeRequest {
    /**
     * Must not be null, because getJSONArray iterates it directly; an empty list gives an empty
     * array.
     */
    private List<WithMe> withMeArrayList;

    public WithMeRequest(List<WithMe> withMeArrayList) {
        this.withMeArrayList = withMeArrayList;
    }

    public JSONArray getJSONArray() throws JSONException {
        JSONArray jsonArray = new JSONArray();
        JSONObject jsonObject;
        for (WithMe withMe : withMeArrayList) {
            jsonObject = new JSONObject();
            jsonObject.put(JSONColumns.COMPANION_ID, withMe.getId());
            jsonObject.put(JSONColumns.FIRSTNAME, withMe.getFirstName());
            jsonObject.put(JSONColumns.LASTNAME, withMe.getLastName());
            jsonObject.put(JSONColumns.PATRONYMIC, withMe.getPatronymic());
            // Unlike the route and stop dates, the birthday goes to Date without being multiplied
            // by 1000, so it is taken as milliseconds since the epoch. For example, 86400000
            // formats as "02.01.1970" in UTC.
            jsonObject.put(JSONColumns.BIRTHDAY, new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault()).format(new Date(withMe.getBirthday())));
            jsonObject.put(JSONColumns.NUMBER_PASSPORT, withMe.getPassportNumber());
            jsonArray.put(jsonObject);
        }
        return jsonArray;
    }

    private class JSONColumns {
        public static final String COMPANION_ID = "companion_id";
        public static final String FIRSTNAME = "firstname";
        public static final String LASTNAME = "lastname";
        public static final String PATRONYMIC = "patronymic";
        public static final String BIRTHDAY = "birthday";
        public static final String NUMBER_PASSPORT = "number_passport";
    }
}
