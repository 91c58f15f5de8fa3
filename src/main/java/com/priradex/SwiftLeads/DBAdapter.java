/*
 * Keeps an app's leads and related data in one SQLite database with eight tables: leads, a local
 * registration list, GCM commands, tickets, already-tagged badges, events, registrant images and
 * qualifier categories. Every DBAdapter shares one SQLiteOpenHelper. open() fetches the writable
 * database into db, every method then runs against that single connection, and closeInstance
 * closes it for all adapters at once. A lead is inserted with a SentState, marked in transit while
 * being sent, and then marked sent, pending, failed or ready again. The count and cursor queries
 * select rows by those states within one setup id. Lead contents, modifications, tickets, tagged
 * badges, event settings and qualifier data pass through AESCrypt before storage, and lookups on
 * the ticket, tagged-badge and lead-hash columns apply the same transformation to the search value
 * before comparing.
 */
package com.priradex.SwiftLeads;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.google.gson.Gson;

import java.security.GeneralSecurityException;
import java.util.TreeSet;
import java.util.regex.Pattern;

public class DBAdapter {
    /**
     * Several tables reuse the same column names: this key, KEY_LOCALDB_ID, KEY_TICKET_ID and the
     * other Id keys are all "Id". That is why KEY_ID can be used for any table, as getEventsList
     * does for EventsTable.
     */
    public static final String KEY_ID = "Id";
    public static final String KEY_DATA = "Data";
    public static final String KEY_LEAD_DATA = "LeadData";
    public static final String KEY_LEAD_BADGE_ID = "LeadBadgeId";
    public static final String KEY_ORIGINAL_CAPTURE_DATA_VALUE = "OriginalCaptureData";
    public static final String KEY_IS_GROUP_LEAD = "IsGroupLead";
    public static final String KEY_MODIFICATIONS = "Modifications";
    public static final String KEY_LEAD_DATA_HASH = "LeadDataHash";
    public static final String KEY_SERVER_ID = "ServerId";
    public static final String KEY_SERVER_VERSION = "ServerRowVersion";
    public static final String KEY_ACCESS_CONTROL_RESULT = "AccessControlResult";
    public static final String KEY_ALREADY_TAGGED_FIELD_VALUE = "AlreadyTaggedFieldValue";
    public static final String KEY_SETUPID = "SetupId";
    public static final String KEY_SENTSTATE = "SentState";
    public static final String KEY_NOTE = "Note";
    public static final String KEY_CQ = "CQ";
    public static final String KEY_ENTRY_DATE = "EntryDate";
    public static final String KEY_BACKUPSTATE = "BackedUpState";
    /**
     * Written as 0 by updateRecordE and left at the column default of 0 by insertRecordEncrypt; no
     * method in this class writes any other value.
     */
    public static final String KEY_ENCRYPTED = "EncryptedData";
    //Local DB table keys
    public static final String KEY_LOCALDB_ID = "Id";
    public static final String KEY_LOCALDB_RECORD = "Data";
    public static final String KEY_LOCALDB_BADGE_ID = "TagId";
    public static final String KEY_LOCALDB_SFID = "SetupId";
    /**
     * Names the same TagId column of LocalDb as KEY_LOCALDB_BADGE_ID.
     */
    public static final String KEY_TAGID = "TagId";
    //Tickets table keys
    public static final String KEY_TICKET_ID = "Id";
    public static final String KEY_TICKET_TICKET = "Data";
    public static final String KEY_TICKET_USES = "Uses";
    public static final String KEY_TICKET_SETUPID = "SetupId";
    public static final String KEY_TICKET_SESSION = "Session";
    //Already Taged table keys
    public static final String KEY_ALREADY_TAGGED_ID = "Id";
    public static final String KEY_ALREADY_TAGGED_BADGE_ID = "BadgeId";
    public static final String KEY_ALREADY_TAGGED_SETUPID = "SetupId";
    public static final String KEY_ALREADY_TAGGED_SESSION = "Session";
    //Registration Images keys
    public static final String KEY_REG_IMAGES_ID = "Id";
    public static final String KEY_REG_IMAGES_SFID = "SetupId";
    public static final String KEY_REG_IMAGES_REFERENCE_ID = "ReferenceId";
    //Events table keys
    public static final String KEY_EVENTS_ID = "Id";
    public static final String KEY_EVENTS_CONFIGURATION = "Configuration";
    public static final String KEY_EVENTS_NAME = "Name";
    public static final String KEY_EVENTS_SETUP_ID = "SetupId";
    public static final String KEY_EVENTS_START = "Start";
    public static final String KEY_EVENTS_END = "End";
    public static final String KEY_EVENTS_STATE = "State";
    public static final String KEY_EVENTS_SHOW_GUID = "GUID";
    public static final String KEY_EVENTS_LICENSE_CODE = "Code";
    public static final String KEY_EVENTS_ICON_FILE_NAME = "IconFileName";
    //Qualifiers table keys
    public static final String KEY_QUALIFIERS_ID = "Id";
    public static final String KEY_QUALIFIERS_SFID = "SetupId";
    public static final String KEY_QUALIFIERS_QUAL_ID = "QualifierCategoryId";
    public static final String KEY_QUALIFIERS_DATA = "Data";
    //GCM keys
    public static final String KEY_GCM_ID = "Id";
    public static final String KEY_GCM_DATA = "Data";
    public static final String KEY_GCM_CALLBACK_ID = "CallBackId";
    public static final String KEY_GCM_COMMAND = "Command";
    public static final String KEY_GCM_EXECUTED = "Executed";
    public static final String DATABASE_LEADS = "LeadsDB";
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade on existing databases. onUpgrade's
     * branches for versions below 22, for 22 and for 23 assume that 24 is the current schema, so a
     * new column needs a new branch there as well as an entry in the matching create statement.
     */
    public static final int DATABASE_VERSION = 24;
    public static final String DATABASE_LEADS_TABLE = "LeadsTable";
    /**
     * Columns marked not null without a default (Data, LeadDataHash, Note, CQ, LeadData,
     * AlreadyTaggedFieldValue) must be given on every insert, or the insert fails its constraint.
     * insertRecordEncrypt fills Note, CQ and AlreadyTaggedFieldValue with empty strings to meet
     * this. ServerId and ServerRowVersion default to -1, the same value the update methods treat
     * as "leave unchanged".
     */
    public static final String DATABASE_CREATE_LEADS =
            "create table if not exists " + DATABASE_LEADS_TABLE + " (" +
                    KEY_ID + " integer primary key autoincrement, " +
                    KEY_DATA + " NVARCHAR not null, " +
                    KEY_SETUPID + " integer, " +
                    KEY_LEAD_DATA_HASH + " NVARCHAR not null, " +
                    KEY_IS_GROUP_LEAD + " integer default 0, " +
                    KEY_SERVER_ID + " integer default -1, " +
                    KEY_SERVER_VERSION + " integer default -1, " +
                    KEY_SENTSTATE + " integer, " +
                    KEY_NOTE + " NVARCHAR not null, " +
                    KEY_CQ + " NVARCHAR not null, " +
                    KEY_ENTRY_DATE + " integer, " +
                    KEY_BACKUPSTATE + " integer default 0, " +
                    KEY_LEAD_DATA + " NVARCHAR not null, " +
                    KEY_LEAD_BADGE_ID + " NVARCHAR default null, " +
                    KEY_MODIFICATIONS + " NVARCHAR, " +
                    KEY_ACCESS_CONTROL_RESULT + " integer default 0, " +
                    KEY_ALREADY_TAGGED_FIELD_VALUE + " NVARCHAR not null, " +
                    KEY_ORIGINAL_CAPTURE_DATA_VALUE + " NVARCHAR, " +
                    KEY_ENCRYPTED + " INTEGER DEFAULT 0)";
    public static final String DATABASE_LOCALDB_TABLE = "LocalDb";
    /**
     * Holds registration records keyed by the tag id exactly as the caller gave it, with no
     * encryption. The same tag id can appear in several rows, and getRegistrationTag picks the one
     * with the highest Id.
     */
    public static final String DATABASE_CREATE_LOCAL_DB =
            "create table if not exists " + DATABASE_LOCALDB_TABLE + " (" +
                    KEY_LOCALDB_ID + " integer primary key autoincrement, " +
                    KEY_LOCALDB_RECORD + " NVARCHAR not null, " +
                    KEY_LOCALDB_BADGE_ID + " NVARCHAR not null, " +
                    KEY_LOCALDB_SFID + " integer)";
    public static final String DATABASE_GCM_TABLE = "GcmCommands";
    /**
     * Executed starts at 0 and is set to 1 by markGcmCommandAsExecutred; getNextGcmCommand reads
     * only rows still at 0.
     */
    public static final String DATABASE_CREATE_GCM_COMMANDS =
            "create table if not exists " + DATABASE_GCM_TABLE + " (" +
                    KEY_GCM_ID + " integer primary key autoincrement, " +
                    KEY_GCM_DATA + " NVARCHAR not null, " +
                    KEY_GCM_CALLBACK_ID + " integer not null, " +
                    KEY_GCM_COMMAND + " integer not null, " +
                    KEY_GCM_EXECUTED + " integer default 0)";
    public static final String DATABASE_TICKET_TABLE = "TicketsDb";
    /**
     * Data holds the ticket value as AESCrypt.encrypt output keyed by ShowGUID followed by the
     * setup id. Session is optional, and a null session passed to the lookups matches a row of any
     * session.
     */
    public static final String DATABASE_CREATE_TICKETS =
            "create table if not exists " + DATABASE_TICKET_TABLE + " (" +
                    KEY_TICKET_ID + " integer primary key autoincrement, " +
                    KEY_TICKET_TICKET + " NVARCHAR not null, " +
                    KEY_TICKET_USES + " integer not null, " +
                    KEY_TICKET_SETUPID + " integer not null, " +
                    KEY_TICKET_SESSION + " NVARCHAR)";
    public static final String DATABASE_ALREADY_TAGGED_TABLE = "AlreadyTaggedTable";
    /**
     * BadgeId is stored in the same encrypted form as ticket Data, so an entry is found only by
     * applying that transformation again to the plain badge id.
     */
    public static final String DATABASE_CREATE_ALREADY_TAGGED =
            "create table if not exists " + DATABASE_ALREADY_TAGGED_TABLE + " (" +
                    KEY_ALREADY_TAGGED_ID + " integer primary key autoincrement, " +
                    KEY_ALREADY_TAGGED_BADGE_ID + " NVARCHAR not null, " +
                    KEY_ALREADY_TAGGED_SETUPID + " integer not null, " +
                    KEY_ALREADY_TAGGED_SESSION + " NVARCHAR)";
    public static final String DATABASE_EVENTS_TABLE = "EventsTable";
    /**
     * Configuration, State and Code are stored encrypted with a key that includes the show GUID.
     * Name, Start, End and GUID are stored as given, and getEventsList reads only plain columns.
     */
    public static final String DATABASE_CREATE_EVENTS =
            "create table if not exists " + DATABASE_EVENTS_TABLE + " (" +
                    KEY_EVENTS_ID + " integer primary key autoincrement, " +
                    KEY_EVENTS_CONFIGURATION + " NVARCHAR not null, " +
                    KEY_EVENTS_SETUP_ID + " integer not null, " +
                    KEY_EVENTS_NAME + " NVARCHAR not null, " +
                    KEY_EVENTS_STATE + " NVARCHAR, " +
                    KEY_EVENTS_LICENSE_CODE + " NVARCHAR, " +
                    KEY_EVENTS_SHOW_GUID + " NVARCHAR, " +
                    KEY_EVENTS_ICON_FILE_NAME + " NVARCHAR, " +
                    KEY_EVENTS_START + " integer default 0, " +
                    KEY_EVENTS_END + " integer default 0)";
    public static final String DATABASE_REG_IMAGES_TABLE = "RegImages";
    public static final String DATABASE_CREATE_REG_IMAGES =
            "create table if not exists " + DATABASE_REG_IMAGES_TABLE + " (" +
                    KEY_REG_IMAGES_ID + " integer primary key autoincrement, " +
                    KEY_REG_IMAGES_REFERENCE_ID + " NVARCHAR not null, " +
                    KEY_REG_IMAGES_SFID + " integer)";
    public static final String DATABASE_QUALIFIERS_TABLE = "QualifierTable";
    /**
     * The schema does not make rows unique per SetupId and QualifierCategoryId. Rows written
     * through insertQualifierCategory are still unique, because it deletes the old row before
     * inserting.
     */
    public static final String DATABASE_CREATE_QUALIFIERS =
            "create table if not exists " + DATABASE_QUALIFIERS_TABLE + " (" +
                    KEY_QUALIFIERS_ID + " integer primary key autoincrement, " +
                    KEY_QUALIFIERS_DATA + " NVARCHAR not null, " +
                    KEY_QUALIFIERS_SFID + " integer not null, " +
                    KEY_QUALIFIERS_QUAL_ID + " integer not null)";
    private final Context context;
    /**
     * Shared helper from DatabaseHelper.getInstance; every adapter in the process holds the same
     * object.
     */
    private DatabaseHelper DBHelper;
    /**
     * Null until open() is called. Every query and update method dereferences it, so open() must
     * come first.
     */
    private SQLiteDatabase db;

    public DBAdapter(Context ctx) {
        this.context = ctx;
        // getInstance keeps only the application context, so passing an Activity here does not
        // hold that Activity in the static instance.
        DBHelper = DatabaseHelper.getInstance(ctx);
    }

    public DBAdapter open() throws SQLException {
        // On the first call getWritableDatabase creates the file and runs onCreate, or runs
        // onUpgrade when the stored version is below DATABASE_VERSION; later calls return the same
        // open database.
        db = DBHelper.getWritableDatabase();
        return this;
    }

    /**
     * Closes nothing: the connection belongs to the shared helper and stays open for other
     * adapters until closeInstance is called.
     */
    public void close() {
    }

    public void closeInstance() {
        // Closes the database for every adapter at once, since they all share it. mInstance is
        // kept, so a later open() on any adapter asks the same helper again, and SQLiteOpenHelper
        // reopens the database.
        DBHelper.CloseInstance();
    }

    private static class DatabaseHelper extends SQLiteOpenHelper {

        /**
         * One helper for the whole process, created lazily by getInstance and never reset to null.
         */
        private static DatabaseHelper mInstance = null;


        public DatabaseHelper(Context context) {
            super(context, DATABASE_LEADS, null, DATABASE_VERSION);
        }

        public static DatabaseHelper getInstance(Context ctx) {

            // Creates the helper only on the first call; later calls ignore ctx and return the
            // existing one.
            if (mInstance == null) {
                mInstance = new DatabaseHelper(ctx.getApplicationContext());
            }
            return mInstance;
        }

        public void CloseInstance() {

            if (mInstance != null) {
                super.close();
            }
        }

        /**
         * Runs each create statement in its own try block, so a failure in one table is printed
         * and the remaining tables are still created. Every statement uses "if not exists", so
         * onUpgrade can call this again after altering tables without touching the tables that
         * already exist.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {

            try {
                db.execSQL(DATABASE_CREATE_LEADS);
            } catch (SQLException e) {
                e.printStackTrace();
            }
            try {
                db.execSQL(DATABASE_CREATE_LOCAL_DB);
            } catch (SQLException e) {
                e.printStackTrace();
            }
            try {
                db.execSQL(DATABASE_CREATE_GCM_COMMANDS);
            } catch (SQLException e) {
                e.printStackTrace();
            }
            try {
                db.execSQL(DATABASE_CREATE_TICKETS);
            } catch (SQLException e) {
                e.printStackTrace();
            }
            try {
                db.execSQL(DATABASE_CREATE_ALREADY_TAGGED);
            } catch (SQLException e) {
                e.printStackTrace();
            }
            try {
                db.execSQL(DATABASE_CREATE_EVENTS);
            } catch (SQLException e) {
                e.printStackTrace();
            }
            try {
                db.execSQL(DATABASE_CREATE_REG_IMAGES);
            } catch (SQLException e) {
                e.printStackTrace();
            }
            try {
                db.execSQL(DATABASE_CREATE_QUALIFIERS);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }

        /**
         * Exceptions from the drop or alter statements are printed and swallowed. A failed ALTER
         * therefore still lets onCreate run, and SQLiteOpenHelper records the new version anyway.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion,
                              int newVersion) {
            // Any stored version below 22 has all eight tables dropped, discarding every lead,
            // ticket and event; the onCreate call at the end rebuilds them empty.
            if (oldVersion < 22) {
                try {
                    db.execSQL("DROP TABLE IF EXISTS " + DATABASE_LEADS_TABLE);
                    db.execSQL("DROP TABLE IF EXISTS " + DATABASE_LOCALDB_TABLE);
                    db.execSQL("DROP TABLE IF EXISTS " + DATABASE_GCM_TABLE);
                    db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TICKET_TABLE);
                    db.execSQL("DROP TABLE IF EXISTS " + DATABASE_ALREADY_TAGGED_TABLE);
                    db.execSQL("DROP TABLE IF EXISTS " + DATABASE_EVENTS_TABLE);
                    db.execSQL("DROP TABLE IF EXISTS " + DATABASE_REG_IMAGES_TABLE);
                    db.execSQL("DROP TABLE IF EXISTS " + DATABASE_QUALIFIERS_TABLE);
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            } else {
                try {
                    // From version 22 this branch adds both columns and the equality check below
                    // is false. From 23 only the check below runs. Either way EncryptedData is
                    // added exactly once.
                    if(oldVersion < 23) {
                        db.execSQL("ALTER TABLE " + DATABASE_LEADS_TABLE + " ADD COLUMN "
                                + KEY_ORIGINAL_CAPTURE_DATA_VALUE + " NVARCHAR");
                        db.execSQL("ALTER TABLE " + DATABASE_LEADS_TABLE + " ADD COLUMN "
                                + KEY_ENCRYPTED + " INTEGER DEFAULT 0");
                    }
                    if(oldVersion == 23) {
                        db.execSQL("ALTER TABLE " + DATABASE_LEADS_TABLE + " ADD COLUMN "
                                + KEY_ENCRYPTED + " INTEGER DEFAULT 0");
                    }
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
            // Reached on every path: after a drop it recreates all tables, and after column
            // additions its "if not exists" statements skip the tables that already exist.
            onCreate(db);
        }
    }

    // SentState values: 0 ready to send, 1 sent, -1 not formatted, -2 in transit,
    // -3 pending group continuation, below -3 send errors, -13 saved for later.
    public int GetSaveLaterCountE(int setupId) {
        // count(*) always returns exactly one row, so moveToFirst succeeds and the result is 0
        // when no row of this setup is saved for later.
        Cursor cursor = db.rawQuery("select count(*) from " + DATABASE_LEADS_TABLE + " where " + KEY_SETUPID + " = " + setupId + " AND " + KEY_SENTSTATE + " = -13", null);

        cursor.moveToFirst();
        int count = cursor.getInt(0);

        cursor.close();
        return count;
    }

    /**
     * order is appended after the Id column, so it must be an SQL direction such as "ASC" or
     * "DESC"; resendAllRecords passes "DESC". The projection puts Id at index 0 and Data at index
     * 1, and resendAllRecords reads both by position.
     */
    public Cursor getAllRecordsE(int setupId, String order) {
        String where = KEY_SETUPID + " = " + setupId;
        return db.query(DATABASE_LEADS_TABLE, new String[]{KEY_ID, KEY_DATA, KEY_SETUPID,
                        KEY_SENTSTATE, KEY_NOTE, KEY_CQ, KEY_ENTRY_DATE, KEY_LEAD_DATA, KEY_IS_GROUP_LEAD},
                where, null, null, null, KEY_ID + " " + order);
    }

    /**
     * Leaves out only not-formatted (-1) and in-transit (-2) rows. Ready, sent, pending-group,
     * saved-for-later and error rows are all returned.
     */
    public Cursor getAllCommitedRecords(int setupId, String order) {
        String where = KEY_SETUPID + " = " + setupId +
                " and " + KEY_SENTSTATE + " != -1" +
                " and " + KEY_SENTSTATE + " != -2";
        return db.query(DATABASE_LEADS_TABLE, new String[]{KEY_ID, KEY_DATA, KEY_SETUPID,
                        KEY_SENTSTATE, KEY_NOTE, KEY_CQ, KEY_ENTRY_DATE, KEY_LEAD_DATA, KEY_IS_GROUP_LEAD,
                        KEY_MODIFICATIONS},
                where, null, null, null, KEY_ID + " " + order);
    }

    /**
     * Same columns as getAllCommitedRecords, limited to rows in the saved-for-later state -13.
     */
    public Cursor getAllSavedForLaterRecords(int setupId, String order) {
        String where = KEY_SETUPID + " = " + setupId +
                " and " + KEY_SENTSTATE + " = -13";
        return db.query(DATABASE_LEADS_TABLE, new String[]{KEY_ID, KEY_DATA, KEY_SETUPID,
                        KEY_SENTSTATE, KEY_NOTE, KEY_CQ, KEY_ENTRY_DATE, KEY_LEAD_DATA, KEY_IS_GROUP_LEAD,
                        KEY_MODIFICATIONS},
                where, null, null, null, KEY_ID + " " + order);
    }

    /**
     * Returns only Id, which resendTransitLeads reads at index 0 to reset each row.
     */
    public Cursor getAllRecordsInTransit(int setupId) {
        String where = KEY_SETUPID + " = " + setupId +
                " and " + KEY_SENTSTATE + " = -2";
        return db.query(DATABASE_LEADS_TABLE, new String[]{KEY_ID},
                where, null, null, null, null);
    }

    /**
     * Returns null instead of throwing when the query fails, so callers must check for null. Rows
     * come oldest first by Id, at most 100 per call: with 250 ready rows, the 100 lowest Ids come
     * back, and the rest come back on later calls once earlier rows leave state 0.
     */
    public Cursor getAllRecordsNotSentE(int setupId) {
        Cursor cursor = null;
        try {
            String where = KEY_SENTSTATE + " = 0 AND " + KEY_SETUPID + " = " + setupId;
            cursor = db.query(DATABASE_LEADS_TABLE, new String[]{KEY_ID, KEY_DATA, KEY_SETUPID,
                            KEY_SENTSTATE, KEY_NOTE, KEY_CQ, KEY_ENTRY_DATE, KEY_LEAD_DATA, KEY_IS_GROUP_LEAD, KEY_SERVER_ID, KEY_SERVER_VERSION, KEY_MODIFICATIONS, KEY_LEAD_BADGE_ID, KEY_ACCESS_CONTROL_RESULT, KEY_ALREADY_TAGGED_FIELD_VALUE, KEY_ORIGINAL_CAPTURE_DATA_VALUE},
                    where, null, null, null, KEY_ID + " ASC", "100");
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return cursor;
    }

    /**
     * Selects on BackedUpState rather than SentState, so a row is listed whether or not it was
     * sent. Like getAllRecordsNotSentE it returns null if the query throws, but it has no row
     * limit.
     */
    public Cursor getAllRecordsNotBackedUp(int setupId) {
        Cursor cursor = null;
        try {
            String where = KEY_BACKUPSTATE + " = 0 AND " + KEY_SETUPID + " = " + setupId;
            cursor = db.query(DATABASE_LEADS_TABLE, new String[]{KEY_ID, KEY_DATA, KEY_SETUPID,
                            KEY_SENTSTATE, KEY_NOTE, KEY_CQ, KEY_ENTRY_DATE, KEY_LEAD_DATA, KEY_SERVER_ID, KEY_SERVER_VERSION, KEY_MODIFICATIONS, KEY_ACCESS_CONTROL_RESULT, KEY_ALREADY_TAGGED_FIELD_VALUE, KEY_ORIGINAL_CAPTURE_DATA_VALUE},
                    where, null, null, null, KEY_ID + " ASC");
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return cursor;
    }

    public Cursor getAllRecordsNotFormattedE(int setupId) {
        String where = KEY_SENTSTATE + " = -1 AND " + KEY_SETUPID + " = " + setupId;
        return db.query(DATABASE_LEADS_TABLE, new String[]{KEY_ID, KEY_DATA, KEY_SETUPID,
                        KEY_SENTSTATE, KEY_NOTE, KEY_CQ, KEY_ENTRY_DATE, KEY_LEAD_DATA},
                where, null, null, null, KEY_ID + " ASC");
    }

    public Cursor getAllRecordsInTransitAllDataE(int setupId) {
        String where = KEY_SENTSTATE + " = -2 AND " + KEY_SETUPID + " = " + setupId;
        return db.query(DATABASE_LEADS_TABLE, new String[]{KEY_ID, KEY_DATA, KEY_SETUPID,
                        KEY_SENTSTATE, KEY_NOTE, KEY_CQ, KEY_ENTRY_DATE, KEY_LEAD_DATA},
                where, null, null, null, KEY_ID + " ASC");
    }

    /**
     * The range also matches -13, since -13 < -3, so saved-for-later rows are returned along with
     * send errors.
     */
    public Cursor getAllRecordsWithSendErrorE(int setupId) {
        String where = KEY_SENTSTATE + " < -3 AND " + KEY_SETUPID + " = " + setupId;
        return db.query(DATABASE_LEADS_TABLE, new String[]{KEY_ID, KEY_DATA, KEY_SETUPID,
                        KEY_SENTSTATE, KEY_NOTE, KEY_CQ, KEY_ENTRY_DATE, KEY_LEAD_DATA},
                where, null, null, null, KEY_ID + " ASC");
    }

    /**
     * Returns a row only while it is still in state -1. Once the row moves to another state, the
     * cursor is empty even though the Id exists.
     */
    public Cursor getRecordNotFormattedE(long id) {
        String where = KEY_SENTSTATE + " = -1 AND " + KEY_ID + " = " + id;
        return db.query(DATABASE_LEADS_TABLE, new String[]{KEY_ID, KEY_DATA, KEY_SETUPID,
                        KEY_SENTSTATE, KEY_NOTE, KEY_CQ, KEY_ENTRY_DATE}, where,
                null, null, null, null);
    }

    /**
     * Unlike getRecordsE, includes OriginalCaptureData and leaves out the group, server and backup
     * columns.
     */
    public Cursor getRecordE(long id) {
        String where = KEY_ID + " = " + id;
        return db.query(DATABASE_LEADS_TABLE,
                new String[]{KEY_ID, KEY_DATA, KEY_SETUPID,
                        KEY_SENTSTATE, KEY_NOTE, KEY_CQ, KEY_ENTRY_DATE,
                        KEY_LEAD_DATA, KEY_ORIGINAL_CAPTURE_DATA_VALUE, KEY_MODIFICATIONS},
                where, null, null, null, null);
    }

    /**
     * badgeId is bound as an argument and compared as stored, so it must be in the same form
     * insertRegistrationTag received. String.valueOf turns a null badgeId into the text "null".
     */
    public Cursor getRecordLocalDbE(int setupId, String badgeId) {
        String where = KEY_LOCALDB_SFID + " = " + setupId + " AND " + KEY_LOCALDB_BADGE_ID + " = ?";

        return db.query(DATABASE_LOCALDB_TABLE,
                new String[]{KEY_LOCALDB_ID, KEY_LOCALDB_RECORD, KEY_LOCALDB_BADGE_ID, KEY_LOCALDB_SFID},
                where, new String[]{String.valueOf(badgeId)}, null, null, null);
    }

    /**
     * Returns the setup's newest row, since Id is autoincrement; the cursor is empty when the
     * setup has no leads.
     */
    public Cursor getLastRecordE(int setupId) {
        String where = KEY_SETUPID + " = " + setupId;
        return db.query(DATABASE_LEADS_TABLE,
                new String[]{KEY_ORIGINAL_CAPTURE_DATA_VALUE, KEY_DATA, KEY_LEAD_DATA, KEY_MODIFICATIONS, KEY_CQ, KEY_NOTE},
                where, null, null, null, KEY_ID + " DESC", "1");
    }

    /**
     * Matches the hex SHA-256 of leadData, the same hash insertRecordEncrypt stores in
     * LeadDataHash, so only identical lead text is found. Returns -1 when no row matches, and also
     * when hashing or the query throws, since the exception is swallowed.
     */
    public int findRecordId(int setupId, String leadData) {
        int result = -1;
        try {
            Cursor cursor = db.query(DATABASE_LEADS_TABLE, new String[]{KEY_ID},
                    KEY_SETUPID + "=? AND " + KEY_LEAD_DATA_HASH + " = ?",
                    new String[]{Integer.toString(setupId), AESCrypt.bytesToHex(AESCrypt.SHA256_HASH(leadData))}, null, null, null);

            if (cursor.moveToFirst()) {
                result = cursor.getInt(0);
            }
            cursor.close();
        } catch (Exception e) {

        }
        return result;

    }

    /**
     * The badge id goes through QRLeadsTools.Encrypt with gIniFileId before the comparison, so a
     * stored LeadBadgeId matches only if it came from Encrypt with that same second argument.
     * Returns -1 when nothing matches.
     */
    public int findRecordIdByBadgeId(int setupId, String badgeId) {
        Cursor cursor = db.query(DATABASE_LEADS_TABLE, new String[]{KEY_ID},
                KEY_SETUPID + "=? AND " + KEY_LEAD_BADGE_ID + " = ?",
                new String[]{Integer.toString(setupId), QRLeadsTools.Encrypt(badgeId, QRLeadsParams.gQRLeadsParsingRules.gIniFileId)}, null, null, null);
        int result = -1;
        if (cursor.moveToFirst()) {
            result = cursor.getInt(0);
        }
        cursor.close();
        return result;
    }

    /**
     * Returns -1 when no row of the setup has this server id, or when the query throws. Rows not
     * yet given a server id keep the default ServerId of -1, so searching for -1 returns one of
     * those.
     */
    public int findRecordByServerId(int setupId, int serverId) {
        int result = -1;
        try {
            Cursor cursor = db.query(DATABASE_LEADS_TABLE, new String[]{KEY_ID},
                    KEY_SETUPID + "=? AND " + KEY_SERVER_ID + " = ?",
                    new String[]{Integer.toString(setupId), Integer.toString(serverId)}, null, null, null);

            if (cursor.moveToFirst()) {
                result = cursor.getInt(0);
            }
            cursor.close();
        } catch (Exception e) {

        }
        return result;
    }

    // ---retrieves a particular lead---
    public Cursor getRecordsE(long rowId) {
        // Reads by row id only, with no setup filter, and includes BackedUpState and the server
        // columns. updateRecordDataTag depends on Data being at index 1.
        return db.query(DATABASE_LEADS_TABLE, new String[]{KEY_ID, KEY_DATA,
                        KEY_SETUPID, KEY_SENTSTATE, KEY_NOTE, KEY_CQ, KEY_ENTRY_DATE,
                        KEY_BACKUPSTATE, KEY_LEAD_DATA, KEY_IS_GROUP_LEAD, KEY_SERVER_ID, KEY_SERVER_VERSION, KEY_MODIFICATIONS},
                KEY_ID + "=" + rowId, null, null, null, null);
    }

    // ---updates a lead---
    public boolean updateRecordE(long rowId, String note, String cq, String extraData, String data,
                                 int sentState, int serverId, long serverVersion, PriradexTransaction.FieldModifications[] modifications,
                                 boolean saveForLater) {
        // saveForLater overrides sentState with -13; otherwise the given state is written
        // unchanged.
        return updateRecordE(rowId, note, cq, extraData, data, saveForLater ? -13 : sentState, serverId, serverVersion, modifications);
    }

    // ---updates a lead---
    public boolean updateRecordE(long rowId, String note, String cq, String extraData, String data,
                                 int sentState, int serverId, long serverVersion, PriradexTransaction.FieldModifications[] modifications) {
        ContentValues args = new ContentValues();
        // A null extraData or data leaves Data or LeadData unchanged. If encrypting data throws,
        // LeadData is left as it was, but the other columns are still written.
        if (extraData != null) {
            args.put(KEY_DATA, extraData);
        }
        if (data != null) {
            try {
                args.put(KEY_LEAD_DATA, AESCrypt.encryptIv(QRLeadsParams.ShowGUID + "*AddSaltHere*", data));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Modifications is always written. Null modifications, or a failure while serializing or
        // encrypting them, store an empty string and so clear any earlier list.
        String jsonModifications = "";
        if (modifications != null) {
            try {
                jsonModifications = AESCrypt.encryptIv(QRLeadsParams.ShowGUID + "*AddSaltHere*", new Gson().toJson(modifications));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        args.put(KEY_MODIFICATIONS, jsonModifications);
        // A negative serverId or serverVersion keeps the stored value; only values of 0 or more
        // overwrite it.
        if (serverId > -1) {
            args.put(KEY_SERVER_ID, serverId);
        }
        if (serverVersion > -1) {
            args.put(KEY_SERVER_VERSION, serverVersion);
        }
        // Note and CQ are written as given. Both columns are not null, so passing null for either
        // makes the update throw.
        args.put(KEY_NOTE, note);
        args.put(KEY_CQ, cq);
        args.put(KEY_SENTSTATE, sentState);
        // Every full update sets EncryptedData back to 0.
        args.put(KEY_ENCRYPTED, 0);
        return db.update(DATABASE_LEADS_TABLE, args, KEY_ID + "=" + rowId, null) > 0;
    }

    /**
     * Rewrites one tagged segment inside Data. With tag "<X>", etag "</X>", Data "a<X>old</X>b"
     * and newData "new", the extracted text is "old" and Data becomes "a<X>new</X>b".
     * String.replace changes every occurrence of the old segment. Returns false when the row is
     * missing or any step throws.
     */
    public boolean updateRecordDataTag(long rowId, String tag, String etag, String newData) {
        Cursor cursor = getRecordsE(rowId);
        if (cursor.moveToFirst()) {
            try {
                String data = cursor.getString(1);
                // Closed here because the success path returns before it reaches the close at the
                // end.
                cursor.close();
                String currentData = QRLeadsTools._ExtractTag(tag, etag, data);
                return updateExtraDataOnlyRecordE(rowId, data.replace(tag + currentData + etag, tag + newData + etag));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        cursor.close();
        return false;
    }

    public boolean updateRecordAccessControlResultOnly(long rowId, boolean accessControlResult) {
        ContentValues args = new ContentValues();
        try {
            args.put(KEY_ACCESS_CONTROL_RESULT, accessControlResult ? 1 : 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return db.update(DATABASE_LEADS_TABLE, args, KEY_ID + "=" + rowId, null) > 0;
    }

    /**
     * Writes only LeadData. With null data, or when encryption throws, no column is set, and
     * update receives empty values just as in updateExtraDataOnlyRecordE.
     */
    public boolean updateRecordDataOnly(long rowId, String data) {
        ContentValues args = new ContentValues();
        if (data != null) {
            try {
                args.put(KEY_LEAD_DATA, AESCrypt.encryptIv(QRLeadsParams.ShowGUID + "*AddSaltHere*", data));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return db.update(DATABASE_LEADS_TABLE, args, KEY_ID + "=" + rowId, null) > 0;
    }

    public boolean updateExtraDataOnlyRecordE(long rowId, String extraData) {
        // A null extraData leaves ContentValues empty, which makes SQLiteDatabase.update throw.
        ContentValues args = new ContentValues();
        if (extraData != null) {
            args.put(KEY_DATA, extraData);
        }
        return db.update(DATABASE_LEADS_TABLE, args, KEY_ID + "=" + rowId, null) > 0;
    }

    /**
     * Writes only the server columns given as 0 or more. With both at -1 the values are empty,
     * with the same result as in updateExtraDataOnlyRecordE.
     */
    public boolean updateRecordServerArgs(long rowId, int serverId, long serverVersion) {
        ContentValues args = new ContentValues();
        if (serverId > -1) {
            args.put(KEY_SERVER_ID, serverId);
        }
        if (serverVersion > -1) {
            args.put(KEY_SERVER_VERSION, serverVersion);
        }
        return db.update(DATABASE_LEADS_TABLE, args, KEY_ID + "=" + rowId, null) > 0;
    }

    /**
     * Unlike updateRecordE, sets SentState from saveForLater alone (-13, or 0 for ready to send)
     * and writes BackedUpState, while leaving the server columns and EncryptedData untouched. Null
     * extraData or data and failed encryption behave as in updateRecordE, and Modifications is
     * likewise set to an empty string when none is given.
     */
    public boolean updateRecordEncrypt(long rowId, String note, String cq, String extraData, int backedUpState,
                                       String data, PriradexTransaction.FieldModifications[] modifications,
                                       boolean saveForLater) {
        ContentValues args = new ContentValues();
        if (extraData != null) {
            args.put(KEY_DATA, extraData);
        }
        if (data != null) {
            try {
                args.put(KEY_LEAD_DATA, AESCrypt.encryptIv(QRLeadsParams.ShowGUID + "*AddSaltHere*", data));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        String jsonModifications = "";
        if (modifications != null) {
            try {
                jsonModifications = AESCrypt.encryptIv(QRLeadsParams.ShowGUID + "*AddSaltHere*", new Gson().toJson(modifications));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        args.put(KEY_MODIFICATIONS, jsonModifications);
        args.put(KEY_NOTE, note);
        args.put(KEY_CQ, cq);
        args.put(KEY_SENTSTATE, saveForLater ? -13 : 0);
        args.put(KEY_BACKUPSTATE, backedUpState);

        return db.update(DATABASE_LEADS_TABLE, args, KEY_ID + "=" + rowId, null) > 0;
    }

    /**
     * Empties LocalDb for every setup; deleteEventRegistrationTags removes a single setup's rows
     * instead.
     */
    public void DeleteLocalDbTable() {
        db.delete(DATABASE_LOCALDB_TABLE, null, null);
    }

    /**
     * Removes the setup's leads whose EntryDate is strictly earlier than date, so a lead dated
     * exactly date is kept. Returns the number of rows deleted.
     */
    public int DeleteLeadsBeforeDate(long date, int setupId) {
        return db.delete(DATABASE_LEADS_TABLE, KEY_ENTRY_DATE + " < ? and " + KEY_SETUPID + " = ?",
                new String[]{Long.toString(date), Integer.toString(setupId)});
    }

    public int DeleteAllLeads(int setupId) {
        return db.delete(DATABASE_LEADS_TABLE, KEY_SETUPID + " = ?",
                new String[]{Integer.toString(setupId)});
    }

    /**
     * Only state 1 is removed. Rows in states 2 or 3, which GetSentMessagesCountE also counts as
     * sent, remain.
     */
    public int DeleteAllSentLeads(int setupId) {
        return db.delete(DATABASE_LEADS_TABLE, KEY_SETUPID + " = ? and " + KEY_SENTSTATE + " = 1",
                new String[]{Integer.toString(setupId)});
    }

    public int DeleteLead(int id) {
        return db.delete(DATABASE_LEADS_TABLE, KEY_ID + " = ?",
                new String[]{Integer.toString(id)});
    }

    /**
     * Marks the row as in transit (-2). getAllRecordsNotSentE stops returning it, and
     * resendTransitLeads can move it back to 0.
     */
    public boolean updateRecordInStateTransitE(long rowId) {
        ContentValues args = new ContentValues();
        args.put(KEY_SENTSTATE, -2);

        return db.update(DATABASE_LEADS_TABLE, args, KEY_ID + "=" + rowId, null) > 0;
    }

    public boolean updateRecordToBeSentE(long rowId) {
        ContentValues args = new ContentValues();
        args.put(KEY_SENTSTATE, 0);

        return db.update(DATABASE_LEADS_TABLE, args, KEY_ID + "=" + rowId, null) > 0;
    }

    /**
     * Resets every send-error state of the setup to 0 and leaves saved-for-later rows alone:
     * states -5, -13, -2 and 1 become 0, -13, -2 and 1. Returns true when at least one row
     * changed.
     */
    public boolean updateFailedRecordsToBeSent(int setupId) {
        ContentValues args = new ContentValues();
        args.put(KEY_SENTSTATE, 0);

        String where = KEY_SENTSTATE + " < -3" +
                " AND " + KEY_SENTSTATE + " <> -13" +
                " AND " + KEY_SETUPID + " = " + setupId;
        return db.update(DATABASE_LEADS_TABLE, args, where, null) > 0;
    }

    /**
     * Same as updateRecordSendStateE with state 1: the server columns change only for values of 0
     * or more.
     */
    public boolean updateRecordSendSuccessE(long rowId, int serverId, long serverVersion) {
        ContentValues args = new ContentValues();
        args.put(KEY_SENTSTATE, 1);
        if (serverId > -1) {
            args.put(KEY_SERVER_ID, serverId);
        }
        if (serverVersion > -1) {
            args.put(KEY_SERVER_VERSION, serverVersion);
        }

        return db.update(DATABASE_LEADS_TABLE, args, KEY_ID + "=" + rowId, null) > 0;
    }

    public boolean updateRecordSendStateE(long rowId, int serverId, long serverVersion, int state) {
        ContentValues args = new ContentValues();
        args.put(KEY_SENTSTATE, state);
        if (serverId > -1) {
            args.put(KEY_SERVER_ID, serverId);
        }
        if (serverVersion > -1) {
            args.put(KEY_SERVER_VERSION, serverVersion);
        }

        return db.update(DATABASE_LEADS_TABLE, args, KEY_ID + "=" + rowId, null) > 0;
    }

    /**
     * Moves every row of the setup still in state -3 to sent (1); returns false when none were
     * waiting.
     */
    public boolean fixPendingGroupRecords(int setupId) {
        ContentValues args = new ContentValues();
        args.put(KEY_SENTSTATE, 1);

        String where = KEY_SETUPID + " = " + setupId +
                " and " + KEY_SENTSTATE + " = -3";
        return db.update(DATABASE_LEADS_TABLE, args, where, null) > 0;
    }

    // ---updates the backed up state of a lead---
    public boolean updateRecordBackedUpState(long rowId, int backedUpState) {
        ContentValues args = new ContentValues();
        args.put(KEY_BACKUPSTATE, backedUpState);

        return db.update(DATABASE_LEADS_TABLE, args, KEY_ID + "=" + rowId, null) > 0;
    }

    /**
     * Walks all rows of the setup newest first and skips saved-for-later rows. Each other row,
     * including ones already sent, loses the <ED>...</ED> segment in its Data and goes back to
     * SentState 0. For Data "x<ED>abc</ED>y" the extracted text is "abc" and Data becomes "xy".
     * Each row is updated separately with no transaction, and true is returned whatever the
     * outcome.
     */
    public boolean resendAllRecords(int setupId) {
        Cursor cursor = getAllRecordsE(setupId, "DESC");
        if (cursor.moveToFirst()) {
            do {
                // SentState is found with getColumnIndex, while Data and Id are read by position
                // from getAllRecordsE's projection (1 and 0).
                int sentState = cursor.getInt(cursor.getColumnIndex(KEY_SENTSTATE));
                if (sentState != -13) {
                    String data = cursor.getString(1);
                    String newData = data.replace("<ED>" + QRLeadsTools._ExtractTag("<ED>", "</ED>", data) + "</ED>", "");
                    ContentValues args = new ContentValues();
                    args.put(KEY_SENTSTATE, 0);
                    args.put(KEY_DATA, newData);
                    db.update(DATABASE_LEADS_TABLE, args, KEY_ID + "=" + cursor.getInt(0), null);
                }
            } while (cursor.moveToNext());
        }
        cursor.close();
        return true;
    }

    /**
     * Returns every in-transit row of the setup to ready (0), with one update per Id.
     */
    public void resendTransitLeads(int setupId) {
        Cursor cursor = getAllRecordsInTransit(setupId);
        if (cursor.moveToFirst()) {
            do {
                ContentValues args = new ContentValues();
                args.put(KEY_SENTSTATE, 0);
                db.update(DATABASE_LEADS_TABLE, args, KEY_ID + "=" + cursor.getInt(0), null);
            } while (cursor.moveToNext());
        }
        cursor.close();
    }

    public long insertRecordEncrypt(String data, int setupId, int sentState, long date, String leadData, boolean isGroupLead) {
        // Uses backedUpState 0, no access-control result, and no already-tagged or original
        // capture value.
        return insertRecordEncrypt(data, setupId, sentState, date, leadData, 0, isGroupLead, false, null, null);
    }

    public long insertRecordEncrypt(String data, int setupId, int sentState, long date, String leadData, boolean isGroupLead, String alreadyTaggedFieldValue, String originalCaptureDataValue) {
        return insertRecordEncrypt(data, setupId, sentState, date, leadData, 0, isGroupLead, false, alreadyTaggedFieldValue, originalCaptureDataValue);
    }

    public long insertRecordEncrypt(String data, int setupId, int sentState, long date, String leadData, int backedUpState, boolean isGroupLead, boolean accessControlResult, String alreadyTaggedFieldValue, String originalCaptureDataValue) {
        long result = -1;
        try {
            // Computes LeadDataHash as the hex SHA-256 of leadData, the value findRecordId
            // searches for. If hashing throws, the exception is swallowed and -1 is returned with
            // no row inserted.
            result = insertRecordEncrypt(data, setupId, sentState, date, leadData, backedUpState, isGroupLead, AESCrypt.bytesToHex(AESCrypt.SHA256_HASH(leadData)), accessControlResult, alreadyTaggedFieldValue, originalCaptureDataValue);
        } catch (Exception e) {
        }
        return result;

    }

    public long insertRecordEncrypt(String data, int setupId, int sentState, long date,
                                    String leadData, int backedUpState, boolean isGroupLead,
                                    String leadDataHashValue, boolean accessControlResult,
                                    String alreadyTaggedFieldValue, String originalCaptureDataValue) {
        long result = -1;
        ContentValues args = new ContentValues();

        // A lead that starts with <CD> is split using only the text between <CD> and </CD>; any
        // other lead, including one with <CD> later in the string, is split whole. The -1 limit
        // keeps trailing empty fields: with delimiter '|', "A|B|" gives the three fields "A", "B"
        // and "".
        int index = leadData.indexOf("<CD>");
        String[] leadFields = (index == 0 ? QRLeadsTools._ExtractTag("<CD>", "</CD>", leadData).
                split(Pattern.quote(QRLeadsParams.gQRLeadsParsingRules.RealFieldDelimiter + ""), -1) : leadData.split(Pattern.quote(QRLeadsParams.gQRLeadsParsingRules.RealFieldDelimiter + ""), -1));
        // Uidi selects the badge id field: with fields "A", "B", "C" and Uidi 1, "B" is stored
        // through QRLeadsTools.Encrypt with the setup id. A negative Uidi, or one past the last
        // field, falls back to the MD5 form. If that throws, LeadBadgeId stays null, its column
        // default.
        if (QRLeadsParams.gQRLeadsParsingRules.Uidi >= 0 && leadFields.length > QRLeadsParams.gQRLeadsParsingRules.Uidi) {
            args.put(KEY_LEAD_BADGE_ID, QRLeadsTools.Encrypt(leadFields[QRLeadsParams.gQRLeadsParsingRules.Uidi], setupId));
        } else {
            try {
                // No badge id field: derive one from the MD5 of the lead data
                args.put(KEY_LEAD_BADGE_ID, QRLeadsTools.Encrypt(AESCrypt.bytesToHex(AESCrypt.MD5_HASH(leadData)).toUpperCase(), setupId));
            } catch (Exception e) {

            }
        }
        // LeadData is encrypted before insert is reached, so a GeneralSecurityException leaves
        // result at -1 with nothing written. A null alreadyTaggedFieldValue becomes "" to satisfy
        // its not-null column. OriginalCaptureData is written only when given and otherwise stays
        // null.
        try {
            args.put(KEY_LEAD_DATA, AESCrypt.encryptIv(QRLeadsParams.ShowGUID + "*AddSaltHere*", leadData));
            args.put(KEY_DATA, data);
            args.put(KEY_SETUPID, setupId);
            args.put(KEY_SENTSTATE, sentState);
            args.put(KEY_NOTE, "");
            args.put(KEY_CQ, "");
            args.put(KEY_ENTRY_DATE, date);
            args.put(KEY_IS_GROUP_LEAD, isGroupLead ? 1 : 0);
            args.put(KEY_BACKUPSTATE, backedUpState);
            args.put(KEY_LEAD_DATA_HASH, leadDataHashValue);
            args.put(KEY_ACCESS_CONTROL_RESULT, accessControlResult ? 1 : 0);
            args.put(KEY_ALREADY_TAGGED_FIELD_VALUE, alreadyTaggedFieldValue != null ? alreadyTaggedFieldValue : "");
            if(originalCaptureDataValue != null) {
                args.put(KEY_ORIGINAL_CAPTURE_DATA_VALUE, AESCrypt.encryptIv(QRLeadsParams.ShowGUID + "*AddSaltHere*", originalCaptureDataValue));
            }

            // db.insert returns -1 on failure instead of throwing, so a failed insert also reaches
            // the caller as -1.
            result = db.insert(DATABASE_LEADS_TABLE, null, args);
        } catch (GeneralSecurityException e) {
            e.printStackTrace();

        } catch (SQLException e) {
            e.printStackTrace();
        }
        return result;

    }

    public int GetUnsentMessagesCountE(int setupId) {
        // Counts every state other than 1, so saved-for-later, in-transit and error rows all count
        // as unsent.
        Cursor cursor = db.rawQuery("select count(*) from " + DATABASE_LEADS_TABLE + " where " + KEY_SENTSTATE + " <> 1 AND " + KEY_SETUPID + " = " + setupId, null);

        cursor.moveToFirst();
        int count = cursor.getInt(0);

        cursor.close();
        return count;
    }

    public int GetSentMessagesCountE(int setupId) {
        // States 1, 2 and 3 all count as sent here, although updateRecordSendSuccessE writes only
        // 1.
        Cursor cursor = db.rawQuery("select count(*) from " + DATABASE_LEADS_TABLE + " where (" + KEY_SENTSTATE + " = 1 OR " + KEY_SENTSTATE + " = 2 OR " + KEY_SENTSTATE + " = 3) AND " + KEY_SETUPID + " = " + setupId, null);

        cursor.moveToFirst();
        int count = cursor.getInt(0);

        cursor.close();
        return count;
    }

    public int GetAllMessagesCountE(int setupId) {
        Cursor cursor = db.rawQuery("select count(*) from " + DATABASE_LEADS_TABLE + " where " + KEY_SETUPID + " = " + setupId, null);

        cursor.moveToFirst();
        int count = cursor.getInt(0);

        cursor.close();
        return count;
    }

    /**
     * Returns the earliest and latest EntryDate of the setup's leads in a sorted set: dates 100,
     * 250 and 400 give {100, 400}. When every lead has the same date, the set holds that single
     * value, since a TreeSet keeps no duplicates.
     */
    public TreeSet<Long> getStartToEndDateE(int setupId) {
        TreeSet<Long> ranges = new TreeSet<Long>();
        Cursor cursor = db.rawQuery("select * from " + DATABASE_LEADS_TABLE + " where " + KEY_SETUPID + " = " + setupId + " order by " + KEY_ENTRY_DATE + " asc", null);
        cursor.moveToFirst();
        ranges.add(cursor.getLong(cursor.getColumnIndex(KEY_ENTRY_DATE)));
        cursor.moveToLast();
        ranges.add(cursor.getLong(cursor.getColumnIndex(KEY_ENTRY_DATE)));
        cursor.close();
        return ranges;
    }

    /**
     * Executed keeps its default of 0, so getNextGcmCommand can return the new command. Returns
     * the new row id, or -1.
     */
    public long insertGcmCommand(String data, long callBackId, int command) {
        ContentValues args = new ContentValues();
        args.put(KEY_GCM_DATA, data);
        args.put(KEY_GCM_CALLBACK_ID, callBackId);
        args.put(KEY_GCM_COMMAND, command);
        long result = -1;
        try {
            result = db.insert(DATABASE_GCM_TABLE, null, args);
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Returns true only when a row with that id existed and was removed; a failed delete is
     * printed and returns false.
     */
    public boolean deleteGcmCommand(long id) {
        boolean result = false;
        try {
            if (db.delete(DATABASE_GCM_TABLE, KEY_GCM_ID + " = ?",
                    new String[]{Long.toString(id)}) > 0) {
                result = true;
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Marks the command so getNextGcmCommand no longer returns it. The row itself stays, so
     * gcmCommandCallbackIdExist still reports its callback id.
     */
    public boolean markGcmCommandAsExecutred(long id) {
        ContentValues args = new ContentValues();

        args.put(KEY_GCM_EXECUTED, 1);
        boolean result = false;
        try {
            result = db.update(DATABASE_GCM_TABLE, args, KEY_GCM_ID + "=?", new String[]{Long.toString(id)}) > 0;
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Returns the pending command as {callback id as Long, command as Integer, data as String, row
     * id as Long}, in that order, or null when no command is pending. The query has no ORDER BY,
     * so when several are pending SQLite decides which row comes first.
     */
    public Object[] getNextGcmCommand() {
        Cursor cursor = db.query(DATABASE_GCM_TABLE,
                new String[]{KEY_GCM_CALLBACK_ID, KEY_GCM_COMMAND, KEY_GCM_DATA, KEY_GCM_ID},
                KEY_GCM_EXECUTED + " = ?",
                new String[]{"0"},
                null,
                null,
                null);
        Object[] result = null;
        if (cursor.moveToFirst()) {
            result = new Object[]{Long.valueOf(cursor.getLong(0)),
                    Integer.valueOf(cursor.getInt(1)),
                    cursor.getString(2),
                    Long.valueOf(cursor.getLong(3))};
        }
        cursor.close();
        return result;
    }

    /**
     * Checks every stored command, executed or not, so a callback id that was already handled is
     * still reported; returns false when no row has it.
     */
    public boolean gcmCommandCallbackIdExist(long callBackId) {
        Cursor cursor = db.query(DATABASE_GCM_TABLE, new String[]{KEY_GCM_ID},
                KEY_GCM_CALLBACK_ID + " = ?", new String[]{Long.toString(callBackId)}, null, null, null);
        boolean result = false;
        try {
            result = cursor.moveToFirst();
        } catch (Exception e) {

        }
        cursor.close();
        return result;
    }

    /**
     * Stores the ticket text only as AESCrypt.encrypt output keyed by ShowGUID plus the setup id;
     * the lookups encrypt the plain text again with the same key and compare. uses is stored as
     * given, and session only when non-null. Returns -1 if encryption or the insert fails.
     */
    public long insertTicket(String data, String sessionData, long uses, int setupId) {
        long result = -1;
        try {
            ContentValues args = new ContentValues();
            args.put(KEY_TICKET_TICKET, AESCrypt.encrypt(QRLeadsParams.ShowGUID + Integer.toString(setupId), data));
            args.put(KEY_TICKET_USES, uses);
            args.put(KEY_TICKET_SETUPID, setupId);
            if(sessionData != null) {
                args.put(KEY_TICKET_SESSION, sessionData);
            }
            result = db.insert(DATABASE_TICKET_TABLE, null, args);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * With a null session the Session column is not filtered, so the first row with this data in
     * any session is used; with a session, only that session's row matches. Returns its Uses, or
     * -1 when none matches or anything throws.
     */
    public int getTicketUses(String data, String session, int setupId) {
        int result = -1;
        try {
            String where = session == null ?
                    KEY_TICKET_SETUPID + "= ? AND " + KEY_TICKET_TICKET + " = ?"
                    :
                    KEY_TICKET_SETUPID + "= ? AND " + KEY_TICKET_TICKET + " = ? AND " + KEY_TICKET_SESSION + " = ?";
            String encrypted = AESCrypt.encrypt(QRLeadsParams.ShowGUID +
                    Integer.toString(setupId), data);
            String[] whereArgs = session == null ?
                    new String[]{Integer.toString(setupId), encrypted}
                    :
                    new String[]{Integer.toString(setupId), encrypted, session};
            Cursor cursor = db.query(DATABASE_TICKET_TABLE, new String[]{KEY_TICKET_USES},
                    where, whereArgs,
                    null, null, null);

            if (cursor.moveToFirst()) {
                result = cursor.getInt(0);
            }
            cursor.close();
        } catch (Exception e) {

        }
        return result;
    }

    /**
     * Adds Uses over every session of this ticket for the setup. An aggregate always yields one
     * row, so moveToFirst succeeds even with no matching ticket; -1 comes back only when the query
     * or encryption throws, which is logged.
     */
    public int getTicketEventUses(String data, int setupId) {
        int result = -1;
        try {
            String rawQuery = String.format("select sum(%1$s) from %2$s where %3$s = ? AND %4$s = ?",
                    KEY_TICKET_USES,
                    DATABASE_TICKET_TABLE,
                    KEY_TICKET_SETUPID,
                    KEY_TICKET_TICKET);
            Cursor cursor = db.rawQuery(rawQuery, new String[]{Integer.toString(setupId),
                            AESCrypt.encrypt(QRLeadsParams.ShowGUID +
                                    Integer.toString(setupId), data)
                    }
            );

            if (cursor.moveToFirst()) {
                result = cursor.getInt(0);
            }
            cursor.close();
        } catch (Exception e) {
            Log.e("SwiftLeads", "Ticketing", e);
        }
        return result;
    }

    /**
     * Same matching rules as getTicketUses, but returns the row Id instead of Uses.
     */
    public long getTicketId(String data, String session, int setupId) {
        long result = -1;
        try {
            String where = session == null ?
                    KEY_TICKET_SETUPID + "= ? AND " + KEY_TICKET_TICKET + " = ?"
                    :
                    KEY_TICKET_SETUPID + "= ? AND " + KEY_TICKET_TICKET + " = ? AND " + KEY_TICKET_SESSION + " = ?";
            String encrypted = AESCrypt.encrypt(QRLeadsParams.ShowGUID +
                    Integer.toString(setupId), data);
            String[] whereArgs = session == null ?
                    new String[]{Integer.toString(setupId), encrypted}
                    :
                    new String[]{Integer.toString(setupId), encrypted, session};
            Cursor cursor = db.query(DATABASE_TICKET_TABLE, new String[]{KEY_TICKET_ID},
                    where, whereArgs,
                    null, null, null);

            if (cursor.moveToFirst()) {
                result = cursor.getLong(0);
            }
            cursor.close();
        } catch (Exception e) {

        }
        return result;
    }

    /**
     * Sets Uses to the given value rather than adding to it, on every row matching the setup, the
     * encrypted data and the session. The Session filter is always applied here, unlike in the
     * lookups. Returns false when no row matched or anything threw.
     */
    public boolean updateTicketCounts(String data, String session, int uses, int setupId) {
        boolean result = false;
        try {
            ContentValues args = new ContentValues();
            args.put(KEY_TICKET_USES, uses);
            if (db.update(DATABASE_TICKET_TABLE, args,
                    KEY_TICKET_SETUPID + " = ? and " + KEY_TICKET_TICKET + " = ? AND " + KEY_TICKET_SESSION + " = ?",
                    new String[]{Integer.toString(setupId),
                            AESCrypt.encrypt(QRLeadsParams.ShowGUID +
                                    Integer.toString(setupId), data), session}
            ) > 0) {
                result = true;
            }
        } catch (Exception e) {

        }
        return result;
    }

    /**
     * Removes every ticket of the setup across all sessions; returns true when at least one was
     * deleted.
     */
    public boolean deleteTicketCounts(int setupId) {
        boolean result = false;
        try {
            if (db.delete(DATABASE_TICKET_TABLE, KEY_TICKET_SETUPID + " = ?",
                    new String[]{Integer.toString(setupId)}) > 0) {
                result = true;
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Looks up a tagged badge with the same session rules as getTicketUses and returns the row Id,
     * or -1 when absent or on error.
     */
    public long getAlreadyTaggedEntry(String data, String session, int setupId) {
        long result = -1;
        try {
            String where = session == null ?
                    KEY_ALREADY_TAGGED_SETUPID + "= ? AND " + KEY_ALREADY_TAGGED_BADGE_ID + " = ?"
                    :
                    KEY_ALREADY_TAGGED_SETUPID + "= ? AND " + KEY_ALREADY_TAGGED_BADGE_ID + " = ? AND " + KEY_ALREADY_TAGGED_SESSION + " = ?";
            String encrypted = AESCrypt.encrypt(QRLeadsParams.ShowGUID +
                    Integer.toString(setupId), data);
            String[] whereArgs = session == null ?
                    new String[]{Integer.toString(setupId), encrypted}
                    :
                    new String[]{Integer.toString(setupId), encrypted, session};
            Cursor cursor = db.query(DATABASE_ALREADY_TAGGED_TABLE, new String[]{KEY_ALREADY_TAGGED_ID},
                    where, whereArgs,
                    null, null, null);

            if (cursor.moveToFirst()) {
                result = cursor.getLong(0);
            }
            cursor.close();
        } catch (Exception e) {

        }
        return result;
    }

    /**
     * Nothing prevents duplicates: inserting the same badge twice creates two rows, and
     * getAlreadyTaggedEntry then returns one of their Ids. Returns -1 if encryption or the insert
     * fails.
     */
    public long insertAlreadyTaggedBadgeId(String data, String sessionData, int setupId) {
        long result = -1;
        try {
            ContentValues args = new ContentValues();
            args.put(KEY_ALREADY_TAGGED_BADGE_ID, AESCrypt.encrypt(QRLeadsParams.ShowGUID + Integer.toString(setupId), data));
            args.put(KEY_ALREADY_TAGGED_SETUPID, setupId);
            if(sessionData != null) {
                args.put(KEY_ALREADY_TAGGED_SESSION, sessionData);
            }
            result = db.insert(DATABASE_ALREADY_TAGGED_TABLE, null, args);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Clears every tagged badge of the setup across all sessions.
     */
    public boolean deleteAlreadyTaggedEventEntries(int setupId) {
        boolean result = false;
        try {
            if (db.delete(DATABASE_ALREADY_TAGGED_TABLE, KEY_ALREADY_TAGGED_SETUPID + " = ?",
                    new String[]{Integer.toString(setupId)}) > 0) {
                result = true;
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Takes the newest record for the badge, the one with the highest Id. A later
     * insertRegistrationTag for the same badge and setup changes what is returned without deleting
     * the older row. Returns null when there is none or the query throws.
     */
    public String getRegistrationTag(String badgeId, int setupId) {
        String result = null;
        try {
            Cursor cursor = db.query(DATABASE_LOCALDB_TABLE, new String[]{KEY_LOCALDB_RECORD},
                    KEY_LOCALDB_BADGE_ID + "= ? AND " + KEY_LOCALDB_SFID + " = ?",
                    new String[]{badgeId, Integer.toString(setupId)}, null, null, KEY_LOCALDB_ID + " DESC", "1");

            if (cursor.moveToFirst()) {
                result = cursor.getString(0);
            }
            cursor.close();
        } catch (Exception e) {

        }
        return result;
    }

    /**
     * Each record is "badge|record" split on '|': "B1|R1|X" stores badge B1 with record R1 and
     * ignores X. All inserts run in one transaction. If a record has no '|', reading the second
     * field throws, the transaction is never marked successful, and every row inserted in this
     * call is rolled back.
     */
    public long insertRegistrationTags(String[] records, int setupId) {
        long result = -1;
        try {
            db.beginTransaction();
            for (int i = 0; i < records.length; ++i) {
                String[] fields = records[i].split("\\|", -1);
                ContentValues args = new ContentValues();
                args.put(KEY_LOCALDB_BADGE_ID, fields[0]);
                args.put(KEY_LOCALDB_RECORD, fields[1]);
                args.put(KEY_LOCALDB_SFID, setupId);
                result += db.insert(DATABASE_LOCALDB_TABLE, null, args);
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Runs even after an exception, committing only if setTransactionSuccessful was
            // reached and rolling back otherwise.
            db.endTransaction();
        }
        return result;
    }

    public long insertRegistrationTag(String badgeId, String record, int setupId) {
        long result = -1;
        try {
            ContentValues args = new ContentValues();
            args.put(KEY_LOCALDB_BADGE_ID, badgeId);
            args.put(KEY_LOCALDB_RECORD, record);
            args.put(KEY_LOCALDB_SFID, setupId);
            result = db.insert(DATABASE_LOCALDB_TABLE, null, args);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public boolean deleteEventRegistrationTags(int setupId) {
        boolean result = false;
        try {
            if (db.delete(DATABASE_LOCALDB_TABLE, KEY_LOCALDB_SFID + " = ?",
                    new String[]{Integer.toString(setupId)}) > 0) {
                result = true;
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * The inner select has no GROUP BY, so it collapses to one row whose C is the number of
     * LocalDb rows for the setup, and the outer sum returns that same number. Three rows with tag
     * ids T1, T1 and T2 give 3. Returns 0 if the query throws.
     */
    public int GetEventRegistrantsCount(int setupId) {
        int count = 0;
        try {
            Cursor cursor = db.rawQuery("select sum(C) from (select DISTINCT " + KEY_LOCALDB_BADGE_ID + ", count(*) as C from " + DATABASE_LOCALDB_TABLE + " where " + KEY_LOCALDB_SFID + " = " + setupId + ")", null);
            cursor.moveToFirst();
            count = cursor.getInt(0);
            cursor.close();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return count;
    }

    /**
     * Stores the reference id for the setup as given. Duplicates are not checked, and
     * GetEventRegistrantImagesCount counts each row.
     */
    public long insertRegistrantImage(String referenceId, int setupId) {
        long result = -1;
        try {
            ContentValues args = new ContentValues();
            args.put(KEY_REG_IMAGES_REFERENCE_ID, referenceId);
            args.put(KEY_REG_IMAGES_SFID, setupId);
            result = db.insert(DATABASE_REG_IMAGES_TABLE, null, args);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public boolean deleteEventRegistrantImages(int setupId) {
        boolean result = false;
        try {
            // Returns true only when at least one image row of the setup was deleted.
            if (db.delete(DATABASE_REG_IMAGES_TABLE, KEY_REG_IMAGES_SFID + " = ?",
                    new String[]{Integer.toString(setupId)}) > 0) {
                result = true;
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return result;
    }

    public int GetEventRegistrantImagesCount(int setupId) {
        int count = 0;
        try {
            // Returns 0 when the setup has no images or the query throws.
            Cursor cursor = db.rawQuery("select count(*) from " + DATABASE_REG_IMAGES_TABLE + " where " + KEY_REG_IMAGES_SFID + " = " + setupId, null);
            cursor.moveToFirst();
            count = cursor.getInt(0);
            cursor.close();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return count;
    }

    /**
     * Configuration and license code are encrypted with a key built from UID and showGuid, while
     * the GUID column keeps showGuid unencrypted. It must stay readable because decrypting those
     * columns needs it.
     */
    public long insertEvent(String config, int setupId, String name, long start,
                            long end, String showGuid, String licenseCode) {
        // Returns -1 when encryption or the insert fails. State and IconFileName are not written
        // here and start as null; updateEventState writes State later.
        long result = -1;
        try {
            ContentValues args = new ContentValues();
            args.put(KEY_EVENTS_SETUP_ID, setupId);
            args.put(KEY_EVENTS_CONFIGURATION, AESCrypt.encryptIv(QRLeadsParams.UID + "**KEY_SALT_PLACEHOLDER**" + showGuid, config));
            args.put(KEY_EVENTS_NAME, name);
            args.put(KEY_EVENTS_START, start);
            args.put(KEY_EVENTS_END, end);
            args.put(KEY_EVENTS_SHOW_GUID, showGuid);
            args.put(KEY_EVENTS_LICENSE_CODE, AESCrypt.encryptIv(QRLeadsParams.UID + "**KEY_SALT_PLACEHOLDER**" + showGuid, licenseCode));
            result = db.insert(DATABASE_EVENTS_TABLE, null, args);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Must be given the showGuid the event was inserted with, or this column ends up under a
     * different key from the license code. SetupId is written with the value it is matched on, so
     * it doesn't change.
     */
    public boolean updateEventConfiguration(String config, int setupId, String showGuid) {
        boolean result = false;
        try {
            ContentValues args = new ContentValues();
            args.put(KEY_EVENTS_SETUP_ID, setupId);
            args.put(KEY_EVENTS_CONFIGURATION, AESCrypt.encryptIv(QRLeadsParams.UID + "**KEY_SALT_PLACEHOLDER**" + showGuid, config));
            // Updates every event row with this SetupId; returns true when at least one changed.
            result = db.update(DATABASE_EVENTS_TABLE, args,
                    KEY_EVENTS_SETUP_ID + " = ?", new String[]{Integer.toString(setupId)}) > 0;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * The same showGuid rule as in updateEventConfiguration applies to the State column.
     */
    public boolean updateEventState(String nodeJsState, int setupId, String showGuid) {
        boolean result = false;
        try {
            ContentValues args = new ContentValues();
            args.put(KEY_EVENTS_SETUP_ID, setupId);
            args.put(KEY_EVENTS_STATE, AESCrypt.encryptIv(QRLeadsParams.UID + "**KEY_SALT_PLACEHOLDER**" + showGuid, nodeJsState));
            // Returns false when no event has this SetupId, or when encryption or the update
            // throws.
            result = db.update(DATABASE_EVENTS_TABLE, args,
                    KEY_EVENTS_SETUP_ID + " = ?", new String[]{Integer.toString(setupId)}) > 0;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Removes every event row with this SetupId. The setup's leads, tickets, tags, images and
     * qualifiers stay in their own tables.
     */
    public boolean deleteEvent(int setupId) {
        boolean result = false;
        try {
            result = db.delete(DATABASE_EVENTS_TABLE, KEY_EVENTS_SETUP_ID + " = ?", new String[]{Integer.toString(setupId)}) > 0;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public Cursor getEventsList() {
        // Sorted by Id, newest first. KEY_ID works here because the events Id column has the same
        // name. Only columns stored as given are returned.
        return db.query(DATABASE_EVENTS_TABLE, new String[]{KEY_EVENTS_SETUP_ID, KEY_EVENTS_NAME,
                        KEY_EVENTS_START, KEY_EVENTS_END},
                null, null, null, null, KEY_ID + " desc");
    }

    public Cursor getEvent(int setupId) {
        // Returns Code and Configuration as stored. The key for reading them includes
        // QRLeadsParams.UID and the GUID value returned in the same row.
        return db.query(DATABASE_EVENTS_TABLE, new String[]{KEY_EVENTS_SETUP_ID, KEY_EVENTS_NAME,
                        KEY_EVENTS_START, KEY_EVENTS_END, KEY_EVENTS_SHOW_GUID, KEY_EVENTS_LICENSE_CODE, KEY_EVENTS_CONFIGURATION},
                KEY_EVENTS_SETUP_ID + " = ?", new String[]{Integer.toString(setupId)}, null, null, null);
    }

    public boolean deleteQualifierCategory(int setupId, int qualifierCategoryId) {
        boolean result = false;
        try {
            // Removes the row for this setup and category; returns true when one existed.
            result = db.delete(DATABASE_QUALIFIERS_TABLE,
                    KEY_QUALIFIERS_SFID + " = ? and " + KEY_QUALIFIERS_QUAL_ID + " = ?",
                    new String[]{Integer.toString(setupId), Integer.toString(qualifierCategoryId)}) > 0;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public long insertQualifierCategory(String data, int setupId, int qualifierCategoryId) {
        // Deleting first makes a second insert for the same setup and category replace the data.
        // The delete and the insert are separate statements, so if the insert then fails, the old
        // data is already gone and -1 is returned.
        deleteQualifierCategory(setupId, qualifierCategoryId);
        long result = -1;
        try {
            ContentValues args = new ContentValues();
            args.put(KEY_QUALIFIERS_SFID, setupId);
            // The key uses ShowGUID with a fixed suffix and no setup id, unlike the tickets, so
            // one key covers every setup while ShowGUID stays the same.
            args.put(KEY_QUALIFIERS_DATA, AESCrypt.encryptIv(QRLeadsParams.ShowGUID + "**KEY_SALT_PLACEHOLDER**", data));
            args.put(KEY_QUALIFIERS_QUAL_ID, qualifierCategoryId);
            result = db.insert(DATABASE_QUALIFIERS_TABLE, null, args);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * The filter already fixes the category, so the ordering and limit only choose a row when
     * duplicates exist. Returns null when there is no row, or when decryption or JSON parsing
     * throws.
     */
    public QualifierCategory getQualifierCategory(int setupId, int qualifierCategoryId) {
        Cursor cursor = db.query(DATABASE_QUALIFIERS_TABLE, new String[]{KEY_QUALIFIERS_DATA, KEY_QUALIFIERS_QUAL_ID},
                KEY_QUALIFIERS_SFID + " = ? and " + KEY_QUALIFIERS_QUAL_ID + " = ?",
                new String[]{Integer.toString(setupId), Integer.toString(qualifierCategoryId)},
                null, null, KEY_QUALIFIERS_QUAL_ID + " desc", "1");

        if (cursor.moveToFirst()) {
            String data = cursor.getString(0);
            cursor.close();
            QualifierCategory qualifierCategory = null;
            try {
                qualifierCategory = new Gson().
                        fromJson(AESCrypt.decryptIv(QRLeadsParams.ShowGUID + "**KEY_SALT_PLACEHOLDER**", data), QualifierCategory.class);
            } catch (Exception e) {

            }
            return qualifierCategory;
        }
        cursor.close();
        return null;
    }

    /**
     * Picks the category with the highest QualifierCategoryId for the setup: with categories 2, 5
     * and 7 stored, 7 is returned. Null comes back when decryption or parsing fails.
     */
    public QualifierCategory getActiveQualifierCategory(int setupId) {
        Cursor cursor = db.query(DATABASE_QUALIFIERS_TABLE, new String[]{KEY_QUALIFIERS_DATA, KEY_QUALIFIERS_QUAL_ID},
                KEY_QUALIFIERS_SFID + " = ?",
                new String[]{Integer.toString(setupId)},
                null, null, KEY_QUALIFIERS_QUAL_ID + " desc", "1");
        cursor.moveToFirst();
        String data = cursor.getString(0);
        cursor.close();
        QualifierCategory qualifierCategory = null;
        try {
            qualifierCategory = new Gson().
                    fromJson(AESCrypt.decryptIv(QRLeadsParams.ShowGUID + "**KEY_SALT_PLACEHOLDER**", data), QualifierCategory.class);
        } catch (Exception e) {

        }
        return qualifierCategory;
    }

}
