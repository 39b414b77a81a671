package ru.selbedex.mid.helper;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.ImageView;

import com.androidquery.AQuery;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.selbedex.mid.db.model.Link;
import ru.selbedex.mid.service.Downloader;

public class FileDownloader {

    /**
     * Saves each gallery entry as a Link and fetches its file, as LinkResponse does, but
     * synchronously: call it off the UI thread. Entries: {id, name, url, parent_id}, videos with
     * an image too. Entries without a URL are skipped.
     */
    public static void downloadGallery(JSONArray items, String parentType, String typeContent, Context context) throws JSONException {
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            Link link = new Link(item.getString("name"), item.getString("url"), parentType,
                    item.getInt("parent_id"), item.getInt("id"), typeContent, item.optString("image"));
            if (TextUtils.isEmpty(link.getLink())) {
                continue;
            }
            Link.save(link);
            Downloader.fetch(context, Uri.parse(link.getLink()));
        }
    }

    /**
     * Loads the image in the background, cached in memory and on disk; an empty URL leaves the
     * view as it is.
     */
    public static void loadImageAndSet(ImageView imageView, String url) {
        if (!TextUtils.isEmpty(url)) {
            new AQuery(imageView).image(url, true, true);
        }
    }
}
