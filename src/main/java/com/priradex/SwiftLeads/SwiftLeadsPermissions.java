/*
 * Shows one button per runtime permission, each labelled enable or disable from the current grant
 * state. Tapping the camera, storage or phone-state button asks for that permission when it is not
 * granted, and opens this app's system settings page when it is. Labels are refreshed on create
 * and after every permission result. Static helpers let other code check and request permissions
 * and record, in a process-wide map, which ones were already asked for.
 */
package com.priradex.SwiftLeads;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.HashMap;

public class SwiftLeadsPermissions extends Activity {

    /**
     * Lives as long as the process, not the activity; every value is true, so only whether a key
     * is present matters.
     */
    private static HashMap _requestedPermissions;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.priradex_permissions);

        Button b1 = (Button)findViewById(R.id.btn_1);

        b1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SetCameraPermissions();
            }
        });

        Button b2 = (Button)findViewById(R.id.btn_2);

        b2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SetStoragePermissions();
            }
        });

        Button b3 = (Button)findViewById(R.id.btn_3);

        b3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SetPhoneStatePermissions();
            }
        });

        Button b4 = (Button)findViewById(R.id.btn_4);

        b4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Toast.makeText(SwiftLeadsPermissions.this,"Not Implemented Yet",Toast.LENGTH_SHORT).show();
            }
        });

        ImageButton backBtn = (ImageButton) findViewById(R.id.btn_back);

        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        SetButtonLabels();
    }

    /**
     * Runs for any request code and ignores the results, reading each grant state again instead.
     */
    public void onRequestPermissionsResult(int requestCode, final String[] permissions, int[] grantResults )
    {
        SetButtonLabels();
    }

    private void SetButtonLabels()
    {
        Button b1 = (Button)findViewById(R.id.btn_1);

        // A granted permission shows the disable label and a missing one shows the enable label.
        b1.setText( (SwiftLeadsPermissions.isPermissionGranted(this,android.Manifest.permission.CAMERA))? R.string.ap_disable : R.string.ap_enable);

        Button b2 = (Button)findViewById(R.id.btn_2);

        b2.setText( (SwiftLeadsPermissions.isPermissionGranted(this,android.Manifest.permission.WRITE_EXTERNAL_STORAGE))? R.string.ap_disable : R.string.ap_enable);

        Button b3 = (Button)findViewById(R.id.btn_3);

        b3.setText( (SwiftLeadsPermissions.isPermissionGranted(this,android.Manifest.permission.READ_PHONE_STATE))? R.string.ap_disable : R.string.ap_enable);

        Button b4 = (Button)findViewById(R.id.btn_4);

        b4.setText( (SwiftLeadsPermissions.isPermissionGranted(this,android.Manifest.permission.RECORD_AUDIO))? R.string.ap_disable : R.string.ap_enable);
    }

    private void OpenAppSettings()
    {
        Intent i = new Intent();
        i.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // The package URI points the settings screen at this app's own details page.
        i.setData(Uri.parse("package:" + this.getPackageName()));
        // These flags open settings in its own task and keep it out of the history stack and
        // recents, so leaving it returns here.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        i.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        startActivity(i);
    }

    private void SetCameraPermissions()
    {
        if(!SwiftLeadsPermissions.isPermissionGranted(this, android.Manifest.permission.CAMERA)) {
            // After a permanent denial the system can refuse without showing a dialog, and the
            // label then stays on enable.
            SwiftLeadsPermissions.requestPermission(this,android.Manifest.permission.CAMERA);
        }
        else{
            OpenAppSettings();
        }

    }

    private void SetStoragePermissions()
    {
        if(!SwiftLeadsPermissions.isPermissionGranted(this,android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
        {
            SwiftLeadsPermissions.requestPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        else {
            OpenAppSettings();
        }
    }

    public void SetPhoneStatePermissions()
    {
        if(!SwiftLeadsPermissions.isPermissionGranted(this,android.Manifest.permission.READ_PHONE_STATE))
        {
            SwiftLeadsPermissions.requestPermission(this, android.Manifest.permission.READ_PHONE_STATE);
        }
        else {
            OpenAppSettings();
        }
    }

    public static void AddRequestedPermission(String permission)
    {
        if(SwiftLeadsPermissions._requestedPermissions == null)
        {
            SwiftLeadsPermissions._requestedPermissions = new HashMap();
        }

        // Recording the same permission again just overwrites its entry.
        SwiftLeadsPermissions._requestedPermissions.put(permission,true);
    }

    public static boolean hasRequestedPermission(String permission)
    {
        if(SwiftLeadsPermissions._requestedPermissions == null)
        {
            // The map is created even on a read, so it is never null afterwards; this returns
            // false until AddRequestedPermission has recorded the permission.
            SwiftLeadsPermissions._requestedPermissions = new HashMap();
        }

        return SwiftLeadsPermissions._requestedPermissions.containsKey(permission);
    }

    public static boolean isPermissionGranted(Activity appActivity,String permissionString) {

        return ContextCompat.checkSelfPermission(appActivity, permissionString) == PackageManager.PERMISSION_GRANTED;
    }

    public static void requestPermission(Activity appActivity,String permissionString)
    {
        // Always uses request code 0; the result is delivered to the given activity's
        // onRequestPermissionsResult.
        ActivityCompat.requestPermissions(
                appActivity,
                new String[]{permissionString}, // Example: "android.permission.CAMERA"
                0);
    }

    public static void requestPermission(Activity appActivity,String permissionString,int requestID)
    {
        // Same as above, but with a request code chosen by the caller so results can be told
        // apart.
        ActivityCompat.requestPermissions(
                appActivity,
                new String[]{permissionString}, // Example: "android.permission.CAMERA"
                requestID);
    }

    public static boolean shouldAskPermission(Activity appActivity, String permission)
    {
        // True after the user has denied the permission once; false both before the first request
        // and after a denial with don't ask again.
        return ActivityCompat.shouldShowRequestPermissionRationale(appActivity, permission);
    }
}
