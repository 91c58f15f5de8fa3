package com.priradex.SwiftLeads;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import java.util.ArrayList;

// Camera capture: asks the scanner app (Intents.Scan) for a code and hands its text back to the
// caller as "Camera Scan Result".
public class ActivityCapture extends Activity {

    private static final int REQ_SCAN = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            try {
                Intent scan = new Intent(Intents.Scan.ACTION);
                // A badge is read in the barcode formats of the scan settings, a setup code in any.
                if (!getIntent().getBooleanExtra("Setup", false))
                    scan.putExtra(Intents.Scan.MODE, ScanFormats());
                startActivityForResult(scan, REQ_SCAN);
            } catch (android.content.ActivityNotFoundException e) {
                finish();
            }
        }
    }

    // e.g. "QR_CODE,PDF_417"
    private static String ScanFormats() {
        ArrayList<String> formats = new ArrayList<String>();
        if (QRLeadsParams.UseQR)
            formats.add("QR_CODE");
        if (QRLeadsParams.UsePDF417)
            formats.add("PDF_417");
        if (QRLeadsParams.UseCode39)
            formats.add("CODE_39");
        if (QRLeadsParams.UseCode25)
            formats.add("ITF");
        if (QRLeadsParams.UseAztec)
            formats.add("AZTEC");
        if (QRLeadsParams.UseCode128)
            formats.add("CODE_128");
        return TextUtils.join(",", formats);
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
