/*
 * Opens each screen of the main menu and checks what it shows, keeps and starts. setUp makes a
 * fresh install with a StubServer, declares NFC hardware before the first launch, launches main
 * and sets it up for TECHEXPO26; stopServer stops the server. Screens come from
 * AppDriver.openFromMenu, and settings results go back to main through AppDriver.deliver.
 * AppDriver.restart relaunches main to check what was stored. tick sets one scan settings check
 * box, and lastAlert reads the newest alert message.
 */
package com.priradex.SwiftLeads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.Parcelable;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.VideoView;

import org.achartengine.GraphicalActivity;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Calendar;

import stubserver.StubServer;

/** The screens of the main's menu: scan settings, device info, permissions, log, videos, statistics, events. */
@RunWith(RobolectricTestRunner.class)
public class MenuScreensTest {

    private static final String JANE = "12345|Jane|Doe|Acme|jane@acme.com";

    private StubServer server;
    private QRLeadsActivity main;

    @Before
    public void setUp() throws Exception {
        server = AppDriver.newInstall();
        // a device with NFC (switched off), known before the app first asks for it
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        ShadowNfcAdapter.setNfcHardwareExists(true);
        main = AppDriver.launch();
        AppDriver.setUp(main, "TECHEXPO26", "");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private static void tick(ScanSetupActivity settings, int id, boolean checked) {
        ((CheckBox) settings.findViewById(id)).setChecked(checked);
    }

    /**
     * Reads the newest AlertDialog of the run, so each call sees the dialog raised by the save
     * clicked just before it.
     */
    private static String lastAlert() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void scanSettingsAreAppliedAndKeptAcrossARestart() {
        ScanSetupActivity settings = AppDriver.openFromMenu(main, R.id.menuScanSettings, ScanSetupActivity.class);
        tick(settings, R.id.cbQR, false);
        tick(settings, R.id.cbCodePDF, true);
        tick(settings, R.id.cbScanner, true);
        tick(settings, R.id.chk_allowSensorRotation, true);
        tick(settings, R.id.chk_UniqueBoothLeads, true);
        tick(settings, R.id.cbAskForCompanyBooth, true);
        ((SeekBar) settings.findViewById(R.id.SKB_Wifi)).setProgress(3);
        // Save stores everything set above, including Wi-Fi progress 3, which is read back after
        // the restart; the screen closes only when its checks pass.
        settings.findViewById(R.id.saveChgSetup).performClick();
        assertTrue(settings.isFinishing());
        // deliver hands the settings result to main, which applies full-sensor rotation at once,
        // before any restart.
        AppDriver.deliver(main, settings);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR, main.getRequestedOrientation());

        // After the restart the same values must come back from storage, both in QRLeadsParams and
        // in the settings screen's boxes.
        main = AppDriver.restart();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR, main.getRequestedOrientation());
        assertTrue(QRLeadsParams.UseScanner && QRLeadsParams._Unique_Booth_Leads_Mode);
        settings = AppDriver.openFromMenu(main, R.id.menuScanSettings, ScanSetupActivity.class);
        assertFalse(((CheckBox) settings.findViewById(R.id.cbQR)).isChecked());
        assertTrue(((CheckBox) settings.findViewById(R.id.cbCodePDF)).isChecked());
        assertEquals(3, ((SeekBar) settings.findViewById(R.id.SKB_Wifi)).getProgress());
        assertTrue(((CheckBox) settings.findViewById(R.id.cbAskForCompanyBooth)).isChecked());

        // With only PDF417 ticked, the scan button starts ActivityCapture, which asks for PDF_417
        // as the scan mode of the activity it starts next.
        main.findViewById(R.id.btnScan).performClick();
        ActivityCapture capture = AppDriver.start(ActivityCapture.class, AppDriver.nextForResult(main));
        assertEquals("PDF_417", shadowOf(capture).getNextStartedActivityForResult().intent.getStringExtra(Intents.Scan.MODE));
    }

    @Test
    public void scanSettingsNeedAnInputAndABarcodeFormatForTheCamera() {
        ScanSetupActivity settings = AppDriver.openFromMenu(main, R.id.menuScanSettings, ScanSetupActivity.class);
        // With the camera unticked and no scanner or NFC ticked, save raises an alert and keeps
        // the screen open.
        tick(settings, R.id.cbCamera, false);
        settings.findViewById(R.id.saveChgSetup).performClick();
        assertFalse(settings.isFinishing());
        assertEquals("You have to select at least scanner, camera or NFC", lastAlert());
        // nothing was stored: the camera stays the input
        assertTrue(QRLeadsParams.UseCamera);

        tick(settings, R.id.cbCamera, true);
        // With the camera back but QR unticked and no format ticked, the format check raises its
        // own alert.
        tick(settings, R.id.cbQR, false);
        settings.findViewById(R.id.saveChgSetup).performClick();
        assertFalse(settings.isFinishing());
        assertEquals("You have to select at least one barcode format", lastAlert());
    }

    @Test
    public void nfcBadgesAreCapturedOnceNfcIsChosen() {
        NfcAdapter nfc = NfcAdapter.getDefaultAdapter(main);
        // The adapter is switched on before NFC is chosen, so applying the settings can enable
        // foreground dispatch, seen as main being the enabled activity.
        shadowOf(nfc).setEnabled(true);
        ScanSetupActivity settings = AppDriver.openFromMenu(main, R.id.menuScanSettings, ScanSetupActivity.class);
        tick(settings, R.id.cbNFC, true);
        tick(settings, R.id.cbCamera, false);
        settings.findViewById(R.id.saveChgSetup).performClick();
        AppDriver.deliver(main, settings);
        assertEquals(View.GONE, main.findViewById(R.id.btnScan).getVisibility());
        assertEquals(main, shadowOf(nfc).getEnabledActivity());

        NdefMessage badge = new NdefMessage(NdefRecord.createTextRecord("en", JANE));
        // The tag arrives as an NDEF_DISCOVERED intent with one text record holding the badge
        // string, passed straight to onNewIntent.
        main.onNewIntent(new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED).putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new Parcelable[]{badge}));
        assertEquals("Lead captured", ((TextView) main.findViewById(R.id.lblStatus)).getText().toString());
        // the same badge typed is the lead the tag gave
        AppDriver.typeBadge(main, JANE);
        assertEquals("Already captured", ((TextView) main.findViewById(R.id.lblStatus)).getText().toString());
    }

    @Test
    public void deviceInfoShowsTheDeviceAndKeepsItsNewNickname() {
        AppDriver.typeBadge(main, JANE);
        DeviceInfoActivity info = AppDriver.openFromMenu(main, R.id.menuDeviceInfo, DeviceInfoActivity.class);
        // Each row is checked as a label line then a value line, each ending in a newline as
        // shownText joins them; one capture was made first, so the count reads 1.
        String rows = AppDriver.shownText(info.findViewById(R.id.ll_details));
        assertTrue(rows.contains("Transactions Captured\n1\n"));
        assertTrue(rows.contains("Device ID\n" + QRLeadsParams.UID + "\n"));
        assertTrue(rows.contains("Event Config ID\n4101\nConfig Version\n3\n"));
        assertTrue(rows.contains("API Server\nhttp://localhost:" + server.getPort() + "/\n"));

        ((EditText) info.findViewById(R.id.txtDeviceInfoNickname)).setText("Booth 12 tablet");
        info.findViewById(R.id.btnImgSaveDeviceInfo).performClick();
        TextView message = info.findViewById(R.id.lblDeviceInfoMessage);
        assertTrue(AppDriver.waitFor(() -> message.getText().toString().equals("Successfully saved device info")));
        assertEquals("Booth 12 tablet", server.nicknames.nickname(QRLeadsParams.UID));
        // Saving the same nickname again is answered at once, with no wait, by 'Nothing has
        // changed'.
        info.findViewById(R.id.btnImgSaveDeviceInfo).performClick();
        assertEquals("Nothing has changed", message.getText().toString());

        // Read back after a restart, so the nickname must be stored on the device, not only held
        // by the open screen.
        main = AppDriver.restart();
        info = AppDriver.openFromMenu(main, R.id.menuDeviceInfo, DeviceInfoActivity.class);
        assertEquals("Booth 12 tablet", ((EditText) info.findViewById(R.id.txtDeviceInfoNickname)).getText().toString());
    }

    @Test
    public void aNicknameTheServerRefusesIsNotKept() {
        // The nickname before the attempt, compared afterwards with both the in-memory value and
        // the stored 'deviceNickname' preference.
        String nickname = QRLeadsParams.DeviceNickname;
        DeviceInfoActivity info = AppDriver.openFromMenu(main, R.id.menuDeviceInfo, DeviceInfoActivity.class);
        ((EditText) info.findViewById(R.id.txtDeviceInfoNickname)).setText(" ");
        // A single space is the nickname the server refuses here; afterwards the server holds no
        // nickname for this device.
        info.findViewById(R.id.btnImgSaveDeviceInfo).performClick();
        TextView message = info.findViewById(R.id.lblDeviceInfoMessage);
        assertTrue(AppDriver.waitFor(() -> message.getText().toString().equals("Failed saved device info")));
        assertEquals(nickname, QRLeadsParams.DeviceNickname);
        assertEquals(nickname, main.getSharedPreferences("QRLeadsParamKey", 0).getString("deviceNickname", null));
        assertNull(server.nicknames.nickname(QRLeadsParams.UID));
    }

    @Test
    public void permissionButtonsAskOrOpenTheSettingsAndFollowTheGrant() {
        SwiftLeadsPermissions permissions = AppDriver.openFromMenu(main, R.id.menuPermissions, SwiftLeadsPermissions.class);
        // btn_3 asks for READ_PHONE_STATE; its label reads 'Enable' while the permission is
        // missing and 'Disable' once granted, as btn_1 already shows.
        Button phone = permissions.findViewById(R.id.btn_3);
        assertEquals("Disable", ((Button) permissions.findViewById(R.id.btn_1)).getText().toString());
        assertEquals("Enable", phone.getText().toString());

        phone.performClick();
        String[] asked = shadowOf(permissions).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.READ_PHONE_STATE, asked[0]);
        // Robolectric grants nothing on request, so the test grants the asked permissions and then
        // calls the result callback itself with PERMISSION_GRANTED.
        shadowOf(main.getApplication()).grantPermissions(asked);
        permissions.onRequestPermissionsResult(0, asked, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("Disable", phone.getText().toString());

        // Once granted, the button opens the app's details page in system settings instead of
        // asking again.
        phone.performClick();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(permissions).getNextStartedActivity().getAction());
    }

    @Test
    public void logShowsTheCachedLogAndRefreshReadsItAgain() throws IOException {
        // The log file is written to the cache directory before the screen opens, since the screen
        // shows its text as soon as it is created.
        File file = new File(main.getCacheDir(), "GCMLogs.log");
        try (FileWriter w = new FileWriter(file)) {
            w.write("09:12 Setup file updated\n");
        }
        QRLeadsLog log = AppDriver.openFromMenu(main, R.id.menuLog, QRLeadsLog.class);
        TextView text = log.findViewById(R.id.txtLog);
        assertEquals("09:12 Setup file updated\n", text.getText().toString());

        // Opened in append mode, so refresh must show both lines in order.
        try (FileWriter w = new FileWriter(file, true)) {
            w.write("09:40 Leads resent\n");
        }
        log.findViewById(R.id.btnRefresh).performClick();
        assertEquals("09:12 Setup file updated\n09:40 Leads resent\n", text.getText().toString());
    }

    @Test
    public void videosAreListedAndThePickedOnePlays() throws IOException {
        QRLeadsVideoSelect select = AppDriver.openFromMenu(main, R.id.menuVideos, QRLeadsVideoSelect.class);
        // With no video folder yet, the list holds one placeholder item.
        assertEquals("No videos to display.", ((ListView) select.findViewById(R.id.videoSelect)).getAdapter().getItem(0));

        File videos = new File(Environment.getExternalStorageDirectory(), "SwiftLeadsVideos");
        videos.mkdirs();
        new File(videos, "Booth tour.mp4").createNewFile();
        new File(videos, "notes.txt").createNewFile();
        // Opened again because the list is built when the screen starts; only the .mp4 file is
        // listed, by name without its extension, and the .txt file is left out.
        select = AppDriver.openFromMenu(main, R.id.menuVideos, QRLeadsVideoSelect.class);
        ListView list = select.findViewById(R.id.videoSelect);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Booth tour", list.getAdapter().getItem(0));

        // Tapping the item starts the player with the file's full path, and the shadow VideoView
        // shows that playback started.
        list.performItemClick(null, 0, 0);
        QRLeadsVideo video = AppDriver.start(QRLeadsVideo.class, shadowOf(select).getNextStartedActivity());
        ShadowVideoView player = shadowOf((VideoView) video.findViewById(R.id.howtovideo));
        assertEquals(videos.getPath() + "/Booth tour.mp4", player.getVideoURIString());
        assertEquals(ShadowVideoView.START, player.getCurrentVideoState());
    }

    @Test
    public void statisticsChartTheStoredLeadsPerDayAndPerHour() {
        AppDriver.typeBadge(main, JANE);
        AppDriver.typeBadge(main, "67890|Omar|Diaz|Globex|omar@globex.com");
        Calendar now = Calendar.getInstance();
        // Today as unpadded month/day, with Calendar.MONTH raised by one since it counts from
        // zero: a MONTH of 2 and DAY_OF_MONTH of 7 give 3/7.
        String today = (now.get(Calendar.MONTH) + 1) + "/" + now.get(Calendar.DAY_OF_MONTH);

        shadowOf(main).clickMenuItem(R.id.menuStatistics);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog's positive button starts the daily chart, and idling the main looper lets
        // that start be recorded before it is read.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        GraphicalActivity daily = AppDriver.start(GraphicalActivity.class, shadowOf(main).getNextStartedActivity());
        // The daily chart has one entry, at 0 with today's label, holding both scans.
        assertEquals("Statistics per day\nNumber of scans\n0 " + today + ": 2\n", AppDriver.shownText(daily.findViewById(android.R.id.content)));

        // The spinner is the first child of the dialog's custom view; choosing its item 1 starts
        // the hourly chart, and the test polls until that start is recorded.
        Spinner days = (Spinner) ((ViewGroup) dialog.findViewById(android.R.id.custom)).getChildAt(0);
        days.setSelection(1);
        AppDriver.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        GraphicalActivity hourly = AppDriver.start(GraphicalActivity.class, shadowOf(main).getNextStartedActivity());
        String hours = AppDriver.shownText(hourly.findViewById(android.R.id.content));
        // The hourly chart begins at the 12am slot, and the line for the current hour holds both
        // scans: at 14:05 the pattern wants '14: 2', optionally with one word after the 14.
        assertTrue(hours.startsWith("Statistics per hour for\n " + today + "\nNumber of scans\n0 12am: "));
        assertTrue(hours.matches("(?s).*\n" + now.get(Calendar.HOUR_OF_DAY) + "( \\w+)?: 2\n.*"));
    }

    @Test
    public void eventsBeaconsAndAdminOpenAndClose() {
        EventListActivity events = AppDriver.openFromMenu(main, R.id.menuEvents, EventListActivity.class);
        // a fast swipe to the left from the screen's right edge
        int right = events.getResources().getDisplayMetrics().widthPixels - 10;
        // Down 10 px inside the right edge at time 0, then up 280 px further left at 100 ms, both
        // with down time 0.
        events.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, right, 100, 0));
        events.dispatchTouchEvent(MotionEvent.obtain(0, 100, MotionEvent.ACTION_UP, right - 280, 100, 0));
        assertTrue(events.isFinishing());

        BeaconActivity beacons = AppDriver.openFromMenu(main, R.id.menuBeacons, BeaconActivity.class);
        beacons.onBackPressed();
        assertTrue(beacons.isFinishing());

        admin adminScreen = AppDriver.openFromMenu(main, R.id.menuAdmin, admin.class);
        // Opening the admin screen immediately starts the main activity.
        assertEquals(QRLeadsActivity.class.getName(), shadowOf(adminScreen).getNextStartedActivity().getComponent().getClassName());
        // recreated by the system (a rotation), it opens no second main screen
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        // Started activities are cleared first, so the check sees only what the instance built
        // with a saved-state bundle starts.
        assertNull(shadowOf(Robolectric.buildActivity(admin.class).setup(new Bundle()).get()).getNextStartedActivity());
        adminScreen.findViewById(R.id.btnAdminBack).performClick();
        assertTrue(adminScreen.isFinishing());
    }
}
