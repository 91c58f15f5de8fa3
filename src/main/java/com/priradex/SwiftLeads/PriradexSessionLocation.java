/*
 * Holds one session location: its identity, display name and image URL, an auto-schedule flag with
 * two integer buffers, and a lock flag with its message. The private fields are reached only
 * through the paired getters and setters, and none of these validate. Unset strings stay null and
 * unset numbers and flags stay 0 or false. Unlike the session count class, it has no Gson
 * annotations and is not Serializable.
 */
package com.priradex.SwiftLeads;

public class PriradexSessionLocation {

    public PriradexSessionLocation() {

    }

    private String ID;
    private String Name;
    private String LocationImageUrl;
    private boolean AutoSchedule;
    private boolean Lockable;
    /**
     * No range check: zero or negative buffers are stored exactly as given.
     */
    private int AutoScheduleBuffer;
    private int AutoScheduleEndTimeBuffer;
    private String LockedMessage;


    public String getID() {
        return ID;
    }

    public void setID(String id) {
        this.ID = id;
    }

    public String getName() {
        return Name;
    }

    public void setName(String name) {
        this.Name = name;
    }

    public boolean isAutoSchedule() {
        return AutoSchedule;
    }

    public void setAutoSchedule(boolean autoSchedule) {
        this.AutoSchedule = autoSchedule;
    }

    public int getAutoScheduleBuffer() {
        return AutoScheduleBuffer;
    }

    public void setAutoScheduleBuffer(int autoScheduleBuffer) {
        this.AutoScheduleBuffer = autoScheduleBuffer;
    }

    public String getLocationImageUrl() {
        return LocationImageUrl;
    }

    public void setLocationImageUrl(String locationImageUrl) {
        this.LocationImageUrl = locationImageUrl;
    }

    public int getAutoScheduleEndTimeBuffer() {
        return AutoScheduleEndTimeBuffer;
    }

    public void setAutoScheduleEndTimeBuffer(int autoScheduleEndTimeBuffer) {
        this.AutoScheduleEndTimeBuffer = autoScheduleEndTimeBuffer;
    }

    public boolean isLockable() {
        return Lockable;
    }

    public void setLockable(boolean lockable) {
        Lockable = lockable;
    }

    public String getLockedMessage() {
        return LockedMessage;
    }

    public void setLockedMessage(String lockedMessage) {
        LockedMessage = lockedMessage;
    }
}
