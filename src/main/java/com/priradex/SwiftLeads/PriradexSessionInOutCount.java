/*
 * Holds the occupancy figures for one session as Gson reads them from a server push. The short
 * JSON keys map onto the public fields, and the getters and setters expose those same fields. The
 * socket service stores each instance in a shared table under its GUID.
 */
package com.priradex.SwiftLeads;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class PriradexSessionInOutCount implements Serializable {

    public PriradexSessionInOutCount() {

    }

    /**
     * The JSON keys are GUID, TSS, TSA and IN. A payload that uses other keys leaves SessionGuid
     * null and the counts at 0.
     */
    @SerializedName("GUID")
    @Expose
    public String SessionGuid;
    @SerializedName("TSS")
    @Expose
    public int TotalSessionScans;
    @SerializedName("TSA")
    @Expose
    public int TotalSessionAttendees;
    @SerializedName("IN")
    @Expose
    public int CurrentSessionOccupancy;

    public String getSessionGuid() {
        return SessionGuid;
    }

    public void setSessionGuid(String sessionGuid) {
        this.SessionGuid = sessionGuid;
    }

    public int getTotalSessionScans() {
        return TotalSessionScans;
    }

    public void setTotalSessionScans(int totalSessionScans) {
        this.TotalSessionScans = totalSessionScans;
    }

    public int getTotalSessionAttendees() {
        return TotalSessionAttendees;
    }

    public void setTotalSessionAttendees(int totalSessionAttendees) {
        this.TotalSessionAttendees = totalSessionAttendees;
    }

    public int getCurrentSessionOccupancy() {
        return CurrentSessionOccupancy;
    }

    public void setCurrentSessionOccupancy(int currentSessionOccupancy) {
        this.CurrentSessionOccupancy = currentSessionOccupancy;
    }
}
