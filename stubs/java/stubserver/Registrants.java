// Stand-in server for SwiftLeads' backend, written for this project: the registrants of the shows with look-up.
package stubserver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The registration data the app downloads (PriradexAPI.GetAndProcessRegistrationDataBase) and
 * looks up by badge (PriradexAPI.GetRegistrationData), read from registrants.txt: one registrant
 * a line, "setup file id | record", the record laid out as that show's &lt;FSEQUENCE&gt; and
 * joined by its &lt;RD&gt; delimiter. Rows get the row versions 1, 2, ... in file order, and each
 * later registration the next one. A field "{name}" names the registrant's photo, a file of that
 * base name in photos/, sent as an image of the same row version. The Experient server names a
 * show by the first six characters of its name: it pages its records through the transaction
 * server ({@link #localDatabase}) and looks a badge up with GetRegistrationTag.
 */
public final class Registrants {
    private static final Pattern PHOTO_FIELD = Pattern.compile("\\{(.+)\\}");

    private static final class Row {
        final long version;
        final String record;
        final String badgeId;
        final Path photo;

        Row(long version, String record, String badgeId, Path photo) {
            this.version = version;
            this.record = record;
            this.badgeId = badgeId;
            this.photo = photo;
        }
    }

    private final SetupData data;
    private final Path photos;
    // setup file id -> its rows, oldest row version first
    private final Map<Integer, List<Row>> shows = new TreeMap<>();
    private long lastVersion = 0;
    // a server whose image pages fail answers each with an Error; the pages asked for so far
    private volatile boolean imagePagesFailing = false;
    private int imagePagesAsked = 0;

    Registrants(Path dir, SetupData data) throws IOException {
        this.data = data;
        this.photos = dir.resolve("photos");
        for (String line : Files.readAllLines(dir.resolve("registrants.txt"), StandardCharsets.UTF_8)) {
            if (line.trim().isEmpty() || line.trim().startsWith("#"))
                continue;
            String[] parts = line.split("\\|", 2);
            if (parts.length != 2 || !parts[0].trim().matches("\\d+"))
                throw new IOException("registrants.txt: expected 'setup file id | record': " + line);
            register(Integer.parseInt(parts[0].trim()), parts[1].trim());
        }
    }

    /** A new registration for the show: it gets the next row version. */
    public synchronized void register(int setupFileId, String record) throws IOException {
        SetupData.Show show = data.byIniFileId(setupFileId);
        if (show == null)
            throw new IOException("registrants.txt: no show with setup file id " + setupFileId);
        String[] fields = record.split(Pattern.quote("" + delimiter(SetupData.tag(show.setup, "RD"))), -1);
        int badgeIndex = Arrays.asList(SetupData.tag(show.setup, "FSEQUENCE").trim().split("\\s+")).indexOf("1");
        if (badgeIndex < 0 || badgeIndex >= fields.length || fields[badgeIndex].isEmpty() || fields[badgeIndex].contains("|"))
            throw new IOException("registrants.txt: no badge id (code 1 of <FSEQUENCE>, without '|') in " + record);
        Path photo = null;
        for (String f : fields) {
            Matcher m = PHOTO_FIELD.matcher(f);
            if (m.matches())
                photo = photoFile(m.group(1));
        }
        shows.computeIfAbsent(setupFileId, id -> new ArrayList<>()).add(new Row(++lastVersion, record, fields[badgeIndex], photo));
    }

    /** A server whose image pages fail answers each GetRegistrationImagesv2 with an Error. */
    public void setImagePagesFailing(boolean failing) {
        imagePagesFailing = failing;
    }

    public synchronized int imagePagesAsked() {
        return imagePagesAsked;
    }

    // <RD> as QRLeadsParsingRules reads it: "CHAR c" or "ASCII n"
    private static char delimiter(String rd) {
        String value = rd.substring(rd.indexOf(' ') + 1);
        return rd.startsWith("ASCII") ? (char) Integer.parseInt(value) : value.charAt(0);
    }

    private Path photoFile(String name) throws IOException {
        if (!Files.isDirectory(photos))
            return null;
        try (Stream<Path> files = Files.list(photos)) {
            return files.filter(p -> p.getFileName().toString().replaceFirst("\\.[^.]*$", "").equals(name)).findFirst().orElse(null);
        }
    }

    /**
     * The JSON reply to POST /api/appmisc/GetRegistration...: the snapshot count and pages, the
     * image count and pages, and the look-up of one badge. tokenSetupId is the setup file id the
     * request's access token was issued for (-1 when none).
     */
    synchronized String reply(String path, String body, int tokenSetupId) {
        Map<?, ?> request;
        try {
            request = (Map<?, ?>) Json.parse(body);
        } catch (RuntimeException e) {
            return error(-1, "Malformed request");
        }
        try {
            int setupFileId = request.containsKey("setupfileid") ? number(request, "setupfileid").intValue()
                    : request.containsKey("showguid") ? byGuid(Json.stringMember(request, "showguid")) : byShowCode(Json.stringMember(request, "showname"));
            if (!shows.containsKey(setupFileId))
                return error(-2, "No registration data for this show");
            if (setupFileId != tokenSetupId)
                return error(-1, "The access token is not valid for this show");
            List<Row> rows = shows.get(setupFileId);
            switch (path.substring(path.lastIndexOf('/') + 1)) {
                case "GetRegistrationSnapShotCountv3":
                    return result(newer(rows, request, false).size());
                case "GetRegistrationSnapShotv3":
                    return page(rows, request, false);
                case "GetRegistrationImagesCountv2":
                    return result(newer(rows, request, true).size());
                case "GetRegistrationImagesv2":
                    imagePagesAsked++;
                    return imagePagesFailing ? error(-1, "The images are not available now") : page(rows, request, true);
                case "GetRegistrationTagv3":
                    return badge(rows, request);
                case "GetRegistrationTag":
                    Row row = newest(rows, Json.stringMember(request, "badgeid"));
                    // the record with '|' between its fields
                    return row == null ? error(-2, "No registrant with this badge id")
                            : result("{\"Data\":" + Json.quote(row.record.replace(delimiter(setupFileId), '|')) + "}");
                default:
                    return error(-1, "No such registration call in this stand-in: " + path);
            }
        } catch (RuntimeException e) {
            return error(-1, "Malformed request");
        }
    }

    // The show whose name begins with this six-character code
    private int byShowCode(String code) {
        for (int id : shows.keySet()) {
            if (code.length() == 6 && data.byIniFileId(id).showName.startsWith(code))
                return id;
        }
        return -1;
    }

    private char delimiter(int setupFileId) {
        return delimiter(SetupData.tag(data.byIniFileId(setupFileId).setup, "RD"));
    }

    /**
     * The Experient transaction server's registration pages, for the show of &lt;SN&gt;:
     * GETLOCALDBPARAMS gives its &lt;COUNT&gt;; GETLOCALDBPAGE the records from &lt;FROM&gt; (at most
     * &lt;COUNT&gt;) joined by "!&gt;`" in &lt;AT&gt;, and the last one's row version in &lt;ID&gt;,
     * empty past the end.
     */
    synchronized String localDatabase(String type, String txt) {
        List<Row> rows = shows.get(byShowCode(SetupData.tag(txt, "SN")));
        if (rows == null)
            return "<TYPE>Error</TYPE><TXT>No registration data for this show</TXT>";
        if (type.equals("GETLOCALDBPARAMS"))
            return "<COUNT>" + rows.size() + "</COUNT>";
        int from = Math.min(Integer.parseInt(SetupData.tag(txt, "FROM")), rows.size());
        List<Row> page = rows.subList(from, Math.min(from + Integer.parseInt(SetupData.tag(txt, "COUNT")), rows.size()));
        StringBuilder records = new StringBuilder();
        for (Row r : page)
            records.append(records.length() > 0 ? "!>`" : "").append(r.record);
        return "<AT>" + records + "</AT><ID>" + (page.isEmpty() ? "" : page.get(page.size() - 1).version) + "</ID>";
    }

    private int byGuid(String guid) {
        for (int id : shows.keySet()) {
            if (SetupData.tag(data.byIniFileId(id).setup, "SHOWGUID").equals(guid))
                return id;
        }
        return -1;
    }

    private static Number number(Map<?, ?> request, String name) {
        return (Number) request.get(name);
    }

    // The rows (or the rows with a photo) past the device's greatest row version, in version order
    private static List<Row> newer(List<Row> rows, Map<?, ?> request, boolean photos) {
        long greatest = number(request, "greatestRowVersion").longValue();
        List<Row> found = new ArrayList<>();
        for (Row r : rows) {
            if (r.version > greatest && (!photos || r.photo != null))
                found.add(r);
        }
        return found;
    }

    // [greatest row version of the page, zip]: data.json of the records, or one entry per photo
    private String page(List<Row> rows, Map<?, ?> request, boolean photos) {
        List<Row> newer = newer(rows, request, photos);
        int offset = number(request, "offset").intValue();
        List<Row> page = newer.subList(Math.min(offset, newer.size()), Math.min(offset + number(request, "limit").intValue(), newer.size()));
        long greatest = number(request, "greatestRowVersion").longValue();
        Map<String, byte[]> entries = new LinkedHashMap<>();
        StringBuilder records = new StringBuilder();
        for (Row r : page) {
            greatest = Math.max(greatest, r.version);
            if (photos)
                entries.put(r.photo.getFileName().toString(), image(r));
            else
                records.append(records.length() > 0 ? "," : "").append(Json.quote(r.record));
        }
        if (!photos)
            entries.put("data.json", ("[" + records + "]").getBytes(StandardCharsets.UTF_8));
        return result("[" + greatest + "," + Json.quote(zip(entries)) + "]");
    }

    // The newest row of the badge with its photo, unless the device already holds that image
    private String badge(List<Row> rows, Map<?, ?> request) {
        Row found = newest(rows, Json.stringMember(request, "badgeid"));
        if (found == null)
            return error(-2, "No registrant with this badge id");
        Map<String, byte[]> entries = new LinkedHashMap<>();
        entries.put("data.json", ("{\"Data\":" + Json.quote(found.record) + "}").getBytes(StandardCharsets.UTF_8));
        Object held = request.get("imageHashes");
        if (found.photo != null && !(held instanceof List && ((List<?>) held).contains(sha256Hex(read(found.photo)))))
            entries.put(found.photo.getFileName().toString(), image(found));
        return result("[" + Json.quote(zip(entries)) + "]");
    }

    // The badge's newest row, or null
    private static Row newest(List<Row> rows, String badgeId) {
        Row found = null;
        for (Row r : rows) {
            if (r.badgeId.equals(badgeId))
                found = r;
        }
        return found;
    }

    // An image entry: "<reference id><EOR>" and the image bytes; the app keys the image by the badge id
    private static byte[] image(Row r) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes((r.badgeId + "<EOR>").getBytes(StandardCharsets.UTF_8));
        out.writeBytes(read(r.photo));
        return out.toByteArray();
    }

    private static byte[] read(Path file) {
        try {
            return Files.readAllBytes(file);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static String sha256Hex(byte[] bytes) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(bytes))
                hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    // Base64 (no line breaks) of a zip holding the entries
    private static String zip(Map<String, byte[]> entries) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            for (Map.Entry<String, byte[]> e : entries.entrySet()) {
                zip.putNextEntry(new ZipEntry(e.getKey()));
                zip.write(e.getValue());
                zip.closeEntry();
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return Base64.getEncoder().encodeToString(out.toByteArray());
    }

    private static String result(Object value) {
        return "{\"Result\":" + value + "}";
    }

    private static String error(int code, String message) {
        return "{\"Error\":{\"Code\":" + code + ",\"Message\":" + Json.quote(message) + "}}";
    }
}
