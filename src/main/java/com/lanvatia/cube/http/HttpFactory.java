/*
 * Requests a device serial number from an authorization service. getSerialNumber signs the app
 * key, a fresh millisecond timestamp, the secret key and the device id with FileHelper.sha1. It
 * then posts the key, timestamp, device id, signature and user id with a 5 second connection
 * timeout and reads serialNumber from the JSON reply.
 */
package com.lanvatia.cube.http;

import android.util.Log;

import com.lanvatia.AIConfig;
import com.lanvatia.cube.util.FileHelper;

import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpFactory {
    final static String TAG = "HttpFactory";

    public String getSerialNumber(String deviceId) {
        AIConfig config = AIConfig.getInstance();

        // The same timestamp string goes into the signature and is also sent as the timestamp
        // parameter, so both must come from this one value.
        String times = String.valueOf(System.currentTimeMillis()).trim();//系统的时间戳
        String appKey = config.getAppKey();
        String secret = config.getSecretKey();
        String sig = FileHelper.sha1(appKey + times + secret + deviceId);

        String userId = config.getUserId();
        HttpRequest httpRequest = new HttpRequest();
        httpRequest.addParameter("appKey", appKey);
        httpRequest.addParameter("timestamp", times);
        httpRequest.addParameter("deviceId", deviceId);
        httpRequest.addParameter("sig", sig);
        httpRequest.addParameter("userId", userId);

        try {
            URL url = new URL("http://auth.vendor.example:8001/device");
            HttpClient httpClient = new HttpClient();
            httpClient.setUrl(url);
            httpClient.setConnectionTimeout(5000);
            httpClient.setHttpType(HttpType.HTTP);
            httpClient.setHttpMethod(HttpMethod.POST);
            httpClient.setHttpRequest(httpRequest);
            String response = httpClient.connect();
            Log.d(TAG, "response->" + response);
            if (response != null) {
                JSONObject jsonObject = new JSONObject(response);
                String serialNumber = (String) jsonObject.get("serialNumber");
                return serialNumber;
            }
        } catch (MalformedURLException e) {

        } catch (JSONException e) {

        }
        // Null is returned when there is no response, when the URL is malformed, when the reply is
        // not JSON, or when it lacks a serialNumber field.
        return null;
    }
}
