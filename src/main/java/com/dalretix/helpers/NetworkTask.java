/*
 * AsyncTask that runs the first given Request synchronously on its background thread with a fresh
 * default OkHttpClient and returns the Response, or null if the call throws; onPostExecute does
 * nothing with it.
 */
package com.dalretix.helpers;

import android.os.AsyncTask;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class NetworkTask extends AsyncTask<Request, Integer, Response> {

    @Override
    protected Response doInBackground(Request... requests) {
        Request request = requests[0];
        try{

    
            OkHttpClient client = new OkHttpClient();
            Response response = client.newCall(request).execute();
            return response;
        }catch(Exception ex) {
            ex.toString();
            return null;
        }
    }

    protected void onPostExecute(Response response) { }
}
