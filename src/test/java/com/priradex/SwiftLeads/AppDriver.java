package com.priradex.SwiftLeads;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/** Drives the app as a user does, for the tests and the start. */
public class AppDriver {

    public static void useServer(String hostPort) {
        Application app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("QRLeadsParamKey", 0).edit().putString("ServerAddress", hostPort).commit();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        // the device plays every sound the app asks for
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
    }

    private static final Map<Activity, ActivityController<?>> controllers = new HashMap<>();

    // QRLeadsParams' statics as a new process holds them, before any test has changed them
    private static final Map<Field, Object> firstParams = new HashMap<>();

    static {
        for (Field f : QRLeadsParams.class.getDeclaredFields()) {
            if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers()))
                firstParams.put(f, ReflectionHelpers.getStaticField(f));
        }
    }

    /** Starts the activity as the system does for this intent. */
    public static <T extends Activity> T start(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        controllers.put(controller.get(), controller);
        return controller.get();
    }

    /** A freshly installed app pointed at a new stand-in server on a free port. */
    public static StubServer newInstall() throws IOException {
        reset();
        StubServer server = StubServer.start(0);
        useServer("localhost:" + server.getPort());
        return server;
    }

    /** The launcher, followed to the main screen it opens. */
    public static QRLeadsActivity launch() {
        SplashActivity splash = start(SplashActivity.class, null);
        return start(QRLeadsActivity.class, shadowOf(splash).getNextStartedActivity());
    }

    /** A new process: the statics a start fills are back to their first values. */
    public static QRLeadsActivity restart() {
        reset();
        return launch();
    }

    public static void reset() {
        controllers.clear();
        firstParams.forEach(ReflectionHelpers::setStaticField);
        openers.clear();
        // the process-wide database helper of the last run
        new DBAdapter(RuntimeEnvironment.getApplication()).closeInstance();
        ReflectionHelpers.setStaticField(DBAdapter.class.getDeclaredClasses()[0], "mInstance", null);
        QRLeadsEdit._editMessenger = null;
        QRLeadsView._listMessenger = null;
        QRLeadsParams.Locked_UI = false;
        QRLeadsParams.iCurrentSessionSelection = 0;
        QRLeadsParams.ShowName = null;
        QRLeadsParams.ShowGUID = null;
        QRLeadsParams.gQRLeadsParsingRules = null;
        QRLeadsParams.SPSetup = new String(new char[100]).replace('\0', '0');
        QRLeadsParams.UID = "";
        QRLeadsParams.Api_Accesstoken = null;
        QRLeadsParams.SetupFileData = null;
        QRLeadsParams.SetupExpired = false;
        QRLeadsParams.LastRegistrationId = -1;
        QRLeadsParams.LastRegistrationImageRow = -1;
        QRLeadsParams.fnr = null;
        QRLeadsParams.lnr = null;
        QRLeadsActivity.CanSearchName = false;
        QRLeadsParams._ReconnectToServer();
    }

    /** The next screen started for a result (the app's started screens are recorded together), or null. */
    public static Intent nextForResult(Activity a) {
        ShadowActivity.IntentForResult next;
        do {
            next = shadowOf(a).getNextStartedActivityForResult();
        } while (next != null && next.requestCode == -1);
        return next == null ? null : next.intent;
    }

    /** Waits for the activity's background work to start a screen for a result. */
    public static Intent waitForScreen(Activity a) {
        Intent[] found = new Intent[1];
        waitFor(() -> (found[0] = nextForResult(a)) != null);
        return found[0];
    }

    /** Types a badge into the main screen's badge field and ends it with Enter. */
    public static void typeBadge(QRLeadsActivity main, String badge) {
        EditText wedge = main.findViewById(R.id.txtWedge);
        wedge.setText(badge);
        wedge.onEditorAction(EditorInfo.IME_ACTION_DONE);
    }

    /** Picks an item of the main's menu and starts the screen it opens. */
    public static <T extends Activity> T openFromMenu(QRLeadsActivity main, int itemId, Class<T> type) {
        shadowOf(main).clickMenuItem(itemId);
        return start(type, shadowOf(main).getNextStartedActivity());
    }

    /** Opens the setup screen the main asked for, or from its menu. */
    public static QRLeadsSetup openSetup(QRLeadsActivity main) {
        Intent asked = nextForResult(main);
        if (asked == null || !asked.getComponent().getClassName().equals(QRLeadsSetup.class.getName())) {
            shadowOf(main).clickMenuItem(R.id.menuSetup);
            asked = nextForResult(main);
        }
        return start(QRLeadsSetup.class, asked);
    }

    /** Types the code (and e-mail) on the setup screen, submits and hands the result to the main. */
    public static QRLeadsSetup setUp(QRLeadsActivity main, String code, String email) {
        QRLeadsSetup setup = openSetup(main);
        ((EditText) setup.findViewById(R.id.tbEventCode)).setText(code);
        ((EditText) setup.findViewById(R.id.tbSetupEmail)).setText(email);
        setup.findViewById(R.id.btSubmitSetup).performClick();
        waitFor(setup::isFinishing);
        deliver(main, setup);
        return setup;
    }

    /** The finished activity's result, handed back to the one that asked for it, which then resumes. */
    public static void deliver(Activity to, Activity from) {
        ShadowActivity result = shadowOf(from);
        ActivityController<?> controller = controllers.get(to);
        controller.pause();
        shadowOf(to).receiveResult(from.getIntent(), result.getResultCode(), result.getResultIntent());
        controller.resume();
        destroy(from);
    }

    private static final Map<Activity, Activity> openers = new HashMap<>();

    /** Opens the screen the activity started (not for a result); the activity pauses under it. */
    public static <T extends Activity> T follow(Activity from, Class<T> type) {
        Intent next = shadowOf(from).getNextStartedActivity();
        controllers.get(from).pause();
        T to = start(type, next);
        openers.put(to, from);
        return to;
    }

    /** A finished screen opened by {@link #follow} closes, and the screen under it resumes. */
    public static void back(Activity finished) {
        controllers.get(openers.remove(finished)).resume();
        destroy(finished);
    }

    /** Types a badge on the main screen, ended with Enter, and opens the edit screen it asks for. */
    public static QRLeadsEdit capture(QRLeadsActivity main, String badge) {
        typeBadge(main, badge);
        return start(QRLeadsEdit.class, nextForResult(main));
    }

    /** The end of a finished (or cleared) activity. */
    public static void destroy(Activity a) {
        controllers.remove(a).pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens Look Up from the main screen. */
    public static QRLeadsLookUp lookUp(QRLeadsActivity main) {
        main.findViewById(R.id.btnLookUp).performClick();
        return start(QRLeadsLookUp.class, nextForResult(main));
    }

    /** Types the names on the look-up screen; the list then holds the registrants found. */
    public static ListView search(QRLeadsLookUp lookUp, String first, String last) {
        ((EditText) lookUp.findViewById(R.id.txtFirstName)).setText(first);
        ((EditText) lookUp.findViewById(R.id.txtLastName)).setText(last);
        return lookUp.findViewById(R.id.lvResults);
    }

    /**
     * Picks a found registrant and captures them as a lead: the result goes back to the main,
     * which then opens the edit screen. Returns the text the pick's dialog showed.
     */
    public static String pickRegistrant(QRLeadsActivity main, QRLeadsLookUp lookUp, int position) {
        shadowOf((ListView) lookUp.findViewById(R.id.lvResults)).performItemClick(position);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        String shown = shadowOf(dialog).getMessage().toString();
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        deliver(main, lookUp);
        return shown;
    }

    /** The texts of the visible text views under root, one a line. */
    public static String shownText(View root) {
        if (root.getVisibility() != View.VISIBLE)
            return "";
        StringBuilder text = new StringBuilder(root instanceof TextView ? ((TextView) root).getText() + "\n" : "");
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
                text.append(shownText(((ViewGroup) root).getChildAt(i)));
        }
        return text.toString();
    }

    /** Waits for the work queued so far on AsyncTask's serial executor, e.g. a download (at most 20 s). */
    public static boolean waitForTasks() {
        boolean[] done = new boolean[1];
        AsyncTask.execute(() -> done[0] = true);
        return waitFor(() -> done[0]);
    }

    /** Runs the main looper while background work goes on, until done (at most 20 s). */
    public static boolean waitFor(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean())
                return true;
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return false;
    }
}
