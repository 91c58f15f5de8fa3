/*
 * Robolectric tests of device setup against a stub server. Before each test, AppDriver.newInstall
 * gives a fresh install and server. Each test then drives the main screen, the setup screen and
 * any screens they open through AppDriver, handing each result back by hand to the screen that
 * asked for it. The checks read the static state the app keeps in QRLeadsParams, the text on
 * screen and what the stub server recorded, such as issued device ids, tokens and received leads.
 */
package com.priradex.SwiftLeads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

import stubserver.Leads;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class SetupTest {

    /**
     * Replaced before every test, so issued ids, tokens and leads seen through it come only from
     * the current test.
     */
    private StubServer server;

    @Before
    public void startServer() throws Exception {
        server = AppDriver.newInstall();
    }

    @After
    public void stopServer() {
        // AppDriver state is reset while the stub server is still running, and only then is the
        // server stopped.
        AppDriver.reset();
        server.stop();
    }

    /**
     * Sets only the code field before clicking submit; tests that need an e-mail fill tbSetupEmail
     * themselves first.
     */
    private static void submit(QRLeadsSetup setup, String code) {
        ((EditText) setup.findViewById(R.id.tbEventCode)).setText(code);
        setup.findViewById(R.id.btSubmitSetup).performClick();
    }

    /**
     * Also reads EditText fields, since EditText is a TextView.
     */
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
        // The same setup file id, 4101, is also the key the later tests use to find this show's
        // leads on the server.
        assertEquals(4101, server.setupFileIdOfToken(QRLeadsParams.Api_Accesstoken));
        // the setup's colours: page header background 134074
        assertEquals(0xFF134074, QRLeadsParams.gQRLeadsParsingRules.colorPageHeaderBackground);

        QRLeadsActivity again = AppDriver.restart();
        assertEquals("Northwind Tech Expo 2026", text(again, R.id.lblShowName));
        // After the restart, nothing is started for a result, so the app does not ask to be set up
        // again.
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
        // Clicks row 0 with the view the adapter builds for it, because Robolectric lays out no
        // rows by itself.
        listView.performItemClick(listView.getAdapter().getView(0, null, listView), 0, 0);
        // Results travel back one screen at a time: first the show list to setup, then, once setup
        // finishes, setup to main.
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
        // The scanner's text begins with a backquote, and the check at the end expects the code
        // field to hold the code without it.
        shadowOf(capture).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra(Intents.Scan.RESULT, "`TECHEXPO26"));
        // The capture screen finishes as soon as the scanner's result arrives, so its own result
        // can then go to setup.
        assertTrue(capture.isFinishing());
        AppDriver.deliver(setup, capture);

        assertEquals("TECHEXPO26", text(setup, R.id.tbEventCode));
    }

    @Test
    public void licenceQualifierPromptCanContinueSetup() {
        QRLeadsActivity main = AppDriver.launch();
        QRLeadsSetup setup = AppDriver.openSetup(main);
        submit(setup, "BUILDFAIR26");
        // The prompt appears only after the server answers the submit, so the test polls until a
        // dialog exists.
        AppDriver.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);

        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(prompt).getMessage().toString().startsWith("Qualifiers are enabled for this license"));
        // The negative button continues setup rather than cancelling it, as the wait for the setup
        // screen to finish shows.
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
        // All four refusals reuse one setup screen, and each submit replaces the previous code.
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

        // None of the refusals finished the screen or stored a show name.
        assertFalse(setup.isFinishing());
        assertNull(QRLeadsParams.ShowName);
    }

    @Test
    public void setupWithoutCustomQuestionCountOrPasscodeTextIsParsedToItsEnd() {
        QRLeadsActivity main = AppDriver.launch();
        AppDriver.setUp(main, "MAKERS2026", "");

        assertEquals("Tailwind Makers Market 2026", text(main, R.id.lblShowName));
        // <TD> comes after the missing <CUSTOMQUESTIONSN>, the colours after <STCO> "MAKERS2026="
        assertEquals(Arrays.asList("9", "13"), QRLeadsParams.gQRLeadsParsingRules.TrackDelimiters);
        assertEquals(0xFF5D4037, QRLeadsParams.gQRLeadsParsingRules.colorPageHeaderBackground);
    }

    @Test
    public void accountCodeOfAnotherAccountSetsUpOnTheNormalServer() {
        QRLeadsActivity main = AppDriver.launch();
        // The code has the form "%account=code"; this account is not the Experient one, so the
        // normal server keeps serving.
        AppDriver.setUp(main, "%NW4410=TECHEXPO26", "kim@northwind.example");
        assertEquals("Northwind Tech Expo 2026", text(main, R.id.lblShowName));
        assertFalse(QRLeadsParams.UseExperientServer);
    }

    @Test
    public void experientAccountCodeSetsUpOnTheExperientServerThatTakesTheLeads() {
        // Turns on the lead sender before launch, so the saved lead later reaches the server.
        AppDriver.sendLeads();
        QRLeadsActivity main = AppDriver.launch();
        String account = "%" + QRLeadsParams.ExperientAccountId + "=";
        QRLeadsSetup setup = AppDriver.openSetup(main);
        ((EditText) setup.findViewById(R.id.tbSetupEmail)).setText("kim@northwind.example");
        // A bad code behind the Experient prefix shows the same "is not valid" status and leaves
        // the screen open for the second submit.
        submit(setup, account + "NOSUCHCODE");
        assertTrue(AppDriver.waitFor(() -> text(setup, R.id.tvStatusSetup).contains("is not valid")));
        submit(setup, account + "ADVWORKS27");
        assertTrue(AppDriver.waitFor(setup::isFinishing));
        AppDriver.deliver(main, setup);
        assertTrue(QRLeadsParams.UseExperientServer);
        assertEquals("ADVW27 Adventure Works Partner Days", text(main, R.id.lblShowName));

        // the registrants come page by page from the Experient transaction server
        assertTrue(AppDriver.waitFor(() -> text(main, R.id.lblStatus).equals("Database downloaded")));
        QRLeadsLookUp lookUp = AppDriver.lookUp(main);
        // Look Up is searched with an empty first name and the partial last name "far".
        assertEquals("Leila Farah", AppDriver.search(lookUp, "", "far").getAdapter().getItem(0));
        AppDriver.destroy(lookUp);

        // a typed badge is looked up on the Experient server and shown in its display format
        QRLeadsEdit edit = AppDriver.capture(main, "ADV1002");
        assertTrue(text(edit, R.id.tvEditLead).startsWith("First Name, Last Name:\r\nMateo Rossi\r\nCompany:\r\nProseware\r\n"));
        ((EditText) edit.findViewById(R.id.tvNoteLead)).setText("Met at the booth");
        assertTrue(AppDriver.save(main, edit));
        assertTrue(AppDriver.waitFor(() -> text(main, R.id.lblCounts).equals("Captured 1   Sent 1   Unsent 0")));
        // The lead is filed under setup file 4111 and arrives at /exp/lead, not at the /trans
        // address used for normal setups.
        Leads.Lead lead = server.leads().bySetupFile(4111).get(0);
        assertEquals("/exp/lead", lead.address);
        assertEquals(Arrays.asList("ADV1002", "Mateo", "Rossi", "Proseware", "mateo.rossi@proseware.example"), lead.fields);
        // The raw body carries the badge, the setup file id and 0, separated by "|" inside <Y>.
        assertTrue(lead.raw.contains("<Y>ADV1002|4111|0</Y>"));
    }

    @Test
    public void plainCodeAfterAnExperientSetupSetsUpOnTheNormalServer() {
        AppDriver.sendLeads();
        QRLeadsActivity main = AppDriver.launch();
        // Sets up the Experient show first, so the next setup must switch the server flag back
        // off.
        AppDriver.setUp(main, "%" + QRLeadsParams.ExperientAccountId + "=ADVWORKS27", "kim@northwind.example");
        assertTrue(QRLeadsParams.UseExperientServer);

        AppDriver.setUp(main, "TECHEXPO26", "kim@northwind.example");
        assertEquals("Northwind Tech Expo 2026", text(main, R.id.lblShowName));
        assertFalse(QRLeadsParams.UseExperientServer);
        QRLeadsEdit edit = AppDriver.capture(main, "12345|Jane|Doe|Acme|jane@acme.com");
        AppDriver.answerFirstChoice(edit);
        assertTrue(AppDriver.save(main, edit));
        assertTrue(AppDriver.waitFor(() -> server.leads().bySetupFile(4101).size() == 1));
        // After the switch, leads go to /trans under file 4101, even though the device was once
        // set up for Experient.
        assertEquals("/trans", server.leads().bySetupFile(4101).get(0).address);
    }

    @Test
    public void theStoragePromptDismissedWithBackLetsTheSetupBeSubmittedAgain() {
        QRLeadsActivity main = AppDriver.launch();
        // With storage permission denied, submitting shows a prompt instead of proceeding.
        shadowOf(main.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        QRLeadsSetup setup = AppDriver.openSetup(main);
        submit(setup, "TECHEXPO26");
        // Cancel acts like pressing back, and the main looper is idled so the cancel's callbacks
        // run before the resubmit.
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();

        // Once permission is granted, the same screen accepts the same code and finishes.
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        submit(setup, "TECHEXPO26");
        assertTrue(AppDriver.waitFor(setup::isFinishing));
    }

    @Test
    public void customQualifierSetKeepsItsTextBeyondTheFirstKilobyte() {
        // three-byte characters over several kilobytes of the server's reply
        String name = "Caf\u00e9 " + "\u20ac".repeat(1200);
        // In UTF-8 the name takes 3 bytes for "Caf", 2 for the accented e, 1 for the space and
        // 3600 for the 1200 euro signs, which is 3606 bytes in all.
        server.qualifiers.addCustom("EURO", 4101, "{\"_QualifierType\":1,\"_category\":\"" + name + "\",\"_CID\":\"7199\",\"_Qualifiers\":[]}");
        QRLeadsActivity main = AppDriver.launch();
        // The device is set up for show 4101 first; the custom qualifier set is then requested
        // from the setup screen with the e-mail filled in.
        AppDriver.setUp(main, "TECHEXPO26", "");
        QRLeadsSetup setup = AppDriver.openSetup(main);
        ((EditText) setup.findViewById(R.id.tbSetupEmail)).setText("kim@northwind.example");
        submit(setup, "X!!EURO==4101@");
        assertTrue(AppDriver.waitFor(setup::isFinishing));
        // The whole name must come back, quoted, in the setup result's "Custom Qual Data Result"
        // extra.
        assertTrue(shadowOf(setup).getResultIntent().getStringExtra("Custom Qual Data Result").contains("\"" + name + "\""));
    }

    @Test
    public void expiredSetupIsKeptButRefusesCaptures() {
        QRLeadsActivity main = AppDriver.launch();
        AppDriver.setUp(main, "RETAIL2024", "");

        // The expired setup is still stored and its show name shown, but the app marks it expired.
        assertTrue(QRLeadsParams.SetupExpired);
        assertEquals("Litware Retail Week 2024", text(main, R.id.lblShowName));
        // The badge is handed in directly; no edit screen is started for it.
        main.HandleCapture("555|Ann|Lee|Litware|ann@litware.example");
        assertNull(AppDriver.nextForResult(main));
        // The database is opened before counting and closed after; it holds no lead under 4104.
        DBAdapter db = new DBAdapter(main);
        db.open();
        assertEquals(0, db.GetAllMessagesCountE(4104));
        db.close();
    }
}
