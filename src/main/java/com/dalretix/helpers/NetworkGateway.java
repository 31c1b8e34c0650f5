/*
 * Sends HTTP requests asynchronously through one OkHttp client and hands each outcome to the
 * NetworkInterface given at construction: completed responses go to onDataReceived and transport
 * errors to onCallFailed, both called on OkHttp's background callback thread. The GET and first
 * POST method authenticate with a fixed shared-key Authorization header. postRequest instead sends
 * per-user headers read from SharedPreferences when the gateway is built, and reacts to status 426
 * and 401 itself. getEndPoint lets receivers tell responses apart by URL without the query.
 */
package com.dalretix.helpers;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import androidx.annotation.NonNull;

import com.dalretix.BuildConfig;
import com.dalretix.constants.URL;
import com.dalretix.controllers.LoginActivity;
import com.dalretix.interfaces.NetworkInterface;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public class NetworkGateway {

    private OkHttpClient client;
    private NetworkInterface networkInterface;

    /**
     * Values sent as X- headers by postRequest; read once in the constructor, so a token or user
     * ID saved to preferences later is only used by a gateway created afterwards. Missing
     * preferences give empty strings.
     */
    String InstallationId;
    String Token;
    String UserId;
    String VersionCode;
    String Platform;
    Context _context;

    /**
     * Builds the client with 15 s connect and write timeouts but a 90 s read timeout, so a server
     * silent for up to 90 s between reads is waited out before onCallFailed. It then snapshots the
     * installation and user preferences.
     */
    public NetworkGateway(NetworkInterface gatewayInterface, Context context) {
        _context = context;
        client = new OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .writeTimeout(15, TimeUnit.SECONDS)
                .readTimeout(90, TimeUnit.SECONDS)
                .build();
        networkInterface = gatewayInterface;

        SharedPreferences preferences
                = context.getSharedPreferences("installation", Context.MODE_PRIVATE);

        InstallationId = preferences.getString("InstallationId", "");

        SharedPreferences userPreferences
                = context.getSharedPreferences("user", Context.MODE_PRIVATE);
        Token = userPreferences.getString("token", "");
        UserId = userPreferences.getString("UserId", "");
        VersionCode = Integer.toString(BuildConfig.VERSION_CODE);
        Platform = "Android";
    }

    /**
     * Builds the URL from the caller's builder and issues a GET asking for JSON with the
     * shared-key header; it returns at once and the result arrives later through networkInterface.
     */
    public void getFDBRequest(HttpUrl.Builder httpBuilder) throws IOException {

        Request request = new Request.Builder()
                .url(httpBuilder.build())
                .addHeader("Authorization", "SHAREDKEY YOUR_GET_CLIENT_ID:YOUR_GET_SHARED_SECRET")
                .addHeader("Accept","application/json")
                .build();
        try{
            // enqueue does not block; the Response is passed on open, so the receiver is left to
            // read and close its body.
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(@NonNull Call call, @NonNull IOException e) {
                    Log.d("HTTP GET REQUEST", "onFailure: " + e.toString());
                    networkInterface.onCallFailed(call, e);
                }

                @Override
                public void onResponse(@NonNull Call call, @NonNull final Response response) throws IOException {
                    networkInterface.onDataReceived(response);
                }
            });
        }catch(Exception ex) {
            ex.toString();
        }
    }

    /**
     * Posts the JSON object's string form with the shared-key header and no user headers; outcomes
     * reach networkInterface with no status handling.
     */
    public void postFDBRequest(String url, JSONObject json) throws IOException {
        RequestBody body = RequestBody.create(MediaType.parse("JSON"), json.toString());


        Request request = new Request.Builder()
                .url(url)
                .addHeader("Accept","application/json")
                .addHeader("Content-Type","application/json")
        .addHeader("Authorization", "SHAREDKEY YOUR_POST_CLIENT_ID:YOUR_POST_SHARED_SECRET")
                .post(body)
                .build();

        try{



            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(@NonNull Call call, @NonNull IOException e) {
                    Log.d("HTTP POST REQUEST", "onFailure: " + e.toString());
                    networkInterface.onCallFailed(call, e);
                }

                @Override
                public void onResponse(@NonNull Call call, @NonNull final Response response) throws IOException {
                    networkInterface.onDataReceived(response);
                }
            });
        }catch(Exception ex) {
            ex.toString();
        }
    }

    /**
     * Posts JSON with the user, installation, token, platform and version-code headers captured at
     * construction, and checks the status code before and after passing the response on.
     */
    public void postRequest(String url, JSONObject json) throws IOException {
        RequestBody body = RequestBody.create(MediaType.parse("JSON"), json.toString());


        Request request = new Request.Builder()
                .url(url)
                .addHeader("Accept","application/json")
                .addHeader("Content-Type","application/json")
                .addHeader("X-UserId", UserId)
                .addHeader("X-InstallationId", InstallationId)
                .addHeader("X-Auth-Token", Token)
                .addHeader("X-Platform", Platform)
                .addHeader("X-VersionCode", VersionCode)
                .post(body)
                .build();

        try{



            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(@NonNull Call call, @NonNull IOException e) {
                    Log.d("HTTP POST REQUEST", "onFailure: " + e.toString());
                    networkInterface.onCallFailed(call, e);
                }

                @Override
                public void onResponse(@NonNull Call call, @NonNull final Response response) throws IOException {
                    // Status 426 opens URL.updateApp in a new task, which lets a non-Activity
                    // context start it, then ends the process, so onDataReceived is never reached
                    // for this response.
                    if(response.code() == 426) {
                        Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(URL.updateApp));
                        marketIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        _context.startActivity(marketIntent);
                        System.exit(0);
                    }
                    networkInterface.onDataReceived(response);

                    // A 401 is still delivered to the receiver first; only then is LoginActivity
                    // started in a new task placed over home.
                    if(response.code() == 401) {
                        Intent i = new Intent(_context, LoginActivity.class);
                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_TASK_ON_HOME);
                        _context.startActivity(i);
                    }
                }
            });
        }catch(Exception ex) {
            ex.toString();
        }
    }

    /**
     * Returns the request URL with everything from the first '?' removed, e.g. a request ending in
     * /screen?id=5 gives the same URL ending in /screen; a URL without a query is returned whole.
     */
    public static String getEndPoint(Response response) {
        String path = response.request().url().toString();
        int queryPosition = path.indexOf('?');

        if (queryPosition > -1) {
            return path.substring(0, queryPosition);
        }

        return path;
    }
}
