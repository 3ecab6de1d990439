package com.galrezo.cordova.plugins.mkEXO;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONObject;

/**
 * Sends one PluginResult on a callback, so callers choose the status and whether the callback
 * stays open for later events in one line.
 */
public class CallbackResponse {
    private final CallbackContext callbackContext;

    public CallbackResponse(CallbackContext callbackContext) {
        this.callbackContext = callbackContext;
    }

    /** Sends the status with no message. */
    public void send(PluginResult.Status status, boolean keepCallback) {
        PluginResult result = new PluginResult(status);
        result.setKeepCallback(keepCallback);
        callbackContext.sendPluginResult(result);
    }

    /** Sends the status with the JSON message; a null message sends the status alone. */
    public void send(PluginResult.Status status, JSONObject message, boolean keepCallback) {
        PluginResult result = message != null ? new PluginResult(status, message) : new PluginResult(status);
        result.setKeepCallback(keepCallback);
        callbackContext.sendPluginResult(result);
    }
}
