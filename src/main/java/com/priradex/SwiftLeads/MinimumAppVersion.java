package com.priradex.SwiftLeads;

/**
 * Minimum app version the event demands, from the <EMV> JSON. EAMMV enables the check against
 * AMV, EAHMV the one against AHV.
 */
public class MinimumAppVersion {
    private boolean EAMMV;
    private int AMV;
    private boolean EAHMV;
    private int AHV;

    public boolean isEAMMV() {
        return EAMMV;
    }

    public int getAMV() {
        return AMV;
    }

    public boolean isEAHMV() {
        return EAHMV;
    }

    public int getAHV() {
        return AHV;
    }
}
