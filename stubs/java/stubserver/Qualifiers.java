// Stand-in server for SwiftLeads' backend, written for this project: the shows' qualifier sets and their versions.
package stubserver;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Qualifier categories (QualifierCategory JSON as the app's Gson writes it), each bound to a setup
 * file. A category id is a version: a saved change gets a new id, and the old id then leads to it.
 * The first versions are the &lt;JsonQualifiers&gt; of each setup file and the custom sets of
 * qualifiers.txt ("code | setup file id | category JSON", asked for with "X!!code==setup id@").
 * <ul>
 * <li>api/appmisc/GetQualifierUpdatesV2 {setupfileid, qualifierCategoryId}: {"Result":{"Updated",
 * "Qualifiers"}}, the newest version when the one asked about is older.</li>
 * <li>api/appmisc/UpdateQualifiers {setupfileid, category (JSON text, _CID the version it was made
 * from, -1 for a new one)}: {"Result":{"CategoryId"}}; Error -8 when that version was changed since.</li>
 * <li>api/appmisc/GetQualifierCategory {SetupFileId, SetupCode}: {"Result": category}.</li>
 * <li>Transaction CUSTOMQUAL &lt;CQC&gt;code&lt;/CQC&gt;: &lt;JsonQualifiers&gt; of the custom set.</li>
 * </ul>
 */
public final class Qualifiers {
    private static final Pattern CID = Pattern.compile("\"_CID\"\\s*:\\s*(\"[^\"]*\"|null|-?[0-9]+)");

    private static final class Version {
        final int setupFileId;
        final String json;
        int newer = -1;

        Version(int setupFileId, String json) {
            this.setupFileId = setupFileId;
            this.json = json;
        }
    }

    private final StubServer server;
    private final Map<Integer, Version> versions = new HashMap<>();
    // custom-qualifier code -> its first category id
    private final Map<String, Integer> customCodes = new HashMap<>();
    private int nextId = 1;

    Qualifiers(SetupData data, StubServer server, Path dir) throws IOException {
        this.server = server;
        for (SetupData.Show show : data.shows())
            add(show.iniFileId, SetupData.tag(show.setup, "JsonQualifiers"));
        for (String line : Files.readAllLines(dir.resolve("qualifiers.txt"), StandardCharsets.UTF_8)) {
            if (line.trim().isEmpty() || line.trim().startsWith("#"))
                continue;
            String[] parts = line.split("\\|", 3);
            int id = add(Integer.parseInt(parts[1].trim()), parts[2].trim());
            if (id < 0)
                throw new IOException("qualifiers.txt: the category has no numeric _CID: " + line);
            customCodes.put(parts[0].trim(), id);
        }
    }

    /** One more custom set, as a line of qualifiers.txt gives it: its code, setup file id and category JSON. */
    public synchronized void addCustom(String code, int setupFileId, String json) {
        customCodes.put(code, add(setupFileId, json));
    }

    // Registers a first version under its own _CID; -1 when it has none
    private int add(int setupFileId, String json) {
        int id = cid(json);
        if (id >= 0 && !versions.containsKey(id)) {
            versions.put(id, new Version(setupFileId, json));
            nextId = Math.max(nextId, id + 1);
        }
        return id;
    }

    private static int cid(String json) {
        Matcher m = CID.matcher(json);
        try {
            return m.find() ? Integer.parseInt(m.group(1).replace("\"", "")) : -1;
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    // The newest version made from this one (itself when unchanged), or null when unknown
    private Version newest(int id) {
        Version v = versions.get(id);
        while (v != null && v.newer >= 0)
            v = versions.get(v.newer);
        return v;
    }

    /** The newest version of the category that started as {@code id}, as JSON, or null. */
    public synchronized String newestJson(int id) {
        Version v = newest(id);
        return v == null ? null : v.json;
    }

    /** The category version {@code id} as JSON, or null. */
    synchronized String json(int id) {
        Version v = versions.get(id);
        return v == null ? null : v.json;
    }

    /** The setup file with the newest version of its qualifier set. */
    synchronized String inSetup(SetupData.Show show) {
        String set = SetupData.tag(show.setup, "JsonQualifiers");
        Version v = set.isEmpty() ? null : newest(cid(set));
        return v == null ? show.setup : show.setup.replace("<JsonQualifiers>" + set + "</JsonQualifiers>", "<JsonQualifiers>" + v.json + "</JsonQualifiers>");
    }

    /** GetQualifierUpdatesV2, UpdateQualifiers or GetQualifierCategory (the end of path). */
    synchronized String api(String path, String body, String token) {
        Map<?, ?> request;
        try {
            request = (Map<?, ?>) Json.parse(body);
        } catch (RuntimeException e) {
            return error(-1, "Malformed request");
        }
        Object setup = request.get(path.endsWith("GetQualifierCategory") ? "SetupFileId" : "setupfileid");
        int setupFileId = setup instanceof Double ? ((Double) setup).intValue() : -1;
        if (server.setupFileIdOfToken(token) != setupFileId)
            return error(-1, "Not authorized for this setup");
        try {
            if (path.endsWith("/GetQualifierUpdatesV2"))
                return updates(setupFileId, ((Double) request.get("qualifierCategoryId")).intValue());
            if (path.endsWith("/UpdateQualifiers"))
                return update(setupFileId, Json.stringMember(request, "category"));
            if (path.endsWith("/GetQualifierCategory"))
                return custom(Json.stringMember(request, "SetupCode"), setupFileId);
        } catch (RuntimeException e) {
            return error(-1, "Malformed request");
        }
        return error(-1, "Unknown call " + path);
    }

    private String updates(int setupFileId, int id) {
        Version v = newest(id);
        if (v == null || v.setupFileId != setupFileId || v == versions.get(id))
            return "{\"Result\":{\"Updated\":false}}";
        return "{\"Result\":{\"Updated\":true,\"Qualifiers\":" + Json.quote(v.json) + "}}";
    }

    private String update(int setupFileId, String category) {
        if (!(Json.parse(category) instanceof Map))
            return error(-1, "The category is not a JSON object");
        int from = cid(category);
        Version base = versions.get(from);
        if (from >= 0 && (base == null || base.setupFileId != setupFileId))
            return error(-2, "Unknown qualifier category " + from);
        if (base != null && base.newer >= 0)
            return error(-8, "The qualifiers were changed by another user");
        int id = nextId++;
        Matcher m = CID.matcher(category);
        String json = m.find() ? m.replaceFirst("\"_CID\":\"" + id + "\"") : category.replaceFirst("\\{", "{\"_CID\":\"" + id + "\",");
        versions.put(id, new Version(setupFileId, json));
        if (base != null)
            base.newer = id;
        return "{\"Result\":{\"CategoryId\":" + id + "}}";
    }

    // "X!!code==setup id@": the newest version of that custom set, when it belongs to the setup
    private String custom(String setupCode, int setupFileId) {
        Version v = customSet(setupCode);
        if (v == null || v.setupFileId != setupFileId)
            return error(-2, "Unknown custom qualifier code for this setup");
        return "{\"Result\":" + v.json + "}";
    }

    private Version customSet(String code) {
        int start = code == null ? -1 : code.indexOf("!!");
        int end = start < 0 ? -1 : code.indexOf("==", start + 2);
        Integer id = end < 0 ? null : customCodes.get(code.substring(start + 2, end));
        Version v = id == null ? null : newest(id);
        return v != null && code.endsWith("==" + v.setupFileId + "@") ? v : null;
    }

    /** The CUSTOMQUAL transaction's reply. */
    synchronized String transaction(String txt) {
        Version v = customSet(SetupData.tag(txt, "CQC"));
        if (v == null)
            return "<TYPE>CustomQualError</TYPE><TXT>Unknown custom qualifier code</TXT>";
        return "<TYPE>CUSTOMQUAL</TYPE><TXT><JsonQualifiers>" + v.json + "</JsonQualifiers></TXT>";
    }

    private static String error(int code, String message) {
        return "{\"Error\":{\"Code\":" + code + ",\"Message\":" + Json.quote(message) + "}}";
    }
}
