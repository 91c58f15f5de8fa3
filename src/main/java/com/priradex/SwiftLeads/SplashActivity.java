/*
 * Starts QRLeadsActivity as soon as it is created and finishes itself, so going back from there
 * skips this screen.
 */
package com.priradex.SwiftLeads;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class SplashActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        startActivity(new Intent(this,QRLeadsActivity.class));

        finish();
    }
}
