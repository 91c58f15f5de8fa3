/*
 * Maps numeric control ids to display strings for one language, which is recorded in Id.
 * GetControlValue looks a string up in the Langs array. GetDefaultLanguageLocalization builds a
 * full instance from the built-in table in GetDefaultLanguageControlValues.
 */
package com.priradex.SwiftLeads;

import java.util.ArrayList;
import java.util.HashMap;

public class PriradexSetupFileLocalization {
    /**
     * Language ids stored in Id; GetDefaultLanguageLocalization copies whatever id it receives
     * without checking it against these values.
     */
    public final static int LANG_ENG = 0;
    public final static int LANG_SPANISH = 1;
    public final static int LANG_FRENCH = 2;
    public final static int LANG_GERMAN = 3;
    public final static int LANG_ITALIAN = 4;

    public Lang[] Langs;
    public int Id;

    public static class Lang {
        public Lang() {

        }

        public Lang(int id, String value) {
            Id = id;
            Value = value;
        }

        public int Id;
        public String Value;
    }

    /**
     * Linear scan over Langs. It returns the first entry whose Id matches, so among duplicates the
     * earliest wins. It returns null when Langs is null or no entry matches.
     */
    public String GetControlValue(int controlId) {
        if (Langs != null) {
            for (Lang langel : Langs) {
                if (langel.Id == controlId)
                    return langel.Value;
            }
        }
        return null;
    }

    /**
     * One Lang per map entry. The array order follows the HashMap key iteration, which the map
     * does not guarantee to be sorted, so look values up by id rather than by position.
     */
    public static PriradexSetupFileLocalization GetDefaultLanguageLocalization(int languageId) {
        HashMap<Integer, String> defaultLangValues = GetDefaultLanguageControlValues(languageId);

        PriradexSetupFileLocalization retVal = new PriradexSetupFileLocalization();

        ArrayList<Lang> slist = new ArrayList<>();
        for (int controlId : defaultLangValues.keySet()) {
            slist.add(new Lang(controlId, defaultLangValues.get(controlId)));
        }

        retVal.Langs = slist.toArray(new Lang[slist.size()]);
        retVal.Id = languageId;
        return retVal;
    }

    /**
     * Returns the same English set for any languageId. Ids 13 to 15 have no entry, so
     * GetControlValue returns null for them.
     */
    public static HashMap<Integer, String> GetDefaultLanguageControlValues(int languageId) {
        HashMap<Integer, String> rValue = new HashMap<Integer, String>();

        rValue.put(0, "Save Scan");
        rValue.put(1, "Manual Entry");
        rValue.put(2, "Scan");
        rValue.put(3, "Lead List");

        rValue.put(4, "...");

        rValue.put(5, "NOTE");
        rValue.put(6, "QUALIFIERS");

        rValue.put(7, "LEAD DETAILS");
        rValue.put(8, "Grant Access");
        rValue.put(9, "Editing Transaction");

        rValue.put(10, "Properties");
        rValue.put(11, "Transactions");
        rValue.put(12, "SESSION DETAILS");

        rValue.put(16, "IN");
        rValue.put(17, "OUT");

        return rValue;
    }
}
