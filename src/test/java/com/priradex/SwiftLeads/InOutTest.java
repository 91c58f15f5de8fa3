/*
 * Checks the live in/out counts shown on the main screen of a door-counting show. setUp makes a
 * fresh install with a StubServer, gets the SwiftLeadsSocket service controller, launches main and
 * sets it up for FORUMDOORS. The service is created later, either by connect once a SyncServer is
 * running or before one exists. Each scan ticks In or Out and types a badge, and results are read
 * from the status and in/out labels.
 */
package com.priradex.SwiftLeads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.RadioButton;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import stubserver.StubServer;
import stubserver.SyncServer;

/** Live in/out occupancy: a show whose doors count people in and out binds the sync socket. */
@RunWith(RobolectricTestRunner.class)
public class InOutTest {

    private static final String JANE = "12345|Jane|Doe|Acme|jane@acme.com";
    private static final String OMAR = "67890|Omar|Diaz|Globex|omar@globex.com";

    private StubServer server;
    /**
     * Stays null in tests that never start it, which stop checks for.
     */
    private SyncServer sync;
    private ServiceController<SwiftLeadsSocket> socket;
    private QRLeadsActivity main;

    @Before
    public void setUp() throws Exception {
        server = AppDriver.newInstall();
        socket = AppDriver.syncSocket();
        main = AppDriver.launch();
        AppDriver.setUp(main, "FORUMDOORS", "");
    }

    @After
    public void stop() throws Exception {
        AppDriver.reset();
        socket.destroy();
        if (sync != null)
            sync.stop();
        server.stop();
    }

    /**
     * direction is the id of rbIn or rbOut; the button is set before the badge is typed so the
     * scan takes that direction.
     */
    private void capture(int direction, String badge) {
        ((RadioButton) main.findViewById(direction)).setChecked(true);
        AppDriver.typeBadge(main, badge);
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    /**
     * The sync server is started before the service is created; only the label's ending is checked
     * because its counts come first.
     */
    private void connect() throws Exception {
        sync = SyncServer.start(server);
        socket.create();
        assertTrue(AppDriver.waitFor(() -> text(R.id.lblInOut).endsWith("Sync server connected")));
    }

    @Test
    public void twoInsAndAnOutShowAnOccupancyOfOne() throws Exception {
        connect();
        capture(R.id.rbIn, JANE);
        assertTrue(AppDriver.waitFor(() -> text(R.id.lblStatus).equals("IN recorded: 1 in Opening Plenary")));
        capture(R.id.rbIn, OMAR);
        assertTrue(AppDriver.waitFor(() -> text(R.id.lblStatus).equals("IN recorded: 2 in Opening Plenary")));
        capture(R.id.rbOut, JANE);
        assertTrue(AppDriver.waitFor(() -> text(R.id.lblStatus).equals("OUT recorded: 1 in Opening Plenary")));
        // Two ins and one out give In 2 - 1 = 1, Scans 3 for every capture and Attendees 2 for the
        // two distinct badges.
        assertTrue(AppDriver.waitFor(() -> text(R.id.lblInOut).equals("In 1   Scans 3   Attendees 2   Sync server connected")));
    }

    @Test
    public void choosingAnotherSessionShowsItsCountsAtOnce() throws Exception {
        connect();
        capture(R.id.rbIn, JANE);
        assertTrue(AppDriver.waitFor(() -> text(R.id.lblInOut).equals("In 1   Scans 1   Attendees 1   Sync server connected")));
        AppDriver.chooseSession(main, "Panel: Leading Hybrid Teams");
        // Checked without waiting: a session switch shows that session's counts at once, zeros for
        // the empty panel and 1/1/1 again for Opening Plenary.
        assertEquals("In 0   Scans 0   Attendees 0   Sync server connected", text(R.id.lblInOut));
        AppDriver.chooseSession(main, "Opening Plenary");
        assertEquals("In 1   Scans 1   Attendees 1   Sync server connected", text(R.id.lblInOut));
    }

    @Test
    public void scansBeforeTheSocketIsConnectedGoOnceItIs() throws Exception {
        capture(R.id.rbIn, JANE);
        // the service runs, but the sync server is not there yet: it keeps trying
        socket.create();
        // Used only as a 1.5 second pause while the service keeps retrying; the result of waitFor
        // is ignored.
        long tried = System.currentTimeMillis() + 1500;
        AppDriver.waitFor(() -> System.currentTimeMillis() > tried);
        assertTrue(text(R.id.lblInOut).matches("Sync server (connecting|not connected)"));
        capture(R.id.rbIn, OMAR);
        // Without the connection the capture is still accepted, and once the sync server starts
        // both earlier scans are counted.
        assertEquals("Lead captured", text(R.id.lblStatus));

        sync = SyncServer.start(server);
        assertTrue(AppDriver.waitFor(() -> text(R.id.lblInOut).equals("In 2   Scans 2   Attendees 2   Sync server connected")));
    }

    @Test
    public void aCaptureTheSyncServerDoesNotAnswerIsShownAsUnanswered() throws Exception {
        connect();
        // no session selected: the sync server has nowhere to count the scan
        QRLeadsParams.iCurrentSessionSelection = 2;
        capture(R.id.rbIn, JANE);
        assertTrue(AppDriver.waitFor(() -> text(R.id.lblStatus).equals("Waiting for the sync server")));
        assertTrue(AppDriver.waitFor(() -> text(R.id.lblStatus).equals("No response from the sync server")));
        // Back on selection 0 the next IN is counted as the first in the session, so the
        // unanswered scan was not counted.
        QRLeadsParams.iCurrentSessionSelection = 0;
        capture(R.id.rbIn, OMAR);
        assertTrue(AppDriver.waitFor(() -> text(R.id.lblStatus).equals("IN recorded: 1 in Opening Plenary")));
    }
}
