// Stand-in server for SwiftLeads' backend, written for this project: the leads the app sends and the store that holds them.
package stubserver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Takes the lead transactions SendLeadsService posts to the transaction server or the Experient
 * lead address (&lt;TYPE&gt;TWR&lt;/TYPE&gt;&lt;TXT&gt;&lt;SSM&gt;&lt;DSD&gt;..&lt;/DSD&gt;&lt;/SSM&gt;&lt;SVER&gt;2&lt;/SVER&gt;&lt;/TXT&gt;,
 * the tags of QRLeadsTools.FormatDataToSend) and keeps each lead under a server id. A lead sent
 * again with its &lt;SrvId&gt; (edited or resent) replaces the stored one under a new version.
 * The reply is what SendLeadsService parses: "&lt;1&gt;[1]", the server date, &lt;SrvId&gt; and
 * &lt;Version&gt; when stored, "&lt;0&gt;" when refused.
 */
public final class Leads {

    /** One lead as the server holds it. */
    public static final class Lead {
        public final int serverId;
        public final long version;
        public final int setupFileId;
        // the device id the app sends as <MN>
        public final String deviceId;
        // the app's own row id (<UID>) and the badge id (<XT>)
        public final String recordId;
        public final String badgeId;
        // the captured fields, in the setup's record layout
        public final List<String> fields;
        public final String note;
        // session name (<SC>) and GUID (<SID>), "" without a session
        public final String session;
        public final String sessionId;
        // qualifier answers as the app writes them, e.g. "<Q0>0</Q0><Q1>1,2</Q1>"
        public final String qualifiers;
        // QRLeadsParams' access control result the app stored with the capture
        public final int accessResult;
        // the value of the setup's already-tagged field (<ATFV>)
        public final String alreadyTaggedValue;
        public final String captureTime;
        public final boolean edited;
        // the whole <DSD> text
        public final String raw;
        // the address it was posted to: /trans, or the Experient lead address /exp/lead
        public final String address;

        Lead(int serverId, long version, int setupFileId, String dsd, char delimiter, String address) {
            this.serverId = serverId;
            this.version = version;
            this.setupFileId = setupFileId;
            this.deviceId = SetupData.tag(dsd, "MN");
            this.recordId = SetupData.tag(dsd, "UID");
            this.badgeId = SetupData.text(dsd, "XT");
            this.fields = Collections.unmodifiableList(Arrays.asList(SetupData.text(dsd, "CD").split(Pattern.quote("" + delimiter), -1)));
            this.note = SetupData.text(dsd, "NT");
            this.session = SetupData.text(dsd, "SC");
            this.sessionId = SetupData.tag(dsd, "SID");
            this.qualifiers = SetupData.tag(dsd, "CQ");
            String acr = SetupData.tag(dsd, "ACR");
            this.accessResult = acr.isEmpty() ? 0 : Integer.parseInt(acr);
            this.alreadyTaggedValue = SetupData.text(dsd, "ATFV");
            this.captureTime = SetupData.tag(dsd, "CT");
            this.edited = SetupData.tag(dsd, "ED").equals("YES");
            this.raw = dsd;
            this.address = address;
        }
    }

    private final SetupData data;
    // server id -> the lead's latest version, in the order first received
    private final Map<Integer, Lead> leads = new LinkedHashMap<>();
    private int lastServerId = 0;
    private volatile boolean accepting = true;

    Leads(SetupData data) {
        this.data = data;
    }

    /** A server that does not accept leads answers each with the app's refusal, "&lt;0&gt;". */
    public void setAccepting(boolean accepting) {
        this.accepting = accepting;
    }

    public synchronized List<Lead> bySetupFile(int setupFileId) {
        List<Lead> found = new ArrayList<>();
        for (Lead l : leads.values()) {
            if (l.setupFileId == setupFileId)
                found.add(l);
        }
        return found;
    }

    public synchronized List<Lead> byDevice(String deviceId) {
        List<Lead> found = new ArrayList<>();
        for (Lead l : leads.values()) {
            if (l.deviceId.equals(deviceId))
                found.add(l);
        }
        return found;
    }

    public synchronized Lead byServerId(int serverId) {
        return leads.get(serverId);
    }

    /** Stores the lead in a TWR transaction's &lt;TXT&gt; and answers as the app expects. */
    synchronized String post(String txt, Date now, String address) {
        if (!accepting)
            return "<0>[0]The server is not taking leads now";
        String dsd = SetupData.tag(txt, "DSD");
        SetupData.Show show;
        try {
            show = data.byIniFileId(Integer.parseInt(SetupData.tag(dsd, "SFID")));
        } catch (NumberFormatException e) {
            show = null;
        }
        if (show == null)
            return "<0>[0]Unknown setup file";
        String srvId = SetupData.tag(dsd, "SrvId");
        Lead old = srvId.isEmpty() ? null : leads.get(Integer.parseInt(srvId));
        Lead lead = old != null && old.setupFileId == show.iniFileId
                ? new Lead(old.serverId, old.version + 1, show.iniFileId, dsd, delimiter(show.setup), address)
                : new Lead(++lastServerId, 1, show.iniFileId, dsd, delimiter(show.setup), address);
        leads.put(lead.serverId, lead);
        return "<1>[1]" + StubServer.serverTime(now) + "<SrvId>" + lead.serverId + "</SrvId><Version>" + lead.version + "</Version>";
    }

    /**
     * The setup's record delimiter (&lt;RD&gt; "CHAR c" or "ASCII n"), as the app sends it: one
     * outside printable ASCII arrives as '^'.
     */
    static char delimiter(String setup) {
        String rd = SetupData.tag(setup, "RD");
        int space = rd.indexOf(' ');
        char d = '^';
        if (rd.startsWith("ASCII") && space > 0)
            d = (char) Integer.parseInt(rd.substring(space + 1).trim());
        else if (rd.startsWith("CHAR") && space > 0 && space + 1 < rd.length())
            d = rd.charAt(space + 1);
        return d < 32 || d > 126 ? '^' : d;
    }
}
