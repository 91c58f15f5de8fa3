package com.priradex.SwiftLeads;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.RadioButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.FileOutputStream;
import java.nio.charset.Charset;
import java.time.Duration;

/**
 * The app's start under Robolectric (README): launches SplashActivity against the server at
 * -Dserver (host:port), sets the device up with -Dcode when given, then prints what the main
 * screen shows and saves target/main-screen.png. With -Dbadges ("badge;badge;..") the lead sender
 * runs, and each badge is captured, its first check-box answer ticked and saved; the start waits
 * for the sender to reach the server. With -Dlookup (a last name) it then searches Look Up and
 * picks the first registrant found. With -Dmenu (an item's title of the main's menu) it then opens
 * that item and shows its screen. With -Dsession (a session's name) that session is chosen first;
 * under access control each badge is scanned and the result shown for it printed. With -Dsled (a
 * badge) a paired sled reads that badge and the lead it opens is printed on the paired printer.
 * With -Dinout ("IN:badge;OUT:badge;..", a show that counts in and out) each badge is captured as
 * IN or OUT and the sync server's answer shown. With -Dgroup (a badge) the badge is captured and
 * sent, then another device of the booth, with unique booth leads on, captures it and shows the
 * lead it opens. Not part of the test run.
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
        String badges = System.getProperty("badges", "");
        String group = System.getProperty("group", "");
        if (badges.length() > 0 || group.length() > 0)
            AppDriver.sendLeads();
        String inOut = System.getProperty("inout", "");
        ServiceController<SwiftLeadsSocket> syncSocket = inOut.length() > 0 ? AppDriver.syncSocket() : null;
        QRLeadsActivity main = AppDriver.launch();
        String code = System.getProperty("code");
        if (code != null && code.length() > 0) {
            AppDriver.setUp(main, code, System.getProperty("email", ""));
            AppDriver.waitForTasks();
            System.out.println("== Set up with " + code + "; restarting the app ==");
            main = AppDriver.restart();
        }
        Intent asked = AppDriver.nextForResult(main);
        String session = System.getProperty("session", "");
        if (session.length() > 0) {
            AppDriver.chooseSession(main, session);
            System.out.println("== Session chosen: " + QRLeadsParams.gQRLeadsParsingRules.SessionControlTitles.get(QRLeadsParams.iCurrentSessionSelection) + " ==");
        }
        QRLeadsParsingRules rules = QRLeadsParams.gQRLeadsParsingRules;
        if (badges.length() > 0 && rules != null && (rules.gIsAccessControl || rules.IsAlreadyTagged)) {
            TextView counts = main.findViewById(R.id.lblCounts);
            for (String badge : badges.split(";"))
                System.out.println("== Scanned " + badge + ": " + AppDriver.accessResult(main, badge) + " ==");
            // the server is told of the badges found already tagged
            AppDriver.runDownloads();
            // the sender takes a scan once it has waited OldTransDelay (20 s with already tagged)
            for (int i = 0; i < 3 && !AppDriver.waitFor(() -> counts.getText().toString().endsWith("Unsent 0")); i++) ;
            System.out.println("== The sender ran: " + counts.getText() + " ==");
        } else if (badges.length() > 0 && rules != null) {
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
        if (syncSocket != null && QRLeadsParams.gQRLeadsParsingRules != null) {
            syncSocket.create();
            TextView status = main.findViewById(R.id.lblStatus);
            for (String capture : inOut.split(";")) {
                String[] c = capture.split(":", 2);
                ((RadioButton) main.findViewById(c[0].equals("OUT") ? R.id.rbOut : R.id.rbIn)).setChecked(true);
                AppDriver.typeBadge(main, c[1]);
                AppDriver.waitFor(() -> status.getText().toString().matches(".* recorded: .*|No response.*"));
                System.out.println("== " + c[0] + " " + c[1] + ": " + status.getText() + " ==");
            }
            TextView counts = main.findViewById(R.id.lblInOut);
            AppDriver.waitFor(() -> counts.getText().toString().contains("Scans " + inOut.split(";").length + " "));
        }
        if (group.length() > 0 && QRLeadsParams.gQRLeadsParsingRules != null) {
            QRLeadsEdit edit = AppDriver.capture(main, group);
            ((EditText) edit.findViewById(R.id.tvNoteLead)).setText("Captured on the first device");
            AppDriver.answerFirstChoice(edit);
            AppDriver.save(main, edit);
            TextView counts = main.findViewById(R.id.lblCounts);
            AppDriver.waitFor(() -> counts.getText().toString().endsWith("Unsent 0"));
            System.out.println("== Device " + QRLeadsParams.UID + " captured and sent " + group + ": " + counts.getText() + " ==");
            AppDriver.anotherDevice(System.getProperty("server", "localhost:8080"));
            main = AppDriver.launch();
            AppDriver.setUp(main, code, "");
            AppDriver.tickScanSetting(main, R.id.chk_UniqueBoothLeads);
            System.out.println("== Device " + QRLeadsParams.UID + ", set up for the same show with unique booth leads on, captures it ==");
            AppDriver.typeBadge(main, group);
            asked = AppDriver.waitForScreen(main);
        }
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
        String lastName = System.getProperty("lookup", "");
        if (lastName.length() > 0 && main.findViewById(R.id.btnLookUp).getVisibility() == View.VISIBLE)
            lookUp(main, lastName);
        String item = System.getProperty("menu", "");
        if (item.length() > 0)
            openMenuItem(main, item);
        if (syncSocket != null)
            syncSocket.destroy();
    }

    private static void lookUp(QRLeadsActivity main, String lastName) throws Exception {
        AppDriver.waitFor(() -> QRLeadsActivity.CanSearchName);
        QRLeadsLookUp lookUp = AppDriver.lookUp(main);
        ListView found = AppDriver.search(lookUp, "", lastName);
        // a frame passes, so the list lays out its rows
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        System.out.println("== Look Up, last name '" + lastName + "' ==");
        print(lookUp.getWindow().getDecorView());
        save(lookUp, "target/lookup-screen.png");
        if (found.getAdapter() == null || found.getAdapter().getCount() == 0)
            return;
        System.out.println("== Picked " + found.getAdapter().getItem(0) + " ==");
        System.out.println(AppDriver.pickRegistrant(main, lookUp, 0));
        Activity edit = AppDriver.start(QRLeadsEdit.class, AppDriver.waitForScreen(main));
        System.out.println("== It opened QRLeadsEdit ==");
        print(edit.getWindow().getDecorView());
        save(edit, "target/lookup-edit-screen.png");
    }

    // A dialog that the item shows is printed, and its positive button followed.
    private static void openMenuItem(QRLeadsActivity main, String title) throws Exception {
        while (shadowOf(main).getNextStartedActivity() != null) ;
        Menu menu = new PopupMenu(main, main.findViewById(R.id.btnMore)).getMenu();
        main.getMenuInflater().inflate(R.menu.menumain, menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equalsIgnoreCase(title))
                shadowOf(main).clickMenuItem(menu.getItem(i).getItemId());
        }
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("== " + title + " ==");
            print(dialog.getWindow().getDecorView());
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        Intent opened = shadowOf(main).getNextStartedActivity();
        if (opened == null || opened.getComponent() == null)
            return;
        Activity next = AppDriver.start(Class.forName(opened.getComponent().getClassName()).asSubclass(Activity.class), opened);
        if (next instanceof QRLeadsSessionCount)
            AppDriver.waitForSessionCount((QRLeadsSessionCount) next);
        System.out.println("== " + title + " opened " + next.getClass().getSimpleName() + " ==");
        print(next.getWindow().getDecorView());
        save(next, "target/menu-screen.png");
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
        // drawables end their state animations (e.g. a radio button just checked)
        root.jumpDrawablesToCurrentState();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("  (screenshot: " + file + ")");
    }
}
