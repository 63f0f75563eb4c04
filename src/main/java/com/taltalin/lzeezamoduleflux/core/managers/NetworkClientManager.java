/*
 * Sends multipart form posts and returns the decrypted reply as a string. Each request carries an
 * encrypted day-based key, an optional PNG upload and every parameter value encrypted through
 * SecurityUtils, and it executes synchronously on the calling thread. The response body is
 * decrypted and returned. Any exception, including a failed decrypt, yields null instead of
 * propagating. All methods are synchronized on the instance, so calls through one manager run one
 * at a time.
 */
package com.taltalin.lzeezamoduleflux.core.managers;

import android.util.Log;

import com.taltalin.lzeezamoduleflux.utils.SecurityUtils;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

public class NetworkClientManager
{
    private final static String TAG = NetworkClientManager.class.getName();

    /**
     * The blocking execute calls below mean these methods must not run on the Android main thread.
     */
    private OkHttpClient client = new OkHttpClient();
    private SecurityUtils securityUtils = new SecurityUtils();

    final MediaType MEDIA_TYPE_PNG = MediaType.parse("image/png");

    public synchronized String request(String url, HashMap<String, String> params)
    {
        // The cast selects the File overload, avoiding ambiguity with the byte-array one; a null
        // file adds no upload part.
        return request(url, params, (File) null);
    }

    public synchronized String request(String url, HashMap<String, String> params, File file)
    {
        try
        {
            // Create a request key
            String requestKey = getRequestKey();

            MultipartBuilder postBody = new MultipartBuilder();
            postBody.type(MultipartBuilder.FORM);
            postBody.addFormDataPart("key", requestKey);

            // A path starting with "http" gets no upload part; any other file is attached under
            // the name profile.png with the PNG media type.
            if (file != null && !file.getPath().startsWith("http")) {
                RequestBody fileBody = RequestBody.create(MEDIA_TYPE_PNG, file);
                postBody.addFormDataPart("uploadedfile", "profile.png", fileBody);
            }

            for (String key : params.keySet()) {
                String value = params.get(key);
                // Only values are encrypted, and keys go out as given; a null params map throws
                // here, and the method returns null.
                postBody.addFormDataPart(key, securityUtils.encrypt(value));
            }
            Request okRequest = new Request.Builder().url(serverUrl(url)).post(postBody.build()).build();
            // OkHttp does not throw for HTTP error statuses, so an error response's body is still
            // decrypted and returned.
            Response response = client.newCall(okRequest).execute();

            if(response.body() != null) {

                // string() reads the whole body into memory and closes it.
                String responseString = response.body().string();

                responseString = securityUtils.decrypt(responseString);

                return responseString;
            }
            else {
                Log.e(TAG, "request() Response is NULL");

                return null;
            }

        }
        catch (Exception exception)
        {
            Log.e(TAG, "request() Error = " + exception.getMessage());
            return null;
        }
    }

    public synchronized String request(String url, HashMap<String, String> params, byte[] picByte)
    {
        try
        {
            // Create a request key
            String requestKey = getRequestKey();

            MultipartBuilder postBody = new MultipartBuilder();
            postBody.type(MultipartBuilder.FORM);
            postBody.addFormDataPart("key", requestKey);

            // An empty array is treated like null and adds no upload part.
            if (picByte != null && picByte.length > 0) {
                RequestBody fileBody = RequestBody.create(MEDIA_TYPE_PNG, picByte);
                postBody.addFormDataPart("uploadedfile", "profile.png", fileBody);
            }

            for (String key : params.keySet()) {
                String value = params.get(key);
                postBody.addFormDataPart(key, securityUtils.encrypt(value));
            }
            Request okRequest = new Request.Builder().url(serverUrl(url)).post(postBody.build()).build();
            Response response = client.newCall(okRequest).execute();

            if(response.body() != null) {

                String responseString = response.body().string();

                responseString = securityUtils.decrypt(responseString);

                return responseString;
            }
            else {
                Log.e(TAG, "request() Response is NULL");

                return null;
            }

        }
        catch (Exception exception)
        {
            Log.e(TAG, "request() Error = " + exception.getMessage());
            return null;
        }
    }

    /**
     * With the system property esm3ly.server set (e.g. "http://127.0.0.1:8089"), that server
     * replaces the scheme and host of the URL and the path is kept.
     */
    private static String serverUrl(String url)
    {
        String server = System.getProperty("esm3ly.server");
        return server == null ? url : server + url.substring(url.indexOf('/', url.indexOf("://") + 3));
    }

    /**
     * Encrypts the current day as an eight-digit yyyyMMdd string in the device's default time
     * zone, so every request made on the same day carries the same key.
     */
    private synchronized String getRequestKey()
    {
        // Create a date formatter object
        SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyyMMdd", Locale.US);

        // Get the current time stamp
        String timeStamp = dateFormatter.format(Calendar.getInstance(Locale.US).getTime());

        return securityUtils.encrypt(timeStamp);
    }
}
