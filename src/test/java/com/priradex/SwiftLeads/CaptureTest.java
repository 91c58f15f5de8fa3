/*
 * Robolectric tests that walk badge captures through the main screen and the edit screen, then
 * check what was stored. Each test starts from a new install set up with an event code and types
 * badge strings through AppDriver. It then works the edit screen by answering the qualifier,
 * typing into fields, saving, saving for later or recapturing. Results are checked through
 * DBAdapter, the counts label, the lead list and the confirmed menu actions. QRLeadsParams.EditId
 * is a shared static holding the lead the edit screen opened, so tests read it straight after a
 * capture, before the next capture changes it.
 */
package com.priradex.SwiftLeads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class CaptureTest {

    /**
     * Badge payloads as the scanner would deliver them, fields joined by '|'; the tests expect the
     * second and third to show together as the name and the fourth as the company.
     */
    private static final String JANE = "12345|Jane|Doe|Acme|jane@acme.com";
    private static final String OMAR = "67890|Omar|Diaz|Globex|omar@globex.com";

    // DisplayDataGenerator renumbers the edit screen's data container to 3000.
    private static final int DISPLAY_DATA = 3000;

    private StubServer server;
    private QRLeadsActivity main;

    @Before
    public void setUp() throws Exception {
        server = AppDriver.newInstall();
        main = AppDriver.launch();
        AppDriver.setUp(main, "TECHEXPO26", "");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Types a badge on the main screen and opens the edit screen it asks for. */
    private QRLeadsEdit capture(String badge) {
        return AppDriver.capture(main, badge);
    }

    /**
     * Depth-first, root first, so the list follows layout order; tests that index fields by
     * position rely on that order.
     */
    private static <T extends View> List<T> views(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(root))
            found.add(type.cast(root));
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
                found.addAll(views(((ViewGroup) root).getChildAt(i), type));
        }
        return found;
    }

    /**
     * EditText is a TextView, so text typed into edit boxes under the data container is included
     * alongside plain labels.
     */
    private static String shown(QRLeadsEdit edit) {
        StringBuilder text = new StringBuilder();
        for (TextView v : views(edit.findViewById(DISPLAY_DATA), TextView.class))
            text.append(v.getText()).append('\n');
        return text.toString();
    }

    /** Answers the mandatory "Purchase timeframe" question with its first choice. */
    private static void answerTimeframe(QRLeadsEdit edit) {
        AppDriver.answerFirstChoice(edit);
    }

    private void save(QRLeadsEdit edit) {
        // Fails the test unless AppDriver reports that the save went through.
        assertTrue(AppDriver.save(main, edit));
    }

    /** Back on an unchanged lead. */
    private void back(QRLeadsEdit edit) {
        edit.findViewById(R.id.btnEditBack).performClick();
        // Leaving must close the screen; the result is then handed back so the main screen records
        // the lead.
        assertTrue(edit.isFinishing());
        AppDriver.deliver(main, edit);
    }

    private Cursor lead(DBAdapter db, int id) {
        // The cursor is left on its first row and the caller closes it; a missing id fails the
        // test here.
        Cursor c = db.getRecordsE(id);
        assertTrue(c.moveToFirst());
        return c;
    }

    @Test
    public void capturedBadgesAreEditedSavedAndListed() {
        QRLeadsEdit edit = capture(JANE);
        assertTrue(shown(edit).contains("Jane Doe"));
        assertTrue(shown(edit).contains("Acme"));
        int janeId = QRLeadsParams.EditId;
        ((EditText) edit.findViewById(R.id.tvNoteLead)).setText("Wants a demo");
        answerTimeframe(edit);
        save(edit);

        edit = capture(OMAR);
        assertTrue(shown(edit).contains("Omar Diaz"));
        assertTrue(shown(edit).contains("Globex"));
        answerTimeframe(edit);
        save(edit);

        DBAdapter db = new DBAdapter(main);
        db.open();
        Cursor c = lead(db, janeId);
        // Column 3 stays 0 until a send is recorded; the resend test shows it reset to 0 again.
        assertEquals(0, c.getInt(3));
        assertEquals("Wants a demo", c.getString(4));
        // The first choice of question 0 is stored as index 0 inside the CQ block of column 5.
        assertTrue(c.getString(5).startsWith("<CQ><Q0>0</Q0></CQ>"));
        c.close();
        db.close();
        // Both saved leads count as captured and unsent because nothing was sent to the server.
        assertEquals("Captured 2   Sent 0   Unsent 2", ((TextView) main.findViewById(R.id.lblCounts)).getText().toString());

        main.findViewById(R.id.btnLeadList).performClick();
        QRLeadsView list = AppDriver.start(QRLeadsView.class, shadowOf(main).getNextStartedActivity());
        ListView rows = list.findViewById(R.id.listViewScans);
        assertEquals(2, rows.getAdapter().getCount());
        String listed = "";
        for (int i = 0; i < 2; i++)
            listed += ((TextView) rows.getAdapter().getView(i, null, rows).findViewById(R.id.txtName)).getText();
        assertTrue(listed.contains("Jane") && listed.contains("Omar"));
    }

    @Test
    public void repeatedBadgeOpensTheStoredLead() {
        QRLeadsEdit edit = capture(JANE);
        int janeId = QRLeadsParams.EditId;
        answerTimeframe(edit);
        save(edit);

        capture(JANE);
        // A repeated badge reopens the stored lead under the same id, and the count below stays 1,
        // so no second row is written.
        assertEquals(janeId, QRLeadsParams.EditId);
        assertEquals("Already captured", ((TextView) main.findViewById(R.id.lblStatus)).getText().toString());
        DBAdapter db = new DBAdapter(main);
        db.open();
        assertEquals(1, db.GetAllMessagesCountE(4101));
        db.close();
    }

    @Test
    public void mandatoryQualifierMustBeAnswered() {
        QRLeadsEdit edit = capture(JANE);
        ((EditText) edit.findViewById(R.id.tvNoteLead)).setText("No answer yet");
        edit.findViewById(R.id.cloSave).performClick();
        // Saving with the mandatory question unanswered keeps the edit screen open even though a
        // note was typed.
        assertFalse(edit.isFinishing());

        answerTimeframe(edit);
        edit.findViewById(R.id.cloSave).performClick();
        assertTrue(edit.isFinishing());
    }

    @Test
    public void onlyQualifierAnswersOnANewLeadAreSaved() {
        QRLeadsEdit edit = capture(JANE);
        answerTimeframe(edit);
        save(edit);

        DBAdapter db = new DBAdapter(main);
        db.open();
        Cursor c = lead(db, QRLeadsParams.EditId);
        assertTrue(c.getString(5).startsWith("<CQ><Q0>0</Q0></CQ>"));
        c.close();
        db.close();
    }

    @Test
    public void requiredFieldOfAManualLeadMustBeFilled() {
        AppDriver.setUp(main, "HEALTH2026", "");
        main.findViewById(R.id.btnManualEntry).performClick();
        QRLeadsEdit edit = AppDriver.start(QRLeadsEdit.class, AppDriver.nextForResult(main));
        Spinner role = views(edit.findViewById(R.id.ScrlView), Spinner.class).get(0);
        // Picking a role alone is refused while the text fields are empty; the third field is left
        // blank below and the save still succeeds.
        role.setSelection(1);
        edit.findViewById(R.id.cloSave).performClick();
        assertFalse(edit.isFinishing());

        List<EditText> fields = views(edit.findViewById(DISPLAY_DATA), EditText.class);
        fields.get(0).setText("Lena");
        fields.get(1).setText("Ruiz");
        fields.get(3).setText("lena@contoso.example");
        edit.findViewById(R.id.cloSave).performClick();
        assertTrue(edit.isFinishing());
    }

    @Test
    public void editingASequenceOfTwoFieldsKeepsTheNameTyped() {
        AppDriver.setUp(main, "MAKERS2026", "");
        String ines = "M1001|Ines|Moreau|Tailwind|ines@tailwind.example";
        QRLeadsEdit edit = capture(ines);
        // the sequence "First Name, Last Name" gets one box a field
        edit.findViewById(R.id.cloEdit).performClick();
        List<EditText> fields = views(edit.findViewById(DISPLAY_DATA), EditText.class);
        assertEquals(4, fields.size());
        fields.get(0).setText("Agnes");
        save(edit);
        // Capturing the same badge reopens the stored lead, so the saved first name replaces the
        // one in the badge.
        assertTrue(shown(capture(ines)).contains("Agnes Moreau"));
    }

    @Test
    public void saveLaterLeadsShowInTheListsFilter() {
        // Omar is stored through back while Jane is saved for later, so the alerts filter lists
        // only Jane, with her alert marker visible.
        back(capture(OMAR));
        QRLeadsEdit edit = capture(JANE);
        edit.findViewById(R.id.cloSaveLater).performClick();
        AppDriver.deliver(main, edit);

        main.findViewById(R.id.btnLeadList).performClick();
        QRLeadsView list = AppDriver.start(QRLeadsView.class, shadowOf(main).getNextStartedActivity());
        list.findViewById(R.id.imgBtnViewAlerts).performClick();
        ListView rows = list.findViewById(R.id.listViewScans);
        assertEquals(1, rows.getAdapter().getCount());
        View row = rows.getAdapter().getView(0, null, rows);
        assertTrue(((TextView) row.findViewById(R.id.txtName)).getText().toString().contains("Jane"));
        assertEquals(View.VISIBLE, row.findViewById(R.id.loActionAlert).getVisibility());
    }

    @Test
    public void recaptureReplacesTheLeadsData() {
        QRLeadsEdit edit = capture(JANE);
        int janeId = QRLeadsParams.EditId;
        edit.findViewById(R.id.cloRecapture).performClick();
        // the main is single-task: starting it clears the edit screen above it
        assertEquals(QRLeadsActivity.class.getName(), shadowOf(edit).getNextStartedActivity().getComponent().getClassName());
        // The edit screen is destroyed by hand so the next capture starts from the main screen.
        AppDriver.destroy(edit);

        QRLeadsEdit again = capture(OMAR);
        // Omar's badge fills Jane's lead: the id is kept and the count stays 1.
        assertEquals(janeId, QRLeadsParams.EditId);
        assertTrue(shown(again).contains("Omar Diaz"));
        DBAdapter db = new DBAdapter(main);
        db.open();
        assertEquals(1, db.GetAllMessagesCountE(4101));
        db.close();
    }

    @Test
    public void storedLeadsCanBeResentAndDeleted() {
        QRLeadsEdit edit = capture(JANE);
        int janeId = QRLeadsParams.EditId;
        answerTimeframe(edit);
        save(edit);
        back(capture(OMAR));
        DBAdapter db = new DBAdapter(main);
        db.open();
        // Marks Jane as sent, so the resend and delete-sent actions have a sent lead to act on.
        db.updateRecordSendSuccessE(janeId, 7, 1);

        choose(R.id.menuResend);
        assertEquals(0, lead(db, janeId).getInt(3));
        db.updateRecordSendSuccessE(janeId, 7, 1);
        choose(R.id.menuDeleteSent);
        // Only Jane was marked sent, so Omar's lead, stored through back, is the one left.
        assertEquals(1, db.GetAllMessagesCountE(4101));
        choose(R.id.menuDeleteAll);
        assertEquals(0, db.GetAllMessagesCountE(4101));
        db.close();
    }

    private void choose(int menuItem) {
        shadowOf(main).clickMenuItem(menuItem);
        // Confirms the dialog the menu item opened, then idles the main looper so the confirmed
        // action finishes before the asserts read the database.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
