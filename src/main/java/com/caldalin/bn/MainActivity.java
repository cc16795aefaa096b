/*
 * Cordova entry activity that keeps the screen on and loads the configured launch URL, setting the
 * keep-on flag before creation and again whenever a layout is set.
 */
package com.caldalin.bn;

import android.os.Bundle;
import android.view.WindowManager;

import org.apache.cordova.CordovaActivity;

public class MainActivity extends CordovaActivity {
    private static final String TAG = "MainActivity";
    @Override
    public void onCreate(Bundle savedInstanceState) {
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onCreate(savedInstanceState);
        // super.onCreate reads the Cordova config that fills launchUrl, so loading has to follow
        // it.
        loadUrl(launchUrl);
    }


    @Override
    public void setContentView(int layoutResID){
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.setContentView(layoutResID);
    }

}
