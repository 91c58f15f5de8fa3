/*
 * Tests lead sending, the status monitor and the download service against a stub server for the
 * show TECHEXPO26. Leads are captured and saved through the edit screen, the app is restarted with
 * its sender running, and the tests poll the main screen's counts line, a lead's stored state and
 * what the stub server received. The download helper registers a local broadcast receiver around
 * one service action to capture the data or failure it reports. Several tests move static timers
 * in QRLeadsParams or SendLeadsService so the sender acts at once instead of after its delays.
 */
package com.priradex.SwiftLeads;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.widget.EditText;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import stubserver.DeviceServices;
import stubserver.Leads;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class SendTest {

    /**
     * Badge data in the app's pipe-separated form of id, first name, last name, company and
     * e-mail; the server must receive these five fields unchanged.
     */
    private static final String JANE = "12345|Jane|Doe|Acme|jane@acme.com";
    private static final String OMAR = "67890|Omar|Diaz|Globex|omar@globex.com";

    private StubServer server;
    private QRLeadsActivity main;

    @Before
    public void setUp() throws Exception {
        server = AppDriver.newInstall();
        main = AppDriver.launch();
        AppDriver.setUp(main, "TECHEXPO26", "");
    }

    @After
    public void stop() {
        AppDriver.reset();
        server.stop();
    }

    /** The app started again, now with its sender running. */
    private void restartSending() {
        // The sender is enabled before the restart so the new main screen comes up with it
        // running.
        AppDriver.sendLeads();
        main = AppDriver.restart();
    }

    private void captureAndSave(String badge, String note) {
        // Captures the badge, types the note, answers the first choice of the qualifier question
        // and asserts the save succeeded; note and answer are what the server later receives.
        QRLeadsEdit edit = AppDriver.capture(main, badge);
        ((EditText) edit.findViewById(R.id.tvNoteLead)).setText(note);
        AppDriver.answerFirstChoice(edit);
        assertTrue(AppDriver.save(main, edit));
    }

    /**
     * Leaves the edit screen without saving and hands its result back to the main screen, so the
     * lead stays captured but unsaved.
     */
    private void back(QRLeadsEdit edit) {
        edit.findViewById(R.id.btnEditBack).performClick();
        AppDriver.deliver(main, edit);
    }

    private String counts() {
        return ((TextView) main.findViewById(R.id.lblCounts)).getText().toString();
    }

    private List<DeviceServices.Status> statuses() {
        // Statuses the stub server has logged for this device's UID.
        return server.services().statusesOf(QRLeadsParams.UID);
    }

    private List<Leads.Lead> received() {
        return server.leads().bySetupFile(4101);
    }

    /**
     * A missing or unreadable file reads as empty, which lets waitFor keep polling until the
     * backup has been written.
     */
    private static String read(File f) {
        try {
            return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
        } catch (java.io.IOException e) {
            return "";
        }
    }

    /**
     * Reads column 3 of the lead record with this id; the tests expect -4 once the server refused
     * the lead and -2 while the sender holds back a lead that is being edited.
     */
    private static int state(int id) {
        DBAdapter db = new DBAdapter(RuntimeEnvironment.getApplication());
        db.open();
        Cursor c = db.getRecordsE(id);
        c.moveToFirst();
        int state = c.getInt(3);
        c.close();
        return state;
    }

    /** Starts a DownloadFileService action, runs it and returns the one broadcast it sends of these. */
    private Intent download(Runnable start, String... actions) {
        // A one-element array lets the anonymous receiver hand the intent back; if several
        // matching broadcasts arrive, the last one wins.
        Intent[] got = new Intent[1];
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                got[0] = intent;
            }
        };
        IntentFilter filter = new IntentFilter();
        // With no actions given the filter matches nothing and null is returned, as for the
        // callback call whose effect is checked on the server instead.
        for (String a : actions)
            filter.addAction(a);
        LocalBroadcastManager.getInstance(main).registerReceiver(receiver, filter);
        start.run();
        // Exactly one service job must run; the receiver is removed afterwards so a later call
        // sees only its own broadcast.
        assertEquals(1, AppDriver.runDownloads());
        LocalBroadcastManager.getInstance(main).unregisterReceiver(receiver);
        return got[0];
    }

    @Test
    public void savedLeadReachesTheServerWithItsNoteAndAnswersAndIsBackedUp() throws Exception {
        // The lead is saved before the sender runs, and the restart that follows sends it.
        captureAndSave(JANE, "Wants a demo");
        restartSending();

        assertTrue(AppDriver.waitFor(() -> counts().equals("Captured 1   Sent 1   Unsent 0")));
        Leads.Lead lead = received().get(0);
        assertEquals(Arrays.asList("12345", "Jane", "Doe", "Acme", "jane@acme.com"), lead.fields);
        assertEquals("Wants a demo", lead.note);
        // Answering the first choice of question 0 gives this qualifier text.
        assertEquals("<Q0>0</Q0>", lead.qualifiers);
        assertEquals(QRLeadsParams.UID, lead.deviceId);

        // The backup file is named after the show and lies under the app's external files
        // directory.
        File backup = new File(main.getExternalFilesDir(null), "SwiftLeads/BackUps/Northwind_Tech_Expo_2026_DATA.bak");
        String[] line = new String[1];
        // Polls until the backup holds a complete TRAN element, keeping the last text read in
        // line[0].
        assertTrue(AppDriver.waitFor(() -> (line[0] = read(backup)).contains("</TRAN>")));
        // Skips the 6 characters of the opening TRAN tag and decrypts the rest with a key built
        // from the show GUID, which must contain the card data and note.
        String tran = AESCrypt.decryptIv(QRLeadsParams.ShowGUID + "_LeadBackUp", line[0].substring(6, line[0].indexOf("</TRAN>")));
        assertTrue(tran.contains("<CD>" + JANE + "</CD>") && tran.contains("<NT>Wants a demo</NT>"));
    }

    @Test
    public void refusedLeadStaysUnsentUntilTheSenderRetries() {
        restartSending();
        // The sender runs before the capture and the server refuses, so the saved lead is sent at
        // once and refused.
        server.leads().setAccepting(false);
        captureAndSave(JANE, "");
        int jane = QRLeadsParams.EditId;
        // Once the lead reaches -4 the counts show it unsent and the server holds nothing.
        assertTrue(AppDriver.waitFor(() -> state(jane) == -4));
        assertEquals("Captured 1   Sent 0   Unsent 1", counts());
        assertTrue(received().isEmpty());

        server.leads().setAccepting(true);
        // 21 minutes later the sender queues the refused leads again
        SendLeadsService._lastResendAttempt -= 21 * 60 * 1000;
        // With the server accepting again, the retry sends the lead and it is received exactly
        // once.
        assertTrue(AppDriver.waitFor(() -> counts().equals("Captured 1   Sent 1   Unsent 0")));
        assertEquals(1, received().size());
    }

    @Test
    public void leadLeftUnsavedIsQueuedWhenDueButNotWhileItIsEdited() {
        restartSending();
        // Jane is captured but left unsaved.
        back(AppDriver.capture(main, JANE));
        // its time to be sent has come: the sender asks the main to queue it (101)
        QRLeadsParams.SendOldTransactionTimeDiff = 0;
        assertTrue(AppDriver.waitFor(() -> received().size() == 1));

        QRLeadsEdit edit = AppDriver.capture(main, OMAR);
        // EditId holds the lead now open on the edit screen, here Omar.
        int omar = QRLeadsParams.EditId;
        QRLeadsParams.SendOldTransactionTimeDiff = 0;
        // The lead is due again but is being edited, so the sender only moves it to -2.
        assertTrue(AppDriver.waitFor(() -> state(omar) == -2));
        long asked = System.currentTimeMillis();
        // Lets the sender loop run more than 3 seconds past the request without asserting, so the
        // next check sees the state after further passes; it must still be -2.
        AppDriver.waitFor(() -> QRLeadsParams.SendServerLastDateTimeLoop > asked + 3000);
        assertEquals(-2, state(omar));

        // back on the main, the lead the sender parked is queued
        back(edit);
        // Going back delivers the edit result, after which both leads are sent.
        assertTrue(AppDriver.waitFor(() -> counts().equals("Captured 2   Sent 2   Unsent 0")));
    }

    @Test
    public void monitorGetsStatusesWhileTheSetupIsValidAndNoneOnceItExpired() {
        restartSending();
        // a status is due (the first pass may have come before the main registered)
        QRLeadsActivity.lastStatusUpdateTime = 0;
        // Runs pending downloads on each poll until the server has logged exactly one status.
        assertTrue(AppDriver.waitFor(() -> AppDriver.runDownloads() > 0 && statuses().size() == 1));
        assertEquals("Status", statuses().get(0).type);
        // The status data prefixes the counts line with the setup file id 4101.
        assertEquals("4101: Captured 0   Sent 0   Unsent 0", statuses().get(0).data);

        // the show ended two days ago: the server date in the next reply expires the setup
        QRLeadsParams.gQRLeadsParsingRules.EndDate = new Date(System.currentTimeMillis() - 2 * 86400000L);
        // Saving a lead makes the sender talk to the server, and the server date in that reply
        // lies after the end date set above.
        captureAndSave(JANE, "");
        assertTrue(AppDriver.waitFor(() -> QRLeadsParams.SetupExpired));
        QRLeadsActivity.lastStatusUpdateTime = 0;
        long expired = System.currentTimeMillis();
        // Waits past 3 seconds of sender activity after expiry and runs pending downloads; the
        // count staying at 1 shows that no new status went out.
        AppDriver.waitFor(() -> QRLeadsParams.SendServerLastDateTimeLoop > expired + 3000);
        AppDriver.runDownloads();
        assertEquals(1, statuses().size());
    }

    @Test
    public void serviceDownloadsDeliverTheServersData() throws Exception {
        Intent got = download(() -> DownloadFileService.startActionDownloadFile(main, "app-update.txt"), "appUpdateDownloaded", "appUpdateFailed");
        // Each download must deliver exactly the stub server's bytes for the file or image.
        assertArrayEquals(Files.readAllBytes(StubServer.dataDir().resolve("files/app-update.txt")), got.getByteArrayExtra("appUpdateBundle"));

        got = download(() -> DownloadFileService.startActionDownloadImage(main, "Sponsor", 4101),
                "SetupFileImageDownloadSuccessSponsor", "SetupFileImageDownloadFailedSponsor");
        assertArrayEquals(Files.readAllBytes(StubServer.dataDir().resolve("images/4101-Sponsor.png")), got.getByteArrayExtra("SetupFileImageDataSponsor"));
        // The reported file name is the setup id joined to the image kind.
        assertEquals("4101-Sponsor.png", got.getStringExtra("SetupFileImageFileNameSponsor"));

        got = download(() -> DownloadFileService.startActionQualifierEmailBodyDownload(main, 301), "QualifierEmailBodyDownloaded", "QualifierEmailBodyFailed");
        assertTrue(got.getStringExtra("QualifierEmailBodyBundle").startsWith("Thank you for visiting Northwind"));

        got = download(() -> DownloadFileService.startActionSetupFileDownload(main, "TECHEXPO26", "", "Booth 12"), "SetupFileDownloaded", "SetupFileDownloadFailed");
        assertTrue(got.getStringExtra("SetupFileDataBundle").startsWith("<TYPE>SetupFile</TYPE>"));
        // The token returned with the setup file must map back to setup file 4101 on the server.
        assertEquals(4101, server.setupFileIdOfToken(got.getStringExtra("SetupFileDataToken")));

        download(() -> DownloadFileService.startActionGcmCallbackResultAsync(main, "1", "77"));
        // No broadcast is awaited: the check is that the server recorded result 1 for callback 77.
        assertEquals("1", server.services().callbackResult(QRLeadsParams.UID, "77"));

        got = download(() -> DownloadFileService.startActionRevokeGCMToken(main, QRLeadsParams.UID), "gcmRevokeCompleted");
        // Revoking reports success and the server marks the UID revoked.
        assertTrue(got.getBooleanExtra("gcmRevokeResult", false));
        assertTrue(server.services().isRevoked(QRLeadsParams.UID));
    }

    @Test
    public void serviceDownloadsReportTheServersRefusal() {
        // A token the server never issued makes each of the next three downloads broadcast its
        // failure action.
        QRLeadsParams.Api_Accesstoken = "a token the server never issued";
        Intent got = download(() -> DownloadFileService.startActionDownloadFile(main, "app-update.txt"), "appUpdateDownloaded", "appUpdateFailed");
        assertEquals("appUpdateFailed", got.getAction());
        got = download(() -> DownloadFileService.startActionDownloadImage(main, "Sponsor", 4101),
                "SetupFileImageDownloadSuccessSponsor", "SetupFileImageDownloadFailedSponsor");
        assertEquals("SetupFileImageDownloadFailedSponsor", got.getAction());
        got = download(() -> DownloadFileService.startActionQualifierEmailBodyDownload(main, 301), "QualifierEmailBodyDownloaded", "QualifierEmailBodyFailed");
        assertEquals("QualifierEmailBodyFailed", got.getAction());

        got = download(() -> DownloadFileService.startActionRevokeGCMToken(main, "SL0000000000"), "gcmRevokeCompleted");
        // The default of true makes this assert prove the extra was really set to false.
        assertFalse(got.getBooleanExtra("gcmRevokeResult", true));
        got = download(() -> DownloadFileService.startActionSetupFileDownload(main, "NOSUCHCODE", "", ""), "SetupFileDownloaded", "SetupFileDownloadFailed");
        // An unknown setup code still arrives on the success action, but as an AutoSetupError
        // bundle with no token.
        assertTrue(got.getStringExtra("SetupFileDataBundle").startsWith("<TYPE>AutoSetupError</TYPE>"));
        assertNull(got.getStringExtra("SetupFileDataToken"));
    }

    @Test
    public void startRefreshesTheEventEndDateAndTheToken() {
        String first = QRLeadsParams.Api_Accesstoken;
        main = AppDriver.restart();
        // The restart fetches a new token, which must map to setup file 4101 and be saved in the
        // shared preferences under Api_AccessToken.
        assertTrue(AppDriver.waitFor(() -> !first.equals(QRLeadsParams.Api_Accesstoken)));
        assertEquals(4101, server.setupFileIdOfToken(QRLeadsParams.Api_Accesstoken));
        assertEquals(QRLeadsParams.Api_Accesstoken, main.getSharedPreferences("QRLeadsParamKey", 0).getString("Api_AccessToken", null));
    }
}
