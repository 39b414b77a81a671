/*
 * Parses news notification JSON held as a string. parse returns every entry under data.list, and
 * parseItem returns the single entry under data.item. Both build objects through
 * createNewsNotification. Nothing is stored here; the caller receives the objects.
 */
package ru.selbedex.mid.service.request;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.selbedex.mid.db.model.news.NewsNotification;

public class NewsNotificationResponse {
    private String responseBody;

    /**
     * There is no empty check as in InstitutionResponse, so an empty body makes parse and
     * parseItem throw JSONException.
     */
    public NewsNotificationResponse(String responseBody) {
        this.responseBody = responseBody;
    }

    public ArrayList<NewsNotification> parse() throws JSONException {
        ArrayList<NewsNotification> newsList = new ArrayList<>();
        JSONObject jsonObject = new JSONObject(responseBody);
        // Expects {"data":{"list":[...]}}. One malformed entry throws and discards the whole list.
        JSONArray newsListJSON = jsonObject.getJSONObject("data").getJSONArray("list");
        for (int i = 0; i < newsListJSON.length(); i++) {
            JSONObject item = newsListJSON.getJSONObject(i);
            NewsNotification newsItem = createNewsNotification(item);
            newsList.add(newsItem);
        }
        return newsList;
    }

    public NewsNotification parseItem() throws JSONException {
        JSONObject jsonObject = new JSONObject(responseBody);
        // Expects {"data":{"item":{...}}}. A missing "data" or "item" key throws JSONException.
        JSONObject item = jsonObject.getJSONObject("data").getJSONObject("item");
        return createNewsNotification(item);
    }

    /**
     * "date" is read as an int. The status is always STATUS_NEW here, whatever the JSON holds.
     */
    private NewsNotification createNewsNotification(JSONObject jsonObject) throws JSONException {
        return new NewsNotification(
                jsonObject.getInt(JSONColumns.ID),
                jsonObject.getString(JSONColumns.NAME),
                jsonObject.getString(JSONColumns.TEXT),
                jsonObject.getInt(JSONColumns.DATE),
                jsonObject.getString(JSONColumns.GEO),
                NewsNotification.STATUS_NEW
        );
    }

    private class JSONColumns {
        public static final String ID = "id";
        public static final String NAME = "name";
        public static final String TEXT = "text";
        public static final String DATE = "date";
        public static final String GEO = "geo";
    }
}
