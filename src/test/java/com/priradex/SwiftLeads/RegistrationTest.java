/*
 * Runs the app end to end against a stub server for the show HEALTH2026. Each test starts from a
 * fresh install, runs setup and waits for the registrant images, then searches registrants by
 * name, refreshes the list or captures badges. Assertions read on-screen text and the stub
 * server's counters, so they depend on the registrant data the server holds for this show.
 */
package com.priradex.SwiftLeads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.CountDownLatch;

import stubserver.StubServer;

/** Registration data download, look-up by name and look-up of a captured badge (show B, HEALTH2026). */
@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {

    // DisplayDataGenerator renumbers the edit screen's data container to 3000.
    private static final int DISPLAY_DATA = 3000;

    private StubServer server;
    private QRLeadsActivity main;

    @Before
    public void setUp() throws Exception {
        // Every test gets a fresh install and a newly launched main screen, and stopServer ends
        // that server after the test.
        server = AppDriver.newInstall();
        main = AppDriver.launch();
        AppDriver.setUp(main, "HEALTH2026", "");
        // Setup counts as finished only when the status line reports the image download, so every
        // test starts with registrants and their photos already stored.
        assertTrue(AppDriver.waitFor(() -> status().equals("Image Download Completed")));
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private String status() {
        return ((TextView) main.findViewById(R.id.lblStatus)).getText().toString();
    }

    /**
     * Depth-first walk of the view tree that returns true at the first visible ImageView holding a
     * drawable, so a photo nested at any depth counts; any other leaf view gives false.
     */
    private static boolean photoShown(View v) {
        if (v instanceof ImageView && v.getVisibility() == View.VISIBLE && ((ImageView) v).getDrawable() != null)
            return true;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                if (photoShown(((ViewGroup) v).getChildAt(i)))
                    return true;
            }
        }
        return false;
    }

    @Test
    public void registrantFoundByLastNameOpensOnTheEditScreen() {
        QRLeadsLookUp lookUp = AppDriver.lookUp(main);
        // An empty first name and the last-name fragment "nata" must give exactly one match, Priya
        // Natarajan.
        ListView results = AppDriver.search(lookUp, "", "nata");
        assertEquals(1, results.getAdapter().getCount());
        assertEquals("Priya Natarajan", results.getAdapter().getItem(0));
        // Picking the match returns text that already includes her company.
        assertTrue(AppDriver.pickRegistrant(main, lookUp, 0).contains("Mercy General Hospital"));

        // The pick leaves the next screen pending; it is started here as the edit screen, and its
        // data container, found by the renumbered id, must show both name and company.
        QRLeadsEdit edit = AppDriver.start(QRLeadsEdit.class, AppDriver.waitForScreen(main));
        String shown = AppDriver.shownText(edit.findViewById(DISPLAY_DATA));
        assertTrue(shown.contains("Priya Natarajan"));
        assertTrue(shown.contains("Mercy General Hospital"));
        // the photo the download saved, read and decrypted by the edit screen
        assertTrue(AppDriver.waitFor(() -> photoShown(edit.findViewById(DISPLAY_DATA))));
    }

    @Test
    public void laterDownloadAddsOnlyNewRegistrantsAndAStartKeepsThem() throws Exception {
        // Adds one registrant on the server after the first download, so the refresh must fetch
        // it: the count becomes 9 and "naka" now matches two registrants, the new one included.
        server.registrants().register(4102, "HS1009|Noah|Nakashima|Lakeside Clinic|noah.nakashima@lakeside.example|");
        QRLeadsLookUp lookUp = AppDriver.lookUp(main);
        lookUp.findViewById(R.id.btnRefresh).performClick();
        TextView entries = lookUp.findViewById(R.id.txtAvailableEntries);
        assertTrue(AppDriver.waitFor(() -> entries.getText().toString().equals("Available Entries: 9")));
        assertEquals(2, AppDriver.search(lookUp, "", "naka").getAdapter().getCount());

        // After a restart the start-up download finds nothing new, yet both matches remain, so the
        // refreshed registrants were stored and not only held by the screen.
        main = AppDriver.restart();
        assertTrue(AppDriver.waitFor(() -> status().equals("Nothing was downloaded")));
        assertEquals(2, AppDriver.search(AppDriver.lookUp(main), "", "naka").getAdapter().getCount());
    }

    @Test
    public void aFailingImagePageEndsTheImageDownload() throws Exception {
        server.registrants().register(4102, "HS1009|Noah|Nakashima|Lakeside Clinic|noah.nakashima@lakeside.example|{HS1001}");
        // The new registrant carries a photo reference and every image page fails, yet the image
        // pages asked rise by exactly one: the download stops at the first failed page while the
        // registrant data still arrives.
        server.registrants().setImagePagesFailing(true);
        int asked = server.registrants().imagePagesAsked();
        QRLeadsLookUp lookUp = AppDriver.lookUp(main);
        lookUp.findViewById(R.id.btnRefresh).performClick();
        TextView entries = lookUp.findViewById(R.id.txtAvailableEntries);
        assertTrue(AppDriver.waitFor(() -> entries.getText().toString().equals("Available Entries: 9")));
        assertEquals(asked + 1, server.registrants().imagePagesAsked());
    }

    @Test
    public void refreshWorksAgainAfterTheScreenWasLeftDuringOne() throws Exception {
        QRLeadsLookUp lookUp = AppDriver.lookUp(main);
        // Background tasks wait on this latch, so the refresh is still running when the screen is
        // left; releasing it only after leaving lets the task finish with the screen gone.
        CountDownLatch slowNetwork = AppDriver.holdTasks();
        lookUp.findViewById(R.id.btnRefresh).performClick();
        AppDriver.leave(lookUp);
        slowNetwork.countDown();
        assertTrue(AppDriver.waitForTasks());
        AppDriver.comeBack(lookUp);

        // A second refresh on the returned screen must still complete and pick up the newly
        // registered entry.
        server.registrants().register(4102, "HS1009|Noah|Nakashima|Lakeside Clinic|noah.nakashima@lakeside.example|");
        lookUp.findViewById(R.id.btnRefresh).performClick();
        TextView entries = lookUp.findViewById(R.id.txtAvailableEntries);
        assertTrue(AppDriver.waitFor(() -> entries.getText().toString().equals("Available Entries: 9")));
    }

    @Test
    public void searchNeedsTwoCharacters() {
        // A one-character last name returns no results.
        assertEquals(0, AppDriver.search(AppDriver.lookUp(main), "", "N").getAdapter().getCount());
    }

    @Test
    public void capturedBadgeIsCompletedByTheServerOrKeptWhenUnknown() {
        // HS1003 is known to the server, so the edit screen shows the registrant's name; going
        // back and delivering the result returns to the main screen before the next capture.
        QRLeadsEdit edit = AppDriver.capture(main, "HS1003");
        assertTrue(AppDriver.shownText(edit.findViewById(DISPLAY_DATA)).contains("Amara Okafor"));
        edit.findViewById(R.id.btnEditBack).performClick();
        AppDriver.deliver(main, edit);

        // HS9999 is unknown to the server, so the edit screen keeps the raw scanned code.
        edit = AppDriver.capture(main, "HS9999");
        assertTrue(AppDriver.shownText(edit.findViewById(DISPLAY_DATA)).contains("HS9999"));
    }
}
