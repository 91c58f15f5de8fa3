// Stand-in for SwiftLeads' sync server (the in/out websocket), written for this project; it is not the real service.
package stubserver;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.net.InetSocketAddress;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;

/**
 * Speaks SwiftLeadsSocket's protocol on the port after the stand-in server's (where
 * QRLeadsParams.SyncServer_WebSocket points). The app sends JSON arrays:
 * <ul>
 * <li>["OPEN", setup file id, device id, access token]: a token the stand-in server issued for
 * that device and setup file gets a bearer, ["true","Client Connected",bearer], and the
 * occupancy of the setup's sessions.</li>
 * <li>["SCAN", bearer, device id, "IN"|"OUT"|other, session GUID, record id, badge id]: counted
 * for its session (scans, distinct badges, people in: IN adds one, OUT takes one off), answered
 * with its Status Response [record id, text]; the session's new counts go to every device of the
 * setup as an Occupancy Update.</li>
 * </ul>
 * A frame is {"result":true,"response":"[...]"} with the array as text; what it refuses (an
 * unknown token or bearer, a session the setup does not hold) gets {"result":false,...}. The
 * counts live in memory for the life of the server.
 */
public final class SyncServer extends WebSocketServer {

    private static final class Client {
        final String bearer = UUID.randomUUID().toString();
        final int setupFileId;

        Client(int setupFileId) {
            this.setupFileId = setupFileId;
        }
    }

    private static final class Counts {
        int scans;
        int in;
        final Set<String> attendees = new HashSet<>();
    }

    private final StubServer server;
    // "setup file id/session GUID" -> its counts
    private final Map<String, Counts> counts = new LinkedHashMap<>();
    private final CountDownLatch started = new CountDownLatch(1);

    private SyncServer(StubServer server) {
        super(new InetSocketAddress("localhost", server.getPort() + 1));
        this.server = server;
        setReuseAddr(true);
    }

    /** Starts on the port after the stand-in server's, with its tokens and setups. */
    public static SyncServer start(StubServer server) throws InterruptedException {
        SyncServer sync = new SyncServer(server);
        sync.start();
        sync.started.await();
        return sync;
    }

    @Override
    public void onStart() {
        started.countDown();
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        ex.printStackTrace();
        started.countDown();
    }

    @Override
    public synchronized void onMessage(WebSocket conn, String text) {
        List<?> message;
        try {
            message = (List<?>) Json.parse(text);
        } catch (RuntimeException e) {
            refuse(conn, "Malformed message");
            return;
        }
        if ("OPEN".equals(message.get(0)) && message.size() >= 4)
            open(conn, (String) message.get(1), (String) message.get(2), (String) message.get(3));
        else if ("SCAN".equals(message.get(0)) && message.size() >= 7)
            scan(conn, message);
        else
            refuse(conn, "Unknown message");
    }

    private void open(WebSocket conn, String setupFileId, String deviceId, String token) {
        int setup = server.setupFileIdOfToken(token);
        if (setup < 0 || !("" + setup).equals(setupFileId) || !deviceId.equals(server.deviceOfToken(token))) {
            refuse(conn, "Not authorized");
            return;
        }
        Client client = new Client(setup);
        conn.setAttachment(client);
        send(conn, "[true,\"Client Connected\"," + Json.quote(client.bearer) + "]");
        StringBuilder all = new StringBuilder();
        for (String guid : sessions(setup).keySet())
            all.append(all.length() > 0 ? "," : "").append(occupancy(setup, guid));
        send(conn, occupancyUpdate("[" + all + "]"));
    }

    private void scan(WebSocket conn, List<?> message) {
        Client client = conn.getAttachment();
        if (client == null || !client.bearer.equals(message.get(1))) {
            refuse(conn, "Unknown bearer");
            return;
        }
        String direction = (String) message.get(3), guid = (String) message.get(4), recordId = (String) message.get(5);
        String session = sessions(client.setupFileId).get(guid);
        if (session == null) {
            refuse(conn, "No session " + guid + " in setup " + client.setupFileId);
            return;
        }
        Counts c = counts.computeIfAbsent(client.setupFileId + "/" + guid, k -> new Counts());
        c.scans++;
        c.attendees.add((String) message.get(6));
        if (direction.equals("IN"))
            c.in++;
        else if (direction.equals("OUT"))
            c.in = Math.max(0, c.in - 1);
        String status = (direction.equals("IN") || direction.equals("OUT") ? direction : "Scan") + " recorded: " + c.in + " in " + session;
        send(conn, "[true,\"inout\",\"Status Response\"," + Json.quote("[" + Json.quote(recordId) + "," + Json.quote(status) + "]") + "]");
        String update = occupancyUpdate("[" + occupancy(client.setupFileId, guid) + "]");
        for (WebSocket other : getConnections()) {
            Client o = other.getAttachment();
            if (o != null && o.setupFileId == client.setupFileId && other.isOpen())
                send(other, update);
        }
    }

    // The setup's sessions (<JSL>): GUID -> name
    private Map<String, String> sessions(int setupFileId) {
        Map<String, String> found = new LinkedHashMap<>();
        SetupData.Show show = server.data().byIniFileId(setupFileId);
        String jsl = show == null ? "" : SetupData.tag(show.setup, "JSL");
        if (!jsl.isEmpty()) {
            for (Object s : (List<?>) Json.parse(jsl))
                found.put(Json.stringMember(s, "_Guid"), Json.stringMember(s, "_Name"));
        }
        return found;
    }

    private String occupancy(int setupFileId, String guid) {
        Counts c = counts.getOrDefault(setupFileId + "/" + guid, new Counts());
        return "{\"GUID\":" + Json.quote(guid) + ",\"TSS\":" + c.scans + ",\"TSA\":" + c.attendees.size() + ",\"IN\":" + c.in + "}";
    }

    private static String occupancyUpdate(String list) {
        return "[true,\"inout\",\"Occupancy Update\"," + Json.quote(list) + "]";
    }

    private static void send(WebSocket conn, String response) {
        conn.send("{\"result\":true,\"response\":" + Json.quote(response) + "}");
    }

    private static void refuse(WebSocket conn, String why) {
        conn.send("{\"result\":false,\"response\":" + Json.quote(why) + "}");
    }
}
