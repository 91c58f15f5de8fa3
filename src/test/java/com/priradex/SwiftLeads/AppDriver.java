package com.priradex.SwiftLeads;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Messenger;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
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

    /** A freshly installed app (no settings kept) pointed at a new stand-in server on a free port. */
    public static StubServer newInstall() throws IOException {
        sending = false;
        reset();
        RuntimeEnvironment.getApplication().getSharedPreferences("QRLeadsParamKey", 0).edit().clear().commit();
        StubServer server = StubServer.start(0);
        // The sync websocket stand-in listens on the next port, so that one must be free too
        while (!isFree(server.getPort() + 1)) {
            server.stop();
            server = StubServer.start(0);
        }
        useServer("localhost:" + server.getPort());
        return server;
    }

    private static boolean isFree(int port) {
        try (ServerSocket socket = new ServerSocket(port)) {
            return true;
        } catch (IOException e) {
            return false;
        }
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

    /**
     * Another device of the same booth: a fresh install (its own settings and database, its own
     * device id once set up) pointed at the same stand-in server.
     */
    public static void anotherDevice(String hostPort) {
        reset();
        Application app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("QRLeadsParamKey", 0).edit().clear().commit();
        app.deleteDatabase(DBAdapter.DATABASE_LEADS);
        useServer(hostPort);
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
        firstParams.forEach(ReflectionHelpers::setStaticField);
        openers.clear();
        // the process-wide database helper of the last run
        new DBAdapter(RuntimeEnvironment.getApplication()).closeInstance();
        ReflectionHelpers.setStaticField(DBAdapter.class.getDeclaredClasses()[0], "mInstance", null);
        QRLeadsEdit._editMessenger = null;
        QRLeadsView._listMessenger = null;
        QRLeadsActivity.CanSearchName = false;
        QRLeadsActivity.mSled = null;
        SendLeadsService._lastResendAttempt = 0;
        SwiftLeadsSocket.SERVICE_STATE = 0;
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

    /** Ticks the first choice of the edit screen's first check-box question. */
    public static void answerFirstChoice(QRLeadsEdit edit) {
        CheckBox box = checkBox(edit.findViewById(R.id.ScrlView), null);
        if (box != null)
            box.performClick();
    }

    /** The first check box under v with this text (any text when null), or null. */
    public static CheckBox checkBox(View v, String text) {
        if (v instanceof CheckBox && (text == null || text.equals(((CheckBox) v).getText().toString())))
            return (CheckBox) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            CheckBox found = checkBox(((ViewGroup) v).getChildAt(i), text);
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

    /** Types a badge into the main screen's badge field and ends it with Enter. */
    public static void typeBadge(QRLeadsActivity main, String badge) {
        EditText wedge = main.findViewById(R.id.txtWedge);
        wedge.setText(badge);
        wedge.onEditorAction(EditorInfo.IME_ACTION_DONE);
    }

    /** Picks the session of this name in the main screen's session chooser. */
    public static void chooseSession(QRLeadsActivity main, String name) {
        Spinner chooser = main.findViewById(R.id.spnSession);
        for (int i = 0; i < chooser.getCount(); i++) {
            if (chooser.getItemAtPosition(i).equals(name))
                chooser.setSelection(i);
        }
        shadowOf(Looper.getMainLooper()).idle();
        // the session's count the choice asks for
        waitForTasks();
    }

    /** Types a badge on the main screen under access control; returns the result shown for it. */
    public static String accessResult(QRLeadsActivity main, String badge) {
        TextView shown = main.findViewById(R.id.lblAccessResult);
        shown.setText("");
        typeBadge(main, badge);
        waitFor(() -> shown.getText().length() > 0);
        return shown.getText().toString();
    }

    /**
     * Waits for the session count screen's count from the server or the device, which it asks
     * for at its start; the count cached so far may show last, so Update asks again.
     */
    public static boolean waitForSessionCount(QRLeadsSessionCount screen) {
        TextView method = screen.findViewById(R.id.txtSessoinUpdateMethod);
        return waitFor(() -> method.getText().toString().matches("Updated Using: (Server|Device).*")
                || !screen.findViewById(R.id.btnSessionUpdate).performClick());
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

    /** The user switches to another app: the screen stops. */
    public static void leave(Activity a) {
        controllers.get(a).pause().stop();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The user comes back to a screen left with {@link #leave}: it starts again and resumes. */
    public static void comeBack(Activity a) {
        controllers.get(a).restart().resume();
    }

    /**
     * Holds AsyncTask's serial executor, where the app's requests queue, until the returned latch
     * is counted down (at most 20 s): the screens' requests wait as behind a slow network.
     */
    public static CountDownLatch holdTasks() {
        CountDownLatch hold = new CountDownLatch(1);
        AsyncTask.execute(() -> {
            try {
                hold.await(20, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        return hold;
    }

    /** A finished screen opened by {@link #follow} closes, and the screen under it resumes. */
    public static void back(Activity finished) {
        controllers.get(openers.remove(finished)).resume();
        destroy(finished);
    }

    /**
     * Types a badge on the main screen, ended with Enter, and opens the edit screen it asks for
     * (after the server's look-up of the badge, where the show has one).
     */
    public static QRLeadsEdit capture(QRLeadsActivity main, String badge) {
        typeBadge(main, badge);
        return start(QRLeadsEdit.class, waitForScreen(main));
    }

    /** Ticks the scanner in the scan settings (from the menu), saves and goes back to the main screen. */
    public static void useScanner(QRLeadsActivity main) {
        tickScanSetting(main, R.id.cbScanner);
    }

    /** Ticks this check box of the scan settings (from the menu), saves and goes back to the main screen. */
    public static void tickScanSetting(QRLeadsActivity main, int checkBox) {
        shadowOf(main).clickMenuItem(R.id.menuScanSettings);
        ScanSetupActivity settings = start(ScanSetupActivity.class, nextForResult(main));
        ((CheckBox) settings.findViewById(checkBox)).setChecked(true);
        settings.findViewById(R.id.saveChgSetup).performClick();
        deliver(main, settings);
    }

    /**
     * Android's part when the app binds SwiftLeadsSocket: the bind gets the service's binder, and
     * the returned controller's create() starts it (its connection to the sync server), as
     * Android starts it when the app, set up for a show that counts in and out, binds it.
     */
    public static ServiceController<SwiftLeadsSocket> syncSocket() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, SwiftLeadsSocket.class);
        ServiceController<SwiftLeadsSocket> socket = Robolectric.buildService(SwiftLeadsSocket.class, intent);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, SwiftLeadsSocket.class), socket.get().onBind(intent));
        return socket;
    }

    /**
     * Android's part when the app binds one of its own services, which Robolectric leaves to the
     * test: the service runs, binds and is listed as running. The controller ends it.
     */
    public static <T extends Service> ServiceController<T> runService(Class<T> type) {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, type);
        ServiceController<T> service = Robolectric.buildService(type, intent).create();
        ComponentName name = new ComponentName(app, type);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, name, service.get().onBind(intent));
        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> running = new ArrayList<>(am.getRunningServices(Integer.MAX_VALUE));
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = name;
        running.add(info);
        shadowOf(am).setServices(running);
        return service;
    }

    /** Robolectric's Bluetooth as the device's: the adapter is on and devices of these names are paired. */
    public static BluetoothDevice[] pair(String... names) {
        ShadowBluetoothAdapter adapter = shadowOf(BluetoothAdapter.getDefaultAdapter());
        adapter.setEnabled(true);
        Set<BluetoothDevice> bonded = new HashSet<>();
        BluetoothDevice[] devices = new BluetoothDevice[names.length];
        for (int i = 0; i < names.length; i++) {
            devices[i] = ShadowBluetoothDevice.newInstance(String.format("00:11:22:33:44:%02X", i));
            shadowOf(devices[i]).setName(names[i]);
            bonded.add(devices[i]);
        }
        adapter.setBondedDevices(bonded);
        return devices;
    }

    /** The socket of the app's serial-port connections: Robolectric gives the same one for every paired device. */
    public static BluetoothSocket socket(BluetoothDevice device) throws IOException {
        return device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
    }

    /**
     * A remote device connects to the app's listening socket. Robolectric's accept hands the app
     * a socket the remote end has yet to connect; the app's first step on the link posts to the
     * main looper, so holding that queue keeps the app waiting until the link is up.
     */
    public static BluetoothSocket connect(BluetoothServerSocket listening, BluetoothDevice from) throws IOException {
        synchronized (Looper.getMainLooper().getQueue()) {
            BluetoothSocket socket = shadowOf(listening).deviceConnected(from);
            socket.connect();
            return socket;
        }
    }

    /** The remote device sends these bytes to the app. */
    public static void send(BluetoothSocket socket, byte[] bytes) throws IOException {
        shadowOf(socket).getInputStreamFeeder().write(bytes);
        shadowOf(socket).getInputStreamFeeder().flush();
    }

    /** Reads what the app writes to the remote device until the text came (at most 20 s); returns all read, a char a byte. */
    public static String receive(BluetoothSocket socket, String text) {
        InputStream in = shadowOf(socket).getOutputStreamSink();
        StringBuilder read = new StringBuilder();
        waitFor(() -> {
            try {
                while (in.available() > 0)
                    read.append((char) in.read());
            } catch (IOException e) {
                return true;
            }
            return read.indexOf(text) >= 0;
        });
        return read.toString();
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
