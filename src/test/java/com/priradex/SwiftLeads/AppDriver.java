package com.priradex.SwiftLeads;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.function.BooleanSupplier;

/** Drives the app as a user does, for the tests and the start. */
public class AppDriver {

    public static void useServer(String hostPort) {
        Application app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("QRLeadsParamKey", 0).edit().putString("ServerAddress", hostPort).commit();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
    }

    /** The launcher, followed to the main screen it opens. */
    public static QRLeadsActivity launch() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent next = shadowOf(splash).getNextStartedActivity();
        return Robolectric.buildActivity(QRLeadsActivity.class, next).setup().get();
    }

    /** A new process: the statics a start fills are back to their first values. */
    public static QRLeadsActivity restart() {
        QRLeadsParams.ShowName = null;
        QRLeadsParams.ShowGUID = null;
        QRLeadsParams.gQRLeadsParsingRules = null;
        QRLeadsParams.SPSetup = new String(new char[100]).replace('\0', '0');
        QRLeadsParams.UID = "";
        QRLeadsParams.Api_Accesstoken = null;
        QRLeadsParams.SetupFileData = null;
        QRLeadsParams.SetupExpired = false;
        QRLeadsParams._ReconnectToServer();
        return launch();
    }

    /** Opens the setup screen the main asked for, or from its menu. */
    public static QRLeadsSetup openSetup(QRLeadsActivity main) {
        ShadowActivity.IntentForResult asked = shadowOf(main).getNextStartedActivityForResult();
        if (asked == null || !asked.intent.getComponent().getClassName().equals(QRLeadsSetup.class.getName())) {
            shadowOf(main).clickMenuItem(R.id.menuSetup);
            asked = shadowOf(main).getNextStartedActivityForResult();
        }
        return Robolectric.buildActivity(QRLeadsSetup.class, asked.intent).setup().get();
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

    public static void deliver(Activity to, Activity from) {
        ShadowActivity result = shadowOf(from);
        shadowOf(to).receiveResult(from.getIntent(), result.getResultCode(), result.getResultIntent());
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
