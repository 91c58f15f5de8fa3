package com.priradex.SwiftLeads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubserver.StubServer;

/** The Bluetooth sled and printer and the capture router between two devices. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothTest {

    // BTSledService takes the paired device named after QRLeadsParams.PriradexBluetoothDeviceSignature
    // as the sled, and one named Blue* or MHT* as the printer.
    private static final String SLED = "Priradex Sled 7";
    private static final String PRINTER = "BluePrint 58";
    private static final String HUB = "Wingtip Hub";
    private static final String ROAMER = "Wingtip Roamer";

    private StubServer server;
    private QRLeadsActivity main;
    private final List<ServiceController<?>> services = new ArrayList<>();
    private boolean routerRan = false;

    @After
    public void stop() {
        for (ServiceController<?> s : services)
            s.destroy();
        services.clear();
        // the router's threads end at their next tick
        if (routerRan)
            AppDriver.waitFor(() -> BluetoothRouter.serviceCurrentState == BluetoothRouter.SERVICE_STATE_STOPPED);
        server.stop();
    }

    private <T extends android.app.Service> T run(Class<T> type) {
        ServiceController<T> service = AppDriver.runService(type);
        services.add(service);
        routerRan |= type == BluetoothRouter.class;
        return service.get();
    }

    /** A new device set up with the code. */
    private void install(String code) throws Exception {
        if (server != null)
            server.stop();
        server = AppDriver.newInstall();
        main = AppDriver.launch();
        AppDriver.setUp(main, code, "");
    }

    private String status() {
        return ((TextView) main.findViewById(R.id.lblStatus)).getText().toString();
    }

    private BluetoothSocket sledConnected(BluetoothDevice sled) throws Exception {
        AppDriver.useScanner(main);
        assertTrue(AppDriver.waitFor(() -> status().equals("Sled connected")));
        return AppDriver.socket(sled);
    }

    /** The client sets the sled's keep-alive delay (ms). */
    private void keepAliveDelay(String delay) throws RemoteException {
        Message msg = Message.obtain(null, BTSledService.MSG_SLED_KEEP_ALIVE_DELAY);
        Bundle b = new Bundle();
        b.putString("Keep Alive Delay", delay);
        msg.setData(b);
        QRLeadsActivity.mSled.send(msg);
    }

    /** Picks this device in the menu's Router Device chooser, among the paired ones. */
    private void chooseRouterDevice(String name) {
        shadowOf(main).clickMenuItem(R.id.menuRouterDevice);
        assertTrue(AppDriver.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "Router device".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString())));
        ShadowAlertDialog chooser = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        chooser.clickOnItem(Arrays.asList(chooser.getItems()).indexOf(name));
    }

    @Test
    public void sledReadOpensTheLeadWhichPrints() throws Exception {
        BluetoothDevice[] paired = AppDriver.pair(SLED, PRINTER);
        run(BTSledService.class);
        install("TAILSPIN26");
        BluetoothSocket socket = sledConnected(paired[0]);

        // the sled's frame: '[' badge '{' '}', in the setup's ISO-8859-1
        AppDriver.send(socket, "[24680|José|Núñez|Tailspin|jose@tailspin.example{}".getBytes(StandardCharsets.ISO_8859_1));
        Intent opened = AppDriver.waitForScreen(main);
        QRLeadsEdit edit = AppDriver.start(QRLeadsEdit.class, opened);
        String shown = AppDriver.shownText(edit.getWindow().getDecorView());
        assertTrue(shown, shown.contains("José Núñez") && shown.contains("Tailspin"));
        DBAdapter db = new DBAdapter(main);
        db.open();
        assertEquals(1, db.GetAllMessagesCountE(4106));
        db.close();

        // the printer shares Robolectric's one socket with the sled
        edit.findViewById(R.id.btnPrint).performClick();
        String printed = AppDriver.receive(socket, "jose@tailspin.example");
        assertTrue(printed, printed.contains("------------New Scan-----------") && printed.contains("jose@tailspin.example"));
    }

    @Test
    public void idleSledIsPingedThenPoweredOff() throws Exception {
        BluetoothDevice[] paired = AppDriver.pair(SLED);
        run(BTSledService.class);
        install("TAILSPIN26");
        BluetoothSocket socket = sledConnected(paired[0]);
        assertTrue(AppDriver.receive(socket, "1234").contains("1234"));

        // idle longer than the keep-alive delay: the sled is put in command mode and turned off
        keepAliveDelay("0");
        assertTrue(AppDriver.receive(socket, "+++\r").contains("+++\r"));
        AppDriver.send(socket, "\r\nOK\r\n".getBytes(StandardCharsets.US_ASCII));
        assertTrue(AppDriver.receive(socket, "ATSW23,7,0,0\r").contains("ATSW23,7,0,0\r"));
        assertTrue(AppDriver.waitFor(() -> status().equals("Sled not connected")));
    }

    @Test
    public void sledThatNeverConfirmsPowerOffIsReadAgain() throws Exception {
        BluetoothDevice[] paired = AppDriver.pair(SLED);
        run(BTSledService.class);
        install("TAILSPIN26");
        BluetoothSocket socket = sledConnected(paired[0]);
        keepAliveDelay("0");
        assertTrue(AppDriver.receive(socket, "+++\r").contains("+++\r"));
        // no OK: after its 20 tries (longer than one wait) the keep-alive pings again
        keepAliveDelay("300000");
        AppDriver.receive(socket, "1234");
        assertTrue(AppDriver.receive(socket, "1234").contains("1234"));
        AppDriver.send(socket, "[24680|José|Núñez|Tailspin|jose@tailspin.example{}".getBytes(StandardCharsets.ISO_8859_1));
        assertNotNull(AppDriver.waitForScreen(main));
    }

    @Test
    public void sledConnectsWhenBluetoothIsTurnedOnSoonAfter() throws Exception {
        AppDriver.pair(SLED);
        ShadowBluetoothAdapter adapter = shadowOf(BluetoothAdapter.getDefaultAdapter());
        adapter.setEnabled(false);
        run(BTSledService.class);
        install("TAILSPIN26");
        AppDriver.useScanner(main);
        // the service waits 5 s for the adapter, with the app running meanwhile, and tries again
        adapter.setEnabled(true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(AppDriver.waitFor(() -> status().equals("Sled connected")));
    }

    @Test
    public void sledIsFoundBesideADeviceWithoutAName() throws Exception {
        BluetoothDevice[] paired = AppDriver.pair(null, SLED);
        run(BTSledService.class);
        install("TAILSPIN26");
        sledConnected(paired[1]);
    }

    @Test
    public void printerPairedAfterAPrintTakesTheNext() throws Exception {
        AppDriver.pair();
        run(BTSledService.class);
        install("TAILSPIN26");
        AppDriver.useScanner(main);
        assertTrue(AppDriver.waitFor(() -> status().equals("Sled not paired")));
        QRLeadsEdit edit = AppDriver.capture(main, "24680|José|Núñez|Tailspin|jose@tailspin.example");
        edit.findViewById(R.id.btnPrint).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        BluetoothDevice printer = AppDriver.pair(PRINTER)[0];
        edit.findViewById(R.id.btnPrint).performClick();
        String printed = AppDriver.receive(AppDriver.socket(printer), "jose@tailspin.example");
        assertTrue(printed, printed.contains("jose@tailspin.example"));
    }

    @Test
    public void unpairedSledIsReported() throws Exception {
        AppDriver.pair(PRINTER);
        run(BTSledService.class);
        install("TAILSPIN26");
        AppDriver.useScanner(main);
        assertTrue(AppDriver.waitFor(() -> status().equals("Sled not paired")));
    }

    @Test
    public void captureForwardedByTheClientIsALeadOnTheServer() throws Exception {
        // the roaming device: the hub is chosen among its paired devices, then a badge is typed
        BluetoothDevice[] paired = AppDriver.pair(PRINTER, HUB);
        run(BluetoothRouter.class);
        install("WINGROAM26");
        assertTrue(AppDriver.waitFor(() -> status().equals("Router: no device chosen")));
        chooseRouterDevice(HUB);
        assertTrue(AppDriver.waitFor(() -> status().equals("Router: connected")));
        EditText wedge = main.findViewById(R.id.txtWedge);
        String badge = "13579|Mia|Chen|Wingtip|mia@wingtip.example";
        wedge.setText(badge);
        wedge.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(QRLeadsEdit.class.getName(), AppDriver.waitForScreen(main).getComponent().getClassName());
        String forwarded = AppDriver.receive(AppDriver.socket(paired[1]), badge);
        assertTrue(forwarded, forwarded.contains("<SOF>" + badge.length() + "," + badge));
        AppDriver.destroy(main);
        for (ServiceController<?> s : services)
            s.destroy();
        services.clear();
        assertTrue(AppDriver.waitFor(() -> BluetoothRouter.serviceCurrentState == BluetoothRouter.SERVICE_STATE_STOPPED));

        // the hub takes what the roaming device sent as its own capture
        BluetoothDevice roamer = AppDriver.pair(ROAMER)[0];
        BluetoothRouter router = run(BluetoothRouter.class);
        install("WINGHUB26");
        assertTrue(AppDriver.waitFor(() -> router.mmServerSocket != null));
        BluetoothSocket link = AppDriver.connect(router.mmServerSocket, roamer);
        AppDriver.send(link, forwarded.getBytes(StandardCharsets.ISO_8859_1));
        assertEquals(QRLeadsEdit.class.getName(), AppDriver.waitForScreen(main).getComponent().getClassName());
        DBAdapter db = new DBAdapter(main);
        db.open();
        assertEquals(1, db.GetAllMessagesCountE(4107));
        db.close();
    }

    @Test
    public void routerDropsALinkWhosePingsStop() throws Exception {
        BluetoothDevice roamer = AppDriver.pair(ROAMER)[0];
        BluetoothRouter router = run(BluetoothRouter.class);
        install("WINGHUB26");
        assertTrue(AppDriver.waitFor(() -> router.mmServerSocket != null));
        BluetoothSocket link = AppDriver.connect(router.mmServerSocket, roamer);
        assertTrue(AppDriver.waitFor(() -> status().equals("Router: connected")));
        // the hub pings; the roaming device does not answer, and after 10 s the hub lets go
        assertTrue(AppDriver.receive(link, "\u0006").contains("\u0006"));
        assertTrue(AppDriver.waitFor(() -> status().equals("Router: disconnected")));
    }

    @Test
    public void routerClientConnectsBesideADeviceWithoutAName() throws Exception {
        AppDriver.pair(null, HUB);
        run(BluetoothRouter.class);
        install("WINGROAM26");
        assertTrue(AppDriver.waitFor(() -> status().equals("Router: no device chosen")));
        chooseRouterDevice(HUB);
        assertTrue(AppDriver.waitFor(() -> status().equals("Router: connected")));
    }

    @Test
    public void routerNamedItsDeviceWhileRunningKeepsTheNewLink() throws Exception {
        BluetoothDevice hub = AppDriver.pair(HUB)[0];
        BluetoothRouter router = run(BluetoothRouter.class);
        install("WINGROAM26");
        assertTrue(AppDriver.waitFor(() -> status().equals("Router: no device chosen")));
        Message named = Message.obtain(null, BluetoothRouter.MSG_SET_DEVICE_NAME);
        Bundle b = new Bundle();
        b.putString("device", HUB);
        named.setData(b);
        router.mMessenger.send(named);
        assertTrue(AppDriver.waitFor(() -> status().equals("Router: connected")));
        // the hub answers the pings; the replaced run ends after its 5 s tick and leaves the link alone
        BluetoothSocket link = AppDriver.socket(hub);
        assertFalse(AppDriver.waitFor(() -> {
            try {
                AppDriver.send(link, new byte[]{6});
            } catch (IOException e) {
                return true;
            }
            return !status().equals("Router: connected");
        }));
    }
}
