/*
 * Wraps the app's HTTP API. Each public method packs its arguments into either a multipart POST
 * body or a GET query map, appends an endpoint path to the base server URL, and starts an
 * AsyncTask so the network call runs off the main thread. POST bodies go through RESTTaskTyped,
 * which calls queryRESTPost on a fresh Apache HttpClient that also adds the stored user token. GET
 * requests go through getRequest, which reads the reply with HttpRequest. Both paths report back
 * on the main thread through the caller's ServiceHandler by calling success or failed, and POST
 * replies can also carry an integer id. The user token and the juridical-alert flag live on
 * whichever instance the caller holds; getInstance hands out one shared instance.
 */
package ru.selbedex.mid.service;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.github.kevinsawicki.http.HttpRequest;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.json.JSONException;

import ru.selbedex.mid.BuildConfig;
import ru.selbedex.mid.db.model.TypeUpdateDate;
import ru.selbedex.mid.helper.PrefsHelper;

/**
 * getInstance hands out one shared instance, but the constructor is public as well, so the token
 * and flag are shared only among callers that use the same object.
 */
public class Service {
    /**
     * Sent as the os query value in getActualAppVersion and as the device_os part in
     * sendDeviceInfo.
     */
    private static final String OS_ANDROID = "android";
    /**
     * volatile lets the double-checked locking in getInstance publish a fully constructed instance
     * to other threads.
     */
    private static volatile Service instance = null;
    /**
     * Base for every request. requestPost and requestGet join it to the endpoint with
     * String.format("%s%s") and insert no slash, so "user/reg" is appended directly after the
     * prefix.
     */
    private String servicePath = BuildConfig.ServerUrl + BuildConfig.ApiPrefix;
    /**
     * Explicit UTF-8 text type for StringBody parts that carry free text such as names and
     * messages. Parts added with addTextBody get the builder's default text type instead.
     */
    private ContentType contentType = ContentType.create("text/plain", "UTF-8");
    /**
     * In-memory flag that starts true on each new instance; it is only read and written through
     * its getter and setter.
     */
    private boolean mShowJuridicalInfoAlert = true;
    /**
     * Context from the constructor. With getInstance, this is the context passed on the first
     * call.
     */
    private Context mContext;
    /**
     * Null until setUserToken is called. queryRESTPost adds it to every POST body when it is
     * non-empty, and several methods also put it into their own parts or query.
     */
    private String mUserToken;

    public Service(Context context) {
        mContext = context;
    }

    /**
     * The unsynchronized check skips the lock once the instance exists. The second check inside
     * the lock stops two threads that both saw null from building two instances. The context
     * argument is ignored on every call after the first.
     */
    public static Service getInstance(Context context) {
        if (instance == null) {
            synchronized (Service.class) {
                if (instance == null) {
                    instance = new Service(context);
                }
            }
        }
        return instance;
    }

    /**
     * Copies the whole stream as UTF-8 into a string. If copying throws, the error is printed and
     * the text read up to that point is returned, so a broken reply reaches the handler as a
     * truncated success result.
     */
    private static String convertStreamToString(InputStream is) {
        StringWriter writer = new StringWriter();
        try {
            IOUtils.copy(is, writer, "UTF-8");
        } catch (IOException e) {
            e.printStackTrace();
        }
        return writer.toString();
    }

    /**
     * Builds the query tail from the map. Each pair becomes "&key=value", with only the value
     * URL-encoded in UTF-8, so a key like "type[country]" keeps its brackets. Example: {"os":
     * "android"} gives "&os=android", and requestGet turns that into
     * ".../synchronize/version?&os=android". A null map gives "". Pair order follows HashMap
     * iteration, so it is not fixed.
     */
    private static String getParamStr(HashMap<String, String> params) {
        String query = "";
        try {
            if (params != null) {
                // A null value makes URLEncoder.encode throw NullPointerException, which the inner
                // catch does not handle. The outer catch then ends the loop and returns the pairs
                // built so far.
                for (String key : params.keySet()) {
                    try {
                        query += "&" + key + "=" + URLEncoder.encode(params.get(key), "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return query;
    }

    /**
     * Builds a client with 60-second connect and read timeouts (the values are in milliseconds).
     * Its thread-safe connection manager serves plain http on port 80 and https on 443 with the
     * default SSL socket factory. If any setup step throws, it falls back to a default client,
     * which carries none of these timeouts.
     */
    private static HttpClient createHttpClient() {
        try {
            SSLSocketFactory sf = SSLSocketFactory.getSocketFactory();

            BasicHttpParams params = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(params, 60000);
            HttpConnectionParams.setSoTimeout(params, 60000);


            SchemeRegistry registry = new SchemeRegistry();
            registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
            registry.register(new Scheme("https", sf, 443));
            ThreadSafeClientConnManager ccm = new ThreadSafeClientConnManager(params, registry);

            return new DefaultHttpClient(ccm, params);
        } catch (Exception e) {
            e.printStackTrace();
            return new DefaultHttpClient();
        }
    }

    /**
     * POST bodies read the token when queryRESTPost runs in the background. Methods that put the
     * token into their own parts or query read it when they build the request.
     */
    public void setUserToken(String userToken) {
        this.mUserToken = userToken;
    }

    /**
     * Registers this install by its PrefsHelper GUID, sent as the udid part to user/reg.
     */
    public void regUserToken(ServiceHandler handler) {
        String strUrl;
        MultipartEntityBuilder builder = MultipartEntityBuilder.create();

        // BROWSER_COMPATIBLE mode writes minimal per-part headers, as a browser form post does;
        // every builder in this class uses it.
        builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);


        // If adding a part throws, the error is logged and any later parts in the block are
        // skipped. The request is still sent with the parts already added. Every builder method
        // below follows this pattern.
        try {
            builder.addTextBody("udid", getUdid());
        } catch (Exception e) {
            Log.e("Error", e.getLocalizedMessage());
        }


        strUrl = "user/reg";
        requestPost(strUrl, handler, builder);
    }

    /**
     * Posts position, accuracy, message text and an optional attachment to feedback/emergency. A
     * null path means no file part is added.
     */
    public void sendMessageCS(double lat, double lng, String message, int accuracy, String path, ServiceHandler handler) {
        String strUrl;
        MultipartEntityBuilder builder = MultipartEntityBuilder.create();

        builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);


        try {

            if (path != null) {
                // FileBody only wraps the path here. The file is read when the entity is written
                // in queryRESTPost, so it must still exist when the background task runs.
                File file = new File(path);
                builder.addPart("file", new FileBody(file));
            }
            builder.addTextBody("lng", String.valueOf(lng));
            builder.addTextBody("lat", String.valueOf(lat));
            builder.addTextBody("accuracy", String.valueOf(accuracy));
            // The message uses the UTF-8 type; the coordinates and accuracy go as default text
            // parts holding numbers.
            builder.addPart("text", new StringBody(message, contentType));
        } catch (Exception e) {
            Log.e("Error", e.getLocalizedMessage());
        }


        strUrl = "feedback/emergency";
        requestPost(strUrl, handler, builder);

    }

    /**
     * Posts the stored token as user_token. queryRESTPost appends another user_token part with the
     * same value whenever the token is non-empty.
     */
    public void deleteAccount(ServiceHandler handler) {
        String strUrl;
        MultipartEntityBuilder builder = MultipartEntityBuilder.create();

        builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);

        try {
            builder.addTextBody("user_token", mUserToken);
        } catch (Exception e) {
            Log.e("Error", e.getLocalizedMessage());
        }


        strUrl = "user/delete";
        requestPost(strUrl, handler, builder);
    }

    /**
     * Route and point calls share builders. Save and add send the payload as data, edit also sends
     * the target id under route_id, and delete sends id. The id argument comes back to the handler
     * through success(result, id) or failed(result, id).
     */
    public void saveRoute(String desc, ServiceHandler handler, Integer id) {
        // id is unboxed for requestPost(int), so a null id throws NullPointerException here on the
        // caller's thread.
        requestPost("route/save", handler, createMultipartEntityBuilderForSaveRoute(desc), id);
    }

    public void editRoute(String desc, int routeId, ServiceHandler handler, int id) {
        requestPost("route/edit", handler, createMultipartEntityBuilderForEditRoute(desc, routeId), id);
    }

    /**
     * With no id, the handler receives the one-argument callbacks.
     */
    public void deleteRoute(Integer id, ServiceHandler handler) {
        requestPost("route/delete", handler, createMultipartEntityBuilderForDeleteRoute(id));
    }


    public void savePoint(String data, ServiceHandler handler, Integer id) {
        requestPost("point/add", handler, createMultipartEntityBuilderForSaveRoute(data), id);
    }

    /**
     * The point id travels in the route_id part because the route edit builder is reused.
     */
    public void editPoint(String data, int pointId, ServiceHandler handler, int id) {
        requestPost("point/edit", handler, createMultipartEntityBuilderForEditRoute(data, pointId), id);
    }

    public void deletePoint(Integer id, ServiceHandler handler) {
        requestPost("point/delete", handler, createMultipartEntityBuilderForDeleteRoute(id));
    }

    /**
     * Sends desc unchanged as a single UTF-8 data part.
     */
    private MultipartEntityBuilder createMultipartEntityBuilderForSaveRoute(String desc) {

        MultipartEntityBuilder builder = MultipartEntityBuilder.create();

        builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);


        try {
            builder.addPart("data", new StringBody(desc, contentType));

        } catch (Exception e) {
            Log.e("Error", e.getLocalizedMessage());
        }

        return builder;
    }

    private MultipartEntityBuilder createMultipartEntityBuilderForEditRoute(String desc, int routeId) {

        MultipartEntityBuilder builder = MultipartEntityBuilder.create();

        builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);


        try {
            builder.addPart("data", new StringBody(desc, contentType));
            builder.addTextBody("route_id", String.valueOf(routeId));

        } catch (Exception e) {
            Log.e("Error", e.getLocalizedMessage());
        }

        return builder;
    }

    /**
     * String.valueOf on a null Integer picks the Object overload and yields "null", so a null id
     * is sent as that text rather than failing.
     */
    private MultipartEntityBuilder createMultipartEntityBuilderForDeleteRoute(Integer id) {

        MultipartEntityBuilder builder = MultipartEntityBuilder.create();

        builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);


        try {
            builder.addTextBody("id", String.valueOf(id));
        } catch (Exception e) {
            Log.e("Error", e.getLocalizedMessage());
        }

        return builder;
    }

    /**
     * A null emContactId is sent as the text "null", as in the route delete builder.
     */
    public void deleteEmContact(Integer emContactId, ServiceHandler handler) {
        String strUrl;
        MultipartEntityBuilder builder = MultipartEntityBuilder.create();

        builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);


        try {
            builder.addTextBody("id", String.valueOf(emContactId));
        } catch (Exception e) {
            Log.e("Error", e.getLocalizedMessage());
        }


        strUrl = "contacts/delete";
        requestPost(strUrl, handler, builder);
    }


    /**
     * Edits a contact by id at contacts/edit. Only the name uses the UTF-8 type; phone and email
     * use the default text type.
     */
    public void updateEmContact(String emContactName, String emContactPhone, String emContactEmail, Integer emContactId, ServiceHandler handler) {
        String strUrl;
        MultipartEntityBuilder builder = MultipartEntityBuilder.create();

        builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);


        try {
            builder.addPart("name", new StringBody(emContactName, contentType));
            builder.addTextBody("phone", emContactPhone);
            builder.addTextBody("email", emContactEmail);
            builder.addTextBody("id", String.valueOf(emContactId));
        } catch (Exception e) {
            Log.e("Error", e.getLocalizedMessage());
        }


        strUrl = "contacts/edit";
        requestPost(strUrl, handler, builder);
    }

    /**
     * Same parts as updateEmContact minus id, posted to contacts/add.
     */
    public void createEmContact(String emContactName, String emContactPhone, String emContactEmail, ServiceHandler handler) {
        String strUrl;
        MultipartEntityBuilder builder = MultipartEntityBuilder.create();

        builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);


        try {
            builder.addPart("name", new StringBody(emContactName, contentType));
            builder.addTextBody("phone", emContactPhone);
            builder.addTextBody("email", emContactEmail);
        } catch (Exception e) {
            Log.e("Error", e.getLocalizedMessage());
        }


        strUrl = "contacts/add";
        requestPost(strUrl, handler, builder);
    }

    /**
     * Posts the name as a UTF-8 part to user/save_sms_name.
     */
    public void saveSMSName(String smsName, ServiceHandler handler) {
        String strUrl;
        MultipartEntityBuilder builder = MultipartEntityBuilder.create();

        builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);


        try {
            builder.addPart("name", new StringBody(smsName, contentType));
        } catch (Exception e) {
            Log.e("Error", e.getLocalizedMessage());
        }


        strUrl = "user/save_sms_name";
        requestPost(strUrl, handler, builder);
    }

    /**
     * accuracy and themeId are boxed, so null values are sent as the text "null". userIds is
     * passed through as one string part.
     */
    public void sendEmMessage(double lat, double lng, Integer accuracy, String mcc, String mnc, String userIds, Integer themeId, ServiceHandler handler) {
        String strUrl;
        MultipartEntityBuilder builder = MultipartEntityBuilder.create();

        builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);


        try {
            builder.addTextBody("lng", String.valueOf(lng));
            builder.addTextBody("lat", String.valueOf(lat));
            builder.addTextBody("accuracy", String.valueOf(accuracy));
            builder.addTextBody("mcc", mcc);
            builder.addTextBody("mnc", mnc);

            builder.addTextBody("user_ids", userIds);


            builder.addTextBody("theme_id", String.valueOf(themeId));
        } catch (Exception e) {
            Log.e("Error", e.getLocalizedMessage());
        }

        strUrl = "emergency/message_sms";
        requestPost(strUrl, handler, builder);

    }

    /**
     * count is sent under the name offset. For example, count 20 and countryId 7 give offset=20
     * and country_id=7, in HashMap order.
     */
    public void getNews(int count, int countryId, ServiceHandler handler) {
        HashMap<String, String> parameters = new HashMap<>();
        parameters.put("offset", String.valueOf(count));
        parameters.put("country_id", String.valueOf(countryId));
        requestGet("news", handler, parameters);
    }

    /**
     * An empty map makes getParamStr return "", so the URL ends in "?".
     */
    public void getNewsNotification(ServiceHandler handler) {
        HashMap<String, String> parameters = new HashMap<>();
        requestGet("notification/main", handler, parameters);
    }

    public void getNewsNotificationItem(ServiceHandler handler, int notificationId) {
        HashMap<String, String> parameters = new HashMap<>();
        parameters.put("id", String.valueOf(notificationId));
        requestGet("notification/item", handler, parameters);
    }

    /**
     * Both addUser overloads and updateUser post to user/edit. This overload and updateUser build
     * the same parts, while the other addUser leaves out number_passport. Name parts use the UTF-8
     * type.
     */
    public void addUser(String firstName, String lastName, String middleName, String birthDate, String passportNumber, Integer countryId, ServiceHandler handler) {
        String strUrl;
        MultipartEntityBuilder builder = MultipartEntityBuilder.create();

        builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);


        try {
            builder.addPart("firstname", new StringBody(firstName, contentType));
            builder.addPart("lastname", new StringBody(lastName, contentType));
            builder.addPart("patronymic", new StringBody(middleName, contentType));
            builder.addTextBody("birthday", birthDate);
            builder.addTextBody("number_passport", passportNumber);
            builder.addTextBody("country_id", String.valueOf(countryId));
        } catch (Exception e) {
            Log.e("Error", e.getLocalizedMessage());
        }


        strUrl = "user/edit";
        requestPost(strUrl, handler, builder);
    }

    public void addUser(String firstName, String lastName, String middleName, String birthDate, Integer countryId, ServiceHandler handler) {
        String strUrl;
        MultipartEntityBuilder builder = MultipartEntityBuilder.create();

        builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);


        try {
            builder.addPart("firstname", new StringBody(firstName, contentType));
            builder.addPart("lastname", new StringBody(lastName, contentType));
            builder.addPart("patronymic", new StringBody(middleName, contentType));
            builder.addTextBody("birthday", birthDate);
            builder.addTextBody("country_id", String.valueOf(countryId));
        } catch (Exception e) {
            Log.e("Error", e.getLocalizedMessage());
        }


        strUrl = "user/edit";
        requestPost(strUrl, handler, builder);
    }

    public void updateUser(String firstName, String lastName, String middleName, String birthDate, String passportNumber, Integer countryId, ServiceHandler handler) {
        String strUrl;
        MultipartEntityBuilder builder = MultipartEntityBuilder.create();

        builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);


        try {
            builder.addPart("firstname", new StringBody(firstName, contentType));
            builder.addPart("lastname", new StringBody(lastName, contentType));
            builder.addPart("patronymic", new StringBody(middleName, contentType));
            builder.addTextBody("birthday", birthDate);
            builder.addTextBody("number_passport", passportNumber);
            builder.addTextBody("country_id", String.valueOf(countryId));
        } catch (Exception e) {
            Log.e("Error", e.getLocalizedMessage());
        }


        strUrl = "user/edit";
        requestPost(strUrl, handler, builder);
    }


    /**
     * Posts position, accuracy and network codes to emergency/callback.
     */
    public void callBack(double lat, double lng, String mcc, String mnc, int accuracy, ServiceHandler handler) {
        String strUrl;
        MultipartEntityBuilder builder = MultipartEntityBuilder.create();

        builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);

        try {
            // Zero is written as "0.0". For lat and lng this also maps -0.0 to "0.0", because -0.0
            // == 0 is true. For the int accuracy it replaces "0", so an accuracy of 0 is sent as
            // "0.0" while 25 is sent as "25".
            builder.addTextBody("lng", lng == 0 ? "0.0" : String.valueOf(lng));
            builder.addTextBody("lat", lat == 0 ? "0.0" : String.valueOf(lat));
            builder.addTextBody("accuracy", accuracy == 0 ? "0.0" : String.valueOf(accuracy));
            builder.addTextBody("mcc", mcc);
            builder.addTextBody("mnc", mnc);
        } catch (Exception e) {
            Log.e("Error", e.getLocalizedMessage());
        }

        strUrl = "emergency/callback";
        requestPost(strUrl, handler, builder);
    }

    public void getInstitution(double lat, double lng, ServiceHandler handler) {
        HashMap<String, String> parameters = new HashMap<>();
        parameters.put("lng", String.valueOf(lng));
        parameters.put("lat", String.valueOf(lat));
        requestGet("institution", handler, parameters);

    }

    /**
     * Same position parts as callBack, plus carrierName under operator, posted to emergency/call.
     */
    public void getSOSPhone(double lat, double lng, String mcc, String mnc, String carrierName, int accuracy, ServiceHandler handler) {
        String strUrl;
        MultipartEntityBuilder builder = MultipartEntityBuilder.create();

        builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);

        try {
            builder.addTextBody("lng", lng == 0 ? "0.0" : String.valueOf(lng));
            builder.addTextBody("lat", lat == 0 ? "0.0" : String.valueOf(lat));
            builder.addTextBody("accuracy", accuracy == 0 ? "0.0" : String.valueOf(accuracy));
            builder.addTextBody("mcc", mcc);
            builder.addTextBody("mnc", mnc);
            builder.addTextBody("operator", carrierName);
        } catch (Exception e) {
            Log.e("Error", e.getLocalizedMessage());
        }

        strUrl = "emergency/call";
        requestPost(strUrl, handler, builder);
    }

    /**
     * Posts a dialing rule to dialing. mcc, mnc and carrier default to "" when null, while rule,
     * operatorName and simCountryIsoCode do not. Every part here, country_id included, uses the
     * UTF-8 type.
     */
    public void sendDialingRule(int countryId, String mcc, String mnc, String rule, String carrier, String operatorName, String simCountryIsoCode, ServiceHandler handler) {
        String strUrl;
        MultipartEntityBuilder builder = MultipartEntityBuilder.create();

        builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
        if (mcc == null) mcc = "";
        try {
            if (mnc == null) mnc = "";
            if (carrier == null) carrier = "";


            builder.addPart("country_id", new StringBody(String.valueOf(countryId), contentType));

            builder.addPart("mcc", new StringBody(mcc, contentType));
            builder.addPart("mnc", new StringBody(mnc, contentType));

            builder.addPart("dialing", new StringBody(rule, contentType));
            builder.addPart("operator", new StringBody(carrier, contentType));
            // operatorName goes into the comment part and carrier into operator.
            builder.addPart("comment", new StringBody(operatorName, contentType));
            builder.addPart("iso_country_code", new StringBody(simCountryIsoCode, contentType));

        } catch (Exception e) {
            Log.e("Error", e.getLocalizedMessage());
        }

        strUrl = "dialing";
        requestPost(strUrl, handler, builder);

    }

    /**
     * Queries synchronize/last with the stored update stamp of each data type; synchronize sends
     * the same map to synchronize/update.
     */
    public void synchronizeLast(ServiceHandler handler) {
        HashMap<String, String> parameters = getLastUpdate();

        requestGet("synchronize/last", handler, parameters);
    }

    /**
     * Builds ten type[...] entries, one per cached data type, each valued with String.valueOf of
     * TypeUpdateDate.getLastUpdate for that name. Because getParamStr does not encode keys, the
     * query carries them as type[country]= followed by the stamp.
     */
    private HashMap<String, String> getLastUpdate() {
        HashMap<String, String> parameters = new HashMap<>();


        parameters.put("type[country]", String.valueOf(TypeUpdateDate.getLastUpdate("country")));
        parameters.put("type[activecountries]", String.valueOf(TypeUpdateDate.getLastUpdate("activecountries")));
        parameters.put("type[institution]", String.valueOf(TypeUpdateDate.getLastUpdate("institution")));
        parameters.put("type[reference]", String.valueOf(TypeUpdateDate.getLastUpdate("reference")));
        parameters.put("type[category]", String.valueOf(TypeUpdateDate.getLastUpdate("category")));
        parameters.put("type[emergency_info]", String.valueOf(TypeUpdateDate.getLastUpdate("emergency_info")));
        parameters.put("type[resources]", String.valueOf(TypeUpdateDate.getLastUpdate("resources")));
        parameters.put("type[dialing]", String.valueOf(TypeUpdateDate.getLastUpdate("dialing")));

        parameters.put("type[institutionlegal]", String.valueOf(TypeUpdateDate.getLastUpdate("institutionlegal")));
        parameters.put("type[legalaid]", String.valueOf(TypeUpdateDate.getLastUpdate("legalaid")));

        return parameters;
    }

    /**
     * Asks country/id for the country at the given coordinates, sent as lat and lng query values.
     */
    public void clarifyCountryCode(double lat, double lng, ServiceHandler handler) {


        HashMap<String, String> parameters = new HashMap<>();
        parameters.put("lat", String.valueOf(lat));
        parameters.put("lng", String.valueOf(lng));


        requestGet("country/id", handler, parameters);


    }

    public void synchronize(ServiceHandler handler) {
        HashMap<String, String> parameters = getLastUpdate();

        requestGet("synchronize/update", handler, parameters);
    }

    /**
     * getPreload and downloadCountry send the same reference_id part, to reference/preload and
     * reference/download respectively.
     */
    public void getPreload(String referenceId, ServiceHandler handler) {

        String strUrl;
        MultipartEntityBuilder builder = MultipartEntityBuilder.create();

        builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);


        try {
            builder.addTextBody("reference_id", referenceId);
        } catch (Exception e) {
            Log.e("Error", e.getLocalizedMessage());
        }


        strUrl = "reference/preload";
        requestPost(strUrl, handler, builder);
    }

    public void downloadCountry(String referenceId, ServiceHandler handler) {
        String strUrl;
        MultipartEntityBuilder builder = MultipartEntityBuilder.create();

        builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);

        try {
            builder.addTextBody("reference_id", referenceId);
        } catch (Exception e) {
            Log.e("Error", e.getLocalizedMessage());
        }


        strUrl = "reference/download";
        requestPost(strUrl, handler, builder);
    }

    /**
     * Posts the feedback text as a UTF-8 part to feedback.
     */
    public void sendFeedback(String feedbackMessage, ServiceHandler handler) {
        String strUrl;
        MultipartEntityBuilder builder = MultipartEntityBuilder.create();

        builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);

        try {
            builder.addPart("text", new StringBody(feedbackMessage, contentType));
        } catch (Exception e) {
            Log.e("Error", e.getLocalizedMessage());
        }


        strUrl = "feedback";
        requestPost(strUrl, handler, builder);
    }

    public void getActualAppVersion(ServiceHandler handler) {

        HashMap<String, String> parameters = new HashMap<>();
        parameters.put("os", OS_ANDROID);
        requestGet("synchronize/version", handler, parameters);
    }

    /**
     * Posts the install GUID together with gcmRegId to registration, both as default text parts.
     */
    public void register(String gcmRegId, ServiceHandler handler) {
        String strUrl;
        MultipartEntityBuilder builder = MultipartEntityBuilder.create();

        builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);


        try {
            builder.addTextBody("udid", getUdid());
            builder.addTextBody("gcm_regid", gcmRegId);
        } catch (Exception e) {
            Log.e("Error", e.getLocalizedMessage());
        }


        strUrl = "registration";
        requestPost(strUrl, handler, builder);
    }

    /**
     * Install identifier shared by regUserToken, register and sendDeviceInfo, read from
     * PrefsHelper on each call.
     */
    private String getUdid() {
        return PrefsHelper.getAppGuid();
    }

    /**
     * Starts a POST without an id, so the handler receives the one-argument callbacks. The full
     * URL is logged at error level; it holds no token because the token travels in the body.
     */
    private void requestPost(String url, ServiceHandler handler, MultipartEntityBuilder entityBuilder) {
        String longUrl = String.format("%s%s", servicePath, url);

        RESTTaskTyped myRESTTask = new RESTTaskTyped(handler, entityBuilder);

        Log.e("url", "url=" + longUrl);
        // execute() queues the task on AsyncTask's default executor. An AsyncTask instance can run
        // only once, so each request builds a new one.
        myRESTTask.execute(longUrl);

    }

    /**
     * GET path: appends "?" and getParamStr's output to the endpoint. With null or empty
     * parameters, the URL simply ends in "?".
     */
    private void requestGet(String url, ServiceHandler handler, HashMap<String, String> parameters) {
        String longUrl = String.format("%s%s", servicePath, url);
        AsyncTask<Void, Void, String> task = getRequest(longUrl + "?" + getParamStr(parameters), handler);
        task.execute();
    }

    /**
     * Returns a task that has not been started; requestGet starts it. status belongs to this task
     * alone, is set to -1 only when reading throws, and is read in onPostExecute, which AsyncTask
     * runs on the main thread after doInBackground finishes.
     */
    private AsyncTask<Void, Void, String> getRequest(final String longUrl, final ServiceHandler handler) {
        return new AsyncTask<Void, Void, String>() {
            private int status = 0;

            @Override
            protected String doInBackground(Void... params) {
                String response = "";
                // the query string may carry the user token, so only the path is logged
                int queryStart = longUrl.indexOf('?');
                Log.d("myLogs", queryStart < 0 ? longUrl : longUrl.substring(0, queryStart));

                // The user agent is "Android" here, while queryRESTPost sends "android".
                HttpRequest request = HttpRequest.get(longUrl);
                request.userAgent("Android");
                try {
                    BufferedReader reader = request.bufferedReader();
                    StringBuilder builder = new StringBuilder();

                    String line;
                    // Each line gets "\n" appended, so a non-empty reply always ends with a
                    // newline, and CR-LF line ends come out as LF.
                    while ((line = reader.readLine()) != null) {
                        builder.append(line);
                        builder.append("\n");
                    }
                    response = builder.toString();
                } catch (Exception e) {
                    e.printStackTrace();
                    // catch Exception covers unchecked exceptions from HttpRequest as well as
                    // IOException.
                    status = -1;
                }
                return response;
            }

            @Override
            protected void onPostExecute(String result) {
                if (handler == null) {
                    return;
                }
                // On a network error the handler gets failed, with "" or with the part read before
                // the error.
                if (status == 0) {
                    // A JSONException thrown by the handler is printed and swallowed; failed is
                    // not called in that case.
                    try {
                        handler.success(result);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    handler.failed(result);
                }
            }
        };
    }

    /**
     * Same as the three-argument requestPost but passes id on to the task, and does not log the
     * URL. An id of -1 behaves like no id.
     */
    private void requestPost(String url, ServiceHandler handler, MultipartEntityBuilder entityBuilder, int id) {
        String longUrl = String.format("%s%s", servicePath, url);

        RESTTaskTyped myRESTTask = new RESTTaskTyped(handler, entityBuilder, id);
        myRESTTask.execute(longUrl);
    }

    /**
     * Runs on the task's background thread and creates a new client on each call. The builder is
     * changed in place, so posting the same builder a second time would carry one more user_token
     * part.
     */
    private String queryRESTPost(String url, MultipartEntityBuilder builder) throws IOException {
        String result;
        HttpClient client = createHttpClient();
        HttpPost post = new HttpPost(url);
        post.setHeader("User-Agent", "android");
        if (mUserToken != null && !TextUtils.isEmpty(mUserToken)) {
            try {
                builder.addTextBody("user_token", mUserToken);
            } catch (Exception e) {
                Log.e("Error", e.getLocalizedMessage());
            }
        }
        // build() runs after the token part is added, so the entity includes it.
        post.setEntity(builder.build());
        HttpResponse response = client.execute(post);
        HttpEntity entity = response.getEntity();
        // The HTTP status code is not read here, so any reply with a body is returned as text and
        // handled as success. With no entity the result is null, which also reaches
        // handler.success.
        if (entity != null) {
            InputStream instream = entity.getContent();
            result = convertStreamToString(instream);
            instream.close();
        } else {
            result = null;
        }
        return result;
    }

    /**
     * Posts phone with the token to user/add_phone; sendRegCode posts the same pair plus code to
     * user/confirm_phone.
     */
    public void getRegCode(ServiceHandler serviceHandler, String phone) {
        String strUrl;
        MultipartEntityBuilder builder = MultipartEntityBuilder.create();

        builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);


        try {
            builder.addTextBody("user_token", mUserToken);
            builder.addTextBody("phone", phone);
        } catch (Exception e) {
            Log.e("Error", e.getLocalizedMessage());
        }
        strUrl = "user/add_phone";
        requestPost(strUrl, serviceHandler, builder);


    }


    public void sendRegCode(ServiceHandler serviceHandler, String phone, String regCode) {
        String strUrl;
        MultipartEntityBuilder builder = MultipartEntityBuilder.create();

        builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);

        try {
            builder.addTextBody("user_token", mUserToken);
            builder.addTextBody("phone", phone);
            builder.addTextBody("code", regCode);

        } catch (Exception e) {
            Log.e("Error", e.getLocalizedMessage());
        }

        strUrl = "user/confirm_phone";
        requestPost(strUrl, serviceHandler, builder);
    }

    public void getPolicy(ServiceHandler serviceHandler) {
        requestGet("info/police", serviceHandler, null);
    }

    public void getPersonal(ServiceHandler serviceHandler) {
        requestGet("info/personal", serviceHandler, null);
    }

    public void getNewsCount(ServiceHandler handler) {
        requestGet("notification/all", handler, null);
    }

    /**
     * Posts device facts to device: the install GUID as device_id, the app versionName, and the
     * SDK level as a number string (SDK 30 gives "30"). It also sends the manufacturer and model
     * joined by a space, and the token, or "" when none is set.
     */
    public void sendDeviceInfo(ServiceHandler serviceHandler) {


        String strUrl;
        MultipartEntityBuilder builder = MultipartEntityBuilder.create();

        builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);


        try {
            builder.addTextBody("device_id", getUdid());

            String appVersion = BuildConfig.VERSION_NAME;
            builder.addTextBody("app_version", appVersion);

            final String deviceVersion = String.valueOf(Build.VERSION.SDK_INT);
            builder.addTextBody("device_version", deviceVersion);

            String deviceModel = Build.MANUFACTURER
                    + " " + Build.MODEL;
            builder.addTextBody("device_model", deviceModel);

            builder.addTextBody("user_token", mUserToken == null ? "" : mUserToken);

            builder.addTextBody("device_os", OS_ANDROID);

        } catch (Exception e) {
            Log.e("Error", e.getLocalizedMessage());
        }


        strUrl = "device";
        requestPost(strUrl, serviceHandler, builder);


    }

    public boolean isShowJuridicalInfoAlert() {
        return mShowJuridicalInfoAlert;
    }

    public void setShowJuridicalInfoAlert(boolean showJuridicalInfoAlert) {
        this.mShowJuridicalInfoAlert = showJuridicalInfoAlert;
    }

    /**
     * Puts the token into the query. A null token makes getParamStr's loop stop, so the URL
     * becomes ".../user/phones?" with no user_token.
     */
    public void getUserPhones(ServiceHandler serviceHandler) {

        HashMap<String, String> parameters = new HashMap<>();
        parameters.put("user_token", mUserToken);

        requestGet("user/phones", serviceHandler, parameters);
    }

    /**
     * The token is added here and again by queryRESTPost when non-empty, as in deletePhone.
     */
    public void setPhoneAsMain(ServiceHandler serviceHandler, String phone) {
        String strUrl;
        MultipartEntityBuilder builder = MultipartEntityBuilder.create();

        builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);


        try {
            builder.addTextBody("user_token", mUserToken);
            builder.addTextBody("phone", phone);


        } catch (Exception e) {
            Log.e("Error", e.getLocalizedMessage());
        }


        strUrl = "user/set_main_phone";
        requestPost(strUrl, serviceHandler, builder);
    }

    public void deletePhone(ServiceHandler serviceHandler, String phone) {
        String strUrl;
        MultipartEntityBuilder builder = MultipartEntityBuilder.create();

        builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);


        try {
            builder.addTextBody("user_token", mUserToken);
            builder.addTextBody("phone", phone);


        } catch (Exception e) {
            Log.e("Error", e.getLocalizedMessage());
        }

        strUrl = "user/delete_phone";
        requestPost(strUrl, serviceHandler, builder);

    }

    /**
     * POST task: doInBackground runs queryRESTPost off the main thread, and onPostExecute reports
     * on the main thread. id stays -1 unless the id constructor is used, and -1 selects the
     * one-argument callbacks.
     */
    private class RESTTaskTyped extends AsyncTask<String, Void, String> {

        private ServiceHandler handler;
        private int status = 0;
        private int id = -1;
        private MultipartEntityBuilder mEntityBuilder;

        public RESTTaskTyped(ServiceHandler handler, MultipartEntityBuilder entityBuilder) {

            this.handler = handler;


            status = 0;
            mEntityBuilder = entityBuilder;


        }

        public RESTTaskTyped(ServiceHandler handler, MultipartEntityBuilder builder, Integer id) {
            this.handler = handler;


            status = 0;
            this.id = id;
            mEntityBuilder = builder;

        }

        @Override
        protected String doInBackground(String... params) {
            String url = params[0];
            // Logs the full URL; the token is in the body, not the URL.
            Log.d("myLogs", url);
            String responseString = "";
            try {
                responseString = queryRESTPost(url, mEntityBuilder);
            } catch (ClientProtocolException e) {
                e.printStackTrace();
                status = -1;
                responseString = e.getLocalizedMessage();
            } catch (IOException e) {
                e.printStackTrace();
                status = -1;
                responseString = e.getLocalizedMessage();

            }

            return responseString;
        }

        @Override
        protected void onPostExecute(String result) {
            // String.valueOf prints "null" when there was no body.
            Log.d("myLogs", String.valueOf(result));
            if (handler == null)
                return;

            // status 0 covers any completed exchange, including null bodies and HTTP error codes.
            if (status == 0) {
                try {
                    if (id == -1)
                        handler.success(result);
                    else
                        handler.success(result, id);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                // On failure the handler receives the exception message as its result.
                if (id == -1)
                    handler.failed(result);

                else
                    handler.failed(result, id);
            }
        }
    }
}
