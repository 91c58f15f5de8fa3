package com.priradex.SwiftLeads;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Messenger;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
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
    }

    private static final Map<Activity, ActivityController<?>> controllers = new HashMap<>();

    /** Starts the activity as the system does for this intent. */
    public static <T extends Activity> T start(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        controllers.put(controller.get(), controller);
        return controller.get();
    }

    /** A freshly installed app pointed at a new stand-in server on a free port. */
    public static StubServer newInstall() throws IOException {
        sending = false;
        reset();
        StubServer server = StubServer.start(0);
        useServer("localhost:" + server.getPort());
        return server;
    }

    // The lead sender of the running app, when the launches bind it (sendLeads)
    private static ServiceController<SendLeadsService> sender;
    private static boolean sending;

    /**
     * From the next launch on, the main binds a running SendLeadsService, which sends in the
     * background. Otherwise it binds one that takes no messages, so tests see leads stay put.
     */
    public static void sendLeads() {
        sending = true;
    }

    /** The launcher, followed to the main screen it opens. */
    public static QRLeadsActivity launch() {
        SplashActivity splash = start(SplashActivity.class, null);
        return openMain(shadowOf(splash).getNextStartedActivity());
    }

    /** The main screen this intent starts, with the lead sender it binds (see sendLeads). */
    public static QRLeadsActivity openMain(Intent intent) {
        Application app = RuntimeEnvironment.getApplication();
        IBinder binder = new Messenger(new Handler(Looper.getMainLooper())).getBinder();
        if (sending) {
            sender = Robolectric.buildService(SendLeadsService.class).create();
            binder = sender.get().onBind(null);
        }
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, SendLeadsService.class),
                new ComponentName(app, SendLeadsService.class), binder);
        return start(QRLeadsActivity.class, intent);
    }

    /** A new process: the statics a start fills are back to their first values. */
    public static QRLeadsActivity restart() {
        reset();
        return launch();
    }

    public static void reset() {
        if (sender != null) {
            // its loop ends within a pass
            Thread loop = ReflectionHelpers.getField(sender.get(), "slt");
            sender.destroy();
            sender = null;
            try {
                loop.join(20000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        controllers.clear();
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
        QRLeadsParams._ReconnectToServer();
        QRLeadsParams.LastRecordId = -1;
        QRLeadsParams._Can_Send_Leads_Failure_Timestamp = 0;
        SendLeadsService._lastResendAttempt = 0;
        QRLeadsActivity.lastStatusUpdateTime = 0;
    }

    /** Runs the DownloadFileService requests started so far, as the system would; returns how many. */
    public static int runDownloads() {
        int ran = 0;
        Intent started;
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (started.getComponent().getClassName().equals(DownloadFileService.class.getName())) {
                Robolectric.buildIntentService(DownloadFileService.class, started).create().handleIntent().destroy();
                ran++;
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        return ran;
    }

    /** Types a badge on the main screen and opens the edit screen it asks for. */
    public static QRLeadsEdit capture(QRLeadsActivity main, String badge) {
        EditText wedge = main.findViewById(R.id.txtWedge);
        wedge.setText(badge);
        wedge.onEditorAction(EditorInfo.IME_ACTION_DONE);
        return start(QRLeadsEdit.class, nextForResult(main));
    }

    /** Ticks the first choice of the edit screen's first check-box question. */
    public static void answerFirstChoice(QRLeadsEdit edit) {
        CheckBox box = firstCheckBox(edit.findViewById(R.id.ScrlView));
        if (box != null)
            box.performClick();
    }

    private static CheckBox firstCheckBox(View v) {
        if (v instanceof CheckBox)
            return (CheckBox) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            CheckBox found = firstCheckBox(((ViewGroup) v).getChildAt(i));
            if (found != null)
                return found;
        }
        return null;
    }

    /** Saves the lead on the edit screen (false when the screen refuses) and returns to the main. */
    public static boolean save(QRLeadsActivity main, QRLeadsEdit edit) {
        edit.findViewById(R.id.cloSave).performClick();
        if (!edit.isFinishing())
            return false;
        deliver(main, edit);
        return true;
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

    /** The end of a finished (or cleared) activity. */
    public static void destroy(Activity a) {
        controllers.remove(a).pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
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
