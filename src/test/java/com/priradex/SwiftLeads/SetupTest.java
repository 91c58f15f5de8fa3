package com.priradex.SwiftLeads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class SetupTest {

    private StubServer server;

    @Before
    public void startServer() throws Exception {
        server = AppDriver.newInstall();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private static void submit(QRLeadsSetup setup, String code) {
        ((EditText) setup.findViewById(R.id.tbEventCode)).setText(code);
        setup.findViewById(R.id.btSubmitSetup).performClick();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void setUpByCodeShowsTheShowAndARestartKeepsIt() {
        QRLeadsActivity main = AppDriver.launch();
        AppDriver.setUp(main, "TECHEXPO26", "");

        assertEquals("Northwind Tech Expo 2026", text(main, R.id.lblShowName));
        assertEquals(4101, QRLeadsParams.gQRLeadsParsingRules.gIniFileId);
        assertTrue(server.issuedDeviceIds().contains(QRLeadsParams.UID));
        assertEquals(4101, server.setupFileIdOfToken(QRLeadsParams.Api_Accesstoken));
        // the setup's colours: page header background 134074
        assertEquals(0xFF134074, QRLeadsParams.gQRLeadsParsingRules.colorPageHeaderBackground);

        QRLeadsActivity again = AppDriver.restart();
        assertEquals("Northwind Tech Expo 2026", text(again, R.id.lblShowName));
        assertNull(AppDriver.nextForResult(again));
    }

    @Test
    public void setUpByEmailPicksAShowFromTheList() {
        QRLeadsActivity main = AppDriver.launch();
        QRLeadsSetup setup = AppDriver.openSetup(main);
        submit(setup, "jordan.lee@contoso.example");
        QRShowList shows = AppDriver.start(QRShowList.class, AppDriver.waitForScreen(setup));
        ListView listView = shows.findViewById(R.id.listShow);
        assertEquals(1, listView.getCount());
        listView.performItemClick(listView.getAdapter().getView(0, null, listView), 0, 0);
        AppDriver.deliver(setup, shows);
        AppDriver.waitFor(setup::isFinishing);
        AppDriver.deliver(main, setup);

        assertEquals("Contoso Health Summit 2026", text(main, R.id.lblShowName));
    }

    @Test
    public void cameraScanFillsTheSetupCode() {
        QRLeadsActivity main = AppDriver.launch();
        QRLeadsSetup setup = AppDriver.openSetup(main);
        setup.findViewById(R.id.btScan).performClick();
        ActivityCapture capture = AppDriver.start(ActivityCapture.class, AppDriver.nextForResult(setup));

        // the scanner app answers the capture screen's request
        Intent scan = AppDriver.nextForResult(capture);
        assertEquals(Intents.Scan.ACTION, scan.getAction());
        shadowOf(capture).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra(Intents.Scan.RESULT, "`TECHEXPO26"));
        assertTrue(capture.isFinishing());
        AppDriver.deliver(setup, capture);

        assertEquals("TECHEXPO26", text(setup, R.id.tbEventCode));
    }

    @Test
    public void licenceQualifierPromptCanContinueSetup() {
        QRLeadsActivity main = AppDriver.launch();
        QRLeadsSetup setup = AppDriver.openSetup(main);
        submit(setup, "BUILDFAIR26");
        AppDriver.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);

        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(prompt).getMessage().toString().startsWith("Qualifiers are enabled for this license"));
        prompt.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppDriver.waitFor(setup::isFinishing);
        AppDriver.deliver(main, setup);

        assertEquals("Fabrikam Builders Fair", text(main, R.id.lblShowName));
    }

    @Test
    public void refusedSetupsLeaveTheDeviceUnconfigured() {
        QRLeadsActivity main = AppDriver.launch();
        // unknown code: the server's error is shown
        QRLeadsSetup setup = AppDriver.openSetup(main);
        submit(setup, "NOSUCHCODE");
        assertTrue(AppDriver.waitFor(() -> text(setup, R.id.tvStatusSetup).contains("is not valid")));
        // too short: refused before any request
        submit(setup, "ABC");
        assertEquals("Invalid Activation Code or Email", text(setup, R.id.tvStatusSetup));
        // an e-mail with no show
        submit(setup, "nobody@nowhere.example");
        assertTrue(AppDriver.waitFor(() -> text(setup, R.id.tvStatusSetup).equals("No Shows Found")));
        // a show that needs a newer app
        submit(setup, "FORUM2030X");
        assertTrue(AppDriver.waitFor(() -> text(setup, R.id.tvStatusSetup).startsWith("This version of the app does not support this event")));

        assertFalse(setup.isFinishing());
        assertNull(QRLeadsParams.ShowName);
    }

    @Test
    public void expiredSetupIsKeptButRefusesCaptures() {
        QRLeadsActivity main = AppDriver.launch();
        AppDriver.setUp(main, "RETAIL2024", "");

        assertTrue(QRLeadsParams.SetupExpired);
        assertEquals("Litware Retail Week 2024", text(main, R.id.lblShowName));
        main.HandleCapture("555|Ann|Lee|Litware|ann@litware.example");
        assertNull(AppDriver.nextForResult(main));
        DBAdapter db = new DBAdapter(main);
        db.open();
        assertEquals(0, db.GetAllMessagesCountE(4104));
        db.close();
    }
}
