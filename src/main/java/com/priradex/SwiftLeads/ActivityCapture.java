package com.priradex.SwiftLeads;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

// Camera capture: asks the scanner app (Intents.Scan) for a code and hands its text back to the
// caller as "Camera Scan Result".
public class ActivityCapture extends Activity {

    private static final int REQ_SCAN = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            try {
                startActivityForResult(new Intent(Intents.Scan.ACTION), REQ_SCAN);
            } catch (android.content.ActivityNotFoundException e) {
                finish();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQ_SCAN && resultCode == RESULT_OK && data != null && data.getStringExtra(Intents.Scan.RESULT) != null) {
            setResult(QRLeadsParams.RESULT_OK_CAM_SCAN, new Intent().putExtra("Camera Scan Result", data.getStringExtra(Intents.Scan.RESULT)));
        }
        finish();
    }
}
