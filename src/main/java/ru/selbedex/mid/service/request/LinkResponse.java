/*
 * Stores media links from a JSON array and asks the Downloader service to fetch each one;
 * NewsResponse uses it for a news item's gallery and video arrays. parse builds each Link through
 * createLink and saves it only when its URL is non-empty. It then starts the service with an
 * intent whose data is that URL. The parent type and link type are passed in by the caller, not
 * read from the JSON.
 */
package ru.selbedex.mid.service.request;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.selbedex.mid.db.model.Link;
import ru.selbedex.mid.service.Downloader;

public class LinkResponse {
    private Context context;

    private JSONArray responseJSON;

    public LinkResponse(JSONArray responseJSON, Context context) {
        this.responseJSON = responseJSON;
        this.context = context;
    }

    public void parse(String parentType, String type) throws JSONException {
        if (responseJSON.length() <= 0) {
            return;
        }
        for (int i = 0; i < responseJSON.length(); i++) {
            Link link = createLink(responseJSON.getJSONObject(i), parentType, type);
            // Items with an empty or null url are skipped entirely: they are neither saved nor
            // downloaded.
            if (!TextUtils.isEmpty(link.getLink())) {
                Link.save(link);
                // download the linked file
                Intent intent = new Intent(context, Downloader.class);
                intent.setData(Uri.parse(link.getLink()));
                // One service start is issued per saved link, so an array with three non-empty
                // urls sends three intents to Downloader.
                context.startService(intent);
            }
        }
    }

    private Link createLink(JSONObject jsonObject, String parentType, String type) throws JSONException {
        // For type "image" the "image" key is not read. Any other type, such as "video", must
        // carry an "image" value, or getString throws JSONException and parse stops partway,
        // keeping links already saved.
        if (type.equals("image")) {
            return new Link(
                    jsonObject.getString(JSONColumns.NAME),
                    jsonObject.getString(JSONColumns.URL),
                    parentType,
                    jsonObject.getInt(JSONColumns.PARENT_ID),
                    jsonObject.getInt(JSONColumns.ID),
                    type
            );
        }
        return new Link(
                jsonObject.getString(JSONColumns.NAME),
                jsonObject.getString(JSONColumns.URL),
                parentType,
                jsonObject.getInt(JSONColumns.PARENT_ID),
                jsonObject.getInt(JSONColumns.ID),
                type,
                jsonObject.getString(JSONColumns.IMAGE)
        );
    }

    private class JSONColumns {
        public static final String ID = "id";
        public static final String NAME = "name";
        public static final String URL = "url";
        public static final String PARENT_ID = "parent_id";
        public static final String IMAGE = "image";
    }
}
