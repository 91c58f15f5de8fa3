/*
 * Exercises unique booth leads across two devices of one show, both talking to the one StubServer.
 * setUp builds a fresh install with that server, calls AppDriver.sendLeads, launches main and sets
 * it up for TECHEXPO26, and stop resets AppDriver and stops the server. A test first sends leads
 * from the first device with captureAndSend. It then calls secondDevice, which relaunches main
 * against the same server with the unique booth leads setting ticked, so every later step runs on
 * the second device and must reach the first device's leads through the server.
 */
package com.priradex.SwiftLeads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import stubserver.Leads;
import stubserver.StubServer;

/** Unique booth leads: the devices set up for one show share one lead per badge. */
@RunWith(RobolectricTestRunner.class)
public class GroupLeadsTest {

    /**
     * Badge payloads of five pipe-separated fields, passed as they are wherever a badge is
     * captured or typed.
     */
    private static final String JANE = "12345|Jane|Doe|Acme|jane@acme.com";
    private static final String OMAR = "67890|Omar|Diaz|Globex|omar@globex.com";

    private StubServer server;
    private QRLeadsActivity main;

    @Before
    public void setUp() throws Exception {
        server = AppDriver.newInstall();
        AppDriver.sendLeads();
        main = AppDriver.launch();
        AppDriver.setUp(main, "TECHEXPO26", "");
    }

    @After
    public void stop() {
        AppDriver.reset();
        server.stop();
    }

    /**
     * Waiting for the count label to end in 'Unsent 0' ensures the lead has left the device before
     * the test goes on, which secondDevice and the server checks depend on.
     */
    private void captureAndSend(String badge, String note) {
        QRLeadsEdit edit = AppDriver.capture(main, badge);
        ((EditText) edit.findViewById(R.id.tvNoteLead)).setText(note);
        AppDriver.answerFirstChoice(edit);
        assertTrue(AppDriver.save(main, edit));
        assertTrue(AppDriver.waitFor(() -> ((TextView) main.findViewById(R.id.lblCounts)).getText().toString().endsWith("Unsent 0")));
    }

    // Another device of the booth, set up for the same show, with unique booth leads on
    private void secondDevice() {
        AppDriver.anotherDevice("localhost:" + server.getPort());
        main = AppDriver.launch();
        AppDriver.setUp(main, "TECHEXPO26", "");
        AppDriver.tickScanSetting(main, R.id.chk_UniqueBoothLeads);
    }

    private static String note(QRLeadsEdit edit) {
        return ((EditText) edit.findViewById(R.id.tvNoteLead)).getText().toString();
    }

    @Test
    public void theGroupTabListsSearchesAndOpensTheGroupsLeads() {
        captureAndSend(JANE, "Wants a demo");
        captureAndSend(OMAR, "Send the price list");
        secondDevice();

        main.findViewById(R.id.btnLeadList).performClick();
        QRLeadsView list = AppDriver.follow(main, QRLeadsView.class);
        // The adapter can still be null when the tab opens, so the wait checks for null before
        // counting the two sent leads.
        list.findViewById(R.id.tab_2).performClick();
        ListView group = list.findViewById(R.id.group_transactions);
        assertTrue(AppDriver.waitFor(() -> group.getAdapter() != null && group.getAdapter().getCount() == 2));
        EditText search = list.findViewById(R.id.txt_group_search);
        // The lower-case query keeps only the OMAR badge's lead, whose surname is capitalised, so
        // the search is expected to ignore case.
        search.setText("diaz");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertTrue(AppDriver.waitFor(() -> group.getAdapter().getCount() == 1));

        // The one remaining row opens that lead's edit screen, showing the note and name the first
        // device sent.
        group.performItemClick(null, 0, 0);
        QRLeadsEdit edit = AppDriver.start(QRLeadsEdit.class, AppDriver.waitForScreen(list));
        assertEquals("Send the price list", note(edit));
        assertTrue(AppDriver.shownText(edit.getWindow().getDecorView()).contains("Omar"));
    }

    @Test
    public void aRefusedPageLeavesTheGroupTabWorkingAndASearchDropsTheRowsShown() {
        captureAndSend(JANE, "Wants a demo");
        secondDevice();
        main.findViewById(R.id.btnLeadList).performClick();
        QRLeadsView list = AppDriver.follow(main, QRLeadsView.class);
        // the server refuses the first page: the device's access token has run out
        String token = QRLeadsParams.Api_Accesstoken;
        // The real token is kept and put back only once the refresh icon shows, so just the first
        // page is refused and the refresh then loads the one lead.
        QRLeadsParams.Api_Accesstoken = "expired";
        list.findViewById(R.id.tab_2).performClick();
        View refresh = list.findViewById(R.id.imgScanListRefresh);
        assertTrue(AppDriver.waitFor(() -> refresh.getVisibility() == View.VISIBLE));
        QRLeadsParams.Api_Accesstoken = token;
        refresh.performClick();
        ListView group = list.findViewById(R.id.group_transactions);
        assertTrue(AppDriver.waitFor(() -> group.getAdapter() != null && group.getAdapter().getCount() == 1));

        // while a search runs, no row of the list before it is left to tap
        EditText search = list.findViewById(R.id.txt_group_search);
        search.setText("diaz");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // Asserted at once, with no wait: the rows are dropped as soon as the search starts,
        // before its result comes.
        assertEquals(0, group.getAdapter().getCount());
    }

    @Test
    public void aBadgeAnotherDeviceCapturedOpensAsTheGroupsLead() {
        captureAndSend(JANE, "Wants a demo");
        secondDevice();

        // The badge the first device sent opens the group's existing lead with its note, not a
        // new, empty one.
        AppDriver.typeBadge(main, JANE);
        QRLeadsEdit edit = AppDriver.start(QRLeadsEdit.class, AppDriver.waitForScreen(main));
        assertEquals("Wants a demo", note(edit));
        ((EditText) edit.findViewById(R.id.tvNoteLead)).setText("Wants a demo, quote sent");
        assertTrue(AppDriver.save(main, edit));

        // still the one lead of the group, in a new version from the second device
        assertTrue(AppDriver.waitFor(() -> server.leads().bySetupFile(4101).get(0).version == 2));
        List<Leads.Lead> leads = server.leads().bySetupFile(4101);
        assertEquals(1, leads.size());
        assertEquals("Wants a demo, quote sent", leads.get(0).note);
    }

    @Test
    public void aSentLeadChangedOnAnotherDeviceIsUpdatedWhenOpened() {
        captureAndSend(JANE, "Wants a demo");
        AppDriver.tickScanSetting(main, R.id.chk_UniqueBoothLeads);
        // another device of the booth sends the lead again with a new note
        Leads.Lead sent = server.leads().bySetupFile(4101).get(0);
        // The note is swapped by plain text replacement, so the raw record must hold the note tag
        // exactly as first sent; the lead's server id is appended inside the same DSD block.
        new PriradexAPI.TransServerCommand().SendTransServerCommand(QRLeadsParams.Url_Co, "<TYPE>TWR</TYPE><TXT><SSM><DSD>"
                + sent.raw.replace("<NT>Wants a demo</NT>", "<NT>Demo booked</NT>") + "<SrvId>" + sent.serverId + "</SrvId></DSD></SSM></TXT>");

        // Capturing the same badge again shows the update message and the note the other device
        // sent.
        QRLeadsEdit edit = AppDriver.capture(main, JANE);
        TextView message = edit.findViewById(R.id.lblMessage);
        assertTrue(AppDriver.waitFor(() -> message.getText().toString().equals("Record has been updated")));
        assertEquals("Demo booked", note(edit));
    }
}
