package com.priradex.SwiftLeads;

/**
 * Capacity entry of the setup's <CP> JSON array, keyed by the session index.
 */
public class ExperientSessionCapacity {
    private int Index;

    public int getIndex() {
        return Index;
    }
}
