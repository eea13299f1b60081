/*
 * Initializes the StartApp ad SDK, then runs the inherited MainActivity startup unchanged.
 */
package com.dorritix.theme.illustration.landscape;

import android.os.Bundle;

import com.startapp.sdk.adsbase.StartAppSDK;
import com.dorritix.theme.MainActivity;

public class StartActivity extends MainActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState){
        // Called before super.onCreate so the SDK is initialized before the inherited setup runs.
        StartAppSDK.init(this, "YOUR_STARTAPP_APP_ID", true);
        super.onCreate(savedInstanceState);
    }

}
