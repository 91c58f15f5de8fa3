/*
 * Searches locally cached registrant names by typed first and last name prefixes and returns the
 * chosen registrant's scan data to the calling activity. Each text change runs HandleSearchName,
 * which binary-searches QRLeadsParams.fnr or lnr with SearchString, fills the list and, on a tap,
 * reads and decrypts the registrant's stored tag through DBAdapter before offering it in a dialog.
 * A local broadcast receiver recounts entries or reruns the search when registration data changes,
 * and the refresh button starts a download task whose completion does both. DisplayMessage shows a
 * status bar that a delayed HeaderHandler hides again.
 */
package com.priradex.SwiftLeads;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class QRLeadsLookUp extends Activity implements View.OnTouchListener {

    private String SearchDataResult = "";
    private AlertDialog.Builder GenericAlertBuilder;
    private AlertDialog GenericAlert;
    /**
     * The running refresh task, kept so onStop and onDestroy can cancel it.
     */
    private PriradexAPI.GetAndProcessRegistrationDataBase _task;
    private Activity _self;
    private BroadcastReceiver _onRegistrationDataChange;
    /**
     * True from a refresh click until the task finishes or is cancelled.
     */
    private boolean _refreshingRegistrationData = false;
    /**
     * Rows of the last search in first|last|index form; static, so every instance of this activity
     * shares it.
     */
    private static ArrayList<String> searchResult;
    /**
     * Registrant index per list row, filled in step with the displayed names so a list position
     * finds its own index.
     */
    private static ArrayList<String> searchResultIndex;

    /**
     * Posts the delayed hiding of the message bar; replaced on each DisplayMessage.
     */
    private static Handler _headerHandler;
    private static HeaderHandler _headerHandlerRunnable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_qrleads_look_up);
        _self = this;

        // Created once per instance. onStop unregisters it and onRestart registers it again;
        // onDestroy unregisters it and sets it to null.
        if (_onRegistrationDataChange == null) {
            // If we re-load registration data, update the message box on search dialog
            _onRegistrationDataChange = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // A reload replaces the whole look-up table, so this branch only refreshes the
                    // count and shows a message; it does not rerun the search.
                    if (intent.getAction().equals("registrationDataReLoaded")) {
                        TextView txtAvailableEntries = (TextView) _self.findViewById(R.id.txtAvailableEntries);
                        DBAdapter db = new DBAdapter(QRLeadsLookUp.this);
                        db.open();
                        int amount = db.GetEventRegistrantsCount(QRLeadsParams.gQRLeadsParsingRules.gIniFileId);
                        db.close();
                        txtAvailableEntries.setText("Total Entries: " + amount);
                        DisplayMessage("Look-up database has been initialized");
                    } else if(intent.getAction().equals("registrationDataUpdated")) {
                        // A missing extra defaults to 0, which skips the search.
                        int amount = intent.getIntExtra("registrationDataUpdatedAmount",0);
                        if(amount > 0)
                            HandleSearchName();
                    }
                }
            };
            // Both actions share one receiver; onRestart builds the same filter again.
            IntentFilter filter = new IntentFilter("registrationDataReLoaded");
            filter.addAction("registrationDataUpdated");
            LocalBroadcastManager.getInstance(this).registerReceiver(_onRegistrationDataChange, filter);
        }

        // CanSearchName false means the look-up data is still loading, so the user is warned that
        // results can be incomplete.
        if (!QRLeadsActivity.CanSearchName)
            DisplayMessage("Search results may be limited while the look-up database is being initialized");

        final EditText txtFirstName = (EditText) findViewById(R.id.txtFirstName);
        txtFirstName.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
                // Every keystroke in either field reruns the full search and rebuilds the list
                // adapter.
                HandleSearchName();
            }

        });

        final EditText txtLastName = (EditText) findViewById(R.id.txtLastName);
        txtLastName.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
                HandleSearchName();
            }

        });

        txtLastName.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Enter on the last-name field hides the keyboard; returning false lets the key
                // still reach the field as usual.
                if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                        (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    QRLeadsTools.hideSoftKeyBoard(_self);
                }
                return false;
            }
        });


        LinearLayout btnRefresh = (LinearLayout) findViewById(R.id.btnRefresh);
        btnRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Blocks a second refresh task. onPostExecute, or onCancelled for a task that
                // onStop cancelled, clears the flag.
                if(!_refreshingRegistrationData) {
                    _refreshingRegistrationData = true;
                    RefreshRegistrationData();
                }
            }
        });


        LinearLayout btnBack = (LinearLayout) QRLeadsLookUp.this.findViewById(R.id.btnEditBack);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Collapse keyboard if user touches outside of the edit box.
        RelativeLayout rlMain = (RelativeLayout) findViewById(R.id.loMainLayout);
        rlMain.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                QRLeadsTools.hideSoftKeyBoard(_self);
                return false;
            }
        });

        // Show amount of registrants in display
        DBAdapter db = new DBAdapter(this);
        // Opened and closed around the single count query.
        db.open();
        int amount = db.GetEventRegistrantsCount(QRLeadsParams.gQRLeadsParsingRules.gIniFileId);
        db.close();
        // The reloaded broadcast and a finished refresh update this same count later.
        TextView txtAvailableEntries = (TextView) findViewById(R.id.txtAvailableEntries);
        txtAvailableEntries.setText("Total Entries: " + amount);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // onStop unregistered the receiver, so it listens again while the screen is shown.
        IntentFilter filter = new IntentFilter("registrationDataReLoaded");
        filter.addAction("registrationDataUpdated");
        LocalBroadcastManager.getInstance(this).registerReceiver(_onRegistrationDataChange, filter);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Cancelling here ends any refresh when the screen leaves view; onCancelled then resets
        // the refresh state.
        if(null != _task)
            _task.cancel(true);
        // The receiver is kept for onRestart; unregistering it again in onDestroy does nothing.
        if(_onRegistrationDataChange!= null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(_onRegistrationDataChange);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(null != _task)
            _task.cancel(true);
        if(_onRegistrationDataChange!= null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(_onRegistrationDataChange);
            _onRegistrationDataChange = null;
        }
    }

    // Collapse keyboard if user touches outside of the edit box.
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        QRLeadsTools.hideSoftKeyBoard(this);
        return false;
    }

    /**
     * Binary search to quickly find names beginning with prefix.
     * Ideal to know if name exists in huge sorted array.
     *
     * @param rows sorted array to search
     * @param prefix lower-case prefix to look for
     * @param otherName text the matching rows must also contain, ignored when empty
     * @return matching rows
     */
    private ArrayList<String> SearchString( String[] rows, String prefix, String otherName) {
        ArrayList<String> results = new ArrayList<String>();

        // rows must be sorted by lower-cased value, because the halving compares lower-cased strings.
        // An empty array skips the loop and returns no rows.
        int n = rows.length;
        int mid = -1;
        int hi = n;
        int lo = 0;
        int test = -1;
        String midVal;
        int prefixLength = prefix.length();
        // Halves the range until a row starts with prefix; lo and hi bound the candidates, hi
        // exclusive.
        while (lo < hi) {
            mid = (lo + hi) / 2;
            // Rows no longer than the prefix are compared whole, so a short row sorts before or
            // after the prefix by plain string order.
            midVal = ( prefixLength < rows[mid].toLowerCase().length() ) ? rows[mid].toLowerCase().substring(0, prefixLength) : rows[mid].toLowerCase();
            test = rows[mid].toLowerCase().indexOf(prefix);
            if (test == 0) {
                break;
            } else if (prefix.compareTo(midVal) < 0) {
                hi = mid;
            } else if (prefix.compareTo(midVal) > 0) {
                lo = mid + 1;
            } else {
                break;
            }
        }

        // A hit at mid need not be the first match, so the loops below walk both ways from it.
        // Example: rows adams|john|7, smith|ann|3, smithers|bob|9, young|kim|2 with prefix smi:
        // mid starts at 2 (smithers), walking down stops with copyId 0 (adams), walking up stops
        // with copyIdTop 3 (young), so rows 1 and 2 are candidates.
        if (test == 0) {
            //Copy to results
            int copyId = mid - 1;
            if(copyId >= 0 )
                test = rows[copyId].toLowerCase().indexOf(prefix);
            else
                test = -1;
            // Leaves copyId one below the lowest matching row, or at -1.
            while(test == 0 && --copyId >=0)
                test = rows[copyId].toLowerCase().indexOf(prefix);


            int copyIdTop = mid + 1;
            if(copyIdTop < rows.length)
                test = rows[copyIdTop].toLowerCase().indexOf(prefix);
            else
                test = -1;
            // Leaves copyIdTop one above the highest matching row, or at rows.length.
            while(test == 0 && ++copyIdTop < rows.length)
                test = rows[copyIdTop].toLowerCase().indexOf(prefix);

            //When exit the loop copyId and copyIdTop 1 row above and below last row to add to list
            for(int i = copyId + 1; i < copyIdTop; i++){
                // otherName may appear anywhere in the row, not only at its start.
                if(otherName.length() > 0 ) {
                    //Only add to list if match the other name input
                    if (rows[i].toLowerCase().indexOf(otherName) >= 0)
                        results.add(rows[i]);
                }else
                    results.add(rows[i]);
            }
        }
        // Example: with otherName |b, the rows above give only smithers|bob|9, since smith|ann|3
        // has no |b. HandleSearchName always prefixes otherName with |, so even an empty other
        // field still requires a separator in the row.
        return results;
    }

    private void HandleSearchName() {
        // Until both sorted arrays exist the search does nothing and the list keeps its old
        // content.
        if(QRLeadsParams.fnr == null || QRLeadsParams.lnr == null)
            return;

        final EditText txtFirstName = (EditText) findViewById(R.id.txtFirstName);
        final EditText txtLastName = (EditText) findViewById(R.id.txtLastName);
        final ListView rdPhoneBook = (ListView) findViewById(R.id.lvResults);
        final TextView txtResults = (TextView) findViewById(R.id.txtResults);

        String fName = txtFirstName.getText().toString();
        String lName = txtLastName.getText().toString();
        ArrayList<String> qResults = new ArrayList<String>();
        // Reset on every call. When neither field has two or more characters, both lists stay
        // empty, which clears the list view, and the results label is cleared.
        searchResultIndex = new ArrayList<String>();
        if (fName.length() > 1 || lName.length() > 1) {
            //Initialize result. Search will be OK if one of the input has > 1 char
            if(fName.length() > lName.length()) {
                // The other name gets a leading | so it matches only text that follows a field
                // separator, not text inside the searched name.
                searchResult = new ArrayList<String>( SearchString(QRLeadsParams.fnr, fName.toLowerCase(), "|" + lName.toLowerCase() ) );
            } else {
                searchResult = new ArrayList<String>( SearchString(QRLeadsParams.lnr, lName.toLowerCase(), "|" + fName.toLowerCase() ) );
                // lnr rows hold the last name first; swapping fields 0 and 1 brings them to the
                // first|last|index order used below. Only the first 500 rows are swapped, so
                // searchResult then holds at most 500 rows.
                ArrayList<String> rev = new ArrayList<String>();
                for(int i = 0; i < Math.min(500, searchResult.size()); i++) {
                    // The -1 limit keeps trailing empty fields, so an empty index still yields
                    // three fields.
                    String[] revArr = searchResult.get(i).split("\\|", -1);
                    String aux = revArr[0];
                    revArr[0] = revArr[1];
                    revArr[1] = aux;
                    rev.add(TextUtils.join("|",revArr));
                }
                searchResult = rev;
            }

            //Limit size of search array up to 500 rows
            for(int i = 0; i < Math.min(500, searchResult.size()); i++) {
                String[] arr = searchResult.get(i).split("\\|", -1);
                // Rows without exactly three fields are skipped in both lists, which keeps
                // qResults and searchResultIndex aligned by position.
                if (arr.length == 3) {
                    String disp = arr[0] + " " + arr[1];
                    qResults.add(disp);
                    searchResultIndex.add(arr[2]);
                }
            }

            // On the first-name path this count can exceed the 500 listed rows; on the last-name
            // path it is at most 500.
            txtResults.setText("Search Results: " + searchResult.size());
        } else {
            txtResults.setText("");
        }

        final QRLeadsActivity.StableArrayAdapter listAdapter = new QRLeadsActivity.StableArrayAdapter(_self,
                android.R.layout.simple_list_item_1, qResults) {

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                // Adjust height
                ViewGroup.LayoutParams params = view.getLayoutParams();
                // LayoutParams height is in pixels, so each row is 120 px tall whatever the screen
                // density.
                params.height = 120;
                view.setLayoutParams(params);
                return view;
            }
        };
        rdPhoneBook.setAdapter(listAdapter);

        rdPhoneBook.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // Position maps straight to searchResultIndex because both lists were built
                // together.
                String currentResultIndex = searchResultIndex.get(position);
                try {
                    // Fall back to the raw index when no decryptable tag is stored
                    String value = currentResultIndex;
                    DBAdapter db = new DBAdapter(QRLeadsLookUp.this);
                    db.open();
                    // Looked up by index for the current configuration id; null leaves value as
                    // the raw index.
                    String registrationTag = db.getRegistrationTag(currentResultIndex,QRLeadsParams.gQRLeadsParsingRules.gIniFileId);
                    db.close();

                    if(registrationTag != null) {
                        try {
                            // The key is fixed text followed by gIniFileId, so it changes with the
                            // configuration id; a failed decrypt keeps the raw index.
                            value = AESCrypt.decryptIv("Swift*Leads&App7222016" + Integer.toString(QRLeadsParams.gQRLeadsParsingRules.gIniFileId), registrationTag);
                        } catch (Exception e) {
                        }
                    }

                    GenericAlertBuilder = new AlertDialog.Builder(QRLeadsLookUp.this._self);
                    GenericAlertBuilder.setCancelable(true);
                    // gIsSessionControl only switches the wording between check-in and lead
                    // capture; the returned data is the same.
                    GenericAlertBuilder.setTitle(QRLeadsParams.gQRLeadsParsingRules.gIsSessionControl ? "Check In Registrant" : "Capture Registrant as Lead");
                    final String _resultData = value;
                    GenericAlertBuilder.setNeutralButton(QRLeadsParams.gQRLeadsParsingRules.gIsSessionControl ? "Check In" : "Capture Lead", new DialogInterface.OnClickListener(){
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The caller receives value under ResultLookUpData with
                            // RESULT_OK_LOOKUP, then this activity closes.
                            Intent resultIntent = new Intent();
                            resultIntent.putExtra("ResultLookUpData", _resultData);
                            setResult(QRLeadsParams.RESULT_OK_LOOKUP, resultIntent);
                            finish();
                        }
                    });
                    GenericAlertBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener(){
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Canceled.
                        }
                    });
                    GenericAlert = GenericAlertBuilder.create();
                    GenericAlert.setMessage(QRLeadsActivity.GetDisplayScanFormat(value));
                    GenericAlert.show();



                } catch (Exception e) {
                    // Any failure in the database read or dialog setup ends here with a generic
                    // message.
                    DisplayMessage("An unknown exception occurred");
                }
            }
        });

        // Collapse keyboard if touch list
        rdPhoneBook.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                QRLeadsTools.hideSoftKeyBoard(_self);
                // Moves focus to the list, away from the edit fields.
                v.requestFocus();
                return false;
            }
        });
    }

    private void RefreshRegistrationData() {
        final ProgressBar pgRefreshing = (ProgressBar) _self.findViewById(R.id.pgRefreshing);
        final ImageButton imgDownload = (ImageButton) findViewById(R.id.imgDownload);
        // The download icon and progress bar swap places while the task runs; onPostExecute and
        // onCancelled swap them back.
        imgDownload.setVisibility(View.GONE);
        pgRefreshing.setVisibility(ProgressBar.VISIBLE);

        DisplayMessage("Checking for new registrants...");
        _task = new PriradexAPI.GetAndProcessRegistrationDataBase(_self) {
            @Override
            protected void onProgressUpdate(String... values) {
                super.onProgressUpdate(values);
                // Only the first progress string is shown.
                DisplayMessage(values[0]);
            }

            @Override
            protected void onPostExecute(Integer id) {
                super.onPostExecute(id);

                // Frees the refresh button for the next click.
                QRLeadsLookUp.this._refreshingRegistrationData = false;

                final ProgressBar pgRefreshing = (ProgressBar) QRLeadsLookUp.this._self.findViewById(R.id.pgRefreshing);
                final ImageButton imgDownload = (ImageButton) QRLeadsLookUp.this._self.findViewById(R.id.imgDownload);

                imgDownload.setVisibility(View.VISIBLE);
                pgRefreshing.setVisibility(ProgressBar.GONE);
                final LinearLayout btnRefresh = (LinearLayout) QRLeadsLookUp.this._self.findViewById(R.id.btnRefresh);
                btnRefresh.setVisibility( btnRefresh.getVisibility() == View.VISIBLE ?  View.VISIBLE : View.VISIBLE );
                // Counts again because the download may have added registrants, then reruns the
                // current search over the new data.
                DBAdapter db = new DBAdapter(QRLeadsLookUp.this);
                db.open();
                int amount = db.GetEventRegistrantsCount(QRLeadsParams.gQRLeadsParsingRules.gIniFileId);
                db.close();
                TextView txtAvailableEntries = (TextView) _self.findViewById(R.id.txtAvailableEntries);
                txtAvailableEntries.setText("Available Entries: " + amount);

                HandleSearchName();
            }

            @Override
            protected void onCancelled(Integer id) {
                super.onCancelled(id);

                // A task cancelled in onStop never reaches onPostExecute, so the refresh button
                // is freed here.
                QRLeadsLookUp.this._refreshingRegistrationData = false;
                QRLeadsLookUp.this._self.findViewById(R.id.imgDownload).setVisibility(View.VISIBLE);
                QRLeadsLookUp.this._self.findViewById(R.id.pgRefreshing).setVisibility(ProgressBar.GONE);
            }
        };

        // execute starts the task; onProgressUpdate, onPostExecute and onCancelled above then
        // update this screen.
        _task.execute();
    }

    /**
     * Shows message in the bar and restarts the hide timer, so the bar stays up 15 seconds after
     * the latest message.
     */
    private void DisplayMessage(String message) {
        final TextView txtMessage = (TextView) _self.findViewById(R.id.txtMessage);
        txtMessage.setText(message);
        final LinearLayout loMessage = (LinearLayout) _self.findViewById(R.id.loMessage);
        loMessage.setVisibility(LinearLayout.VISIBLE);
        SetHeaderRefreshHandler();
    }

    private void SetHeaderRefreshHandler() {
        // The previous runnable is disposed first so an older timer cannot hide a newer message
        // early.
        DisposeHeaderRefreshHandler();
        try {
            // The no-argument Handler binds to the calling thread's looper, so DisplayMessage must
            // be called from a thread with one, such as the UI thread.
            _headerHandler = new Handler();
            _headerHandlerRunnable = new HeaderHandler(_self);
            // 60000 / 4 ms is 15000 ms, fifteen seconds.
            _headerHandler.postDelayed(_headerHandlerRunnable, 60000 / 4);
        } catch (Exception ex)  {

        }
    }

    private void DisposeHeaderRefreshHandler() {
        if(null != _headerHandler) {
            // Dispose below clears the weak reference, so even a run still queued finds no
            // activity and hides nothing.
            _headerHandler.removeCallbacksAndMessages(_headerHandlerRunnable);
            if(null != _headerHandlerRunnable) {
                _headerHandlerRunnable.Dispose();
                _headerHandlerRunnable = null;
            }
        }

    }

    /**
     * Static and holding the activity only through a WeakReference, so a pending post does not
     * keep a finished activity reachable.
     */
    private static final class HeaderHandler implements Runnable {
        private final WeakReference<Activity> _context;

        public HeaderHandler(Activity context) {
            _context = new WeakReference<Activity>(context);
        }

        public void Dispose() {
            _context.clear();
        }

        @Override
        public void run() {
            Activity context = _context.get();
            // Null once Dispose has run or the activity has been collected.
            if (context != null) {
                final LinearLayout loMessage = (LinearLayout) context.findViewById(R.id.loMessage);
                loMessage.setVisibility(LinearLayout.GONE);

            }
        }
    }

}
