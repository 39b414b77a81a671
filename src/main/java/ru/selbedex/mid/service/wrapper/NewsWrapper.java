/*
 * Gson maps a news reply carrying error_code, error_name and a data object holding a list of News
 * onto this class. It is Serializable, so the whole reply can be passed between components.
 */
package ru.selbedex.mid.service.wrapper;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

import ru.selbedex.mid.db.model.news.News;

public class NewsWrapper implements Serializable{
    @SerializedName("error_code")
    private int errorCode;

    @SerializedName("error_name")
    private String errorName;

    private Data data;

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorName() {
        return errorName;
    }

    /**
     * Reads the list straight from data, which throws NullPointerException when the reply had no
     * data object and returns null when data had no list.
     */
    public List<News> getNews() {
        return data.list;
    }

    private class Data implements Serializable{
        private List<News> list;

        public List<News> getList() {
            return list;
        }
    }
}
