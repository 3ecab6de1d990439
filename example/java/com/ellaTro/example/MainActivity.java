package com.ellaTro.example;

import android.os.Bundle;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaWebView;

/**
 * The example app's Cordova activity: it loads res/xml/config.xml, which declares both plug-ins,
 * and opens the blank start page, as a generated Cordova app does.
 */
public class MainActivity extends CordovaActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadUrl(launchUrl);
    }

    /** The Cordova web view, through which the host reaches the plug-ins. */
    public CordovaWebView getAppView() {
        return appView;
    }
}
