/*
 * Pairs a target URL with its JSON body, the two arguments NetworkGateway's post methods take.
 */
package com.dalretix.models;

import org.json.JSONObject;

public class PostRequestParams {
    public String url;
    public JSONObject body;

    public PostRequestParams(String url, JSONObject body) {
        this.url = url;
        this.body = body;
    }
}
