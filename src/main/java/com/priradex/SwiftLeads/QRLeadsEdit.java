/*
 * Shows one stored scan record, chosen by QRLeadsParams.EditId, so it can be reviewed and changed,
 * then writes the result back. onCreate reads the row through DBAdapter and decrypts the captured
 * data and its field modifications. It hands them to DisplayDataGenerator and QualifierGenerator
 * and loads the note into the text field. WasItEdited compares the current note, qualifier string
 * and field values with the baselines captured at load. The Save, Save Later, Back, swipe and
 * Recapture paths all end in setEditResult and finishEdit, which call HandleSave to store the
 * record and notify QRLeadsActivity's handler. For a record already sent in booth-unique mode,
 * HandleUniqueTransactions asks the server whether it changed elsewhere and refreshes both the
 * database row and the screen from the reply.
 */
package com.priradex.SwiftLeads;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewpager.widget.PagerTabStrip;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Vector;
import java.util.regex.Pattern;

/**
 * Implements OnTouchListener only so that touches on the scroll view can hide the soft keyboard
 * before the scroll view handles them.
 */
public class QRLeadsEdit extends Activity implements OnTouchListener {

    /**
     * Created in onCreate around a main-looper handler and cleared in onDestroy. Other components
     * send MSG_NOTIFY_SAVE or MSG_NOTIFY_QUICK_SELECT_CODE through it, and a null value means no
     * edit screen is currently listening.
     */
    public static Messenger _editMessenger;

    /**
     * True between onResume and onPause. BringToFront relaunches the screen only while this is
     * false.
     */
    public static boolean _isInView;

    public static final int MSG_NOTIFY_SAVE = 1;
    public static final int MSG_NOTIFY_QUICK_SELECT_CODE = 2;

    /**
     * Baselines used by WasItEdited. They are static, so they outlive the activity instance, and
     * onCreate overwrites them only when the record row is found. HandleUniqueTransactions also
     * replaces them after a server refresh.
     */
    private static String OldCq = "";
    private static String OldNote = "";

    private TextView lblMessage;
    private ConfigurableScrollView _ss_main;
    private LinearLayout _ll_main;
    private ProgressBar _pgb_Loading;
    private LinearLayout _ll_btns;
    private TextView lblInfo;
    private TextView _lblQualifiers;
    private TextView _lblEditLead;
    private TextView _lblNote;
    private EditText _txtNote;
    RelativeLayout rlCustomQual;

    private int _soundCrashBuzz;
    private SoundPool soundPool;

    private DisplayDataGenerator _displayDataGenerator;
    private QualifierGenerator _qualifierGenerator;

    /**
     * DataLead holds the stored record text (column 1) carrying tags such as ML, CID, SC and ED.
     * lead holds the decrypted captured fields, and for a group record _groupLead keeps the full
     * decrypted text that lead was cut from.
     */
    private String DataLead = "";
    private String lead = "";
    private String _groupLead = "";
    /**
     * Decrypted from the Modifications column. It is passed to every display and change check, and
     * HandleSave reuses it when no new field edits exist.
     */
    private PriradexTransaction.FieldModifications[] _modifications = null;
    /**
     * Read from column 3. The value 1 is shown as Sent and triggers the server check. -13 makes
     * Save write even without edits, and -3 lets an unedited group record be marked sent in
     * finishEdit.
     */
    private int LeadSentState = 0;
    private int LeadBackedUpState = 0;
    /**
     * Server id and row version from columns 10 and 11. CheckTransactionModified receives them to
     * decide whether the server copy is newer.
     */
    private int _serverId = -1;
    private QRLeadsTools Tools = new QRLeadsTools();
    /**
     * _RequestedRecapture makes the save dialog's buttons go to HandleRecapture instead of finish.
     * _SaveChanges is read by finishEdit to decide whether HandleSave runs.
     */
    private boolean _RequestedRecapture = false, _SaveChanges = false, _Existing = false, _isManualLead = false;
    private boolean _IsGroupLead = false, _IsNewGroupLead = false;
    private long _serverRowVersion = -1, _captureTime = 0;
    /**
     * Retry counter for the server check, usable only after a -7 or -4 result has set _allowRetry.
     */
    private int _retries = 0;
    private boolean _allowRetry = false;
    ConstraintLayout _btnModify;

    /**
     * The order matters here. Views and both generators must exist before the record is loaded
     * into them, and the dialogs are built after loading so ShowRawData can carry the decrypted
     * lead.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Session-control rules label the record a Transaction, and all other cases label it a
        // Lead.
        setTitle("Editing " + ((QRLeadsParams.gQRLeadsParsingRules != null && QRLeadsParams.gQRLeadsParsingRules.gIsSessionControl)?"Transaction":"Lead"));
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // An "existing" value of 1 makes finishEdit save any edit, even when _SaveChanges was
            // never set.
            if (extras.getInt("existing", -1) == 1)
                _Existing = true;
            if (extras.getInt("_isNewGroupLead", -1) == 1)
                _IsNewGroupLead = true;
        }
        // Bound to the main looper so messages sent from other threads can touch the views safely.
        android.os.Handler messagesFromQRLeadsActivity = new android.os.Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    // The buzz and alert tell the user that scanning is paused until this screen
                    // is closed by Save or Back.
                    case MSG_NOTIFY_SAVE:
                        // Crash Buzz
                        PlayCrashBuzz(null);
                        BringToFront();
                        DisplayGenericAlert("To continue scanning, press \"Save\" to save changes or \"Back\" to discard changes.");
                        break;
                    // The QUICK_SELECT_CODE string from the message bundle goes to the qualifier
                    // generator, and then the screen is brought forward to show the result.
                    case MSG_NOTIFY_QUICK_SELECT_CODE:
                        Bundle data = msg.getData();
                        _qualifierGenerator.CheckQuickSelectCodeQualifiers(data.getString("QUICK_SELECT_CODE"));
                        BringToFront();
                    default:
                        break;
                }
            }
        };
        QRLeadsEdit._editMessenger = new Messenger(messagesFromQRLeadsActivity);
        // Allows up to 10 simultaneous streams. load returns an id at once while decoding
        // continues in the background, and PlayCrashBuzz plays by that id.
        soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);
        _soundCrashBuzz = soundPool.load(this, R.raw.crashbuz, 1);

        mandatoryAlertBuilder = new AlertDialog.Builder(this);
        mandatoryAlertBuilder.setCancelable(false);
        // Do nothing on cancel/no/ok
        mandatoryAlertBuilder.setNeutralButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        setContentView(R.layout.editlead);
        lblMessage = (TextView) this.findViewById(R.id.lblMessage);
        lblInfo = (TextView) this.findViewById(R.id.lbl_info);
        _pgb_Loading = (ProgressBar) this.findViewById(R.id.pgb_Loading);
        _ll_main = (LinearLayout) this.findViewById(R.id.ll_main);
        _lblQualifiers = (TextView) this.findViewById(R.id.lblQualifiers);
        _lblEditLead = (TextView) this.findViewById(R.id.tvEditLead);
        _ss_main = (com.priradex.SwiftLeads.ConfigurableScrollView) findViewById(R.id.ScrlView);
        _lblNote = (TextView) this.findViewById(R.id.textView3);
        _txtNote = (EditText) this.findViewById(R.id.tvNoteLead);
        _ll_btns = (LinearLayout) this.findViewById(R.id.fixedLayout);
        // Qualifiers
        _qualifierGenerator = new QualifierGenerator(this, R.id.RelativeLayoutEdit, R.id.vpQualifiersEdit, _ss_main);
        // Data
        _displayDataGenerator = new DisplayDataGenerator(this, R.id.rlDisplayData, _ss_main);
        // This label carries the formatted scan only in Experient-server mode, where DisplayScan
        // writes to it instead of the field list.
        _lblEditLead.setVisibility((QRLeadsParams.UseExperientServer ? View.VISIBLE : View.GONE));
        // Tapping the message retries the server check while _allowRetry is set. Taps one to three
        // increment _retries to 1, 2 and 3 and each reconnect, so the fourth tap only shows the
        // warning.
        lblMessage.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                if(_allowRetry) {
                    if (_retries < 3) {
                        _retries++;
                        QRLeadsParams._ReconnectToServer();
                        HandleUniqueTransactions(QRLeadsEdit.this);
                    } else {
                        lblMessage.setBackgroundColor(Color.YELLOW);
                        lblMessage.setTextColor(Color.BLACK);
                        lblMessage.setText("To many retries. Continue making changes offline.");
                    }
                }
            }
        });

        // Sets up the generator with no category so the qualifier area exists even for records
        // with no category id. The record's own category is applied further down in this method.
        _qualifierGenerator.CreateCustomQuestion(null);
        ConstraintLayout cloSave = this.findViewById(R.id.cloSave);
        cloSave.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // A record with sent state -13 is written even without edits. The negated
                // CheckMandatoryQualifier result must be true and CheckFieldRequirements must
                // pass, otherwise the click returns and the screen stays open.
                boolean saveChanges = WasItEdited() || (LeadSentState == -13);
                if (saveChanges) {
                    boolean checkMandatoryQualifiers = !_qualifierGenerator.CheckMandatoryQualifier(false, false, true);
                    if (!(checkMandatoryQualifiers && _displayDataGenerator.CheckFieldRequirements(false, false, true, _isManualLead)))
                        return;
                    _SaveChanges = true;
                }else{
                    _SaveChanges = false;
                }
                _RequestedRecapture = false;
                setEditResult(_SaveChanges);
                finishEdit(false, false);
                finish();
            }

        });
        // Printing works only while BTSledService runs. The text is the formatted scan plus a Note
        // block and a Qualifiers block, each added only when non-empty, and it is sent through
        // QRLeadsActivity.mSled.
        final LinearLayout cloPrintLead = this.findViewById(R.id.btnPrint);
        cloPrintLead.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isMyServiceRunning()) {
                    final String strSeparatorLine = "------------New Scan-----------\n|||||||||||||||||||||||||||||||\n";
                    String CapturedData = strSeparatorLine + QRLeadsActivity.GetDisplayScanFormat(lead) + "\n";

                    String strNote = GetNote();
                    if (strNote.length() > 0)
                        CapturedData += "-------------Note------------\n|||||||||||||||||||||||||||||||\n" + strNote + "\n";

                    String strCq = _qualifierGenerator.FormatCustomQuestionsPrint();
                    if (strCq.length() > 0)
                        CapturedData += "-----------Qualifiers----------\n|||||||||||||||||||||||||||||||\n" + strCq + "\n";

                    // Send data to printer
                    Bundle b = new Bundle();
                    b.putString("Send Data To Printer", CapturedData);
                    Message msg = Message.obtain(null, BTSledService.MSG_SEND_DATA_TO_PRINTER);
                    msg.setData(b);
                    try {
                        QRLeadsActivity.mSled.send(msg);
                    } catch (RemoteException e) {
                        // NO companion service to send to the printer so do nothing
                    }
                }
            }
        });

        // For an edited record, validation runs first and then the save dialog appears, whose
        // buttons call HandleRecapture after saving or discarding. An unedited record goes
        // straight to recapture.
        final ConstraintLayout cloRecapture = this.findViewById(R.id.cloRecapture);
        cloRecapture.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if(WasItEdited()) {
                    boolean checkMandatoryQualifiers = !_qualifierGenerator.CheckMandatoryQualifier(false, false, true);
                    if (checkMandatoryQualifiers && _displayDataGenerator.CheckFieldRequirements(false, false, true, _isManualLead)) {
                        _RequestedRecapture = true;
                        ShowSaveEdit.show();
                    }
                }else{
                    HandleRecapture();
                }
            }

        });
        // Visibility depends on a single character of the QRLeadsParams.SPSetup string, as do the
        // other setup checks in this file.
        cloRecapture.setVisibility((QRLeadsParams.SPSetup.charAt(86) == '1' ? View.VISIBLE : View.GONE));

        // Save Later skips the validation Save performs, always requests a save, and passes
        // isSaveLater through finishEdit to HandleSave and updateRecordEncrypt.
        ConstraintLayout cloSaveLater = this.findViewById(R.id.cloSaveLater);
        cloSaveLater.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                _SaveChanges = true;
                setEditResult(_SaveChanges);
                finishEdit(false, true);
                finish();
            } });
        cloSaveLater.setVisibility((QRLeadsParams.SPSetup.charAt(87) == '1' ? View.VISIBLE : View.GONE));

        // Hidden until the record loads, and shown only for non-manual records when the setup flag
        // allows. A tap redraws the scan with isManual true and hides the button.
        _btnModify = this.findViewById(R.id.cloEdit);
        _btnModify.setVisibility(View.GONE);
        _btnModify.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                 DisplayScan(lead, true);
                _btnModify.setVisibility(View.GONE);
            } });

        // Printing is offered only when a show is loaded and the parsing rules' Print value is
        // "Y", compared without regard to case.
        if (QRLeadsParams.ShowName != null && QRLeadsParams.gQRLeadsParsingRules.Print.equalsIgnoreCase("Y")) {
            cloPrintLead.setVisibility(View.VISIBLE);
        } else
            cloPrintLead.setVisibility(View.GONE);

        // Follows the same rules as onBackPressed: the save dialog appears when something changed,
        // and otherwise the screen closes without saving.
        LinearLayout btnBack = this.findViewById(R.id.btnEditBack);
        btnBack.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (WasItEdited())
                ShowSaveEdit.show();
            else {
                _SaveChanges = false;
                setEditResult(_SaveChanges);
                finishEdit(true, false);
                finish();
            }
            }

        });
        TextView lblTitle = (TextView) this.findViewById(R.id.lblEditHeaderLbl);
        lblTitle.setText("Editing " + ((QRLeadsParams.gQRLeadsParsingRules == null || !QRLeadsParams.gQRLeadsParsingRules.gIsSessionControl)?"Lead":"Transaction"));
        // getRecordsE returns the row for EditId, read by column position. For example, column 8
        // holds the encrypted captured data and column 9 is 1 for a group record.
        DBAdapter db = new DBAdapter(this);
        db.open();
        Cursor c1 = db.getRecordsE(QRLeadsParams.EditId);
        if (c1.moveToFirst()) {
            _serverId = c1.getInt(10);
            _serverRowVersion = c1.getLong(11);
            _captureTime = c1.getLong(6);
            _IsGroupLead = c1.getInt(9) == 1;
            String storedNote = c1.getString(4);
            SetNote(storedNote);
            OldNote = storedNote;
            LeadSentState = c1.getInt(3);
            LeadBackedUpState = c1.getInt(7);
            DataLead = c1.getString(1);

            lead = "";
            try {
                // The key is built from QRLeadsParams.ShowGUID. If decryption fails, lead stays
                // empty and DisplayScan then draws nothing.
                lead = AESCrypt.decryptIv(QRLeadsParams.ShowGUID + "*AddSaltHere*", c1.getString(8));
            } catch (Exception ignore) {
                // if we cannot decrypt the data properly then lead will be blank
                ignore.printStackTrace();
            }

            // The Modifications column is decrypted and parsed by Gson into an array. Any failure
            // leaves _modifications null, which the display and change checks receive as is.
            try {
                Gson _gson = new Gson();
                String str = AESCrypt.decryptIv(QRLeadsParams.ShowGUID + "*AddSaltHere*", c1.getString(c1.getColumnIndex("Modifications")));
                Type collectionType = new TypeToken<PriradexTransaction.FieldModifications[]>() {}.getType();
                _modifications = _gson.fromJson(str, collectionType);
            } catch (Exception e) { e.printStackTrace(); }

            // A group record keeps its full text in _groupLead for the info panel, which reads the
            // MN, SC and CT tags, while lead is narrowed to the <CD> section.
            if (_IsGroupLead) {
                // Keep the original group data
                _groupLead = lead;
                // Set lead to only the captured data
                lead = Tools.ExtractTag("<CD>", "</CD>", lead);
            }

            // A manual record is one whose ML tag equals "1". It gets a field list built from
            // ManualEntryFields and never shows the Modify button.
            _isManualLead = (Tools.ExtractTag("ML", DataLead).compareTo("1") == 0);
            if (QRLeadsParams.SPSetup.charAt(72) == '1' && !_isManualLead)
                _btnModify.setVisibility(View.VISIBLE);
            DisplayScan(lead, _isManualLead);

            // The CID tag selects the qualifier category, and a non-numeric value becomes -1,
            // which skips qualifiers. For example, CID 12 with current rules on category 7 loads
            // category 12 from the database for the rules' gIniFileId. If that lookup returns
            // null, no answers are populated.
            String customQualifiers = c1.getString(5);
            String iCat = Tools.ExtractTag("CID", DataLead);
            if (iCat.length() > 0) {
                int iCategory = -1;
                try {
                    iCategory = Integer.parseInt(iCat);
                } catch (Exception e) {
                    iCategory = -1;
                }
                if (iCategory > -1) {
                if (QRLeadsParams.gQRLeadsParsingRules._Qualifiers.GetCategoryId() == iCategory) {
                    _qualifierGenerator.CreateCustomQuestion(QRLeadsParams.gQRLeadsParsingRules._Qualifiers);
                    _qualifierGenerator.PopulateCustomQualifiers(customQualifiers);
                } else {
                    QualifierCategory category =
                            db.getQualifierCategory(QRLeadsParams.gQRLeadsParsingRules.gIniFileId, iCategory);
                    if (category != null) {
                        _qualifierGenerator.CreateCustomQuestion(category);
                        _qualifierGenerator.PopulateCustomQualifiers(customQualifiers);
                    }
                }
                }
            }
            // The stored qualifier string becomes the baseline; a lead stored without answers
            // takes the unanswered form, so that answering only its qualifiers counts as an edit.
            // WasItEdited compares qualifiers only when this baseline is non-empty.
            OldCq = customQualifiers.length() > 0 ? customQualifiers : _qualifierGenerator.FormatCustomQuestions();
            // Only records already sent (state 1) are checked against the server for changes made
            // on another device.
            if (LeadSentState == 1) {
                HandleUniqueTransactions(QRLeadsEdit.this);
            }
        }
        // The cursor and adapter are closed here. The server callback opens its own adapter when
        // it writes.
        c1.close();
        db.close();

        // Shows the decrypted lead, already narrowed to <CD> for group records, through the
        // view_raw_data_menu item.
        ShowRawData = new AlertDialog.Builder(this);
        ShowRawData.setCancelable(false);
        ShowRawData.setMessage(lead);
        // Do nothing on cancel/no/ok
        ShowRawData.setNeutralButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });

        // Routes scroll-view touches to onTouch, which hides the keyboard.
        findViewById(R.id.ScrlView).setOnTouchListener(this);

        // YES validates again. If validation fails, the dialog closes without saving and the
        // screen stays open. On success it saves and then either finishes or recaptures, depending
        // on _RequestedRecapture.
        ShowSaveEdit = new AlertDialog.Builder(this);
        ShowSaveEdit.setMessage("Do you want to save the changes?");
        ShowSaveEdit.setPositiveButton("YES", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                boolean checkMandatoryQualifiers = !_qualifierGenerator.CheckMandatoryQualifier(false, false, true);
                if (checkMandatoryQualifiers && _displayDataGenerator.CheckFieldRequirements(false, false, true, _isManualLead)) {
                    _SaveChanges = true;
                    setEditResult(_SaveChanges);
                    finishEdit(false, false);
                    if (!_RequestedRecapture)
                        finish();
                    else
                        HandleRecapture();
                }
            }
        });
        // DISCARD passes bDiscard true, so finishEdit skips HandleSave. The screen then finishes
        // or recaptures just as with YES.
        ShowSaveEdit.setNegativeButton("DISCARD", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                _SaveChanges = false;
                setEditResult(_SaveChanges);
                finishEdit(true, false);
                if (!_RequestedRecapture)
                    finish();
                else
                    HandleRecapture();
            }
        });

        // The qualifier section is shown only when the current parsing rules define at least one
        // qualifier.
        if (
                _qualifierGenerator != null &&
                        QRLeadsParams.gQRLeadsParsingRules != null &&
                        QRLeadsParams.gQRLeadsParsingRules._Qualifiers != null &&
                        QRLeadsParams.gQRLeadsParsingRules._Qualifiers.qualifiers != null &&
                        QRLeadsParams.gQRLeadsParsingRules._Qualifiers.qualifiers.size() > 0
        ) {
            _qualifierGenerator.SetVisibility(View.VISIBLE);
            _lblQualifiers.setVisibility(View.VISIBLE);
        }
        else {
            _qualifierGenerator.SetVisibility(View.GONE);
            _lblQualifiers.setVisibility(View.GONE);
        }
        // These run after the record is loaded. SetNotePosition may move the note views that
        // SetNoteFieldVisibility has just shown or hidden.
        SetNoteFieldVisibility();
        SetNotePosition();
        SetAppColors();
    }

    /**
     * Clearing the messenger stops other components from posting to a destroyed screen, and the
     * sound pool's native resources are freed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        _editMessenger = null;
        soundPool.release();
    }

    @Override
    public void onPause() {
        super.onPause();
        _isInView = false;
        QRLeadsParams.StartedChildActivity = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        _isInView = true;
        QRLeadsParams.StartedChildActivity = true;
    }

    private void SetKeyboardManager() {
        LinearLayout loEdit = (LinearLayout) findViewById(R.id.loEdit);
        loEdit.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (v == null || !(v instanceof EditText)) {
                    QRLeadsTools.hideSoftKeyBoard(QRLeadsEdit.this);
                }
                return false;
            }
        });
    }

    /**
     * Start position and time of the current touch, recorded on ACTION_DOWN for the edge-swipe
     * check in dispatchTouchEvent.
     */
    private float initialX;
    private long gestureStart = 0;

    /**
     * An edge swipe closes an unedited record. On a screen 1080 px wide, a touch going down at
     * x=40 gives posX 4000/1080=3, which is at most 5. Lifting at x=400 gives distance 360, which
     * is over 250, and 36000/1080=33 percent moved. If done within 400 ms, the screen finishes.
     * Distance is absolute, so either direction counts once the swipe starts within the left 5
     * percent.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        boolean bCancel = false;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                initialX = event.getX();
                gestureStart = System.currentTimeMillis();
                break;
            case MotionEvent.ACTION_UP:
                float finalX = event.getX();
                int distance = Math.max((int)initialX, (int)finalX) - Math.min((int)initialX, (int)finalX);
                if (distance > 250) {
                    DisplayMetrics metrics = new android.util.DisplayMetrics();
                    getWindowManager().getDefaultDisplay().getMetrics(metrics);
                    int width = metrics.widthPixels;
                    int posX = (int) ((initialX * 100) / width);
                    int percentageMoved = ((distance * 100) / width);
                    long timeMilis = System.currentTimeMillis() - gestureStart;
                    // Edited records ignore the swipe, so changes are never dropped without the
                    // save dialog.
                    if (posX <= 5 && percentageMoved >= 20 && timeMilis <= 400) {
                        if (!WasItEdited()) {
                            _SaveChanges = false;
                            finishEdit(true, false);
                            finish();
                            bCancel = true;
                        }
                    }
                }
                break;
        }

        // Consume the event when the swipe closed the screen
        if (bCancel) return true;
        return super.dispatchTouchEvent(event);
    }

    /**
     * Slide animations apply only on API 21 and above. Below that the default transition is used.
     */
    @SuppressLint("NewApi")
    protected void overridePendingTransitionEnter() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
    }

    @SuppressLint("NewApi")
    protected void overridePendingTransitionExit() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
    }

    /**
     * Every activity start from here, including BringToFront and HandleRecapture, gets the enter
     * slide.
     */
    @Override
    public void startActivity(Intent intent) {
        super.startActivity(intent);
        overridePendingTransitionEnter();
    }

    /**
     * Every close, whatever path triggered it, gets the exit slide.
     */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransitionExit();
    }

    /**
     * NEW_TASK with RESET_TASK_IF_NEEDED brings this screen forward when it is hidden behind
     * another one. Nothing happens while it is in view.
     */
    private void BringToFront() {
        if (!_isInView) {
            Intent n = new Intent(QRLeadsEdit.this, QRLeadsEdit.class);
            n.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            startActivity(n);
        }
    }

    public void onStop() {
        super.onStop();
    }

    /**
     * Keeps the flags plus the note and qualifier answers, encrypted with a key built from
     * ShowGUID. If encryption fails, both entries are stored as empty strings.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putBoolean("existing", _Existing);
        savedInstanceState.putBoolean("_isNewGroupLead", _IsNewGroupLead);
        try {
            savedInstanceState.putString("note", AESCrypt.encrypt(QRLeadsParams.ShowGUID, GetNote()));
            if (_qualifierGenerator != null && QRLeadsParams.gQRLeadsParsingRules._Qualifiers != null)
                savedInstanceState.putString("qualifiers", AESCrypt.encrypt(QRLeadsParams.ShowGUID, _qualifierGenerator.FormatCustomQuestions()));
        } catch (Exception e1) {
            savedInstanceState.putString("note", "");
            savedInstanceState.putString("qualifiers", "");
        }
    }

    /**
     * Runs after onCreate, so the restored note and answers override what was just loaded from the
     * database. A decryption failure is ignored and the database values remain.
     */
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        _Existing = savedInstanceState.getBoolean("existing", false);
        _IsNewGroupLead = savedInstanceState.getBoolean("_isNewGroupLead", false);
        try {
            SetNote(AESCrypt.decrypt(QRLeadsParams.ShowGUID, savedInstanceState.getString("note", "")));
            if (_qualifierGenerator != null && QRLeadsParams.gQRLeadsParsingRules._Qualifiers != null)
                _qualifierGenerator.PopulateCustomQualifiers(AESCrypt.decrypt(QRLeadsParams.ShowGUID, savedInstanceState.getString("qualifiers", "")));
        } catch (Exception ignore) {
        }
    }

    /**
     * Dialog builders and the reusable generic alert shared by the click handlers. GenericAlert
     * and its builder are created lazily in DisplayGenericAlert.
     */
    AlertDialog GenericAlert;
    AlertDialog.Builder GenericAlertBuilder;
    AlertDialog mandatoryAlert;
    AlertDialog.Builder mandatoryAlertBuilder;
    AlertDialog.Builder ShowRawData;
    AlertDialog.Builder ShowSaveEdit;

    /**
     * The check runs only in booth-unique mode and not for a new group record. The form is hidden
     * behind the progress bar until OnCompleted. mObjects[0] is the result code: 2 means
     * unchanged, 1 means the server copy is newer, and any other value is reported in the message.
     */
    private void HandleUniqueTransactions(final Context _ctx) {
        if (QRLeadsParams._Unique_Booth_Leads_Mode && _IsNewGroupLead == false) {
            _ll_main.setVisibility(View.GONE);
            _pgb_Loading.setVisibility(View.VISIBLE);
            lblMessage.setVisibility(View.VISIBLE);
            lblMessage.setBackgroundColor(Color.YELLOW);
            lblMessage.setTextColor(Color.BLACK);
            lblMessage.setText("Verifying the record was not modified on another device...");
            new PriradexAPI.CheckTransactionModified(_serverId, _serverRowVersion, false, QRLeadsEdit.this) {
                protected void OnCompleted(Object[] mObjects) {
                    super.OnCompleted(mObjects);
                    _pgb_Loading.setVisibility(View.GONE);
                    _ll_main.setVisibility(View.VISIBLE);
                    if ((Integer) mObjects[0] == 2)
                    { lblMessage.setVisibility(View.GONE);
                    }else if ((Integer) mObjects[0] == 1)
                    {
                        lblMessage.setText("Record has been updated");
                        lblMessage.setBackgroundColor(Color.GREEN);
                        String response = (String) mObjects[1];
                        int ServerIdParse = -1;
                        long VersionParse = -1;
                        try {
                            // If either value fails to parse, it stays -1 and is still written to
                            // the database. The server id may parse while the version does not.
                            ServerIdParse = Integer.parseInt(Tools.ExtractTag("<SrvId>", "</SrvId>", response), 10);
                            VersionParse = Long.parseLong(Tools.ExtractTag("<Version>", "</Version>", response), 10);
                        } catch (NumberFormatException e1) {
                        }
                        // The CQ, SubQuestionMap and DOC sections are rewrapped in their tags so
                        // they can directly replace the matching sections of OldCq.
                        String Note = Tools.ExtractTag("<NT>", "</NT>", response);
                        String Cq = "<CQ>" + Tools.ExtractTag("<CQ>", "</CQ>", response) + "</CQ>";
                        String Smap = "<SubQuestionMap>" + Tools.ExtractTag("<SubQuestionMap>", "</SubQuestionMap>", response) + "</SubQuestionMap>";
                        String Doc = "<DOC>" + Tools.ExtractTag("<DOC>", "</DOC>", response) + "</DOC>";
                        String modifications = Tools.ExtractTag("MOD", response);
                        // Splicing the server's sections into the baseline means that once
                        // PopulateCustomQualifiers shows them, WasItEdited sees no qualifier
                        // change. For example, "<CQ>a</CQ><DOC>x</DOC>" becomes
                        // "<CQ>b</CQ><DOC>y</DOC>" when the server sent b and y.
                        OldCq = OldCq.replace("<CQ>" + Tools.ExtractTag("<CQ>", "</CQ>", OldCq) + "</CQ>", Cq)
                                .replace("<SubQuestionMap>" + Tools.ExtractTag("<SubQuestionMap>", "</SubQuestionMap>", OldCq) + "</SubQuestionMap>", Smap)
                                .replace("<DOC>" + Tools.ExtractTag("<DOC>", "</DOC>", OldCq) + "</DOC>", Doc);
                        PriradexTransaction.FieldModifications[] sentModifications = null;
                        try {
                            Gson _gson = new Gson();
                            Type collectionType = new TypeToken<PriradexTransaction.FieldModifications[]>() {
                            }.getType();
                            // The MOD tag holds the JSON modification array. A parse failure is
                            // logged and null is stored and used.
                            sentModifications = _gson.fromJson(modifications, collectionType);
                        } catch (Exception e) {
                            Log.e("SwiftLeads", "Failed to parse field modifications", e);
                        }
                        DBAdapter db = new DBAdapter(_ctx);
                        db.open();
                        // Writes the server's note, the merged qualifiers, sent state 1, and the
                        // server id, version and modifications.
                        db.updateRecordE(QRLeadsParams.EditId, Tools.ExtractTag("<NT>", "</NT>", response), OldCq, null, null,
                                1, ServerIdParse, VersionParse, sentModifications);
                        db.close();
                        // The screen is refreshed in this order: note, modifications, redrawn
                        // scan, then qualifiers. _modifications must be set before DisplayScan so
                        // the redraw shows the server's field values.
                        SetNote(Note);
                        _modifications = sentModifications;
                        OldNote = Note;
                        DisplayScan(lead, false);
                        _qualifierGenerator.PopulateCustomQualifiers(OldCq);
                    } else {
                        String message = "Checking for updates is disabled.\r\nThis is not an error. " + mObjects[0];
                        // Only results -7 and -4 make the message tappable for a retry. Other
                        // codes are shown with no way to retry.
                        if ((Integer) mObjects[0] == -7 || (Integer) mObjects[0] == -4) {
                            message += "\r\nPress here to check for updates";
                            _allowRetry = true;
                        }
                        lblMessage.setText(message);
                    }
                }
            };
        }
    }

    /**
     * Scans every running service for one whose class name equals BTSledService.
     */
    private boolean isMyServiceRunning() {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (BTSledService.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns false so the scroll view still receives and handles the touch.
     */
    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        hideSoftKeyBoard();
        return false;
    }

    /**
     * Before API level 5, onBackPressed is not called by the system, so the back key is routed to
     * it here.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (Build.VERSION.SDK_INT < 5)
            if (keyCode == KeyEvent.KEYCODE_BACK
                    && event.getRepeatCount() == 0) {
                onBackPressed();
            }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * An edited record gets the save dialog. Otherwise the screen closes with a not-saved result.
     */
    @Override
    public void onBackPressed() {
        if (WasItEdited())
            ShowSaveEdit.show();
        else {
            _SaveChanges = false;
            setEditResult(_SaveChanges);
            finishEdit(true, false);
            finish();
        }
    }

    /**
     * Hides the keyboard only when the input method is accepting text and some view has focus. Any
     * exception is swallowed so a touch never fails.
     */
    private void hideSoftKeyBoard() {
        try {
            InputMethodManager imm = (InputMethodManager) getSystemService(
                    Activity.INPUT_METHOD_SERVICE);
            if (imm != null && imm.isAcceptingText()) {
                View currentFocus = getCurrentFocus();
                if (currentFocus != null)
                    imm.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
            }
        } catch (Exception e) {
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menuedit, menu);
        return true;
    }

    /**
     * Only view_raw_data_menu has an action, but every item selection is reported as handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.view_raw_data_menu)
            ShowRawData.show();
        return true;
    }

    /**
     * The checks run from cheapest to most expensive, and the first difference found returns true.
     * The note is compared first, then the qualifier string, then the fields.
     */
    public boolean WasItEdited() {
        String CQ = "";
        // Check Note
        if (OldNote.compareTo(GetNote()) != 0)
            return true;
        // Check qualifiers
        if (OldCq.compareTo("") != 0) {
            CQ = _qualifierGenerator.FormatCustomQuestions();
            if (CQ.compareTo(OldCq) != 0)
                return true;
        }
        // The limit -1 keeps trailing empty fields so indexes match the display. With delimiter
        // '|', "A|B|" gives three fields: "A", "B" and "".
        String[] fields = lead.split(Pattern.quote("" + QRLeadsParams.gQRLeadsParsingRules.RealFieldDelimiter), -1);
        PriradexTransaction.FieldModifications[] fieldEdits = _displayDataGenerator.GetFieldChanges(fields, _modifications);
        if (fieldEdits != null)
            return true;
        return false;
    }

    /**
     * Posts message 22 with EditId to QRLeadsActivity's handler and brings that activity to the
     * front. If the handler is null, nothing happens and this screen stays open.
     */
    private void HandleRecapture() {
        try {
            if (QRLeadsActivity.mGenericHandler != null) {
                QRLeadsActivity.mGenericHandler.obtainMessage(22, 0, 0, Integer.valueOf(QRLeadsParams.EditId)).sendToTarget(); // Recapture the saved record
                Intent n = new Intent(this, QRLeadsActivity.class);
                n.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                startActivity(n);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * For non-group records, the sent and backup states are read again from the database, because
     * the server check may have changed them since load.
     */
    public void HandleSave(boolean saveLater) {
        String LeadToInsert = DataLead;
        DBAdapter db = new DBAdapter(this);
        db.open();
        if (!_IsGroupLead) {
            Cursor c1 = db.getRecordsE(QRLeadsParams.EditId);
            if (c1.moveToFirst()) {
                LeadSentState = c1.getInt(3);
                LeadBackedUpState = c1.getInt(7);
            }
            c1.close();
        }
        String CQ = _qualifierGenerator.FormatCustomQuestions();
        // A sent record is marked edited through its ED tag. "<ED>NO</ED>" becomes "<ED>YES</ED>",
        // and "<D>x</D>" with no ED tag becomes "<D>x<ED>YES</ED></D>". A non-group record's
        // backup state is reset from 1 to 0.
        if (LeadSentState == 1) {
            if (DataLead.indexOf("<ED>") > -1)
                LeadToInsert = DataLead.replace("<ED>NO</ED>", "<ED>YES</ED>");
            else
                LeadToInsert = DataLead.replace("</D>", "<ED>YES</ED></D>");
            if (LeadBackedUpState == 1 && !_IsGroupLead)
                LeadBackedUpState = 0;
        }

            // The current field edits are computed against the original lead fields, split the
            // same way as in WasItEdited.
            String[] fields = lead.split(Pattern.quote("" + QRLeadsParams.gQRLeadsParsingRules.RealFieldDelimiter), -1);
            PriradexTransaction.FieldModifications[] editmods = _displayDataGenerator.GetFieldEdits(fields);
            if (editmods == null){
                // Keep the earlier modifications when nothing was edited
                editmods = _modifications;
            }

        // Writes note, answers, record text, backup state and modifications in one update, passing
        // saveLater through. Message 21 then tells QRLeadsActivity that a record was saved.
        db.updateRecordEncrypt(QRLeadsParams.EditId, GetNote(), CQ, LeadToInsert, LeadBackedUpState, null, editmods, saveLater);
        db.close();
        try {
            if (QRLeadsActivity.mGenericHandler != null) {
                QRLeadsActivity.mGenericHandler.obtainMessage(21, 0, -1, "".getBytes()).sendToTarget();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The boolean extra "Edit Lead Result" tells the caller whether the edit was saved, under
     * result code RESULT_EDIT.
     */
    public void setEditResult(boolean saved) {
        Intent resultIntent = new Intent();
        resultIntent.putExtra("Edit Lead Result", saved);
        setResult(QRLeadsParams.RESULT_EDIT, resultIntent);
    }

    /**
     * With bDiscard false, an existing edited record or a requested save is written through
     * HandleSave. Otherwise, an unedited group record in sent state -3 is only marked sent with
     * ids -1 and reported as saved. Any other case writes nothing.
     */
    public void finishEdit(boolean bDiscard, boolean isSaveLater) {
        if (_Existing && WasItEdited() && !bDiscard) {
            HandleSave(isSaveLater);
        } else if (_SaveChanges && !bDiscard)
        {
            HandleSave(isSaveLater);
        } else if (_IsGroupLead && !WasItEdited() && LeadSentState == -3) {
            DBAdapter db = new DBAdapter(this);
            db.open();
            // Just set the sent info no other changes
            db.updateRecordSendSuccessE(QRLeadsParams.EditId, -1, -1);
            db.close();
            setEditResult(true);
        }
    }

    /**
     * The note lives only in the text field. Saving, change checks and instance state all read it
     * through GetNote.
     */
    private void SetNote(String str){
        _txtNote.setText(str);
    }

    private String GetNote(){
        return _txtNote.getText().toString();
    }

    /**
     * Flag 63 moves the note to the lower placeholder, or else flag 66 moves it to the upper one,
     * and 63 wins when both are set. Each view must first be removed from its parent, because
     * addView fails for a view that already has a parent.
     */
    private void SetNotePosition() {
        try {
            if (QRLeadsParams.SPSetup.charAt(63) == '1'
                    || QRLeadsParams.SPSetup.charAt(66) == '1') {
                ViewParent _lblNoteParent = _lblNote.getParent();
                ViewParent _txtNoteParent = _txtNote.getParent();
                if (_lblNoteParent != null) {
                    try {
                        ((ViewGroup)_lblNoteParent).removeView(_lblNote);
                    } catch (Exception ex) {
                        Log.i("QRLeadsEdit.SetNotePos", "Could not remove from _lblNoteParent");
                    }
                }
                if (_txtNoteParent != null) {
                    try {
                        ((ViewGroup)_txtNoteParent).removeView(_txtNote);
                    } catch (Exception ex) {
                        Log.i("QRLeadsEdit.SetNotePos", "Could not remove from _txtNoteParent");
                    }
                }
                if (QRLeadsParams.SPSetup.charAt(63) == '1') {
                    LinearLayout _lowerNotePlaceholderEdit = (LinearLayout) this.findViewById(R.id.lowerNotePlaceholderEdit);
                    _lowerNotePlaceholderEdit.addView(_lblNote);
                    _lowerNotePlaceholderEdit.addView(_txtNote);
                } else if (QRLeadsParams.SPSetup.charAt(66) == '1') {
                    LinearLayout _upperNotePlaceholderEdit = (LinearLayout) this.findViewById(R.id.upperNotePlaceholderEdit);
                    _upperNotePlaceholderEdit.addView(_lblNote);
                    _upperNotePlaceholderEdit.addView(_txtNote);
                }
            }
        } catch (Exception ex) {
            Log.i("QRLeadsEdit.SetNotePos", "Could not set note position");
        }
    }

    /**
     * Nothing is drawn, and the info panel stays unchanged, when no show is loaded or the scan is
     * empty.
     */
    private void DisplayScan(String scan, boolean isManual){
        // Display on screen
        if (QRLeadsParams.ShowName != null && scan.length() > 0) {
            if(QRLeadsParams.UseExperientServer) {
                _lblEditLead.setText(QRLeadsActivity.GetDisplayScanFormat(scan));
            }else {
                Vector singularFields;
                // Non-manual records use the rules' ScreenSequence vector. Manual records get a
                // new vector of ManualEntryFields ids as strings, so the rules' vector is never
                // added to.
                if(!_isManualLead) {
                    singularFields = QRLeadsParams.gQRLeadsParsingRules.ScreenSequence;
                }else {
                    singularFields = new Vector();
                }
                if (_isManualLead) {
                    for (Integer iDuplicateField : QRLeadsParams.gQRLeadsParsingRules.ManualEntryFields) {
                        singularFields.add(Integer.toString(iDuplicateField));
                    }
                }
                String tempScan = scan;
                // A vCard or MECARD scan is converted to delimited fields unless the setup file
                // selects vCardParseEngine 1.
                boolean hasVCardHeader = tempScan.indexOf("BEGIN:VCARD") >= 0 || tempScan.indexOf("MECARD") >= 0;
                boolean javaVCardParseEngine =
                        QRLeadsParams.gQRLeadsParsingRules._SetupFileProperties == null ||
                                QRLeadsParams.gQRLeadsParsingRules._SetupFileProperties.vCardParseEngine != 1;
                boolean parseVCard = hasVCardHeader && javaVCardParseEngine;
                if (parseVCard) {
                    tempScan = QRLeadsTools.parseVCardData(tempScan);
                }
                String fields[] = tempScan.split(Pattern.quote("" + QRLeadsParams.gQRLeadsParsingRules.RealFieldDelimiter), -1);
                _displayDataGenerator.DisplayData(fields, false, false, isManual, _modifications, singularFields, _isManualLead);
            }

            // Display info on screen
            String strOut = "";
            // Sent state 1 shows "Sent", and any other value shows its number, for example
            // "Pending (-3)". Non-group records show the capture time formatted in the device's
            // time zone and their backup state. Group records take device id, session and time
            // from tags in _groupLead.
            if (!_IsGroupLead) {
                SimpleDateFormat datefmt = new SimpleDateFormat("MM/dd/yyyy h:mm a", java.util.Locale.ENGLISH);
                datefmt.setTimeZone(TimeZone.getDefault());
                strOut += "";
                strOut += "Server ID:    " + _serverId
                        + "\n" + "Version:      " + _serverRowVersion
                        + "\n" + "Session:      " + Tools.ExtractTag("<SC>", "</SC>", DataLead)
                        + "\n" + "Sent State:   " + ((LeadSentState == 1) ? "Sent" : "Pending" + " (" + Integer.toString(LeadSentState) + ")")
                        + "\n" + "Backup State: " + ((LeadBackedUpState == 1) ? "Yes" : "No")
                        + "\n" + "Time:         " + datefmt.format(new Date(_captureTime));
            } else {
                strOut += "";
                strOut += "Device ID:    " + Tools.ExtractTag("<MN>", "</MN>", _groupLead)
                        + "\n" + "Server ID:    " + _serverId
                        + "\n" + "Version:      " + _serverRowVersion
                        + "\n" + "Session:      " + Tools.ExtractTag("<SC>", "</SC>", _groupLead)
                        + "\n" + "Sent State:   " + ((LeadSentState == 1) ? "Sent" : "Pending" + " (" + Integer.toString(LeadSentState) + ")")
                        + "\n" + "Time:         " + Tools.ExtractTag("<CT>", "</CT>", _groupLead);
            }
            lblInfo.setText(strOut);
        }
    }

    /**
     * Plays the loaded buzz once, with no loop, at normal rate and priority 1. Both channels are
     * given the stream's maximum volume level.
     */
    public void PlayCrashBuzz(Context context) {
        AudioManager mgr = ((AudioManager) getSystemService(Context.AUDIO_SERVICE));
        float volume = ((float) mgr.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        soundPool.play(_soundCrashBuzz, volume, volume, 1, 0, 1f);
    }

    /**
     * A single dialog is created lazily and reused. A showing dialog is dismissed before the new
     * message is shown, so repeated notices replace the text rather than stacking.
     */
    private void DisplayGenericAlert(String message) {
        if (GenericAlertBuilder == null) {
            GenericAlertBuilder = new AlertDialog.Builder(this);
            GenericAlertBuilder.setCancelable(false);
            GenericAlertBuilder.setNeutralButton("Ok", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
            });
        }
        if (GenericAlert == null) {
            GenericAlert = GenericAlertBuilder.create();
        }
        if (GenericAlert.isShowing())
            GenericAlert.dismiss();
        GenericAlert.setMessage(message);
        GenericAlert.show();
    }

    /**
     * Setup character 49 set to '0' shows both the note label and the field, and any other value
     * hides both.
     */
    private void SetNoteFieldVisibility(){
        int intVisible = (QRLeadsParams.SPSetup.charAt(49) == '0' ? View.VISIBLE : View.GONE);
        _lblNote.setVisibility(intVisible);
        _txtNote.setVisibility(intVisible);
    }

    /**
     * Registers this screen's views with AppLocalizer under "edit". It sets text overrides from
     * English control values 5, 6, 7 and 10 and uses value 9 as the title when non-empty. If the
     * setup file has no English localization, the default one is used instead. Any exception is
     * logged and leaves the layout's own text and colors.
     */
    private void SetAppColors() {
        try {
            AppLocalizer app = new AppLocalizer(getApplicationContext(), "edit");
            app.buttons.add((Button)this.findViewById(R.id.btBackEdit));
            app.buttons.add((Button)this.findViewById(R.id.btSaveEdit));
            app.buttons.add((Button)this.findViewById(R.id.btPrintEdit));
            app.linLayouts.add((LinearLayout)findViewById(R.id.loEdit));
            app.headers.add((TextView)this.findViewById(R.id.textView6));
            app.headers.add((TextView)this.findViewById(R.id.textView3));
            app.headers.add((TextView)this.findViewById(R.id.lblQualifiers));
            app.headers.add((TextView)this.findViewById(R.id.textView5));
            app.textViews.add((TextView)this.findViewById(R.id.lbl_info));
            app.textViews.add((TextView)this.findViewById(R.id.tvEditLead));
            app.editTexts.add((EditText)this.findViewById(R.id.tvNoteLead));
            app.pageHeaders.add((LinearLayout)findViewById(R.id.loEditTransactionPageHeader));
            app.mViewPageTabs.add((PagerTabStrip) this.findViewById(R.id.pager_header));


            PriradexSetupFileLocalization localizer = QRLeadsParams.gQRLeadsParsingRules.GetLanguageLocalization(PriradexSetupFileLocalization.LANG_ENG);
            if(localizer == null) {
                // Fall back on default values if none is set in the setup file
                localizer = PriradexSetupFileLocalization.GetDefaultLanguageLocalization(PriradexSetupFileLocalization.LANG_ENG);
            }

            if(localizer != null) {
                app._textViewTextOverrides.put(R.id.textView3, localizer.GetControlValue(5));
                app._textViewTextOverrides.put(R.id.lblQualifiers, localizer.GetControlValue(6));
                app._textViewTextOverrides.put(R.id.textView6, localizer.GetControlValue(7));
                app._textViewTextOverrides.put(R.id.textView5, localizer.GetControlValue(10));
                String title = localizer.GetControlValue(9);
                if(title != null && title.length() > 0) {
                    setTitle(title);
                    ((TextView) this.findViewById(R.id.lblEditHeaderLbl)).setText(title);
                }
            }

            // The overrides must be registered before this call, which applies colors and text to
            // every registered view.
            app.ApplyLocalization();
        }catch(Exception e){
            Log.e("SwiftLeads", "Could not parse or set color");
        }
    }
}
