/*
 * Applies a synchronization reply to local storage, one section per top-level key of the JSON
 * object. Each section runs in its own try block, so a malformed section is logged and skipped
 * without stopping the rest. For most sections, a missing key or an empty array leaves that data
 * alone. dialing, institutionlegal and legalaid are processed whenever their key exists, even when
 * empty. After a section is stored, its key and the current time are recorded through
 * TypeUpdateDate. category also downloads gallery and video files, and activecountries sets a
 * preference flag to show the available-countries dialog.
 */
package ru.selbedex.mid.service;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.selbedex.mid.MyApp;
import ru.selbedex.mid.db.model.Category;
import ru.selbedex.mid.db.model.EmergencyInfo;
import ru.selbedex.mid.db.model.TypeUpdateDate;
import ru.selbedex.mid.db.model.country.ActiveCountry;
import ru.selbedex.mid.db.model.country.Country;
import ru.selbedex.mid.db.model.country.CountrySimple;
import ru.selbedex.mid.helper.FileDownloader;
import ru.selbedex.mid.helper.PrefsHelper;
import ru.selbedex.mid.service.request.AgencyResponse;
import ru.selbedex.mid.service.request.DialingResponse;
import ru.selbedex.mid.service.request.InstitutionLegalResponse;
import ru.selbedex.mid.service.request.InstitutionResponse;
import ru.selbedex.mid.service.request.LegalAidResponse;
import ru.selbedex.mid.utils.Utility;

public class SynchronizationParser {
    public static final String ACTION_DELETE = "delete";

    public static void parse(JSONObject data) {
        try {
            // If the key holds something other than an array, getJSONArray throws here and the
            // section is skipped. Its update date is then not recorded.
            if (data.has("country") && isNotEmpty(data.getJSONArray("country"))) {
                // The update date is written only after the save returns. A JSONException from the
                // save skips it.
                CountrySimple.saveAll(data.getJSONArray("country"));

                /*Для сохранения даты обновления справочника*/
                TypeUpdateDate.setLastUpdate("country", Utility.getCurrentTime());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        /*Массив с описаниями и зависимостями для стран*/
        try {
            if (data.has("reference") && isNotEmpty(data.getJSONArray("reference"))) {
                Country.synchronize(data.getJSONArray("reference"));
                /*Для сохранения даты обновления справочника*/
                TypeUpdateDate.setLastUpdate("reference", Utility.getCurrentTime());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            if (data.has("category") && isNotEmpty(data.getJSONArray("category"))) {
                JSONArray categoryJsonArray = data.getJSONArray("category");
                Category.synchronize(categoryJsonArray);
                // Download errors are caught per item inside downloadCategoryFiles, so they never
                // prevent the category date from being recorded.
                downloadCategoryFiles(categoryJsonArray);
                /*Для сохранения даты обновления справочника*/
                TypeUpdateDate.setLastUpdate("category", Utility.getCurrentTime());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        /*Дополнительная информация*/
        try {
            if (data.has("emergency_info") && isNotEmpty(data.getJSONArray("emergency_info"))) {
                EmergencyInfo.synchronize(data.getJSONArray("emergency_info"));
                /*Для сохранения даты обновления справочника*/
                TypeUpdateDate.setLastUpdate("emergency_info", Utility.getCurrentTime());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        /* Таблица с информацией организациях */
        try {
            if (data.has("institution") && isNotEmpty(data.getJSONArray("institution"))) {
                new InstitutionResponse().synchronize(data.getJSONArray("institution"));
                /* Для сохранения даты обновления справочника */
                TypeUpdateDate.setLastUpdate("institution", Utility.getCurrentTime());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        /*Таблица с доступными странами*/
        try {
            if (data.has("activecountries") && isNotEmpty(data.getJSONArray("activecountries"))) {
                ActiveCountry.saveAll(data.getJSONArray("activecountries"));
                // The flag is set again every time a non-empty activecountries array arrives.
                PrefsHelper.setIsNeedShowAvailableCountriesDialog(MyApp.getAppContext(), true);
                /* Для сохранения даты обновления справочника */
                TypeUpdateDate.setLastUpdate("activecountries", Utility.getCurrentTime());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        /*Таблица с ресурсами*/
        try {
            if (data.has("resources") && isNotEmpty(data.getJSONArray("resources"))) {
                new AgencyResponse().synchronize(data.getJSONArray("resources"));
                /*Для сохранения даты обновления справочника*/
                TypeUpdateDate.setLastUpdate("resources", Utility.getCurrentTime());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        /*Таблица с телефонами экстренных служб*/
        try {
            // Unlike the sections above, there is no emptiness check. "dialing": [] still reaches
            // synchronize and records a date, while "country": [] does nothing.
            if (data.has("dialing")) {
                new DialingResponse().synchronize(data.getJSONArray("dialing"));
                /*Для сохранения даты обновления справочника*/
                TypeUpdateDate.setLastUpdate("dialing", Utility.getCurrentTime());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        /* Таблица с информацией юридических организациях */
        try {
            // Processed whenever the key exists, empty arrays included.
            if (data.has("institutionlegal")) {
                new InstitutionLegalResponse().synchronize(data.getJSONArray("institutionlegal"));
                /* Для сохранения даты обновления справочника */
                TypeUpdateDate.setLastUpdate("institutionlegal", Utility.getCurrentTime());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        /* Таблица с информацией организациях оказывающих юридическую помощь */
        try {
            // Processed whenever the key exists, empty arrays included.
            if (data.has("legalaid")) {
                new LegalAidResponse().synchronize(data.getJSONArray("legalaid"));
                /* Для сохранения даты обновления справочника */
                TypeUpdateDate.setLastUpdate("legalaid", Utility.getCurrentTime());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private static boolean isNotEmpty(JSONArray jsonArray) {
        // True only for a non-null array with at least one element.
        return jsonArray != null && jsonArray.length() > 0;
    }

    private static void downloadCategoryFiles(JSONArray jsonArray) {
        // Each item gets its own try block, so a bad item or a failing download does not stop the
        // rest. An item without "gallery" or "video" is skipped for that media type.
        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                if (jsonArray.getJSONObject(i).has("gallery")) {
                    // Passes "category" with the media type "image" or "video" for each item's
                    // arrays.
                    FileDownloader.downloadGallery(jsonArray.getJSONObject(i).getJSONArray("gallery"), "category", "image", MyApp.getAppContext());
                }

                if (jsonArray.getJSONObject(i).has("video")) {
                    FileDownloader.downloadGallery(jsonArray.getJSONObject(i).getJSONArray("video"), "category", "video", MyApp.getAppContext());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
