/*
 * Receives a UTM string in an intent extra, saves it to the library's private shared preferences,
 * then calls CommonLib.ProcessRegister with the source "service". IntentService runs each intent
 * on its own worker thread, one at a time.
 */
package com.synelix.commonlib;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class UtmIntentService extends IntentService {

    public UtmIntentService() {
        super("UtmIntentService");
    }


    private final String systemUrl = "https://api.backend.example/prod/client/fillutminfo";

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.v("UtmIntentService", "onHandleIntent");
        if (intent != null) {
            String utmString = intent.getStringExtra("utmString");
            // An intent without the extra does nothing: nothing is stored and registration is not
            // started.
            if(utmString != null) {
                Log.v("UtmIntentService", "onHandleIntent utmString = " + utmString);
                Context context = getApplicationContext();
                SharedPreferences sharedPref = context.getSharedPreferences(context.getString(R.string.lib_shared_pref_name), Context.MODE_PRIVATE);
                // commit() writes synchronously, so the value is saved before ProcessRegister
                // runs. Blocking is fine because onHandleIntent runs off the main thread.
                sharedPref.edit().putString(context.getString(R.string.pref_key_UTM_String), utmString).commit();

                CommonLib.ProcessRegister(this, "service");
            }

        }
    }


}
