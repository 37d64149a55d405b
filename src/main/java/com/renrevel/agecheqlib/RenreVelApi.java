/*
 * Sends age-check and data-association requests to a remote HTTP API and hands the parsed JSON
 * reply to a caller-supplied listener. check and associate store their listener in a static field,
 * build a URL under base_url and pass it to makeThreadedServerRequest. That method performs an
 * authenticated GET on a new thread, parses the body as JSON and calls the stored listener from
 * that thread. Only one listener of each kind is held, so a later call replaces the listener that
 * an earlier, still-running request will invoke.
 */
package com.renrevel.agecheqlib;

import android.app.Activity;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLEncoder;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class RenreVelApi {
    public static String base_url = "https://api.renrevel.com";
    private static OnCheckReturnListener onCheckReturnListener;
    private static OnAssociateReturnListener onAssociateReturnListener;

    public static interface OnCheckReturnListener {
        public abstract void onCheckReturn(String rtn, String rtnmsg,
                                           int checktype, boolean appauthorized, boolean appblocked, int parentverified,
                                           boolean under13, boolean under18, boolean underdevage, int trials);
    }

    public static interface OnAssociateReturnListener {
        public abstract void onAssociateReturn(String rtn, String rtnmsg);
    }

    public static void check(Activity act, String DevKey,
                             String AppId, String ACPin, OnCheckReturnListener listener) {
        onCheckReturnListener = listener;
        String url = base_url + "/applications/" + AppId + "/acpin/" + ACPin + "/check";
        makeThreadedServerRequest(url, act, DevKey);
    }

    public static void associate(Activity act, String DevKey,
                                 String AppId, String ACPin, String Data, OnAssociateReturnListener listener) {
        onAssociateReturnListener = listener;
        String encData = "";
        // Data is URL-encoded so it fits in a single path segment; URLEncoder turns "/" into %2F
        // and spaces into "+".
        try {
            encData = URLEncoder.encode(Data, "utf-8");
        } catch (Exception x) {
            // If encoding throws, for example on a null Data, the literal segment "error" is sent
            // in its place.
            encData = "error";
        }
        String url = base_url + "/applications/" + AppId + "/acpin/" + ACPin + "/associate/" + encData;
        makeThreadedServerRequest(url, act, DevKey);

    }

    public static void makeThreadedServerRequest(String url,
                                                 final Activity act, final String DevKey) {

        // The call type is read back from the URL to pick which listener to call. The associate
        // test runs second, so a URL matching both is treated as associate, and a URL matching
        // neither calls no listener.
        String CallType = "";
        if (url.contains("/check")) CallType = "check";
        if (url.contains("/associate")) CallType = "associate";
        final String fCallType = CallType;

        Thread t = new Thread(new Runnable() {
            public void run() {
                StringBuilder builder = new StringBuilder();
                HttpClient client = new DefaultHttpClient();

                try {
                    HttpGet httpGet = new HttpGet(url);
                    // The developer key is sent as HTTP Basic credentials: DevKey followed by ": "
                    // is Base64-encoded without line breaks, so "abc" becomes the encoding of
                    // "abc: ".
                    String strEncodedDeveloperKey = DevKey + ": ";
                    strEncodedDeveloperKey = "Basic " + Base64.encodeToString(strEncodedDeveloperKey.getBytes(), Base64.NO_WRAP);
                    httpGet.setHeader("Authorization", strEncodedDeveloperKey);
                    HttpResponse response = client.execute(httpGet);
                    StatusLine statusLine = response.getStatusLine();
                    int statusCode = statusLine.getStatusCode();
                    // Only a 200 response has its body read. Any other status leaves builder
                    // empty, so the JSON parse below fails and the listener gets the default
                    // values.
                    if (statusCode == 200) {
                        HttpEntity entity = response.getEntity();
                        InputStream content = entity.getContent();
                        BufferedReader reader = new BufferedReader(new InputStreamReader(content));
                        String line;
                        // readLine strips line endings and the lines are joined with nothing
                        // between them, which does not change how the JSON parses.
                        while ((line = reader.readLine()) != null) {
                            builder.append(line);
                        }
                    } else {
                        Log.e("dbgRenreVelLib", "Failed to connect to server - error: " + Integer.toString(statusCode));
                    }
                } catch (ClientProtocolException e) {
                    Log.e("dbgAcheqLib", "E1:" + e.getMessage());
                    e.printStackTrace();
                } catch (IOException e) {
                    Log.e("dbgAcheqLib", "E2:" + e.getMessage());
                    e.printStackTrace();
                } catch (IllegalArgumentException e) {
                    Log.e("dbgAcheqLib", "E3:" + e.getMessage());
                } finally {
                    // The connection manager is shut down in finally, so each request's client is
                    // released whether or not the request succeeded.
                    client.getConnectionManager().shutdown();
                }

                // try parse the string
                JSONObject jObj = null;
                try {
                    jObj = new JSONObject(builder.toString());
                } catch (JSONException e) {
                    // JSON Parsing error
                    Log.e("dbgRenreVelLib", "Error parsing data: " + e.toString());
                }

                // These defaults are what the listener receives for any value that could not be
                // parsed.
                String rtn = "";
                String rtnmsg = "";
                int checktype = 0;
                Boolean appauthorized = false;
                Boolean appblocked = false;
                int parentverified = 0;
                Boolean under13 = false;
                Boolean under18 = false;
                Boolean underdevage = false;
                int trials = 0;
                String rawJSON = "";

                // unmarshal and deliver
                try {
                    // If parsing failed, jObj is null and this line throws; the catch below then
                    // leaves every value at its default. Fields are read in order, so a missing
                    // later key keeps the values already read and leaves the rest at their
                    // defaults.
                    rawJSON = jObj.toString();
                    Log.d("dbgRenreVelLib", "JSON STRING: " + rawJSON);
                    rtn = jObj.getString("rtn");
                    rtnmsg = jObj.getString("rtnmsg");
                    JSONObject dta = jObj.getJSONObject("data");
                    if (fCallType == "check") {
                        checktype = dta.getInt("checktype");
                        appauthorized = dta.getBoolean("appauthorized");
                        appblocked = dta.getBoolean("appblocked");
                        parentverified = dta.getInt("parentverified");
                        under13 = dta.getBoolean("under13");
                        under18 = dta.getBoolean("under18");
                        underdevage = dta.getBoolean("underdevage");
                        trials = dta.getInt("trials");
                    }
                } catch (Exception e) {
                    Log.d("dbgRenreVelLib", "Exception delivering data:" + e.getMessage());
                }

                Log.d("dbgRenreVel", "call listener");
                // The listener runs on the background thread, not the Android UI thread, so
                // listeners that touch views must post their work to the UI thread.
                if (fCallType == "check") { RenreVelApi.onCheckReturnListener.onCheckReturn(
                        rtn, rtnmsg, checktype, appauthorized, appblocked, parentverified,
                        under13, under18, underdevage, trials);
                }
                if (fCallType == "associate") { RenreVelApi.onAssociateReturnListener.onAssociateReturn(rtn, rtnmsg); }

            }
        });

        t.start();

    } //ThreadedServerRequest

}
