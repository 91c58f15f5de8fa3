/*
 * Holds one session's setup data and decides which of its access-control rules applies to a
 * captured record. GetMatchingRule sorts a copy of the rules by Order_Index and returns the first
 * rule whose conditions all pass. IsConditionMet checks each condition against the captured
 * fields, an attendance count from the caller, and the session's own id, GUID, capacity,
 * enrollment, custom values and start time. Field conditions go through FieldHas, which finds the
 * field's position through the shared parsing rules and compares case-insensitively, optionally on
 * each delimited part. The two enums carry explicit numeric codes, which Gson maps to and from the
 * numeric strings in SerializedName.
 */
package com.priradex.SwiftLeads;

import com.google.gson.annotations.SerializedName;

import java.util.Arrays;
import java.util.Date;
import java.util.regex.Pattern;

public class PriradexSetupSession {

    /**
     * Codes come from the constructor argument, not the declaration position, so 9 and 10 sitting
     * out of sequence changes no code.
     */
    public static enum ConditionType
    {
        @SerializedName("0")  FieldEquals(0),
        @SerializedName("1")FieldDoesNotEqual(1),
        @SerializedName("2")FieldContains(2),
        @SerializedName("3")FieldDoesNotContain(3),
        @SerializedName("9")FieldContainsSessionCustom(9),
        @SerializedName("4")SessionBeginsInLessThan(4),
        @SerializedName("5")SessionBeginsInGreaterThan(5),
        @SerializedName("6")SessionCapacityNotReached(6),
        @SerializedName("10")SessionCapacityReached(10),
        @SerializedName("7")RegisteredForSession(7),
        @SerializedName("8")NotRegistredForSession(8),
        @SerializedName("11")MaximumEnrollmentNotMet(11),
        @SerializedName("12")MaximumEnrollmentMet(12),
        @SerializedName("13")SessionHasCustomValue(13),
        @SerializedName("14")CurrentTimeIsBetween(14),
        @SerializedName("15")FieldStartsWith(15),
        @SerializedName("16")FieldDoesNotStartWith(16),
        ;

        private final int value;
        private ConditionType(int value) {
            this.value = value;
        }
        public int getValue() {
            return value;
        }
        /**
         * Scans the constants in order; a code with no constant, such as 99, yields FieldEquals
         * rather than null, so an unknown code cannot be told apart from 0.
         */
        public static ConditionType getEnum(int code) {
            for (ConditionType type : ConditionType.values() ) {
                if (type.getValue() == code) {
                    return type;
                }
            }

            return FieldEquals;
        }

    }

    public enum AccessControlState
    {
        @SerializedName("0")  Denied(0),
        @SerializedName("1")Granted(1);
        private final int value;
        private AccessControlState(int value) {
            this.value = value;
        }
        public int getValue() {
            return value;
        }
        /**
         * Same lookup as ConditionType.getEnum; any code other than 0 or 1 yields Denied.
         */
        public static AccessControlState getEnum(int code) {
            for (AccessControlState state : AccessControlState.values() ) {
                if (state.getValue() == code) {
                    return state;
                }
            }

            return Denied;
        }

    }

    /**
     * A non-static inner class, so creating one with new needs an enclosing PriradexSetupSession.
     * BetweenStart and BetweenEnd are inclusive bounds for CurrentTimeIsBetween, and Minutes
     * serves both begin-time conditions.
     */
    public class SessionAccessControlCondition
    {
        public int ID;
        public String Name;
        public ConditionType _ConditionType;
        public int FieldCode;
        public boolean SplitField;
        /**
         * Read only when SplitField is true, and quoted before splitting, so a character such as .
         * or | separates parts literally.
         */
        public String FieldDelimitter;
        public String Value;
        public int Minutes;
        public Date BetweenStart;
        public Date BetweenEnd;
    }

    public class SessionAccessControlRule
    {
        public int ID;
        public String Name;
        public String Message;
        public String ColorHex;
        public int IconId;
        public AccessControlState RuleTrueResult;
        /**
         * Sort key in GetMatchingRule; Arrays.sort on objects is stable, so rules with equal
         * values keep their array order.
         */
        public int Order_Index;
        public SessionAccessControlCondition[] Conditions;
    }

    public int _Id;

    public int get_Id() {
        return _Id;
    }

    public void set_Id(int _Id) {
        this._Id = _Id;
    }

    public String _Guid;

    public String get_Guid() {
        return _Guid;
    }

    public void set_Guid(String _Guid) {
        this._Guid = _Guid;
    }

    public String _Name;



    public String get_Name() {
        return _Name;
    }

    public void set_Name(String _Name) {
        this._Name = _Name;
    }

    public int _Index;

    public int get_Index() {
        return _Index;
    }

    public void set_Index(int _Index) {
        this._Index = _Index;
    }

    public int _Capacity;

    public int get_Capacity() {
        return _Capacity;
    }

    public void set_Capacity(int _Capacity) {
        this._Capacity = _Capacity;
    }

    public Date _Start;

    public Date get_Start() {
        return _Start;
    }

    public void set_Start(Date _Start) {
        this._Start = _Start;
    }

    public Date _End;

    public Date get_End() {
        return _End;
    }

    public void set_End(Date _End) {
        this._End = _End;
    }

    public String _Location;

    public String get_Location() {
        return _Location;
    }

    public void set_Location(String _Location) {
        this._Location = _Location;
    }

    public double _Credits;

    public double get_Credits() {
        return _Credits;
    }

    public void set_Credits(double _Credits) {
        this._Credits = _Credits;
    }

    /**
     * Has no accessor. The MaximumEnrollment conditions compare it with _Capacity, while the
     * capacity conditions use the caller's attendance instead.
     */
    public int _CurrentEnrollment;

    /**
     * SessionHasCustomValue needs exact, case-sensitive equality, while FieldContainsSessionCustom
     * does case-insensitive containment; a null array makes both false.
     */
    public String [] _Customs;

    public String[] get_Customs() {
        return _Customs;
    }

    public void set_Customs(String[] _Customs) {
        this._Customs = _Customs;
    }

    public SessionAccessControlRule[] _AccessControlRules;

    public SessionAccessControlRule[] get_AccessControlRules() {
        return _AccessControlRules;
    }

    public void set_AccessControlRules(SessionAccessControlRule[] _AccessControlRules) {
        this._AccessControlRules = _AccessControlRules;
    }

    public Date _Start_UTC;

    public Date get_Start_UTC() {
        return _Start_UTC;
    }

    public void set_Start_UTC(Date _Start_UTC) {
        this._Start_UTC = _Start_UTC;
    }

    public Date _End_UTC;

    public Date get_End_UTC() {
        return _End_UTC;
    }

    public void set_End_UTC(Date _End_UTC) {
        this._End_UTC = _End_UTC;
    }

    public String _LocationId;

    public String get_LocationId() {
        return _LocationId;
    }

    public void set_LocationId(String _LocationId) {
        this._LocationId = _LocationId;
    }

    public PriradexSetupSession() {

    }

    /**
     * The first of the rules, in Order_Index order, whose conditions all hold for the captured
     * fields (a rule without conditions always holds); null when none holds. attendance is the
     * number of attendees the session counts so far, for the capacity conditions.
     */
    public SessionAccessControlRule GetMatchingRule(SessionAccessControlRule[] rules, String[] fields, int attendance) {
        // Sorting a clone leaves the caller's array order untouched; the clone is shallow, so the
        // rule objects are shared.
        SessionAccessControlRule[] ordered = rules.clone();
        Arrays.sort(ordered, (a, b) -> Integer.compare(a.Order_Index, b.Order_Index));
        for (SessionAccessControlRule rule : ordered) {
            boolean holds = true;
            // Conditions are combined with AND in array order; the holds test in the loop header
            // stops at the first false one, so later conditions are not evaluated.
            for (int i = 0; holds && rule.Conditions != null && i < rule.Conditions.length; i++)
                holds = IsConditionMet(rule.Conditions[i], fields, attendance);
            if (holds)
                return rule;
        }
        return null;
    }

    // Times are taken from the UTC start when the session has one, as the auto-schedule does.
    public boolean IsConditionMet(SessionAccessControlCondition c, String[] fields, int attendance) {
        Date start = _Start_UTC != null ? _Start_UTC : _Start;
        // Whole minutes truncated toward zero: a start 90 seconds ahead gives 1, one 30 seconds
        // past gives 0, and one 90 seconds past gives -1.
        long minutesToStart = start == null ? 0 : (start.getTime() - System.currentTimeMillis()) / 60000;
        Date now = new Date();
        switch (c._ConditionType) {
            case FieldEquals: return FieldHas(c, fields, c.Value, 0);
            // A negated field condition holds whenever FieldHas is false, which includes an
            // unknown field code, a field index past the captured fields, or a null Value.
            case FieldDoesNotEqual: return !FieldHas(c, fields, c.Value, 0);
            case FieldContains: return FieldHas(c, fields, c.Value, 1);
            case FieldDoesNotContain: return !FieldHas(c, fields, c.Value, 1);
            case FieldStartsWith: return FieldHas(c, fields, c.Value, 2);
            case FieldDoesNotStartWith: return !FieldHas(c, fields, c.Value, 2);
            case FieldContainsSessionCustom:
                // True as soon as the field contains any one custom value; with customs A and B
                // and a field of xbz, B matches after lowercasing.
                for (int i = 0; _Customs != null && i < _Customs.length; i++) {
                    if (FieldHas(c, fields, _Customs[i], 1))
                        return true;
                }
                return false;
            case SessionHasCustomValue: return _Customs != null && Arrays.asList(_Customs).contains(c.Value);
            // With Minutes 10, a start 9.5 minutes away gives 9, so LessThan holds and GreaterThan
            // does not; a null start makes both false.
            case SessionBeginsInLessThan: return start != null && minutesToStart < c.Minutes;
            case SessionBeginsInGreaterThan: return start != null && minutesToStart > c.Minutes;
            // With _Capacity 50, attendance 49 counts as not reached and 50 as reached.
            case SessionCapacityNotReached: return attendance < _Capacity;
            case SessionCapacityReached: return attendance >= _Capacity;
            // The registration field lists the sessions by id or GUID.
            case RegisteredForSession: return FieldHas(c, fields, "" + _Id, 0) || FieldHas(c, fields, _Guid, 0);
            // Holds only if neither the id nor the GUID is found; a null _Guid never matches,
            // because FieldHas returns false for a null value.
            case NotRegistredForSession: return !FieldHas(c, fields, "" + _Id, 0) && !FieldHas(c, fields, _Guid, 0);
            case MaximumEnrollmentNotMet: return _CurrentEnrollment < _Capacity;
            case MaximumEnrollmentMet: return _CurrentEnrollment >= _Capacity;
            // A current time exactly equal to either bound passes; a missing bound makes the
            // condition false.
            case CurrentTimeIsBetween: return c.BetweenStart != null && c.BetweenEnd != null && !now.before(c.BetweenStart) && !now.after(c.BetweenEnd);
        }
        // The switch covers all 17 constants but has no default, so Java still requires a return
        // here.
        return false;
    }

    /**
     * Whether the condition's field (each part of it, split by its delimiter, with SplitField)
     * equals (0), contains (1) or starts with (2) the value, ignoring case.
     */
    private static boolean FieldHas(SessionAccessControlCondition c, String[] fields, String value, int match) {
        // Resolves FieldCode to a setup field, whose index selects the entry in fields.
        PriradexSetupFileField field = QRLeadsParams.gQRLeadsParsingRules.GetSetupFieldByCode(c.FieldCode);
        if (value == null || field == null || field.getIndex() >= fields.length)
            return false;
        String text = fields[field.getIndex()];
        String v = value.toLowerCase();
        // Limit -1 keeps empty trailing parts. With delimiter ;, text A; B ;C and value b,
        // equality matches the part that trims to b.
        for (String part : c.SplitField ? text.split(Pattern.quote(c.FieldDelimitter), -1) : new String[]{text}) {
            part = part.trim().toLowerCase();
            // Only the parts are trimmed, not the value, so a value ending in a space never equals
            // a part; any match code other than 0 or 1 means starts-with.
            if (match == 0 ? part.equals(v) : match == 1 ? part.contains(v) : part.startsWith(v))
                return true;
        }
        return false;
    }

    /**
     * _Start_UTC stays null, so the begin-time conditions use beginsAt; _Id, _Guid and _Customs
     * keep their defaults.
     */
    public PriradexSetupSession(String name, int index, int capacity, Date beginsAt, Date endsAt, String location, double credits)
    {
        _Name = name;
        _Index = index;
        _Capacity = capacity;
        _Start = beginsAt;
        _End = endsAt;
        _Location = location;
        _Credits = credits;
    }

}
