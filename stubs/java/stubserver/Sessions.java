// Stand-in server for SwiftLeads' backend, written for this project: session counts, already-tagged checks and the session list.
package stubserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Serves, from the leads the server holds ({@link Leads}) and the setup file of the token's show:
 * <ul>
 * <li>GET /api/sessioncount/STv2|ACv2|ACATv2|ATv2?SessionGuid=&amp;ScannedBadgeId=&amp;SessionName=&amp;..:
 * &lt;count&gt;, the distinct badges of the session's leads (in ST all, else those granted access,
 * &lt;ACR&gt; 1), the badge just scanned among them; &lt;capacity&gt; and &lt;registered&gt;, the
 * session's _Capacity and _CurrentEnrollment in &lt;JSL&gt; (-1 for a session it does not list).</li>
 * <li>POST /api/appmisc/checkalreadytagged_v3 {badgeId, sessionName, atfv, sessionGuid, ..}: whether
 * a lead granted in the session holds that already-tagged value (checkalreadytagged: Result the
 * bool alone); GetAlreadyTaggedTickets_v3: how many such leads; GetAlreadyTaggedEvent_v3: the same
 * in the whole event.</li>
 * <li>POST /api/appmisc/NotifyAlreadyTagged {BID, SN, SFID, DUID}: kept ({@link #notices()}).</li>
 * <li>GET /api/appmisc/GetEventSessions: the show's &lt;SL&gt;, &lt;JSL&gt; and &lt;ACR&gt; texts;
 * GetEventSessionCapacityEnrollment?SessionGuid=: that session's capacity and enrollment.</li>
 * </ul>
 * A session is matched by its GUID, or by its name (a show of session titles has no GUIDs).
 */
public final class Sessions {
    private final StubServer server;
    private final List<String> notices = Collections.synchronizedList(new ArrayList<>());

    Sessions(StubServer server) {
        this.server = server;
    }

    static boolean serves(String path) {
        return path.startsWith("/api/sessioncount/") || path.matches("/api/appmisc/(checkalreadytagged(_v3)?|GetAlreadyTagged(Tickets|Event)_v3"
                + "|NotifyAlreadyTagged|GetEventSessions|GetEventSessionCapacityEnrollment)");
    }

    /** The already-tagged notices received, each "setup file id/session/badge". */
    public List<String> notices() {
        return new ArrayList<>(notices);
    }

    StubServer.Reply reply(HttpExchange ex, String path) throws IOException {
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String query = ex.getRequestURI().getRawQuery();
        String token = ex.getRequestHeaders().getFirst("AccessToken");
        if (server.deviceOfToken(token) == null)
            return StubServer.Reply.status(401, "Unknown access token");
        int setupFileId = server.setupFileIdOfToken(token);
        String setup = server.data().byIniFileId(setupFileId).setup;
        try {
            if (path.startsWith("/api/sessioncount/")) {
                String guid = DeviceServices.param(query, "SessionGuid");
                Set<String> badges = badges(setupFileId, guid, DeviceServices.param(query, "SessionName"), null, !path.endsWith("/STv2"));
                if (!DeviceServices.param(query, "ScannedBadgeId").isEmpty())
                    badges.add(DeviceServices.param(query, "ScannedBadgeId"));
                Map<?, ?> session = session(setup, guid);
                return new StubServer.Reply(200, "application/xml; charset=utf-8", "<SessionCount><Count>" + badges.size() + "</Count><Capacity>"
                        + number(session, "_Capacity") + "</Capacity><Registered>" + number(session, "_CurrentEnrollment") + "</Registered></SessionCount>",
                        "session count " + badges.size());
            }
            if (path.endsWith("/GetEventSessions"))
                return StubServer.Reply.json("{\"Result\":{\"Locations\":" + Json.quote(SetupData.tag(setup, "SL")) + ",\"Sessions\":"
                        + Json.quote(SetupData.tag(setup, "JSL")) + ",\"Rules\":" + Json.quote(SetupData.tag(setup, "ACR")) + "}}", "sessions of " + setupFileId);
            if (path.endsWith("/GetEventSessionCapacityEnrollment")) {
                Map<?, ?> session = session(setup, DeviceServices.param(query, "SessionGuid"));
                if (session == null)
                    return StubServer.Reply.apiError(-2, "No such session");
                return StubServer.Reply.json("{\"Result\":{\"Capacity\":" + number(session, "_Capacity") + ",\"Registered\":"
                        + number(session, "_CurrentEnrollment") + "}}", "capacity of " + session.get("_Name"));
            }
            Map<?, ?> json = (Map<?, ?>) Json.parse(body);
            if (path.endsWith("/NotifyAlreadyTagged")) {
                notices.add(setupFileId + "/" + json.get("SN") + "/" + json.get("BID"));
                return StubServer.Reply.json("{\"Result\":true}", "already tagged: " + json.get("BID"));
            }
            boolean event = path.endsWith("Event_v3");
            String atfv = Json.stringMember(json, "atfv");
            int tagged = badges(setupFileId, event ? null : Json.stringMember(json, "sessionGuid"), event ? null : Json.stringMember(json, "sessionName"), atfv, true).size();
            if (path.endsWith("/checkalreadytagged"))
                return StubServer.Reply.json("{\"Result\":" + (tagged > 0) + "}", "already tagged " + (tagged > 0));
            return StubServer.Reply.json("{\"Result\":{" + (path.endsWith("/checkalreadytagged_v3") ? "\"AlreadyTaggedResult\":" + (tagged > 0)
                    : "\"TicketsScanned\":" + tagged) + ",\"AlreadyTaggedFieldValue\":" + Json.quote(atfv) + "}}", path + " " + tagged);
        } catch (RuntimeException e) {
            return StubServer.Reply.apiError(-1, "Malformed request");
        }
    }

    /**
     * The badges of the setup's leads in the session (any, for a null name and GUID), granted
     * access if asked; with an already-tagged value, one entry per lead that holds it.
     */
    private Set<String> badges(int setupFileId, String guid, String name, String atfv, boolean granted) {
        Set<String> found = new HashSet<>();
        for (Leads.Lead l : server.leads().bySetupFile(setupFileId)) {
            boolean inSession = name == null && guid == null || guid != null && !guid.isEmpty() && l.sessionId.equalsIgnoreCase(guid)
                    || name != null && l.session.equalsIgnoreCase(name);
            if (inSession && (!granted || l.accessResult == 1) && (atfv == null || l.alreadyTaggedValue.equals(atfv)))
                found.add(atfv == null ? l.badgeId : l.badgeId + "/" + l.serverId);
        }
        return found;
    }

    // The session of the setup's <JSL> with this GUID, or null
    private static Map<?, ?> session(String setup, String guid) {
        String jsl = SetupData.tag(setup, "JSL");
        for (Object s : jsl.isEmpty() ? Collections.emptyList() : (List<?>) Json.parse(jsl)) {
            if (guid.equalsIgnoreCase(Json.stringMember(s, "_Guid")))
                return (Map<?, ?>) s;
        }
        return null;
    }

    private static int number(Map<?, ?> session, String name) {
        return session == null || !(session.get(name) instanceof Double) ? -1 : ((Double) session.get(name)).intValue();
    }
}
