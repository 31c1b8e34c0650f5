/*
 * Replaces any message containing one of three connection-failure phrases with "Network Failure"
 * and returns every other message unchanged, e.g. "java.net.SocketTimeoutException: timeout"
 * becomes "Network Failure"; matching is case-sensitive substring search, and a null message
 * throws.
 */
package com.dalretix.helpers;

public class ErrorHandlerHelper {
    public static String FilterErrorMessage(String errorMessage) {
        String message = "";
        if(errorMessage.contains("Connection reset"))
        {
            message = "Network Failure";
        }
        else  if(errorMessage.contains("SocketTimeoutException"))
        {
            message = "Network Failure";
        }
        else if(errorMessage.contains("unexpected end of stream on Connection"))
        {
            message = "Network Failure";
        } else {
            message = errorMessage;
        }
        return  message;
    }

}
