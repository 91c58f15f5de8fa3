package com.priradex.SwiftLeads;

import java.util.Date;

/**
 * One lead of the device group, as listed by api/appmisc/GetPagedDeviceGroupTransactions. Filled
 * by Gson (JSON keys are the field names, dates "yyyy-MM-dd'T'HH:mm:ss"); the name fields are
 * completed from the local registration data when the server leaves them empty.
 */
public class GroupTransaction {
    public int ServerID;
    // Qualifier category id of the lead
    public int CID;
    public String BadgeID;
    public String FirstName;
    public String LastName;
    public String Company;
    public Date Timestamp;
}
