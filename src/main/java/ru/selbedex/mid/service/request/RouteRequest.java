/*
 * Builds the JSON body that describes one route: its id, departure country, city and date, the
 * storage value, the stops from ArriveRequest and the companions from WithMeRequest. Stops and
 * companions are loaded from storage by route id. The route's own destination is then appended as
 * the last stop before serialization.
 */
package ru.selbedex.mid.service.request;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import ru.selbedex.mid.db.model.route.Arrive;
import ru.selbedex.mid.db.model.route.Route;
import ru.selbedex.mid.db.model.route.WithMe;

public class RouteRequest {
    private Route route;

    public RouteRequest(Route route) {
        this.route = route;
    }

    public JSONObject getJSONObject() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        List<Arrive> arrives = Arrive.get(route.getId());
        // The destination is appended only when the loaded list is not null and the destination
        // country id is nonzero. It is added to the list returned by Arrive.get for this request.
        if (arrives != null && route.getCountryIdDestination() != 0) {
            arrives.add(new Arrive(route.getCountryIdDestination(), route.getCityDestination(), route.getDestinationDate(), route.getDateDepartureDate()));
        }
        List<WithMe> withMeList = WithMe.getAll(route.getId());
        jsonObject.put(JSONColumns.ROUTE_ID, route.getId());
        // A departure country id of 0 means unset, so that key is omitted. departure_city is
        // always put.
        if (route.getCountryIdDeparture() != 0)
            jsonObject.put(JSONColumns.DEPARTURE_COUNTRY_ID, route.getCountryIdDeparture());
        jsonObject.put(JSONColumns.DEPARTURE_CITY, route.getCityDeparture());
        jsonObject.put(JSONColumns.ARRIVALS, new ArriveRequest(arrives).getJSONArray());
        jsonObject.put(JSONColumns.STORAGE, route.getStorageTime());
        jsonObject.put(JSONColumns.COMPANIONS, new WithMeRequest(withMeList).getJSONArray());
        // The departure date is kept in seconds and multiplied by 1000 for Date. For example,
        // 1000000 s formats as "12.01.1970" in UTC.
        jsonObject.put(JSONColumns.DEPARTURE_DATE, new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault()).format(new Date(route.getDateDepartureDate() * 1000L)));
        return jsonObject;
    }

    private class JSONColumns {
        public static final String ROUTE_ID = "route_id";
        public static final String DEPARTURE_DATE = "departure_date";
        public static final String DEPARTURE_COUNTRY_ID = "departure_country_id";
        public static final String DEPARTURE_CITY = "departure_city";
        public static final String ARRIVALS = "arrivals";
        public static final String COMPANIONS = "companions";
        public static final String STORAGE = "storage";
    }
}
