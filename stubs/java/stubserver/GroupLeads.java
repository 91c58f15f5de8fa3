// Stand-in server for SwiftLeads' backend, written for this project: the leads of a device group (unique booth leads).
package stubserver;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Pattern;

/**
 * A device group is the devices set up with one setup file (one booth's licence); its leads are
 * those its devices sent ({@link Leads}). A lead's transaction is the &lt;DSD&gt; text it was sent
 * as, its modifications (&lt;MOD&gt;) as plain JSON. The token must be one the server issued to
 * the device for that setup file.
 * <ul>
 * <li>api/appmisc/GetDeviceGroupUniqueTransaction {setupFileId, delimitter, badgeId, deviceId,
 * isBagdeIdFirstField}: Result [true, [server id, version, transaction]] for the group's first lead
 * of the badge (the first field of badgeId when isBagdeIdFirstField), [false, message] for none.</li>
 * <li>api/appmisc/GetPagedDeviceGroupTransactions and ...Search {setupFileId, deviceId, offset,
 * maxServerId, minServerId, search}: Result, the next 25 of the group's leads, newest first, that
 * are not between minServerId and maxServerId (those the device holds), matching the search in
 * badge id, names or company: {ServerID, CID, BadgeID, FirstName, LastName, Company, Timestamp}.</li>
 * <li>api/appmisc/CheckTransactionModified {setupFileId, serverId, serverRowVersion,
 * includeQualifierSet}: Result [true, false] when the version is the lead's, else [true, true,
 * server id, version, transaction(, its qualifier set)]; Error -2 for a lead the group lacks.</li>
 * </ul>
 */
final class GroupLeads {
    private static final int PAGE = 25;

    private GroupLeads() {
    }

    static boolean serves(String path) {
        return path.matches("/api/appmisc/(GetDeviceGroupUniqueTransaction|GetPagedDeviceGroupTransactions(Search)?|CheckTransactionModified)");
    }

    static String reply(StubServer server, String path, String body, String token) {
        try {
            Map<?, ?> request = (Map<?, ?>) Json.parse(body);
            int setupFileId = ((Double) request.get("setupFileId")).intValue();
            String device = Json.stringMember(request, "deviceId");
            if (server.setupFileIdOfToken(token) != setupFileId || (device != null && !device.equals(server.deviceOfToken(token))))
                return error(-1, "Not authorized for this device group");
            List<Leads.Lead> group = server.leads().bySetupFile(setupFileId);
            if (path.endsWith("/GetDeviceGroupUniqueTransaction"))
                return unique(group, request);
            if (path.endsWith("/CheckTransactionModified"))
                return modified(server, setupFileId, request);
            return page(group, SetupData.tag(server.data().byIniFileId(setupFileId).setup, "FSEQUENCE"), request);
        } catch (RuntimeException e) {
            return error(-1, "Malformed request");
        }
    }

    private static String unique(List<Leads.Lead> group, Map<?, ?> request) {
        String badge = Json.stringMember(request, "badgeId");
        if (Boolean.TRUE.equals(request.get("isBagdeIdFirstField")))
            badge = badge.split(Pattern.quote(Json.stringMember(request, "delimitter")), -1)[0];
        for (Leads.Lead l : group) {
            if (l.badgeId.equals(badge))
                return "{\"Result\":[true,[" + l.serverId + "," + l.version + "," + Json.quote(transaction(l)) + "]]}";
        }
        return "{\"Result\":[false," + Json.quote("No lead of badge " + badge + " in the device group") + "]}";
    }

    private static String modified(StubServer server, int setupFileId, Map<?, ?> request) {
        Leads.Lead l = server.leads().byServerId(((Double) request.get("serverId")).intValue());
        if (l == null || l.setupFileId != setupFileId)
            return error(-2, "No such lead in the device group");
        if (l.version <= ((Double) request.get("serverRowVersion")).longValue())
            return "{\"Result\":[true,false]}";
        String set = Boolean.TRUE.equals(request.get("includeQualifierSet")) ? server.qualifiers.json(cid(l)) : null;
        return "{\"Result\":[true,true," + l.serverId + "," + l.version + "," + Json.quote(transaction(l)) + (set != null ? "," + Json.quote(set) : "") + "]}";
    }

    private static String page(List<Leads.Lead> group, String sequence, Map<?, ?> request) {
        int max = ((Double) request.get("maxServerId")).intValue(), min = ((Double) request.get("minServerId")).intValue();
        String search = Json.stringMember(request, "search");
        List<String> codes = Arrays.asList(sequence.trim().split("\\s+"));
        List<Leads.Lead> newestFirst = new ArrayList<>(group);
        newestFirst.sort((a, b) -> b.serverId - a.serverId);
        StringBuilder page = new StringBuilder();
        int n = 0;
        for (Leads.Lead l : newestFirst) {
            String first = field(l, codes, "14"), last = field(l, codes, "15"), company = field(l, codes, "4");
            boolean held = min > 0 && l.serverId >= min && l.serverId <= Math.max(max, min);
            if (held || n == PAGE || (search != null && !(l.badgeId + "|" + first + "|" + last + "|" + company).toLowerCase(Locale.ROOT)
                    .contains(search.toLowerCase(Locale.ROOT))))
                continue;
            page.append(n++ > 0 ? "," : "").append("{\"ServerID\":").append(l.serverId).append(",\"CID\":").append(cid(l))
                    .append(",\"BadgeID\":").append(Json.quote(l.badgeId)).append(",\"FirstName\":").append(Json.quote(first))
                    .append(",\"LastName\":").append(Json.quote(last)).append(",\"Company\":").append(Json.quote(company))
                    .append(",\"Timestamp\":").append(timestamp(l.captureTime)).append("}");
        }
        return "{\"Result\":[" + page + "]}";
    }

    // The field of the setup's field code (its place in <FSEQUENCE>), "" when the setup has none
    private static String field(Leads.Lead l, List<String> codes, String code) {
        int i = codes.indexOf(code);
        return i >= 0 && i < l.fields.size() ? l.fields.get(i) : "";
    }

    private static int cid(Leads.Lead l) {
        String cid = SetupData.tag(l.raw, "CID");
        return cid.matches("-?\\d+") ? Integer.parseInt(cid) : 0;
    }

    // The lead as sent, its capture data, note, session and modifications unescaped
    private static String transaction(Leads.Lead l) {
        String raw = l.raw;
        for (String name : new String[]{"CD", "NT", "SC", "MOD"})
            raw = raw.replace("<" + name + ">" + SetupData.tag(raw, name) + "</" + name + ">", "<" + name + ">" + SetupData.text(raw, name) + "</" + name + ">");
        return raw;
    }

    // The capture time the app sends (UTC, "MM/dd/yyyy hh:mm:ss a") as the list's "yyyy-MM-dd'T'HH:mm:ss", null when unreadable
    private static String timestamp(String captureTime) {
        SimpleDateFormat sent = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss a", Locale.ENGLISH);
        SimpleDateFormat listed = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ENGLISH);
        sent.setTimeZone(TimeZone.getTimeZone("UTC"));
        listed.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            return Json.quote(listed.format(sent.parse(captureTime)));
        } catch (ParseException e) {
            return "null";
        }
    }

    private static String error(int code, String message) {
        return "{\"Error\":{\"Code\":" + code + ",\"Message\":" + Json.quote(message) + "}}";
    }
}
