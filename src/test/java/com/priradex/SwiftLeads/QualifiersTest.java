/*
 * Edits the qualifier questions of a show and checks where the edits land: on the stub server, in
 * the app's parsing rules and on the next captured lead's edit screen. setUp only makes a fresh
 * install and launches main, so each test runs AppDriver.setUp with its own code. Edits walk down
 * a stack of screens from the question list to one question, one choice and one sub-question, with
 * done closing each level. otherDeviceSaves posts a set straight to the server API and returns the
 * new version.
 */
package com.priradex.SwiftLeads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.CountDownLatch;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class QualifiersTest {

    private static final String JANE = "12345|Jane|Doe|Acme|jane@acme.com";

    private StubServer server;
    private QRLeadsActivity main;

    @Before
    public void setUp() throws Exception {
        server = AppDriver.newInstall();
        main = AppDriver.launch();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The questions on the edit screen of a newly captured lead. */
    private String nextLeadsQuestions(String badge) {
        // Captures the badge and returns the visible text of the new lead's question area, so
        // callers can check which questions appear and in what order.
        return AppDriver.shownText(AppDriver.capture(main, badge).findViewById(R.id.ScrlView));
    }

    private QualifiersModificationActivity openEditor() {
        shadowOf(main).clickMenuItem(R.id.menuQualifiers);
        QualifiersModificationActivity editor = AppDriver.follow(main, QualifiersModificationActivity.class);
        // The editor is returned once its save button shows, taken here as its questions having
        // loaded.
        AppDriver.waitFor(() -> editor.findViewById(R.id.btnSaveQualifiers).getVisibility() == View.VISIBLE);
        return editor;
    }

    // Done on a sub-screen: it saves into the screen under it and closes
    private static void done(Activity screen) {
        // Done must finish the screen, and back then resumes the screen beneath so the caller's
        // next step acts there.
        screen.findViewById(R.id.btnQualifierDone).performClick();
        assertTrue(screen.isFinishing());
        AppDriver.back(screen);
    }

    /**
     * checkBox picks the check-box response type over text; a null subQuestion adds the choice
     * with no sub-question.
     */
    private static void addChoice(QualifierChoicesModificationActivity question, String answer, String subQuestion, boolean checkBox) {
        question.findViewById(R.id.btnAddChoice).performClick();
        QualifierChoiceModificationActivity choice = AppDriver.follow(question, QualifierChoiceModificationActivity.class);
        ((EditText) choice.findViewById(R.id.txtQualifierChoiceTitle)).setText(answer);
        if (subQuestion != null) {
            choice.findViewById(R.id.btnAddSub).performClick();
            QualifierSubQuestionModificationActivity sub = AppDriver.follow(choice, QualifierSubQuestionModificationActivity.class);
            ((EditText) sub.findViewById(R.id.txtSubQuestionTitle)).setText(subQuestion);
            ((RadioButton) sub.findViewById(checkBox ? R.id.rBtnSubTypeChk : R.id.rBtnSubTypeTxt)).setChecked(true);
            done(sub);
        }
        done(choice);
    }

    // Another device of the show saves this qualifier set first; returns its version
    private static int otherDeviceSaves(String set) throws Exception {
        // Posts the set as 'category' for setup file 4101 with the app's own access token, then
        // reads the new version from Result.CategoryId in the reply.
        String saved = new PriradexAPI.ApiCommand().SendApiCommand("POST", "api/appmisc/UpdateQualifiers", "application/json",
                new JSONObject().put("setupfileid", 4101).put("category", set).toString(), "application/json", QRLeadsParams.Api_Accesstoken, 5000);
        return new JSONObject(saved).getJSONObject("Result").getInt("CategoryId");
    }

    private static void save(QualifiersModificationActivity editor, String outcome) {
        editor.findViewById(R.id.btnSaveQualifiers).performClick();
        // Polls the message label until it equals the expected outcome, so the caller names which
        // path the save took.
        assertTrue(AppDriver.waitFor(() -> text(editor, R.id.txtQualifierMsg).equals(outcome)));
    }

    @Test
    public void editedQuestionsReachTheServerAndTheNextLead() {
        AppDriver.setUp(main, "TECHEXPO26", "");
        QualifiersModificationActivity editor = openEditor();
        assertEquals("2 Qualifiers", text(editor, R.id.lblQualifierTitleCount));

        editor.findViewById(R.id.btnAddQualifier).performClick();
        QualifierChoicesModificationActivity question = AppDriver.follow(editor, QualifierChoicesModificationActivity.class);
        ((EditText) question.findViewById(R.id.txtQualifierTitle)).setText("Budget");
        addChoice(question, "Under 10k", "Amount in USD", false);
        addChoice(question, "Over 10k", null, false);
        assertEquals("2 Choices", text(question, R.id.lblQualifierChoiceCount));
        done(question);
        assertEquals("3 Qualifiers", text(editor, R.id.lblQualifierTitleCount));

        // what the list's touch helper calls: drag "Budget" to the top, swipe "Products of interest" away
        RecyclerView list = editor.findViewById(R.id.lvQualifiers);
        // The editor's private ith field and the helper's mCallback are read by reflection, so
        // onMove and onSwiped can be called without real gestures.
        ItemTouchHelper.Callback touch = ReflectionHelpers.getField(ReflectionHelpers.getField(editor, "ith"), "mCallback");
        // Traced: [Purchase timeframe, Products of interest, Budget] becomes [Budget, Purchase
        // timeframe, Products of interest] by the move, and swiping position 2 then drops Products
        // of interest, as the later checks require.
        touch.onMove(list, list.findViewHolderForAdapterPosition(2), list.findViewHolderForAdapterPosition(0));
        touch.onSwiped(list.findViewHolderForAdapterPosition(2), ItemTouchHelper.LEFT);
        save(editor, "Updated Successfully");

        // The save gives the set a new version, so the id must differ from 5101, the key the stub
        // server's newest set is read under, and appear there as _CID.
        int version = QRLeadsParams.gQRLeadsParsingRules._Qualifiers.GetCategoryId();
        assertNotEquals(5101, version);
        String held = server.qualifiers.newestJson(5101);
        assertTrue(held.contains("\"_CID\":\"" + version + "\""));
        assertTrue(held.contains("\"_question\":\"Budget\"") && held.contains("Under 10k") && held.contains("Amount in USD"));
        assertFalse(held.contains("Products of interest"));
        editor.findViewById(R.id.btnQualifierBack).performClick();
        // The back button closes the editor, and AppDriver.back resumes main for the next capture.
        AppDriver.back(editor);

        String questions = nextLeadsQuestions(JANE);
        assertTrue(questions.indexOf("Budget") >= 0 && questions.indexOf("Budget") < questions.indexOf("Purchase timeframe"));
        assertTrue(questions.contains("Over 10k"));
        assertFalse(questions.contains("Products of interest"));
    }

    @Test
    public void aCheckBoxSubQuestionIsAskedWhenItsChoiceIsTickedAndKeptWithTheLead() {
        AppDriver.setUp(main, "TECHEXPO26", "");
        QualifiersModificationActivity editor = openEditor();
        editor.findViewById(R.id.btnAddQualifier).performClick();
        QualifierChoicesModificationActivity question = AppDriver.follow(editor, QualifierChoicesModificationActivity.class);
        ((EditText) question.findViewById(R.id.txtQualifierTitle)).setText("Budget");
        addChoice(question, "Under 10k", "Needs financing", true);
        done(question);
        save(editor, "Updated Successfully");
        editor.findViewById(R.id.btnQualifierBack).performClick();
        AppDriver.back(editor);

        QRLeadsEdit edit = AppDriver.capture(main, JANE);
        View questions = edit.findViewById(R.id.ScrlView);
        CheckBox financing = AppDriver.checkBox(questions, "Needs financing");
        // Found by its label and hidden until its choice is ticked; counting on consecutive view
        // ids, the view two ids below it is that choice's own box, clicked next.
        assertEquals(View.GONE, financing.getVisibility());
        // the choice's box comes before its label and then its sub-questions
        questions.findViewById(financing.getId() - 2).performClick();
        assertEquals(View.VISIBLE, financing.getVisibility());
        financing.performClick();
        AppDriver.answerFirstChoice(edit);
        assertTrue(AppDriver.save(main, edit));

        // The saved lead is read back by QRLeadsParams.EditId, and column 5 holds its record text.
        DBAdapter db = new DBAdapter(main);
        db.open();
        Cursor c = db.getRecordsE(QRLeadsParams.EditId);
        assertTrue(c.moveToFirst());
        // The sub-question map is keyed by 2, Budget's place after the two installed questions,
        // then 0 for its only choice and 0 for its only sub-question, marked true.
        assertTrue(c.getString(5).contains("<Q2>0</Q2></CQ><SubQuestionMap>{\"0\":{},\"2\":{\"0\":{\"0\":true}}}</SubQuestionMap>"));
        c.close();
        db.close();
    }

    @Test
    public void aStaleSaveGetsTheOtherUsersQuestions() throws Exception {
        AppDriver.setUp(main, "TECHEXPO26", "");
        QualifiersModificationActivity editor = openEditor();
        // The other device renames Purchase timeframe first, so the editor opened before that
        // holds a stale copy.
        int theirVersion = otherDeviceSaves(server.qualifiers.newestJson(5101).replace("Purchase timeframe", "Buying window"));

        save(editor, "Qualifier updates applied from server");
        // A stale save takes the server's set: the local version and first question become theirs,
        // and the server's newest set still carries their version, so nothing was written over it.
        assertEquals(theirVersion, QRLeadsParams.gQRLeadsParsingRules._Qualifiers.GetCategoryId());
        assertEquals("Buying window", QRLeadsParams.gQRLeadsParsingRules._Qualifiers.qualifiers.get(0).question);
        assertTrue(server.qualifiers.newestJson(5101).contains("\"_CID\":\"" + theirVersion + "\""));
    }

    @Test
    public void aSubQuestionWithoutItsMandatoryFlagIsListedOnItsChoice() throws Exception {
        AppDriver.setUp(main, "TECHEXPO26", "");
        // The new sub-question has a title and a type of 1 but no mandatory field; the choice
        // screen checked below lists type 1 as Text.
        otherDeviceSaves(server.qualifiers.newestJson(5101).replace("{\"_Answer\":\"Sensors\",\"_subQuestions\":[]}",
                "{\"_Answer\":\"Sensors\",\"_subQuestions\":[{\"_title\":\"Which sensor?\",\"_type\":1}]}"));
        QualifiersModificationActivity editor = openEditor();
        ((RecyclerView) editor.findViewById(R.id.lvQualifiers)).findViewHolderForAdapterPosition(1).itemView.performClick();
        QualifierChoicesModificationActivity question = AppDriver.follow(editor, QualifierChoicesModificationActivity.class);
        ((RecyclerView) question.findViewById(R.id.loChoices)).findViewHolderForAdapterPosition(0).itemView.performClick();
        QualifierChoiceModificationActivity choice = AppDriver.follow(question, QualifierChoiceModificationActivity.class);
        // The choice opened is the first one of the question at position 1, which holds the
        // Sensors answer in this set.
        assertTrue(AppDriver.shownText(choice.findViewById(R.id.loSubQuestions)).contains("Which sensor?\nResponse Type: Text"));
        AppDriver.back(choice);
        AppDriver.back(question);
        AppDriver.back(editor);

        // the next lead's questions are built with it
        assertTrue(nextLeadsQuestions(JANE).contains("Sensors"));
    }

    @Test
    public void theEditorCanBeLeftBeforeItsFirstFetchEnds() {
        AppDriver.setUp(main, "TECHEXPO26", "");
        // The latch from holdTasks is counted down only once the editor is open.
        CountDownLatch slowNetwork = AppDriver.holdTasks();
        shadowOf(main).clickMenuItem(R.id.menuQualifiers);
        QualifiersModificationActivity editor = AppDriver.follow(main, QualifiersModificationActivity.class);
        // the answer comes while the user switches away, before the editor has taken it
        slowNetwork.countDown();
        // leave and comeBack take the editor away and back, and its title count must still reach
        // '2 Qualifiers' afterwards.
        AppDriver.leave(editor);
        AppDriver.comeBack(editor);
        assertTrue(AppDriver.waitFor(() -> text(editor, R.id.lblQualifierTitleCount).equals("2 Qualifiers")));
    }

    @Test
    public void afterASaveOneTouchHelperDrivesTheList() {
        AppDriver.setUp(main, "TECHEXPO26", "");
        QualifiersModificationActivity editor = openEditor();
        // ItemTouchHelper adds itself to its RecyclerView as an item decoration when attached, so
        // the count of 1 checked next means exactly one helper on the rebuilt list.
        save(editor, "Updated Successfully");
        // the list rebuilt by the save is swiped and dragged by its own helper alone
        assertEquals(1, ((RecyclerView) editor.findViewById(R.id.lvQualifiers)).getItemDecorationCount());
    }

    @Test
    public void editorClosesWhereTheLicenceOrDeviceForbidsEditing() {
        AppDriver.setUp(main, "HEALTH2026", "");
        Intent open = new Intent(main, QualifiersModificationActivity.class);
        // Under HEALTH2026 the editor finishes as soon as it is started.
        assertTrue(AppDriver.start(QualifiersModificationActivity.class, open).isFinishing());

        AppDriver.setUp(main, "TECHEXPO26", "");
        // Sets the character at index 82 of the setup string to '1' and keeps its length; the
        // editor then also finishes at once.
        QRLeadsParams.SPSetup = QRLeadsParams.SPSetup.substring(0, 82) + '1' + QRLeadsParams.SPSetup.substring(83);
        assertTrue(AppDriver.start(QualifiersModificationActivity.class, open).isFinishing());
    }

    @Test
    public void customQualifierCodeReplacesTheLeadQuestions() {
        AppDriver.setUp(main, "X!!BOOTHSTAFF==4101@", "kim@northwind.example");
        // A custom qualifier code entered before any setup is refused on main's status line.
        assertEquals("You have to setup the device before custom qualifiers", text(main, R.id.lblStatus));

        AppDriver.setUp(main, "TECHEXPO26", "");
        QRLeadsSetup setup = AppDriver.openSetup(main);
        ((EditText) setup.findViewById(R.id.tbEventCode)).setText("X!!CLINICS==4102@");
        // In the setup screen a custom code first needs an email address, and X!!CLINICS==4102@ is
        // then refused as not from that setup.
        setup.findViewById(R.id.btSubmitSetup).performClick();
        assertEquals("Email address cannot be empty", text(setup, R.id.tvStatusSetup));
        ((EditText) setup.findViewById(R.id.tbSetupEmail)).setText("kim@northwind.example");
        setup.findViewById(R.id.btSubmitSetup).performClick();
        assertEquals("Custom qualifiers not from that setup", text(setup, R.id.tvStatusSetup));

        ((EditText) setup.findViewById(R.id.tbEventCode)).setText("X!!BOOTHSTAFF==4101@");
        // The matching code closes setup; once main gets its result, a new lead is asked the
        // custom questions in place of the default Purchase timeframe.
        setup.findViewById(R.id.btSubmitSetup).performClick();
        assertTrue(AppDriver.waitFor(setup::isFinishing));
        AppDriver.deliver(main, setup);
        String questions = nextLeadsQuestions(JANE);
        assertTrue(questions.contains("Visitor role") && questions.contains("Follow-up"));
        assertFalse(questions.contains("Purchase timeframe"));

        // After a restart a different badge still gets the custom questions, so the choice is
        // stored.
        main = AppDriver.restart();
        assertTrue(nextLeadsQuestions("67890|Omar|Diaz|Globex|omar@globex.com").contains("Visitor role"));
    }
}
