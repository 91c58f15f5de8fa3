// Stand-in server for SwiftLeads' backend, written for this project: the licences and setup files it serves.
package stubserver;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Reads licences.txt (one licence a line: activation code | setup file | e-mails registered to
 * it, comma separated) and each setup file it names. A setup file is the text the app receives
 * as the &lt;TXT&gt; of a SetupFile reply: '#' lines are comments, the other lines are joined
 * with their leading blanks removed. The server adds the server time when it sends one.
 */
public final class SetupData {
    private static final Pattern NO_QUALIFIERS = Pattern.compile("\"_Qualifiers\"\\s*:\\s*\\[\\s*\\]");

    public static final class Show {
        public final String activationCode;
        public final List<String> emails;
        public final String setup;
        public final String showName;
        public final String setupCode;
        public final int iniFileId;

        Show(String activationCode, List<String> emails, String setup) {
            this.activationCode = activationCode;
            this.emails = emails;
            this.setup = setup;
            this.showName = tag(setup, "SHOWNAME");
            this.setupCode = tag(setup, "STCO");
            this.iniFileId = Integer.parseInt(tag(setup, "INIFILEID"));
        }

        // The code the app typed or scanned: the activation code, or the setup code (STCO) itself
        public boolean hasCode(String code) {
            return activationCode.equalsIgnoreCase(code) || setupCode.equals(code);
        }

        /**
         * The licence has qualifiers (&lt;LQL&gt; title id and a non-zero &lt;LSC&gt;, as
         * QRLeadsParsingRules reads them) but its question set is still empty.
         */
        public boolean licenceQualifiersToConfigure() {
            String lsc = tag(setup, "LSC");
            String questions = tag(setup, "JsonQualifiers");
            return tag(setup, "LQL").length() > 0 && lsc.length() > 0 && !lsc.equals("0")
                    && (questions.length() == 0 || NO_QUALIFIERS.matcher(questions).find());
        }
    }

    private final List<Show> shows;

    private SetupData(List<Show> shows) {
        this.shows = Collections.unmodifiableList(shows);
    }

    public static SetupData load(Path dir) throws IOException {
        List<Show> shows = new ArrayList<>();
        for (String line : Files.readAllLines(dir.resolve("licences.txt"), StandardCharsets.UTF_8)) {
            if (line.trim().isEmpty() || line.trim().startsWith("#"))
                continue;
            String[] parts = line.split("\\|", -1);
            if (parts.length != 3)
                throw new IOException("licences.txt: expected 'code | file | e-mails': " + line);
            List<String> emails = new ArrayList<>();
            for (String e : parts[2].split(",")) {
                if (e.trim().length() > 0)
                    emails.add(e.trim());
            }
            Show show = new Show(parts[0].trim(), emails, readSetup(dir.resolve(parts[1].trim())));
            check(show, parts[1].trim(), shows);
            shows.add(show);
        }
        return new SetupData(shows);
    }

    private static String readSetup(Path file) throws IOException {
        StringBuilder b = new StringBuilder();
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            String l = line.stripLeading();
            if (!l.startsWith("#"))
                b.append(l);
        }
        return b.toString();
    }

    // Data the app would choke on is refused at load rather than sent
    private static void check(Show show, String file, List<Show> earlier) throws IOException {
        String problem = null;
        if (show.activationCode.length() < 8)
            problem = "activation code shorter than 8 chars";
        else if (!tag(show.setup, "SPSETUP").matches("[01]{100,}"))
            problem = "<SPSETUP> is not at least 100 '0'/'1' chars";
        else if (show.showName.isEmpty() || show.showName.matches(".*[|`\\[\\]].*"))
            problem = "<SHOWNAME> empty or holds | ` [ ] (the show list cannot carry it)";
        else if (show.setup.contains("<UTC_SD>") || show.setup.contains("<DATETIME>"))
            problem = "server time is added by the server, not kept in the data";
        for (Show s : earlier) {
            if (s.hasCode(show.activationCode) || s.iniFileId == show.iniFileId)
                problem = "activation code or INIFILEID used twice";
        }
        if (problem != null)
            throw new IOException(file + ": " + problem);
    }

    public List<Show> shows() {
        return shows;
    }

    public Show byCode(String code) {
        for (Show s : shows) {
            if (s.hasCode(code))
                return s;
        }
        return null;
    }

    public List<Show> byEmail(String email) {
        List<Show> found = new ArrayList<>();
        for (Show s : shows) {
            for (String e : s.emails) {
                if (e.toLowerCase(Locale.ROOT).equals(email.trim().toLowerCase(Locale.ROOT)))
                    found.add(s);
            }
        }
        return found;
    }

    public Show byIniFileId(int id) {
        for (Show s : shows) {
            if (s.iniFileId == id)
                return s;
        }
        return null;
    }

    // Content of the first <name>...</name>, "" when absent: the way the app's ExtractTag reads
    public static String tag(String text, String name) {
        String open = "<" + name + ">";
        int start = text.indexOf(open);
        if (start < 0)
            return "";
        start += open.length();
        int end = text.indexOf("</" + name + ">", start);
        return end < 0 ? "" : text.substring(start, end);
    }

    // The tag's text with the XML escapes the app writes (&lt; &gt; &quot; &apos; &amp;) read back
    public static String text(String text, String name) {
        return tag(text, name).replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
                .replace("&apos;", "'").replace("&amp;", "&");
    }
}
