/*
 * Turns a list of Arrive records into a JSONArray with one object per stop, holding country id,
 * city and dates; RouteRequest uses it for its "arrivals" field.
 */
package ru.selbedex.mid.service.request;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.selbedex.mid.db.model.route.Arrive;

public class ArriveRequest {
    private List<Arrive> arrives;

    public ArriveRequest(List<Arrive> arrives) {
        this.arrives = arrives;
    }

    public JSONArray getJSONArray() throws JSONException {
        JSONArray jsonArray = new JSONArray();
        JSONObject jsonObject;
        for (Arrive arrive : arrives) {
            jsonObject = new JSONObject();
            jsonObject.put(JSONColumns.COUNTRY, arrive.getCountryId());
            jsonObject.put(JSONColumns.CITY, arrive.getCity());
            // Arrive dates are kept as seconds since the epoch, so they are multiplied by 1000
            // because Date takes milliseconds, and the long literal keeps the product in long
            // arithmetic. For example, 86400 becomes 86400000 ms, which formats as "02.01.1970" in
            // UTC.
            jsonObject.put(JSONColumns.DATE_FROM, new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault()).format(new Date(arrive.getArriveDate() * 1000L)));
            // A departure date of 0 counts as not set, so date_to is left out of the object
            // instead of being sent as the epoch date.
            if (arrive.getDepartureDate() != 0) {
                jsonObject.put(JSONColumns.DATE_TO, new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault()).format(new Date(arrive.getDepartureDate() * 1000L)));
            }
            jsonArray.put(jsonObject);
        }
        return jsonArray;
    }

    private class JSONColumns {
        public static final String COUNTRY = "country";
        public static final String CITY = "city";
        public static final String DATE_FROM = "date_from";
        public static final String DATE_TO = "date_to";
    }
}
