/*
 * Tests session choice, access control and already-tagged detection for the show FABRIKAM26, setup
 * file 4109. Scenario tests scan badges through the main screen and check the result text, its
 * background colour, the statuses stored as lead notes and the notices or leads the stub server
 * received, both online and with the server stopped. Unit-style tests write access-control rules
 * and conditions as JSON, parse them with the setup's own parser and evaluate them for a session
 * against a badge split into fields plus an attendance count. The rule helper replaces the setup's
 * rule list as a side effect, and several tests change session times, capacity and enrollment
 * directly on the parsed setup.
 */
package com.priradex.SwiftLeads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import stubserver.StubServer;

/** Sessions, access control and already tagged on the show FABRIKAM26 of stubs/data. */
@RunWith(RobolectricTestRunner.class)
public class SessionsTest {

    // registered for the lab (12) and the lounge (13)
    private static final String ANA = "F1001|Ana|Lima|Fabrikam|ana@fabrikam.example|12;13|";
    // registered for the keynote only
    private static final String BEN = "F1002|Ben|Okoye|Litware|ben@litware.example|11|";
    // registered for the lab, with two tickets
    private static final String CHEN = "F1003|Chen|Wu|Fabrikam|chen@fabrikam.example|12|2";
    /**
     * The session most tests select; it must match the setup's session name exactly.
     */
    private static final String LAB = "Hands-on Lab: Serverless";

    private StubServer server;
    private QRLeadsActivity main;

    @Before
    public void setUp() throws Exception {
        server = AppDriver.newInstall();
        main = AppDriver.launch();
        AppDriver.setUp(main, "FABRIKAM26", "");
    }

    @After
    public void stop() {
        AppDriver.reset();
        server.stop();
    }

    private static QRLeadsParsingRules rules() {
        // The running app's parsed setup; tests read and change it in place.
        return QRLeadsParams.gQRLeadsParsingRules;
    }

    private String status() {
        return ((TextView) main.findViewById(R.id.lblStatus)).getText().toString();
    }

    // The notes (the access statuses) of the stored leads, oldest first
    private List<String> notes() {
        List<String> notes = new ArrayList<>();
        // Reads the rows of setup file 4109 in ascending order and takes column 4 of each as its
        // note.
        DBAdapter db = new DBAdapter(main);
        db.open();
        Cursor c = db.getAllRecordsE(4109, "ASC");
        while (c.moveToNext())
            notes.add(c.getString(4));
        c.close();
        db.close();
        return notes;
    }

    // The app restarted with its sender running, the lab chosen; leads are sent as soon as captured.
    private void restartSendingInTheLab() {
        AppDriver.sendLeads();
        main = AppDriver.restart();
        // The session is chosen after the restart, because the restart builds a new main screen.
        AppDriver.chooseSession(main, LAB);
        QRLeadsParams.OldTransDelay = 0;
        QRLeadsParams.SendOldTransactionTimeDiff = 0;
    }

    private void waitForLeadsOnServer(int count) {
        // Polls until the server holds exactly count leads for setup file 4109.
        assertTrue(AppDriver.waitFor(() -> server.leads().bySetupFile(4109).size() == count));
    }

    private String sessionCount() {
        QRLeadsSessionCount screen = AppDriver.openFromMenu(main, R.id.menuSessionCount, QRLeadsSessionCount.class);
        assertTrue(AppDriver.waitForSessionCount(screen));
        // Joins the update method and the unique-scan line with a newline, so tests check the
        // first with startsWith and the second with endsWith.
        return ((TextView) screen.findViewById(R.id.txtSessoinUpdateMethod)).getText() + "\n" + ((TextView) screen.findViewById(R.id.txtUniqueScans)).getText();
    }

    // A rule of the setup's kind with these conditions, parsed as the app parses <ACR>
    private static PriradexSetupSession.SessionAccessControlRule rule(int order, String result, String... conditions) {
        // Parses a one-rule JSON array as the setup does, which replaces the setup's whole rule
        // list, and returns that rule; a later call replaces the list again, but the returned
        // object stays usable.
        rules().SetAccessControlRules("[{\"ID\":1,\"Name\":\"r\",\"Message\":\"\",\"ColorHex\":\"\",\"IconId\":0,\"RuleTrueResult\":\"" + result
                + "\",\"Order_Index\":" + order + ",\"Conditions\":[" + String.join(",", conditions) + "]}]");
        return rules()._AccessControlRules[0];
    }

    private static String condition(int type, int fieldCode, String value) {
        // The exact text matters: tests rewrite it with replace on "Minutes":0, on the SplitField
        // pair and on the closing brace, so a change to this format breaks them.
        return "{\"ID\":1,\"Name\":\"c\",\"_ConditionType\":\"" + type + "\",\"FieldCode\":" + fieldCode + ",\"SplitField\":false,\"FieldDelimitter\":\"\",\"Value\":\""
                + value + "\",\"Minutes\":0}";
    }

    private static boolean met(PriradexSetupSession session, String condition, String badge, int attendance) {
        // Wraps one condition in a throwaway rule; the -1 split limit keeps trailing empty fields,
        // so a badge ending in "|" still yields its empty last field.
        return session.IsConditionMet(rule(0, "1", condition).Conditions[0], badge.split("\\|", -1), attendance);
    }

    private static PriradexSetupSession session(String name) {
        return rules().GetSessionByName(name);
    }

    @Test
    public void chosenSessionIsKeptForTheLeadsAndTheNextStart() {
        Spinner chooser = main.findViewById(R.id.spnSession);
        assertEquals(View.VISIBLE, chooser.getVisibility());
        // Three sessions are offered and the lab is index 1.
        assertEquals(3, chooser.getCount());
        AppDriver.chooseSession(main, LAB);
        assertEquals(1, QRLeadsParams.iCurrentSessionSelection);

        main = AppDriver.restart();
        // The selection survives the restart and shows in the new spinner.
        assertEquals(1, QRLeadsParams.iCurrentSessionSelection);
        assertEquals(LAB, ((Spinner) main.findViewById(R.id.spnSession)).getSelectedItem());
        AppDriver.accessResult(main, ANA);
        DBAdapter db = new DBAdapter(main);
        db.open();
        Cursor c = db.getAllRecordsE(4109, "ASC");
        assertTrue(c.moveToFirst());
        // The stored lead records the session name, an empty CID and the session's GUID.
        assertTrue(c.getString(1).contains("<SC>" + LAB + "</SC><CID></CID><SID>5e0c7a10-2b3c-4d5e-8f60-7a8b9c0d1e12</SID>"));
        c.close();
        db.close();
    }

    @Test
    public void sameBadgeTwiceIsGrantedThenAlreadyTagged() {
        AppDriver.chooseSession(main, LAB);
        assertEquals("WELCOME TO THE LAB", AppDriver.accessResult(main, ANA));
        TextView shown = main.findViewById(R.id.lblAccessResult);
        // Background colour for a granted scan; the repeat scan of the same badge must show a
        // different one.
        assertEquals(0xFF2E7D32, ((ColorDrawable) shown.getBackground()).getColor());
        assertEquals("*** ALREADY TAGGED ***", AppDriver.accessResult(main, ANA));
        assertEquals(0xFFEF6C00, ((ColorDrawable) shown.getBackground()).getColor());
        // no edit screen: each scan is kept with its status
        assertNull(AppDriver.nextForResult(main));
        // The screen shows the rule's message but ACCESS GRANTED is stored, and both scans are
        // kept.
        assertEquals(Arrays.asList("ACCESS GRANTED", "*** ALREADY TAGGED ***"), notes());
        AppDriver.runDownloads();
        // Only the granted scan produces a notice, in the form setup id / session name / badge id.
        assertEquals(Arrays.asList("4109/" + LAB + "/F1001"), server.sessions().notices());
    }

    @Test
    public void badgeTheRulesRefuseIsDeniedAndNotCheckedForTags() {
        AppDriver.chooseSession(main, LAB);
        // Ben is registered for session 11 only, so the lab's rules refuse him with their own
        // message.
        assertEquals("NOT REGISTERED FOR THIS LAB", AppDriver.accessResult(main, BEN));
        assertEquals(0xFFC62828, ((ColorDrawable) ((TextView) main.findViewById(R.id.lblAccessResult)).getBackground()).getColor());
        // the keynote has no rules of its own: the event's admit attendee badges only
        AppDriver.chooseSession(main, "Opening Keynote");
        assertEquals("ACCESS DENIED", AppDriver.accessResult(main, "E2001|Eve|Stone|Partner Co|eve@partnerco.example||"));
        assertEquals("ACCESS GRANTED", AppDriver.accessResult(main, BEN));
        // The denials of Ben in the lab and of Eve are both stored as ACCESS DENIED, and Ben's
        // keynote scan as ACCESS GRANTED.
        assertEquals(Arrays.asList("ACCESS DENIED", "ACCESS DENIED", "ACCESS GRANTED"), notes());
        AppDriver.runDownloads();
        // None of these scans produced a notice, the granted keynote scan included.
        assertTrue(server.sessions().notices().isEmpty());

        // turned off in the scan settings: a plain capture that opens the edit screen
        QRLeadsParams._Disable_Access_Control = true;
        AppDriver.typeBadge(main, ANA);
        // With access control off, the scan starts the edit screen instead of showing a result.
        assertEquals(QRLeadsEdit.class.getName(), AppDriver.nextForResult(main).getComponent().getClassName());
    }

    @Test
    public void badgeTaggedOnAnotherDeviceIsAlreadyTaggedAndTicketsAllowTheirEntries() {
        restartSendingInTheLab();
        assertEquals("WELCOME TO THE LAB", AppDriver.accessResult(main, ANA));
        waitForLeadsOnServer(1);
        // The lead sent for the granted scan carries access result 1.
        assertEquals(1, server.leads().bySetupFile(4109).get(0).accessResult);
        // another device: it has not tagged the badge itself
        DBAdapter db = new DBAdapter(main);
        db.open();
        // Deleting the device's own tagged entries leaves only the server's record, which must
        // still make Ana already tagged.
        db.deleteAlreadyTaggedEventEntries(4109);
        db.close();
        assertEquals("*** ALREADY TAGGED ***", AppDriver.accessResult(main, ANA));

        // Chen has two tickets, so two scans are granted before the third is already tagged.
        assertEquals("WELCOME TO THE LAB", AppDriver.accessResult(main, CHEN));
        assertEquals("WELCOME TO THE LAB", AppDriver.accessResult(main, CHEN));
        assertEquals("*** ALREADY TAGGED ***", AppDriver.accessResult(main, CHEN));
    }

    @Test
    public void offlineTheDevicesOwnTableDecides() {
        AppDriver.chooseSession(main, LAB);
        assertEquals("WELCOME TO THE LAB", AppDriver.accessResult(main, ANA));
        server.stop();
        // With the server stopped, the device's own table still marks Ana tagged and admits a new
        // lab registrant.
        assertEquals("*** ALREADY TAGGED ***", AppDriver.accessResult(main, ANA));
        assertEquals("WELCOME TO THE LAB", AppDriver.accessResult(main, "F1004|Dan|Cruz|Fabrikam|dan@fabrikam.example|12|"));
    }

    @Test
    public void sessionCountFromTheServerCountsTheBadgesGrantedThere() {
        restartSendingInTheLab();
        AppDriver.accessResult(main, ANA);
        AppDriver.accessResult(main, ANA);
        // Two scans of Ana and one of Ben are all sent as leads, yet the server's count has one
        // unique grant.
        AppDriver.accessResult(main, BEN);
        waitForLeadsOnServer(3);
        String shown = sessionCount();
        assertTrue(shown, shown.startsWith("Updated Using: Server"));
        assertTrue(shown, shown.endsWith("\nUnique Access Granted: 1"));
    }

    @Test
    public void sessionCountFromTheDeviceCountsABadgeGrantedOnceThoughTaggedSince() {
        AppDriver.chooseSession(main, LAB);
        AppDriver.accessResult(main, ANA);
        AppDriver.accessResult(main, ANA);
        AppDriver.accessResult(main, BEN);
        server.stop();
        String shown = sessionCount();
        // Offline the count comes from device scans alone and likewise counts Ana's grant once.
        assertTrue(shown, shown.startsWith("Updated Using: Device Scans Only"));
        assertTrue(shown, shown.endsWith("\nUnique Access Granted: 1"));
    }

    @Test
    public void sessionListAndCapacityComeFromTheServer() {
        // One session is dropped locally; the server update must restore three sessions and one
        // access-control rule.
        rules()._Sessions.remove(2);
        DownloadFileService.startActionSessionUpdate(main, QRLeadsParams.Api_Accesstoken);
        AppDriver.runDownloads();
        assertEquals(3, ((Spinner) main.findViewById(R.id.spnSession)).getCount());
        assertEquals(1, rules()._AccessControlRules.length);

        // Zeroed capacity and enrollment are refilled from the server when the lab is chosen: 40
        // and 38.
        session(LAB)._Capacity = 0;
        session(LAB)._CurrentEnrollment = 0;
        AppDriver.chooseSession(main, LAB);
        AppDriver.runDownloads();
        assertEquals(40, session(LAB)._Capacity);
        assertEquals(38, session(LAB)._CurrentEnrollment);
    }

    @Test
    public void senderChoosesTheSessionByTimeAndLocksScanningOutsideIt() {
        AppDriver.sendLeads();
        main = AppDriver.restart();
        // Auto schedule lets the sender choose each location's session by time.
        for (PriradexSessionLocation l : rules()._SessionLocations)
            l.setAutoSchedule(true);
        long now = System.currentTimeMillis();
        // the keynote (chosen) is over, the lounge in the same hall has begun
        session("Opening Keynote")._Start_UTC = new Date(now - 7200000);
        session("Opening Keynote")._End_UTC = new Date(now - 3600000);
        session("Partner Lounge")._Start_UTC = new Date(now - 600000);
        session("Partner Lounge")._End_UTC = new Date(now + 3600000);
        // The sender moves the selection to the lounge, index 2, which shows in both the status
        // line and the spinner.
        assertTrue(AppDriver.waitFor(() -> QRLeadsParams.iCurrentSessionSelection == 2));
        assertEquals("Session: Partner Lounge", status());
        assertEquals("Partner Lounge", ((Spinner) main.findViewById(R.id.spnSession)).getSelectedItem());

        // Once the lounge has ended as well, no session runs in the hall, so scanning locks and a
        // typed badge is refused.
        session("Partner Lounge")._End_UTC = new Date(now - 1800000);
        assertTrue(AppDriver.waitFor(() -> QRLeadsParams.Locked_UI));
        assertEquals("The Main Hall is closed until the next session", status());
        AppDriver.typeBadge(main, ANA);
        assertEquals("Scanning is locked", status());

        // Unlock clears the lock at once and hides its button; the status then counts down between
        // 100 and 199 seconds before locking again.
        main.findViewById(R.id.btnUnlock).performClick();
        assertFalse(QRLeadsParams.Locked_UI);
        assertEquals(View.GONE, main.findViewById(R.id.btnUnlock).getVisibility());
        assertTrue(AppDriver.waitFor(() -> status().matches("Scanning locks again in 1\\d\\d s")));
        assertFalse(QRLeadsParams.Locked_UI);
    }

    @Test
    public void fieldConditionsCompareTheFieldOrEachOfItsParts() {
        PriradexSetupSession lab = session(LAB);
        // Type 0 on field 4 holds for "fabrikam" against Ana's badge, so its comparison ignores
        // case; type 1 with "Fabrikam" fails on the same badge.
        assertTrue(met(lab, condition(0, 4, "fabrikam"), ANA, 0));
        assertFalse(met(lab, condition(1, 4, "Fabrikam"), ANA, 0));
        assertTrue(met(lab, condition(2, 501, "@FABRIKAM"), ANA, 0));
        assertTrue(met(lab, condition(3, 501, "litware"), ANA, 0));
        // Type 15 holds and type 16 fails for the prefix "F1" of Ana's id F1001.
        assertTrue(met(lab, condition(15, 1, "F1"), ANA, 0));
        assertFalse(met(lab, condition(16, 1, "F1"), ANA, 0));
        assertFalse(met(lab, condition(0, 500, "13"), ANA, 0));
        // Value 13 fails against the whole field, and holds once SplitField splits it on ";" and
        // compares each part, as with Ana's 12;13.
        assertTrue(met(lab, condition(0, 500, "13").replace("\"SplitField\":false,\"FieldDelimitter\":\"\"", "\"SplitField\":true,\"FieldDelimitter\":\";\""), ANA, 0));

        // the first rule in order whose conditions all hold; none, none
        PriradexSetupSession.SessionAccessControlRule denied = rule(1, "0", condition(15, 1, "F"));
        // Granted has order 0 and needs an F-prefixed id plus "fab" in field 4; denied has order 1
        // and needs only the F prefix.
        PriradexSetupSession.SessionAccessControlRule granted = rule(0, "1", condition(15, 1, "F"), condition(2, 4, "fab"));
        PriradexSetupSession.SessionAccessControlRule[] both = {denied, granted};
        // Ana meets both, and granted wins on its lower order although it is second in the array;
        // Ben fails the "fab" condition, so only denied matches; Eve's E-prefixed id matches
        // neither, giving null.
        assertSame(granted, lab.GetMatchingRule(both, ANA.split("\\|", -1), 0));
        assertSame(denied, lab.GetMatchingRule(both, BEN.split("\\|", -1), 0));
        assertNull(lab.GetMatchingRule(both, "E2001|Eve|Stone|Partner Co|eve@partnerco.example||".split("\\|", -1), 0));
    }

    @Test
    public void sessionCustomValueConditionsReadTheSessionsCustoms() {
        String labWorks = "F1009|Lee|Park|LabWorks|lee@labworks.example|12|";
        // Type 13 tests the session's custom value: "LAB" holds for the lab, "VIP" does not.
        assertTrue(met(session(LAB), condition(13, 0, "LAB"), ANA, 0));
        assertFalse(met(session(LAB), condition(13, 0, "VIP"), ANA, 0));
        // Type 9 with an empty value holds for the LabWorks badge but not for Ana's, and not in
        // the keynote, so it depends on both the badge field and the session.
        assertTrue(met(session(LAB), condition(9, 4, ""), labWorks, 0));
        assertFalse(met(session(LAB), condition(9, 4, ""), ANA, 0));
        assertFalse(met(session("Opening Keynote"), condition(9, 4, ""), labWorks, 0));
    }

    @Test
    public void timeConditionsMeasureFromNow() {
        PriradexSetupSession lab = session(LAB);
        // The lab starts 30.5 minutes from now, within 60 minutes but not within 10: type 4 holds
        // for 60 and fails for 10, and type 5 holds for 10.
        lab._Start_UTC = new Date(System.currentTimeMillis() + 30 * 60000 + 30000);
        String lessThan = condition(4, 0, "");
        assertTrue(met(lab, lessThan.replace("\"Minutes\":0", "\"Minutes\":60"), ANA, 0));
        assertFalse(met(lab, lessThan.replace("\"Minutes\":0", "\"Minutes\":10"), ANA, 0));
        assertTrue(met(lab, condition(5, 0, "").replace("\"Minutes\":0", "\"Minutes\":10"), ANA, 0));

        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ENGLISH);
        long now = System.currentTimeMillis();
        // Adds the window bounds before the closing brace; a window around now holds, one that
        // starts an hour ahead does not.
        String between = condition(14, 0, "").replace("}", ",\"BetweenStart\":\"%s\",\"BetweenEnd\":\"%s\"}");
        assertTrue(met(lab, String.format(between, f.format(new Date(now - 3600000)), f.format(new Date(now + 3600000))), ANA, 0));
        assertFalse(met(lab, String.format(between, f.format(new Date(now + 3600000)), f.format(new Date(now + 7200000))), ANA, 0));
    }

    @Test
    public void capacityConditionsCountAttendanceAndEnrollmentAgainstCapacity() {
        PriradexSetupSession lab = session(LAB);
        // Attendance 39 meets type 6 but not type 10, and 40 meets type 10, so 40 is where the lab
        // counts as at capacity.
        assertTrue(met(lab, condition(6, 0, ""), ANA, 39));
        assertFalse(met(lab, condition(10, 0, ""), ANA, 39));
        assertTrue(met(lab, condition(10, 0, ""), ANA, 40));
        // Type 11 holds and type 12 fails with the setup's enrollment; raising enrollment to 40
        // makes type 12 hold.
        assertTrue(met(lab, condition(11, 0, ""), ANA, 0));
        assertFalse(met(lab, condition(12, 0, ""), ANA, 0));
        lab._CurrentEnrollment = 40;
        assertTrue(met(lab, condition(12, 0, ""), ANA, 0));

        // a full lab refuses a registered badge
        AppDriver.chooseSession(main, LAB);
        // A fresh report with the lab's counter set to (0, 40) makes a registered badge get the
        // lab-full message.
        QRLeadsParams._SessionCountReport = new SessionCountReport();
        QRLeadsParams._SessionCountReport.SetSessionCounter(LAB, new Counter(0, 40));
        assertEquals("THE LAB IS FULL", AppDriver.accessResult(main, ANA));
    }

    @Test
    public void registrationConditionsFindTheSessionsIdOrGuidInTheField() {
        String registered = "{\"ID\":1,\"Name\":\"c\",\"_ConditionType\":\"7\",\"FieldCode\":500,\"SplitField\":true,\"FieldDelimitter\":\";\",\"Value\":\"\",\"Minutes\":0}";
        String notRegistered = registered.replace("\"7\"", "\"8\"");
        PriradexSetupSession lab = session(LAB);
        // Ana's field 12;13 contains the lab's id 12 and Ben's 11 does not, and types 7 and 8 give
        // opposite answers for each.
        assertTrue(met(lab, registered, ANA, 0));
        assertFalse(met(lab, notRegistered, ANA, 0));
        assertFalse(met(lab, registered, BEN, 0));
        assertTrue(met(lab, notRegistered, BEN, 0));
        // A field holding the lab's GUID instead of its id also counts as registered.
        assertTrue(met(lab, registered, "F1005|Ivy|Ng|Fabrikam|ivy@fabrikam.example|11;" + lab.get_Guid() + "|", 0));
    }
}
