/*
 * Bridges a JavaScript "scan" call to a scan activity inside the app and returns what that
 * activity reports. execute stores the callback and calls scan. scan builds an intent from the
 * integer and string fields of the arguments and launches it for a result. onActivityResult then
 * answers that stored callback with the returned server URL and a cancelled flag, or with an
 * error. Because the callback is a single field, a second execute before the result arrives
 * replaces the one that gets answered.
 */
package com.caldalin.plugins;

import android.app.Activity;
import android.content.Intent;

import com.caldalin.bn.LogUtil;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cordova plugin that starts the scan activity and reports the server URL it returns.
 */
public class UdpScanner extends CordovaPlugin {
    private static final String CANCELLED= "cancelled";
    private static final String LOG_TAG = "UdpScanner";
    private static final String SCAN = "scan";
    private static final String SCAN_INTENT = "com.caldalin.bn.SCAN";
    private static final String SERVERURL = "ServerUrl";
    private CallbackContext callbackContext;
    public static final int REQUEST_CODE = 195494673;

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) {
        // Kept so onActivityResult, which Cordova calls later, can reply to the same JavaScript
        // call.
        this.callbackContext = callbackContext;

        boolean ret = false;
        // Any other action returns false, which Cordova treats as an unhandled action.
        if(action.equals(SCAN)){
            scan(args);
            ret=true;
        }

        return ret;
    }

    public void scan(JSONArray args){
        Intent intentScan = new Intent(SCAN_INTENT);
        intentScan.addCategory(Intent.CATEGORY_DEFAULT);

        if (args.length() > 0) {
            JSONObject obj = null;
            // Each element must be a JSON object; any other element is logged and skipped.
            for (int i = 0; i < args.length(); ++i) {
                try {
                    obj = args.getJSONObject(i);
                }
                catch (JSONException e) {
                    LogUtil.d("CordovaLog", e.getLocalizedMessage());
                    continue;
                }
                JSONArray keys = obj.names();
                if (keys == null) {
                    continue;
                }
                for (int j = 0; j < keys.length(); j++) {
                    try {
                        String currentKey = keys.getString(j);
                        Object value = obj.get(currentKey);
                        // Only Integer and String values become extras, and other types are
                        // dropped. For example, {"timeout":5,"mode":"fast"} adds int timeout=5 and
                        // string mode="fast". A repeated key in a later object overwrites the
                        // earlier extra.
                        if(value instanceof Integer){
                            intentScan.putExtra(currentKey, (int)value);
                        }
                        else if(value instanceof String) {
                            intentScan.putExtra(currentKey, (String) value);
                        }
                    }
                    catch (JSONException e) {
                        LogUtil.d("CordovaLog", e.getLocalizedMessage());
                    }
                }
            }
        }
        // Limits resolution to this app's own package, so no other app can answer the scan action.
        intentScan.setPackage(cordova.getActivity().getApplicationContext().getPackageName());

        cordova.startActivityForResult(this, intentScan, REQUEST_CODE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Results carrying other request codes are not meant for this plugin and are ignored.
        if (requestCode == REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                JSONObject obj = new JSONObject();
                try {
                    obj.put(SERVERURL, intent.getStringExtra(SERVERURL));
                    obj.put(CANCELLED, false);
                } catch (JSONException e) {
                    LogUtil.d(LOG_TAG, "This should never happen");
                }
                callbackContext.success(obj);
            } else if (resultCode == Activity.RESULT_CANCELED) {
                // A cancelled scan still resolves as success, with an empty URL and cancelled set
                // to true.
                JSONObject obj = new JSONObject();
                try {
                    obj.put(SERVERURL, "");
                    obj.put(CANCELLED, true);
                } catch (JSONException e) {
                    LogUtil.d(LOG_TAG, "This should never happen");
                }
                callbackContext.success(obj);
            } else {
                // Any other result code is reported through the error callback.
                callbackContext.error("Unexpected error");
            }
        }
    }
}
