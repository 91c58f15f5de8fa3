package com.priradex.SwiftLeads;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import org.apache.commons.lang3.StringEscapeUtils;

import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Pattern;

/**
 * Helpers shared by the activities and services: tag extraction, server URLs, persistent
 * parameters, badge id handling and the upload transaction format. Nothing here throws checked
 * exceptions.
 */
public class QRLeadsTools {
    private static final String PREFERENCES_FILE = "QRLeadsParamKey";
    // Capture time format of the <CT> tag; QRLeadsView parses it back the same way
    private static final String TRANSACTION_DATE_FORMAT = "MM/dd/yyyy hh:mm:ss a";

    public QRLeadsTools() {

    }

    //region Tags
    /**
     * Text between the first open and the first close that follows it, e.g. "X<ED>e1</ED>Y"
     * gives "e1". The delimiters are plain strings, not only XML tags. "" when either is missing.
     */
    public static String _ExtractTag(String open, String close, String text) {
        int start = text.indexOf(open);
        if (start < 0) {
            return "";
        }
        start += open.length();
        int end = text.indexOf(close, start);
        if (end < 0) {
            return "";
        }
        return text.substring(start, end);
    }

    public String ExtractTag(String open, String close, String text) {
        return _ExtractTag(open, close, text);
    }

    // Raw content of <name>...</name>, not unescaped, so it can be used in a replace
    public String ExtractTag(String name, String text) {
        return _ExtractTag("<" + name + ">", "</" + name + ">", text);
    }
    //endregion

    //region Servers
    public static String _GetApiBaseUrl() {
        return QRLeadsParams.UseExperientServer ? QRLeadsParams.Api_Base_Priradex_Net : QRLeadsParams.Api_Base_Priradex_Co;
    }

    public static String _GetCurrentUrl() {
        return QRLeadsParams.UseExperientServer ? QRLeadsParams.Url_Experient : QRLeadsParams.Url_Co;
    }

    // The Experient local database pages come from its transaction server
    public static String _GetCurrentUrlForRecords() {
        return QRLeadsParams.Url_Experient;
    }

    // Setup runs against the transaction server of the backend chosen just before
    public String GetSetupUrl() {
        return _GetCurrentUrl();
    }
    //endregion

    //region Persistent parameters
    private static SharedPreferences GetPreferences(Context ctx) {
        return ctx.getSharedPreferences(PREFERENCES_FILE, Activity.MODE_PRIVATE);
    }

    public String GetPersistentParameter(Context ctx, String key) {
        return GetPreferences(ctx).getString(key, "");
    }

    // Written with commit() so a read straight after sees the value
    public void SetPersistentParamKey(Context ctx, String value, String key) {
        GetPreferences(ctx).edit().putString(key, value).commit();
    }

    public int GetPersistentParameterInt(Context ctx, String key) {
        return GetPreferences(ctx).getInt(key, 0);
    }

    public void SetPersistentParamKeyInt(Context ctx, int value, String key) {
        GetPreferences(ctx).edit().putInt(key, value).commit();
    }

    public void RemovePersistentParamKey(Context ctx, String key) {
        GetPreferences(ctx).edit().remove(key).commit();
    }

    public static void _SetPersistentParamKeyLong(Context ctx, long value, String key) {
        GetPreferences(ctx).edit().putLong(key, value).commit();
    }

    public static boolean GetPersistentParameterContextWithDefaultValue(Context ctx, String key, boolean defaultValue) {
        return GetPreferences(ctx).getBoolean(key, defaultValue);
    }

    public static void SetPersistentParamKeyContext(Context ctx, boolean value, String key) {
        GetPreferences(ctx).edit().putBoolean(key, value).commit();
    }
    //endregion

    //region Badge ids and local data
    // Deterministic, so the stored badge id can be looked up by its ciphertext. null on failure.
    public static String Encrypt(String value, int setupId) {
        try {
            return AESCrypt.encrypt(QRLeadsParams.ShowGUID + Integer.toString(setupId), value);
        } catch (Exception e) {
            return null;
        }
    }

    public static String Decrypt(String value, int setupId) {
        try {
            return AESCrypt.decrypt(QRLeadsParams.ShowGUID + Integer.toString(setupId), value);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The badge id field (Uidi) of a scan whose fields are separated by the bar delimiter. A scan
     * with a single field is the badge id itself. null when the field is not there.
     */
    public static String GetDataBadgeId(String scan) {
        QRLeadsParsingRules rules = QRLeadsParams.gQRLeadsParsingRules;
        String[] fields = scan.split(Pattern.quote("" + rules.gDelim), -1);
        if (fields.length == 1) {
            return scan;
        }
        return (rules.Uidi > -1 && rules.Uidi < fields.length) ? fields[rules.Uidi] : null;
    }

    // Remembers locally that the badge was tagged, for the session given or, with "", the event
    public static void AddAlreadyTaggedBadgeId(Context ctx, String fieldValue, String session, DBAdapter db) {
        try {
            DBAdapter adapter = db != null ? db : new DBAdapter(ctx).open();
            adapter.insertAlreadyTaggedBadgeId(fieldValue, session, QRLeadsParams.gQRLeadsParsingRules.gIniFileId);
            if (db == null) {
                adapter.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Stores a registration record found on the server the same way the snapshot download does
    public static void AddRecordToLocalDatabase(Context ctx, String record) {
        try {
            QRLeadsParsingRules rules = QRLeadsParams.gQRLeadsParsingRules;
            String[] fields = record.split(Pattern.quote("" + rules.RealFieldDelimiter), -1);
            if (rules.Uidi > -1 && rules.Uidi < fields.length) {
                DBAdapter db = new DBAdapter(ctx).open();
                db.insertRegistrationTag(fields[rules.Uidi],
                        AESCrypt.encryptIv("Swift*Leads&App7222016" + Integer.toString(rules.gIniFileId), record),
                        rules.gIniFileId);
                db.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    //endregion

    //region Transactions
    public static String FormatDateTimeForTransaction(long milliseconds) {
        return new SimpleDateFormat(TRANSACTION_DATE_FORMAT, Locale.ENGLISH).format(new Date(milliseconds));
    }

    public static String FormatDateTimeForTransactionUTC(long milliseconds) {
        SimpleDateFormat sdf = new SimpleDateFormat(TRANSACTION_DATE_FORMAT, Locale.ENGLISH);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        return sdf.format(new Date(milliseconds));
    }

    /**
     * Upload XML of a not yet formatted lead, in the layout of
     * PriradexTransaction.GetXmlFormattedTransaction plus the tags the send path patches and the
     * group download reads back. The caller replaces &lt;XT&gt;__UID_HERE__&lt;/XT&gt; with the
     * badge id. The text is XML-escaped. "" (nothing to send) when the lead data is empty, i.e. could not be decrypted.
     */
    public static String FormatDataToSend(int setupId, String cid, String note, String cq, String sessionName,
                                          String sessionId, int emailBlastId, String leadData, String recordId,
                                          String edited, String captureTime, char encrypted, int serverId,
                                          long serverVersion, String modifications, String manualLead,
                                          int accessControlResult, String alreadyTaggedFieldValue,
                                          String originalCaptureData) {
        if (leadData.length() == 0) {
            return "";
        }
        QRLeadsParsingRules rules = QRLeadsParams.gQRLeadsParsingRules;
        // The caller has already swapped a non-printable field delimiter for '^'
        char delimiter = (rules.RealFieldDelimiter < 32 || rules.RealFieldDelimiter > 126) ? '^' : rules.RealFieldDelimiter;
        String[] fields = leadData.split(Pattern.quote("" + delimiter), -1);
        String email = FieldAt(fields, QRLeadsParsingRules.EmailIndex);
        String first = FieldAt(fields, QRLeadsParsingRules.FirstNameIndex);
        String last = FieldAt(fields, QRLeadsParsingRules.LastNameIndex);

        String xml = "<SSM><DSD>";
        xml += "<CD>" + StringEscapeUtils.escapeXml11(leadData) + "</CD>";
        xml += "<MN>" + QRLeadsParams.UID + "</MN>";
        xml += "<NT>" + StringEscapeUtils.escapeXml11(note) + "</NT>";
        xml += "<SFID>" + setupId + "</SFID>";
        xml += "<SC>" + StringEscapeUtils.escapeXml11(sessionName) + "</SC>";
        xml += "<SID>" + sessionId + "</SID>";
        xml += "<CID>" + cid + "</CID>";
        // The CQ column holds the CQ, DOC and SubQuestionMap tags of the qualifier answers
        xml += "<CQ>" + _ExtractTag("<CQ>", "</CQ>", cq) + "</CQ>";
        xml += "<DOC>" + _ExtractTag("<DOC>", "</DOC>", cq) + "</DOC>";
        xml += "<SubQuestionMap>" + _ExtractTag("<SubQuestionMap>", "</SubQuestionMap>", cq) + "</SubQuestionMap>";
        xml += "<CT>" + captureTime + "</CT>";
        xml += "<PD></PD>";
        xml += "<UID>" + recordId + "</UID>";
        xml += "<X></X>";
        if (QRLeadsParsingRules.EmailIndex > -1 && emailBlastId > -1) {
            xml += "<E>" + emailBlastId + "|" + StringEscapeUtils.escapeXml11(email + "|" + first + " " + last) + "</E>";
        }
        if (QRLeadsParsingRules.EmailIndex > -1) {
            xml += "<M>" + StringEscapeUtils.escapeXml11(email + "|" + first + "|" + last) + "</M>";
        }
        xml += "<Z>" + rules.InOutValue + "</Z>";
        if (rules.gPasscodeId.length() > 0) {
            xml += "<PCI>" + rules.gPasscodeId + "</PCI>";
            xml += "<PC>" + rules.gPasscode + "</PC>";
        }
        xml += "<RG>" + QRLeadsParams.RegOnlineToken + "</RG>";
        xml += "<ED>" + (edited.equals("YES") ? "YES" : "NO") + "</ED>";
        xml += "<O>" + encrypted + "</O>";
        if (QRLeadsParams.UseExperientServer) {
            String yourId = FieldAt(fields, rules.Uidi);
            if (yourId.length() == 0) {
                yourId = leadData.length() > 9 ? leadData.substring(0, 9) : leadData;
            }
            xml += "<Y>" + StringEscapeUtils.escapeXml11(yourId) + "|" + rules.gIniFileId + "|0</Y>";
        }
        if (serverId > -1) {
            xml += "<SrvId>" + serverId + "</SrvId>";
            xml += "<Version>" + serverVersion + "</Version>";
        }
        xml += "<ML>" + manualLead + "</ML>";
        xml += "<MOD>" + (modifications != null ? StringEscapeUtils.escapeXml11(modifications) : "") + "</MOD>";
        xml += "<ACR>" + accessControlResult + "</ACR>";
        xml += "<ATFV>" + StringEscapeUtils.escapeXml11(alreadyTaggedFieldValue) + "</ATFV>";
        xml += "<OCD>" + (originalCaptureData != null ? StringEscapeUtils.escapeXml11(originalCaptureData) : "") + "</OCD>";
        xml += "<XT>__UID_HERE__</XT>";
        xml += "</DSD></SSM>";
        xml += "<SVER>2</SVER>";
        return xml;
    }

    private static String FieldAt(String[] fields, int index) {
        return (index > -1 && index < fields.length) ? fields[index] : "";
    }

    // Negative when a is before b
    public static int CompareDate(Date a, Date b) {
        return a.compareTo(b);
    }

    /**
     * Turns vCard or MECARD text into a record laid out like the setup's field sequence and
     * joined by RealFieldDelimiter. Fields a card does not carry stay empty.
     */
    public static String parseVCardData(String data) {
        boolean meCard = data.indexOf("BEGIN:VCARD") < 0;
        // MECARD:N:Last,First;TEL:..;; versus one "KEY;PARAMS:value" per vCard line
        String body = meCard ? data.substring(data.indexOf("MECARD") + "MECARD:".length()) : data;
        String componentSeparator = meCard ? "," : ";";
        Hashtable<String, String> values = new Hashtable<String, String>();
        for (String line : body.split(meCard ? ";" : "\r?\n")) {
            int colon = line.indexOf(':');
            if (colon > 0) {
                String key = line.substring(0, colon).split(";")[0].trim().toUpperCase(Locale.ENGLISH);
                if (!values.containsKey(key)) {
                    values.put(key, line.substring(colon + 1).trim());
                }
            }
        }

        QRLeadsParsingRules rules = QRLeadsParams.gQRLeadsParsingRules;
        String record = "";
        for (int i = 0; i < rules.FieldSequence.size(); i++) {
            if (i > 0) {
                record += rules.RealFieldDelimiter;
            }
            // Codes as in QRLeadsParsingRules.PredefinedLabels
            switch (rules.FieldSequence.get(i)) {
                case "2": record += CardValue(values, "FN", null, 0); break;
                case "3": record += CardValue(values, "TITLE", null, 0); break;
                case "4": record += CardValue(values, "ORG", componentSeparator, 0); break;
                case "5": record += CardValue(values, "ADR", componentSeparator, 2); break;
                case "6": record += CardValue(values, "ADR", componentSeparator, 3); break;
                case "7": record += CardValue(values, "ADR", componentSeparator, 4); break;
                case "8": record += CardValue(values, "ADR", componentSeparator, 5); break;
                case "9": record += CardValue(values, "TEL", null, 0); break;
                case "14": record += CardValue(values, "N", componentSeparator, 1); break;
                case "15": record += CardValue(values, "N", componentSeparator, 0); break;
                case "16": record += CardValue(values, "ADR", componentSeparator, 6); break;
                case "501": record += CardValue(values, "EMAIL", null, 0); break;
            }
        }
        return record;
    }

    // The value of a card property, or one of its separated components; "" when missing
    private static String CardValue(Hashtable<String, String> values, String key, String separator, int component) {
        String value = values.get(key);
        if (value == null) {
            return "";
        }
        if (separator == null) {
            return value;
        }
        String[] components = value.split(Pattern.quote(separator), -1);
        return component < components.length ? components[component].trim() : "";
    }

    // Removes every occurrence of each char of charsToRemove
    public static String stripChars(String s, String charsToRemove) {
        for (char c : charsToRemove.toCharArray()) {
            s = s.replace(String.valueOf(c), "");
        }
        return s;
    }
    //endregion

    //region Misc
    public static String encodeURIComponent(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8")
                    .replace("+", "%20")
                    .replace("%21", "!")
                    .replace("%27", "'")
                    .replace("%28", "(")
                    .replace("%29", ")")
                    .replace("%7E", "~");
        } catch (Exception e) {
            return s;
        }
    }

    // ARGB of a color name such as "RED" or "#RRGGBB"; -1 when it does not resolve
    public static int getColorByName(String name) {
        try {
            return Color.parseColor(name);
        } catch (Exception e) {
            return -1;
        }
    }

    public static String getDeviceName() {
        return Build.MODEL.startsWith(Build.MANUFACTURER) ? Build.MODEL : Build.MANUFACTURER + " " + Build.MODEL;
    }

    public static void hideSoftKeyBoard(Activity activity) {
        View view = activity.getCurrentFocus();
        if (view == null) {
            view = activity.getWindow().getDecorView();
        }
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Reads "yyyy-MM-dd'T'HH:mm:ss" dates; anything after the seconds (fractions, zone) is
     * ignored.
     */
    public static class DateDeserializer implements JsonDeserializer<Date> {
        public DateDeserializer() {

        }

        @Override
        public Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            try {
                return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ENGLISH).parse(json.getAsString());
            } catch (ParseException e) {
                throw new JsonParseException(e);
            }
        }
    }
    //endregion
}
