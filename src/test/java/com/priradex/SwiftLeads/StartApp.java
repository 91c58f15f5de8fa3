package com.priradex.SwiftLeads;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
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
import java.nio.charset.Charset;

/**
 * The app's start under Robolectric (README): launches SplashActivity against the server at
 * -Dserver (host:port), sets the device up with -Dcode when given, then prints what the main
 * screen shows and saves target/main-screen.png. With -Dsled (a badge) a paired sled reads that
 * badge and the lead it opens is printed on the paired printer. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        AppDriver.useServer(System.getProperty("server", "localhost:8080"));
        String sled = System.getProperty("sled", "");
        BluetoothSocket socket = null;
        if (sled.length() > 0) {
            BluetoothDevice[] paired = AppDriver.pair("Priradex Sled 7", "BluePrint 58");
            AppDriver.runService(BTSledService.class);
            socket = AppDriver.socket(paired[0]);
        }
        QRLeadsActivity main = AppDriver.launch();
        String code = System.getProperty("code");
        if (code != null && code.length() > 0) {
            AppDriver.setUp(main, code, System.getProperty("email", ""));
            System.out.println("== Set up with " + code + "; restarting the app ==");
            main = AppDriver.restart();
        }
        Intent asked = AppDriver.nextForResult(main);
        if (sled.length() > 0 && QRLeadsParams.gQRLeadsParsingRules != null) {
            System.out.println("== Scanner on in the scan settings; the sled reads " + sled + " ==");
            QRLeadsActivity scanning = main;
            AppDriver.useScanner(scanning);
            AppDriver.waitFor(() -> ((TextView) scanning.findViewById(R.id.lblStatus)).getText().toString().equals("Sled connected"));
            AppDriver.send(socket, ("[" + sled + "{}").getBytes(Charset.forName(QRLeadsParams.gQRLeadsParsingRules._CaptureSourceEncoding)));
            asked = AppDriver.waitForScreen(main);
        }
        System.out.println("== Main screen ==");
        print(main.getWindow().getDecorView());
        save(main, "target/main-screen.png");
        if (asked != null) {
            Activity next = AppDriver.start(Class.forName(asked.getComponent().getClassName()).asSubclass(Activity.class), asked);
            System.out.println("== It opened " + next.getClass().getSimpleName() + " ==");
            print(next.getWindow().getDecorView());
            save(next, "target/next-screen.png");
            if (sled.length() > 0 && next.findViewById(R.id.btnPrint).getVisibility() == View.VISIBLE) {
                next.findViewById(R.id.btnPrint).performClick();
                String printed = AppDriver.receive(socket, "------------New Scan");
                System.out.println("== Print: the printer received ==");
                System.out.println(printed.substring(Math.max(0, printed.indexOf("------------New Scan"))));
            }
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
