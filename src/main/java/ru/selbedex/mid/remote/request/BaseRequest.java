/*
 * Gives request objects a toString that serializes their fields to JSON with one shared Gson
 * instance.
 */
package ru.selbedex.mid.remote.request;

import com.google.gson.Gson;

public class BaseRequest {

    private static final Gson gson = new Gson();

    @Override
    public String toString() {
        return gson.toJson(this);
    }
}
