/*
 * Stores a Counter for each session under a lowercased id, and converts between the count command
 * names and modes 0 to 2 for a server exchange. A caller builds a request with FormatSeverCommand,
 * parses the reply with ParseServerResponse using the same mode, then stores or adds the result
 * with SetSessionCounter or IncrementSessionCounter. The table is created on the first write, and
 * ResetSessionCounts replaces it with an empty one.
 */
package com.priradex.SwiftLeads;

import java.util.Hashtable;

public class SessionCountReport {

    public static final String SESSION_COUNT_COMMAND = "SESSCNT";
    public static final String SESSION_COUNT_NO_DUPES_COMMAND = "SESSCNTND";
    public static final String SESSION_COUNT_NO_DUPES_TRACKING_COMMAND = "SESSCNTNDST";
    public static final int SESSION_NO_DUPES_COUNT_TYPE = 1;
    public static final int SESSION_NO_DUPES_TRACKING_COUNT_TYPE = 2;
    public static final int SESSION_COUNT_TYPE = 0;
    public static final int SESSION_COUNT_UNIQUE_COMMAND = 0;
    public static final int SESSION_COUNT_UNIQUE_ACCESS_CONTROL_COMMAND = 1;
    public static final int SESSION_COUNT_UNIQUE_ACCESS_CONTROL_ALREADY_TAGGED_COMMAND = 2;
    public static final int SESSION_COUNT_UNIQUE_ALREADY_TAGGED_COMMAND = 3;

    /**
     * The methods here always lowercase keys before using them. An entry written straight into
     * this public table skips that step, so GetSessionCounter may not find it.
     */
    public Hashtable<String,Counter> _htSessionCounts;

    public SessionCountReport(){};

    public void IncrementSessionCounter(String sessionId,Counter counter)
    {
        if(_htSessionCounts == null)
        {
            _htSessionCounts = new Hashtable<String, Counter>();
        }

        // Lowercasing makes "ABC" and "abc" the same session; a null id throws
        // NullPointerException.
        sessionId = sessionId.toLowerCase();

        Counter actualCounter = _htSessionCounts.get(sessionId);

        if(actualCounter == null)
        {
            // The first counter for a session is stored by reference, so later increments also
            // change the caller's object.
            SetSessionCounter(sessionId,counter);
        }
        else
        {
            // Both fields are added into the stored counter, e.g. a stored 5 total and 2 unique
            // plus 3 and 1 becomes 8 and 3; counter must be non-null here.
            int total = actualCounter.total + counter.total;
            int unique = actualCounter.unique + counter.unique;
            actualCounter.total = total;
            actualCounter.unique = unique;
            _htSessionCounts.put(sessionId,actualCounter);
        }

    }

    public void SetSessionCounter(String sessionId,Counter counter)
    {
        if(_htSessionCounts == null)
        {
            _htSessionCounts = new Hashtable<String, Counter>();
        }

        sessionId = sessionId.toLowerCase();
        _htSessionCounts.put(sessionId,counter);
    }

    public void ResetSessionCounts()
    {
        _htSessionCounts = new Hashtable<String, Counter>();
    }

    public static int GetCountCommandType(String command)
    {
        // Matching ignores case, so "sesscntnd" gives 1; any other command falls back to type 0,
        // and a null command throws.
        int type = SESSION_COUNT_TYPE;

        if (command.equalsIgnoreCase(SESSION_COUNT_COMMAND)) type = SESSION_COUNT_TYPE;
        else if (command.equalsIgnoreCase(SESSION_COUNT_NO_DUPES_COMMAND)) type = SESSION_NO_DUPES_COUNT_TYPE;
        else if (command.equalsIgnoreCase(SESSION_COUNT_NO_DUPES_TRACKING_COMMAND)) type = SESSION_NO_DUPES_TRACKING_COUNT_TYPE;
        return type;
    }

    public Counter GetSessionCounter(String sessionId)
    {
        Counter result = null;

        // Lowercases the id the same way the writers do, and returns null when nothing is stored.
        if(_htSessionCounts != null && _htSessionCounts.containsKey(sessionId.toLowerCase())) result = _htSessionCounts.get(sessionId.toLowerCase());

        return result;
    }

    public static String GetCountTypeCommand(int mode)
    {
        // An unknown mode such as 5 keeps the empty string, which leaves the TYPE element empty.
        String command = "";

        switch(mode)
        {
            case SESSION_COUNT_TYPE:
                command = SESSION_COUNT_COMMAND;
                break;
            case SESSION_NO_DUPES_COUNT_TYPE:
                command = SESSION_COUNT_NO_DUPES_COMMAND;
                break;
            case SESSION_NO_DUPES_TRACKING_COUNT_TYPE:
                command = SESSION_COUNT_NO_DUPES_TRACKING_COMMAND;
                break;
        }

        return command;
    }

    public static String FormatSeverCommand(int mode,int SFID,String session)
    {
        // Mode 1, SFID 12 and session "A1" give
        // <TYPE>SESSCNTND</TYPE><TXT><SFID>12</SFID><SESS>A1</SESS></TXT>; the session is inserted
        // as given, without escaping.
        return "<TYPE>"+GetCountTypeCommand(mode)+"</TYPE>" +
                "<TXT>" +
                    "<SFID>"+SFID+"</SFID>" +
                    "<SESS>"+session+"</SESS>" +
                "</TXT>";
    }

    public static Counter ParseServerResponse(int mode, String sData,QRLeadsTools ltools)
    {
        Counter counter = null;
        String cdata = ltools.ExtractTag("<TXT>","</TXT>",sData);
        switch(mode)
        {
            case SESSION_COUNT_TYPE:
                try{
                    // In plain count mode the whole TXT body is the number and unique is set to
                    // -1; text that is not an integer yields null.
                    counter = new Counter(Integer.parseInt(cdata),-1);
                }
                catch(NumberFormatException ne)
                {
                    counter = null;
                }
                break;
            case SESSION_NO_DUPES_COUNT_TYPE:
            case SESSION_NO_DUPES_TRACKING_COUNT_TYPE:
                try{
                    // Both no-dupes modes take the first value from D and the second from ND; if
                    // either fails to parse, the result is null.
                    String tdata = ltools.ExtractTag("<D>","</D>",cdata);
                    String udata = ltools.ExtractTag("<ND>","</ND>",cdata);
                    counter = new Counter(Integer.parseInt(tdata),Integer.parseInt(udata));
                }
                catch(NumberFormatException ne)
                {
                    counter = null;
                }
                break;
        }

        // A mode outside 0 to 2 skips the switch and returns null.
        return counter;
    }
}
