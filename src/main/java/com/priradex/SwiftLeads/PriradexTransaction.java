/*
 * Carries one scan capture and builds the XML payload that is sent for it. ParseFromSqlLiteRecord
 * fills an instance from a local database cursor row: it reads fixed column positions, pulls the
 * edited flag and session name out of tags in the stored capture text, and decrypts the scan data.
 * GetXmlFormattedTransaction splits that data on the shared parsing rules' field delimiter and
 * picks the lookup id, email and name fields by configured index. It then appends tags in a fixed
 * order inside SSM and DSD, followed by a version tag. Both methods read static settings in
 * QRLeadsParams and QRLeadsParsingRules, and GetXmlFormattedTransaction dereferences
 * gQRLeadsParsingRules, so that object has to exist before it runs.
 */
package com.priradex.SwiftLeads;

import android.database.Cursor;

import java.util.regex.Pattern;

import org.apache.commons.lang3.StringEscapeUtils;

//Represents a transaction decoded from a local SQLite cursor record,
//and formats it as XML for upload.
public class PriradexTransaction {
    private String _Note;
    /**
     * Written into CQ as is, without escaping.
     */
    private String _Qualifiers;
    /**
     * Sent in CI; ParseFromSqlLiteRecord does not set it, so parsed records send 0.
     */
    private int _QualifierId;
    //Whether the capture was edited.
    private boolean _Edited;
    /**
     * Delimited scan text, split into fields for the upload and escaped whole into CD.
     */
    private String _Data;
    /**
     * Only drives the O flag; ParseFromSqlLiteRecord does not set it, so parsed records send 0.
     */
    private boolean _Encrypted;
    //Local app db id, sent as UID.
    private long _AppId;
    /**
     * SrvId and Version are sent only when this is above -1; a fresh instance starts at 0, so both
     * tags go out unless it is set to -1.
     */
    private long _ServerId;
    private long _ServerVersion;
    private String _CaptureDeviceId;
    private long _CaptureDate;
    private long _ServerTimestamp;
    private String _SessionName;

    private String _InOutValue;

    private FieldModifications[] _FieldModifications;
    public String GetXmlFormattedTransaction()
    {
        String szCaptureTime = "";


        // Pattern.quote makes the delimiter literal, and limit -1 keeps trailing empty fields so
        // configured indexes stay aligned: with delimiter |, a|b|| gives four fields rather than
        // two.
        String [] fields = _Data.split(Pattern.quote(""+QRLeadsParams.gQRLeadsParsingRules.RealFieldDelimiter), -1);

        //Start Capture
        String sXMLDataUploadStr = "<SSM><DSD>";

        // <CD></CD> will be the raw scan data.
        sXMLDataUploadStr += "<CD>"+ StringEscapeUtils.escapeXml11(_Data) + "</CD>";

        // The device id goes in unescaped; ParseFromSqlLiteRecord does not set it.
        sXMLDataUploadStr += "<MN>" + _CaptureDeviceId + "</MN>";

        // <NT></NT> is the memo field ie. text entered for this scan if they
        // select to add and save text
        sXMLDataUploadStr += "<NT>" + StringEscapeUtils.escapeXml11(_Note) + "</NT>";

        //Add setup id
        sXMLDataUploadStr += "<SFID>" + _SetupFileId + "</SFID>";

        //Add Session Name
        sXMLDataUploadStr += "<SC>" + StringEscapeUtils.escapeXml11(_SessionName) + "</SC>";

        // <CQ></CQ> holds the qualifiers for this scan.
        sXMLDataUploadStr += "<CQ>" +_Qualifiers + "</CQ>";

        szCaptureTime = QRLeadsTools.FormatDateTimeForTransaction(_CaptureDate);
        sXMLDataUploadStr += "<CT>" + szCaptureTime + "</CT>";

        // Empty tag
        sXMLDataUploadStr += "<PD>" + "" + "</PD>";

        // qualifier id for this capture
        sXMLDataUploadStr += "<CI>" + _QualifierId + "</CI>";

        // <UID> is the local app id of the capture (long)
        sXMLDataUploadStr += "<UID>" + _AppId + "</UID>";

        // Empty tag
        sXMLDataUploadStr += "<X></X>";

        // Lookup id field, last name, first name
        String sForYourIDField = "";
        // A negative Uidi turns the lookup field off, and an index past the field count leaves it
        // empty rather than failing; the email and name lookups below follow the same rule with
        // static indexes.
        if (QRLeadsParams.gQRLeadsParsingRules.Uidi >= 0 && fields.length > QRLeadsParams.gQRLeadsParsingRules.Uidi) {
            sForYourIDField = fields[QRLeadsParams.gQRLeadsParsingRules.Uidi];
        }

        String email = "";
        String last = "";
        String first = "";
        if ( QRLeadsParsingRules.EmailIndex > -1 && fields.length > QRLeadsParsingRules.EmailIndex ) {
            email = fields[QRLeadsParsingRules.EmailIndex];
        }

        if ( QRLeadsParsingRules.LastNameIndex > -1 && fields.length > QRLeadsParsingRules.LastNameIndex ) {
            last = fields[QRLeadsParsingRules.LastNameIndex];
        }

        if ( QRLeadsParsingRules.FirstNameIndex > -1 && fields.length > QRLeadsParsingRules.FirstNameIndex ) {
            first = fields[QRLeadsParsingRules.FirstNameIndex];
        }

        // Sent only when an email index is configured and _EmailBlastId is not negative; with
        // blast 7, email E, first F and last L the content is 7|E|F L. A fresh instance has blast
        // id 0, so it qualifies.
        if(QRLeadsParsingRules.EmailIndex > -1 && _EmailBlastId > -1) {
            sXMLDataUploadStr += "<E>" + _EmailBlastId + "|" + StringEscapeUtils.escapeXml11(email + "|" + first + " " + last) + "</E>"; //Send lead email
        }


        // Sent whenever an email index is configured, even if the email field is empty, as
        // email|first|last.
        if (QRLeadsParsingRules.EmailIndex > -1) {
            sXMLDataUploadStr += "<M>" + StringEscapeUtils.escapeXml11(email + "|" + first + "|" + last) + "</M>";
        }

        // In/out value
        sXMLDataUploadStr += "<Z>" + (_InOutValue != null ? _InOutValue : "") + "</Z>";

        // Last passcode id and passcode
        if (QRLeadsParams.gQRLeadsParsingRules.gPasscodeId.length() > 0)
        {
            // Passcode id and passcode go in unescaped.
            sXMLDataUploadStr += "<PCI>" + QRLeadsParams.gQRLeadsParsingRules.gPasscodeId + "</PCI>";
            sXMLDataUploadStr += "<PC>" + QRLeadsParams.gQRLeadsParsingRules.gPasscode + "</PC>";
        }

        sXMLDataUploadStr += "<RG>" + QRLeadsParams.RegOnlineToken + "</RG>";
        sXMLDataUploadStr += "<ED>" + (_Edited ? "YES" : "NO" ) + "</ED>";
        sXMLDataUploadStr += "<O>" + (_Encrypted ? "1" : "0") + "</O>"; //Encrypted on mobile device

        // Y tag with lookup field; falls back to the start of the raw data,
        // which is then also used for the text index below.
        if (QRLeadsParams.UseExperientServer) {
            if (sForYourIDField.length() == 0) {
                // Falls back to at most the first 9 characters of the raw data: a 20-character
                // scan gives its first 9, and ABC gives ABC. Without the Experient server the
                // lookup field can stay empty, and XT is then empty.
                sForYourIDField = _Data.length() > 9 ? _Data.substring(0, 9) : _Data;
            }
            sXMLDataUploadStr += "<Y>" + StringEscapeUtils.escapeXml11(sForYourIDField) + "|" + QRLeadsParams.gQRLeadsParsingRules.gIniFileId + "|" + "0</Y>";
        }

        //Offline Operations
        if(_ServerId > -1) {
            sXMLDataUploadStr += "<SrvId>" + _ServerId + "</SrvId>";
            sXMLDataUploadStr += "<Version>" + _ServerVersion + "</Version>";
        }

        // Add the text index for searching
        int nLengthLimit32 = 32;
        // Caps the search text at 32 characters, so a 40-character id sends only its first 32.
        sXMLDataUploadStr += "<XT>" + StringEscapeUtils.escapeXml11(sForYourIDField.substring(0,Math.min(nLengthLimit32,sForYourIDField.length()))) + "</XT>";

        // Close Out String
        sXMLDataUploadStr += "</DSD></SSM>";

        // The version tag sits after the closing SSM tag, outside the capture element.
        sXMLDataUploadStr += "<SVER>2</SVER>";

        return sXMLDataUploadStr;
    }

    /**
     * Cursor columns: 0 app id, 1 tagged capture text, 4 note, 5 qualifiers, 6 capture date, 7
     * encrypted data, 8 group-lead flag, 9 server id, 10 server version.
     */
    public static PriradexTransaction ParseFromSqlLiteRecord(Cursor cursor)
    {
        PriradexTransaction toRet = new PriradexTransaction();
        String captureFields = cursor.getString(1);

        // getInt reads the id as an int, which is then widened to the long field.
        toRet.set_AppId(cursor.getInt(0));

        toRet.set_Note(cursor.getString(4));
        toRet.set_Qualifiers(cursor.getString(5));

        String sEdited="";
        sEdited = QRLeadsTools._ExtractTag("<ED>", "</ED>", captureFields);
        //Pull Edited tag
        toRet.set_Edited(sEdited.equals("YES"));
        toRet.set_ServerId(cursor.getInt(9));
        toRet.set_ServerVersion(cursor.getLong(10));
        // Inverted: a stored 0 means group lead and any other value means not.
        toRet.set_GroupLead(cursor.getInt(8) == 0);
        String sSessionName="";
        sSessionName = QRLeadsTools._ExtractTag("<SC>", "</SC>", captureFields);
        //Pull Session Name Tag
        toRet.set_SessionName(sSessionName);

        toRet.set_CaptureDate(cursor.getLong(6));
        try {
            // The decryption key text combines ShowGUID with a fixed suffix, so the result depends
            // on the show loaded at the time.
            toRet.set_Data(AESCrypt.decryptIv(QRLeadsParams.ShowGUID + "*AddSaltHere*",  cursor.getString(7)));
        }
        catch(Exception ex)
        {
            // Any decryption failure leaves empty data; the upload then has no fields, and the
            // lookup fallback is empty too.
            ex.printStackTrace();
            // As the sender does, a record whose data fails to decrypt gets empty capture data
            toRet.set_Data("");
        }

        return toRet;
    }

    public String get_InOutValue() {
        return _InOutValue;
    }

    public void set_InOutValue(String _InOutValue) {
        this._InOutValue = _InOutValue;
    }


    /**
     * Decides whether GetXmlFormattedTransaction writes the E tag; -1 suppresses it.
     */
    private int _EmailBlastId;

    public int get_EmailBlastId() {
        return _EmailBlastId;
    }

    public void set_EmailBlastId(int _EmailBlastId) {
        this._EmailBlastId = _EmailBlastId;
    }

    /**
     * Set from cursor column 8 but not written into the XML.
     */
    private boolean _GroupLead;

    public boolean is_GroupLead() {
        return _GroupLead;
    }

    public void set_GroupLead(boolean _GroupLead) {
        this._GroupLead = _GroupLead;
    }

    /**
     * Sent as SFID; ParseFromSqlLiteRecord leaves it at 0.
     */
    private long _SetupFileId;

    public long get_SetupFileId() {
        return _SetupFileId;
    }

    public void set_SetupFileId(long _SetupFileId) {
        this._SetupFileId = _SetupFileId;
    }

    public boolean is_Edited() {
        return _Edited;
    }

    public void set_Edited(boolean _Edited) {
        this._Edited = _Edited;
    }

    public long get_AppId() {
        return _AppId;
    }

    public void set_AppId(long _AppId) {
        this._AppId = _AppId;
    }

    public long get_ServerId() {
        return _ServerId;
    }

    public void set_ServerId(long _ServerId) {
        this._ServerId = _ServerId;
    }

    public long get_ServerVersion() {
        return _ServerVersion;
    }

    public void set_ServerVersion(long _ServerVersion) {
        this._ServerVersion = _ServerVersion;
    }

    public String get_CaptureDeviceId() {
        return _CaptureDeviceId;
    }

    public void set_CaptureDeviceId(String _CaptureDeviceId) {
        this._CaptureDeviceId = _CaptureDeviceId;
    }

    public long get_CaptureDate() {
        return _CaptureDate;
    }

    public void set_CaptureDate(long _CaptureDate) {
        this._CaptureDate = _CaptureDate;
    }

    public long get_ServerTimestamp() {
        return _ServerTimestamp;
    }

    public void set_ServerTimestamp(long _ServerTimestamp) {
        this._ServerTimestamp = _ServerTimestamp;
    }

    public String get_Data() {
        return _Data;
    }

    public void set_Data(String _Data) {
        this._Data = _Data;
    }

    public String get_SessionName() {
        return _SessionName;
    }

    public void set_SessionName(String _SessionName) {
        this._SessionName = _SessionName;
    }

    public String get_Note() {
        return _Note;
    }

    public void set_Note(String _Note) {
        this._Note = _Note;
    }

    public String get_Qualifiers() {
        return _Qualifiers;
    }

    public void set_Qualifiers(String _Qualifiers) {
        this._Qualifiers = _Qualifiers;
    }
    private String _SubQuestionsMap;
    public String get_SubQuestionsMap() {
        return _SubQuestionsMap;
    }

    public void set_SubQuestionsMap(String _SubQuestionsMap) {
        this._SubQuestionsMap = _SubQuestionsMap;
    }

    public int get_QualifierId() {
        return _QualifierId;
    }

    public void set_QualifierId(int _QualifierId) {
        this._QualifierId = _QualifierId;
    }

    public boolean is_Encrypted() {
        return _Encrypted;
    }

    public void set_Encrypted(boolean _Encrypted) {
        this._Encrypted = _Encrypted;
    }

    public FieldModifications[] get_FieldModifications() {
        return _FieldModifications;
    }

    public void set_FieldModifications(FieldModifications[] _FieldModifications) {
        this._FieldModifications = _FieldModifications;
    }

    /**
     * Pairs an int code with a string value; the no-argument constructor leaves Code at 0 and
     * Value null.
     */
    public static class FieldModifications
    {
        public FieldModifications(int code, String value)
        {
            Code = code;
            Value = value;
        }

        public FieldModifications()
        {

        }
        public int Code;
        public String Value;
    }
}
