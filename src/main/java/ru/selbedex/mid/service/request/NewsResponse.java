/*
 * Parses a news list response into News objects and, for each item, also replaces its stored
 * links. It deletes Link rows by the item's id, then passes the item's "gallery" and "video"
 * arrays to LinkResponse, which saves each link and starts its download. So parse writes to
 * storage and starts services as well as returning the list. A JSONException midway leaves the
 * links of earlier items already saved, while no list is returned.
 */
package ru.selbedex.mid.service.request;

import android.content.Context;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.selbedex.mid.db.model.Link;
import ru.selbedex.mid.db.model.news.News;

public class NewsResponse {
    private Context context;

    private String responseBody;

    public NewsResponse(String responseBody, Context context) {
        this.responseBody = responseBody;
        this.context = context;
    }

    public ArrayList<News> parse() throws JSONException {
        ArrayList<News> newsList = new ArrayList<>();
        JSONObject jsonObject = new JSONObject(responseBody);
        JSONArray newsListJSON = jsonObject.getJSONObject("data").getJSONArray("list");
        for (int i = 0; i < newsListJSON.length(); i++) {
            JSONObject item = newsListJSON.getJSONObject(i);
            News newsItem = createNews(item);
            newsList.add(newsItem);
            // The delete, keyed on the news id, runs before this item's gallery and video links
            // are saved.
            Link.delete(item.getInt(JSONColumns.ID));
            LinkResponse linkResponse = new LinkResponse(item.getJSONArray(JSONColumns.GALLERY), context);
            // With type "image", LinkResponse does not read an "image" key from gallery entries.
            // Video entries below must have one.
            linkResponse.parse("news", "image");
            linkResponse = new LinkResponse(item.getJSONArray(JSONColumns.VIDEO), context);
            linkResponse.parse("news", "video");
        }
        return newsList;
    }

    private News createNews(JSONObject jsonObject) throws JSONException {
        // Each field comes from the JSON except the fifth argument, which is fixed at 0. "date" is
        // read as an int.
        return new News(
                jsonObject.getInt(JSONColumns.ID),
                jsonObject.getString(JSONColumns.NAME),
                jsonObject.getInt(JSONColumns.DATE),
                jsonObject.getInt(JSONColumns.COUNTRY_ID),
                0,
                jsonObject.getString(JSONColumns.CONTENT),
                jsonObject.getString(JSONColumns.IMAGE),
                jsonObject.getString(JSONColumns.IMAGE_DESCRIPTION)
        );
    }

    private class JSONColumns {
        public static final String ID = "id";
        public static final String NAME = "name";
        public static final String DATE = "date";
        public static final String COUNTRY_ID = "country_id";
        public static final String CONTENT = "content";
        public static final String IMAGE = "image";
        public static final String GALLERY = "gallery";
        public static final String VIDEO = "video";
        public static final String IMAGE_DESCRIPTION = "image_description";
    }
}
