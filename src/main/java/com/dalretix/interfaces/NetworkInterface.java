/*
 * Receiver NetworkGateway calls with each completed response or transport failure.
 */
package com.dalretix.interfaces;

import okhttp3.Call;
import okhttp3.Response;

public interface NetworkInterface {
    public void onDataReceived( Response response );

    public void onCallFailed( Call call, Exception ex);
}
