package com.priradex.SwiftLeads;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The app's start under Robolectric (README): launches SplashActivity against the server at
 * -Dserver (host:port), sets the device up with -Dcode when given, then prints what the main
 * screen shows and saves target/main-screen.png. With -Dbadges ("badge;badge;..") the lead sender
 * runs, and each badge is captured, its first check-box answer ticked and saved; the start waits
 * for the sender to reach the server. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        AppDriver.useServer(System.getProperty("server", "localhost:8080"));
        String badges = System.getProperty("badges", "");
        if (badges.length() > 0)
            AppDriver.sendLeads();
        QRLeadsActivity main = AppDriver.launch();
        String code = System.getProperty("code");
        if (code != null && code.length() > 0) {
            AppDriver.setUp(main, code, System.getProperty("email", ""));
            System.out.println("== Set up with " + code + "; restarting the app ==");
            main = AppDriver.restart();
        }
        Intent asked = AppDriver.nextForResult(main);
        if (badges.length() > 0 && QRLeadsParams.gQRLeadsParsingRules != null) {
            TextView counts = main.findViewById(R.id.lblCounts);
            for (String badge : badges.split(";")) {
                QRLeadsEdit edit = AppDriver.capture(main, badge);
                AppDriver.answerFirstChoice(edit);
                boolean saved = AppDriver.save(main, edit);
                System.out.println("== Captured " + badge + (saved ? ", saved: " : ", the edit screen refused the save: ") + counts.getText() + " ==");
                if (!saved)
                    break;
            }
            AppDriver.waitFor(() -> counts.getText().toString().endsWith("Unsent 0"));
            System.out.println("== The sender ran: " + counts.getText() + " ==");
        }
        System.out.println("== Main screen ==");
        print(main.getWindow().getDecorView());
        save(main, "target/main-screen.png");
        if (asked != null) {
            Activity next = AppDriver.start(Class.forName(asked.getComponent().getClassName()).asSubclass(Activity.class), asked);
            System.out.println("== It opened " + next.getClass().getSimpleName() + " ==");
            print(next.getWindow().getDecorView());
            save(next, "target/next-screen.png");
        }
    }

    private static void print(View v) {
        if (v.getVisibility() != View.VISIBLE)
            return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0)
            System.out.println("  " + ((TextView) v).getText());
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                print(((ViewGroup) v).getChildAt(i));
        }
    }

    private static void save(Activity a, String file) throws Exception {
        View root = a.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("  (screenshot: " + file + ")");
    }
}
