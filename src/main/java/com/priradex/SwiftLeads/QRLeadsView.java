/*
 * Shows a scrollable list of captured leads or transactions from the local database and, in unique
 * booth leads mode, a second swipeable tab with the device group's transactions fetched from the
 * server page by page. For the device tab, SetListView reads the stored rows, decrypts their field
 * text and modifications, and drops rows blocked by the session and same-day locks. It fills
 * missing names from registration data and binds the rows through StableArrayAdapter. For the
 * group tab, FetchDeviceGroupPage merges each server page into group_transactions, which
 * PopulateGroupListView renders. Tapping a group row opens its local copy or downloads it with
 * FetchGroupTransaction and StoreGroupTransaction. Both paths open QRLeadsEdit with request code
 * 5, and onActivityResult refreshes the list when that screen reports an edit.
 */
package com.priradex.SwiftLeads;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.Parcelable;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.priradex.SwiftLeads.PriradexTransaction.FieldModifications;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

public class QRLeadsView extends Activity {

	/**
	 * Message code handled by the handler behind _listMessenger; receiving it closes this list.
	 */
	public static final int MSG_NOTIFY_NEW_DATA = 1;
	/**
	 * The activity itself, kept so anonymous listeners and the adapter can load animations and
	 * inflate rows.
	 */
	private Context mContext;
	
	/**
	 * Child 0 holds the device transactions list and child 1 the group transactions list; the tab
	 * code checks getDisplayedChild against these two indices.
	 */
	private ViewFlipper mViewFlipper;
	
	/**
	 * Static so other components can reach the live list; created in onCreate and cleared in
	 * onDestroy.
	 */
	public static Messenger _listMessenger;
	private QRLeadsTools Tools = new QRLeadsTools();
	/**
	 * X position and time of the last ACTION_DOWN, compared on ACTION_UP to detect swipes.
	 */
	private float initialX;
	private long gestureStart = 0;
	/**
	 * Time of the last successful group page load; it throttles scroll paging to one request per
	 * second and list refreshes to one per three seconds.
	 */
	private long lastGroupFetch = 0;
	private ImageButton _btn_alerts;
	/**
	 * Group transactions loaded so far, re-sorted by ServerID from highest to lowest after every
	 * page; row positions in the group list index into it.
	 */
	private ArrayList<GroupTransaction> group_transactions = new ArrayList<GroupTransaction>();
	/**
	 * True while a group page or single group transaction request is running; it blocks new
	 * requests until the callback clears it.
	 */
	private boolean _fetching_group_transactions = false;
	/**
	 * True only between a search submission and the end of its fetch, so scroll events cannot page
	 * the old result set meanwhile.
	 */
	private boolean _fetching_group_transactions_by_search = false;
	
	private DisplayDataGenerator _displayDataGenerator;
	
    /**
     * Maps a row position in the device list to its database record id, filled while SetListView
     * builds the rows and read by the item click listener.
     */
    private HashMap<Integer, Integer> mSqliteId = new HashMap<Integer, Integer>();
    
    /**
     * Whether the device list currently shows only saved-for-later records; toggled by the alert
     * button.
     */
    private boolean _viewing_alerts = false;	
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	
        // The layout must be set before any findViewById call below, and the list views must exist
        // before SetListView and InitGroupListView attach adapters and listeners.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.scanlist);
        mContext = this;
        mViewFlipper = (ViewFlipper) findViewById(R.id.view_flipper);
        
        
        // Without unique booth leads mode only the device list is used, so the tab bar is hidden
        // and no tab or search listeners are set up.
        if(!QRLeadsParams._Unique_Booth_Leads_Mode){
        	
        	LinearLayout tabsView = (LinearLayout)findViewById(R.id.tabs);
        	
        	tabsView.setVisibility(View.GONE);
        	
        }else{
	        // Setup tabs
	        TextView tab_device = (TextView)findViewById(R.id.tab_1);
	        TextView tab_group = (TextView)findViewById(R.id.tab_2);
	        
	        final EditText txt_group_search = (EditText)findViewById(R.id.txt_group_search);
	        
			// Tapping a tab that is already displayed does nothing, so the flipper is never
			// advanced past the intended child.
			tab_device.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					
					if(mViewFlipper.getDisplayedChild()==0)
						return;
					
					ShowDeviceTransactionTab();
					
				}
			});
			tab_group.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					
					if(mViewFlipper.getDisplayedChild()==1)
						return;
					
					ShowGroupTransactionTab();
					
				}
			});		
			
			txt_group_search.setOnEditorActionListener(new TextView.OnEditorActionListener() {        
			    @Override
			    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			        // Only the keyboard's search action starts a search; other editor actions fall
			        // through and return false so default handling proceeds.
			        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
			        	// A search starts a new list from offset 0, and the rows shown so far go
			        	// with the old list. The search flag blocks scroll paging until the fetch
			        	// ends.
			        	group_transactions = new ArrayList<GroupTransaction>();
			        	PopulateGroupListView(0);
			        	_fetching_group_transactions_by_search = true;
			        	FetchDeviceGroupPage(0);
			            QRLeadsTools.hideSoftKeyBoard(QRLeadsView.this);
			            return true;
			        }
			        return false;
			    }
			});
        }
        
        // The generator is created before SetListView, which uses it to find a display field for
        // rows with no name, company or badge.
        _displayDataGenerator = new DisplayDataGenerator(this, R.id.rlDisplayData,null);
		
        SetListView();
        InitGroupListView();
        
        // Registration data is only downloaded for show type 1 when the setup is not marked
        // offline with "Y".
        if(QRLeadsParams.gQRLeadsParsingRules.ShowType==1 && 
        		QRLeadsParams.gQRLeadsParsingRules.OffLine.compareTo("Y")!=0){
        	
        	TryFetchNewRegistrationData();
        	
        }
        
        LinearLayout back = (LinearLayout)findViewById(R.id.btnScanListBack);
        
        back.setOnClickListener(new OnClickListener(){
		
        	public void onClick(View v){
               
        		// Closing goes through the overridden finish, which also plays the exit slide
        		// animation.
        		finish();
            	
        	}
        	
        });
        
        ImageButton refresh = (ImageButton)findViewById(R.id.imgScanListRefresh);
        
        refresh.setOnClickListener(new OnClickListener(){
    		
        	public void onClick(View v){
               
        		// Throttled inside RefreshListCurrentView, so repeated taps within three seconds
        		// of the last group fetch are ignored.
        		RefreshListCurrentView();
          	
        	}
        	
        });   
        
        // Setup alert selection button
        
        _btn_alerts = (ImageButton)findViewById(R.id.imgBtnViewAlerts);
        
        _btn_alerts.setOnClickListener(new OnClickListener(){
    		
        	public void onClick(View v){

        		// Each tap flips between all committed records and saved-for-later records only.
        		_viewing_alerts = !(_viewing_alerts);
        		
        		SetListView(_viewing_alerts);
          	
        	}
        	
        }); 
        
        // Shows the alert button only when saved-for-later records exist for the current ini file.
        RefreshAlertButton();
        
		// Handler bound to this activity's main thread, so messages sent to _listMessenger run the
		// finish on the UI thread.
		Handler handler = new Handler() {
				
		    @Override
		    public void handleMessage(Message msg) {
					
		           switch (msg.what) {		           
		              
		           	case MSG_NOTIFY_NEW_DATA:
		           		
		           		QRLeadsView.this.finish();
		           		
		           		break;
		           	           	
		           }
		           
		    }
		    
		};
		
        _listMessenger = new Messenger(handler);
        
        // Set title
        
        
        boolean _isSessionControlled = QRLeadsParams.gQRLeadsParsingRules != null && 
    			QRLeadsParams.gQRLeadsParsingRules.gIsSessionControl;
        
        // Session-controlled setups call the entries transactions, others call them leads;
        // SetAppColors may later replace this title with a localized one.
        setTitle(((_isSessionControlled) ? "Transactions" : "Leads") + " List");
        
        TextView lblScanListHeader = (TextView)findViewById(R.id.lblScanListHeader);
        
        lblScanListHeader.setText(((_isSessionControlled) ? "Transactions" : "Leads"));
        
        // Runs last so a localized list title overrides the default title and header text set just
        // above.
        SetAppColors();
        
    }

    @Override
    protected void onDestroy() {
    	
    	super.onDestroy();
    	
    	// Drops the static reference so it no longer points at the handler of a destroyed
    	// instance.
    	_listMessenger = null;
    	
    }

    @Override
    protected void onPause(){
    	
    	super.onPause();
    	
    	// The flag is true while this list is resumed and false once it is paused.
    	QRLeadsParams.StartedChildActivity = false;
    	
    }
    
    @Override
    protected void onResume(){
    	
    	super.onResume();
    	
    	QRLeadsParams.StartedChildActivity = true;
    	
    }
    
    @Override
    public void finish() {
    	
        super.finish();
        // Called after super.finish so the slide-out animation replaces the default exit
        // transition.
        overridePendingTransitionExit();
        
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
    	
    	// Every touch, including taps on the list, hides the soft keyboard first.
    	QRLeadsTools.hideSoftKeyBoard(QRLeadsView.this);
    	
    	boolean handled = false;
    	
    	switch (event.getAction()) {
              
        	case MotionEvent.ACTION_UP:
              
        		float finalX = event.getX();
              
        		// Absolute horizontal travel in whole pixels; for example initialX 900 and finalX
        		// 600 give diff 300 either way round.
        		int diff = Math.max((int) initialX, (int) finalX) - Math.min((int) initialX, (int) finalX);
                
        		if (diff > 250) //Adjust this value for sensitivity
        		{
        			DisplayMetrics metrics = new DisplayMetrics();
        			WindowManager wm = getWindowManager();
        			Display mDisplay = wm.getDefaultDisplay();
        			mDisplay.getMetrics(metrics);
        			int width = metrics.widthPixels;
                        
        			// Start point and distance as percentages of screen width. With width 1080,
        			// initialX 40 and diff 300, startPercent = 3 and travelPercent = 27. That is an edge swipe, and it
        			// closes the list if it took at most 400 ms.
        			int startPercent = (int)((initialX * 100) / width);
        			int travelPercent = (diff * 100) / width;	
        				
        			long gestureTime = System.currentTimeMillis() - gestureStart;
        				
        			// An edge swipe closes the list no matter which tab is shown; other long
        			// swipes only switch tabs in booth mode.
        			if(startPercent <= 5 && travelPercent >= 25 && gestureTime <= 400){
        					
        				this.finish();
        				handled = true;
        					
        			}else{
        					
        				// Outside booth mode there is only one tab, so the event is passed on to
        				// the views unchanged.
        				if(!QRLeadsParams._Unique_Booth_Leads_Mode){
        						
        					handled = false;
        						
        				}else if (initialX > finalX && gestureTime <= 400){//Right to left swipe action
        					
        					// A quick right-to-left swipe moves to the group tab, unless that tab
        					// is already shown, in which case the event goes to the views.
        					if(mViewFlipper.getDisplayedChild()==1){
        							
        						handled = false;
							
        					}else{

        						ShowGroupTransactionTab();
        						handled = true;
                        
        					}
        					
        				}
        				else//Left to right swipe action
        				{
        					// Any other long swipe, including a slow right-to-left one, counts as
        					// left-to-right and returns to the device tab if it is not already
        					// shown.
        					if(mViewFlipper.getDisplayedChild()==0)
        					{
        						handled = false;
        					}else{
        							
        						ShowDeviceTransactionTab();
        						handled = true;
        							
        					}
        				}
        			}
        		}
              
        		break;
                  
        	case MotionEvent.ACTION_DOWN:
              
        		// Only the down position and time are recorded; moves are ignored and the whole
        		// gesture is judged on ACTION_UP.
        		initialX = event.getX();
              
        		gestureStart = System.currentTimeMillis();
              
        		break;
        	default:
              
        		break;
    	}
    	
    	// A handled swipe is consumed here, so the list underneath does not also get the up event
    	// as a tap.
    	if (handled)
    		return true;
    	else
    		return super.dispatchTouchEvent(event);
    	
    }
    
    // These should be called for all child activities
    
    @Override
    public void startActivity(Intent intent) {
    	
    	// All launches from this activity, including startActivityForResult paths that route
    	// through here on the platform, get the slide-in transition.
    	super.startActivity(intent);
    	overridePendingTransitionEnter();
    }

    protected void overridePendingTransitionEnter() {
    	
    	// Custom transitions are applied only on API level 21 and above; older devices keep the
    	// default animation.
    	if(android.os.Build.VERSION.SDK_INT>20){
    		
    		overridePendingTransition(R.anim.slide_from_right,R.anim.slide_to_left);
    		
    	}
    	
    }

    protected void overridePendingTransitionExit() {
    	
    	if(android.os.Build.VERSION.SDK_INT>20){
    		
    		overridePendingTransition(R.anim.slide_from_left,R.anim.slide_to_right);
    		
    	}
    	
    }
    
    private void ShowDeviceTransactionTab(){
    	
		// Animations are set before showPrevious so the device list slides in from the left and
		// the group list slides out to the right.
		mViewFlipper.setInAnimation(AnimationUtils.loadAnimation(mContext, R.anim.in_from_left));
		mViewFlipper.setOutAnimation(AnimationUtils.loadAnimation(mContext, R.anim.out_from_right));
		
		TextView tab_device = (TextView)findViewById(R.id.tab_1);
		TextView tab_group = (TextView)findViewById(R.id.tab_2);
		
		tab_device.setTypeface(null, Typeface.BOLD);
		tab_group.setTypeface(null, Typeface.NORMAL);
		
        LinearLayout indicator1 = (LinearLayout)findViewById(R.id.tab_indicator_device);
        
        indicator1.setVisibility(View.VISIBLE);
        indicator1.animate().alpha(1.0f);

        LinearLayout indicator2 = (LinearLayout)findViewById(R.id.tab_indicator_group);
        
        indicator2.setVisibility(View.VISIBLE);
        indicator2.animate().alpha(0.0f);
        
        // With two children, showPrevious from child 1 lands on child 0; callers check the
        // displayed child first so it is not called while child 0 is shown.
        mViewFlipper.showPrevious();
        
        QRLeadsTools.hideSoftKeyBoard(QRLeadsView.this);
        
    }
    
    private void ShowGroupTransactionTab(){
    	
    	mViewFlipper.setInAnimation(AnimationUtils.loadAnimation(mContext, R.anim.in_from_right));
        mViewFlipper.setOutAnimation(AnimationUtils.loadAnimation(mContext, R.anim.out_from_left));
        
        TextView tab_device = (TextView)findViewById(R.id.tab_1);
        TextView tab_group = (TextView)findViewById(R.id.tab_2);
        
        tab_device.setTypeface(null, Typeface.NORMAL);
        tab_group.setTypeface(null, Typeface.BOLD);
        
        LinearLayout indicator1 = (LinearLayout)findViewById(R.id.tab_indicator_group);
        
        indicator1.setVisibility(View.VISIBLE);
        indicator1.animate().alpha(1.0f);

        LinearLayout indicator2 = (LinearLayout)findViewById(R.id.tab_indicator_device);
        
        indicator2.setVisibility(View.VISIBLE);
        indicator2.animate().alpha(0.0f);
        
        // Moves from child 0 to child 1; both callers skip this when child 1 is already displayed.
        mViewFlipper.showNext();
        
        QRLeadsTools.hideSoftKeyBoard(QRLeadsView.this);
        
        // Loads the first page automatically only on the first visit, while the group list is
        // still empty and no fetch is running.
        if(group_transactions.size()==0 
        		&& !_fetching_group_transactions 
        		&& group_transactions.size() % 25 == 0)
        	FetchDeviceGroupPage(group_transactions.size());
        
    }
    
	private void RefreshListCurrentView() {
		
		// The three-second window is measured from the last successful group fetch, so it also
		// delays refreshing the device list right after a group page arrives.
		if (System.currentTimeMillis() - lastGroupFetch > 3000){
			
			// If the user hasn't tried to refresh in the last 3 seconds, check what list view is displayed
			if (mViewFlipper.getDisplayedChild() == 1){
				
				FetchDeviceGroupPage(0);
				
			}
			else{
				
				// The full list is shown, so the saved-for-later toggle starts from it again.
				_viewing_alerts = false;
				
				SetListView();
				
				RefreshAlertButton();
				
			}
		}
		   
	}
	
	private void RefreshAlertButton(){
		
		// See if there are any pending transactions. If yes, then unhide alert object.
		
		   DBAdapter mDbHelper = new DBAdapter(this);
		   mDbHelper.open();
		
		   // Counts saved-for-later records for the current ini file; the helper is opened before
		   // and closed after the query.
		   int save_later_count = mDbHelper.GetSaveLaterCountE(QRLeadsParams.gQRLeadsParsingRules.gIniFileId);
		
		   if(save_later_count > 0){
			   
			   _btn_alerts.setVisibility(View.VISIBLE);
			   
		   }else{
			   
			   _btn_alerts.setVisibility(View.GONE);
			   
		   }
		   
		mDbHelper.close();		
		
	}
    
	// Get the session that is currently selected
	
    private String GetSelectedSession() {
    	
    	// Stays empty when the stored index matches no session, so session lock comparisons then
    	// match only an empty session tag.
    	String retVal = "";
    	
    	// Index of the session chosen elsewhere, read from persistent app parameters.
    	int currentSession = Tools.GetPersistentParameterInt(this, "QRLeadsSessionIndexKey");
    	
    	// Configured session objects take priority; the plain title list is used only when there
    	// are none.
    	if(QRLeadsParams.gQRLeadsParsingRules._Sessions != null
    			&& QRLeadsParams.gQRLeadsParsingRules._Sessions.size() > 0){
    	
    		PriradexSetupSession selectedSession = QRLeadsParams.gQRLeadsParsingRules.GetSessionAtIndex(currentSession);
    		
    		retVal = selectedSession != null ? selectedSession.get_Name() : "";
    		
    	}else{
    		
    		// Walks the titles counting positions; with titles A, B, C and index 2 the result is
    		// C.
    		int index = 0;
    		
    		for(String name :  QRLeadsParams.gQRLeadsParsingRules.SessionControlTitles)
    		{
    			
    			if (index == currentSession)
    			{
    			
    				retVal = name;
    				break;
    			
    			}
    		
    			index++;
    		
    		}
    		
    	}
    	
    	return retVal;
    	
    }
    
    private boolean CheckSessionLeadLock(String selected_session, String sp_session){
    	
    	// Returns true when the record may be shown: the session lock flag at SPSetup position 24
    	// is not '1', or the record's session equals the selected one ignoring case.
    	return (QRLeadsParams.SPSetup.charAt(24) != '1' || selected_session.compareToIgnoreCase(sp_session) == 0) ? true : false;
    	
    }
    
    private boolean CheckCurrentDayLeadLock(long timestamp){
    	  	
    	// Returns true when the lock flag at SPSetup position 25 is not '1' or the record is less
    	// than 24 hours old; for example 23 hours elapsed divides to 0 and passes, while 25 hours
    	// gives 1 and is hidden.
    	return (QRLeadsParams.SPSetup.charAt(25) != '1' 
    			|| ((Long.valueOf(System.currentTimeMillis()).longValue() - timestamp) / (1000 * 60 * 60 * 24) == 0)) ? true : false;
    	
    }
    
    private void StartEditActivity(int editId){
    	
    	// The record id reaches the edit screen through the static QRLeadsParams.EditId, not
    	// through the intent.
    	QRLeadsParams.EditId = editId;
 	   
  	 	Intent editScreen = new Intent();
  	 	editScreen.setClass(this, QRLeadsEdit.class);
  	 	
  	 	startActivityForResult(editScreen, 5);  
  	 	
    }
    
    private void StartEditActivity(int editId, boolean existing, boolean isNewGroupLead){

    	QRLeadsParams.EditId = editId;
 	   
  	 	Intent editScreen = new Intent();
  	 	editScreen.setClass(this, QRLeadsEdit.class);
  	 	
  	 	// Clears any activities stacked above an existing edit screen instance before delivering
  	 	// this launch.
  	 	editScreen.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
  	 	
  	 	Bundle b = new Bundle(); 
  	 	
  	 	// Extras are added only when their flag is true, so an absent key means false to the
  	 	// reader.
  	 	if(existing)
  	 		b.putInt("existing", 1); 
  	 	
  	 	if(isNewGroupLead)
  	 		b.putInt("_isNewGroupLead", 1); 

        editScreen.putExtras(b); 
  	 	
  	 	startActivityForResult(editScreen, 5);       

    }    
	    
    @SuppressWarnings("deprecation")
    private void SetListView() {
    	
    	// Default view used at start, on refresh and after registration data loads: committed
    	// records, not saved-for-later ones.
    	SetListView(false);
    	
    }
    
    private void SetListView(boolean show_saved) {

       	// Get reference to list view
       	
        ListView lv = (ListView)findViewById(R.id.listViewScans);
         
        // Items to show in the list
        ArrayList<LeadListItem> transactionsArray = new ArrayList<LeadListItem>();
	     
	     // Initialize database adapter
	        
	     DBAdapter mDbHelper = new DBAdapter(this);
	     mDbHelper.open();
  	     // Both queries are scoped to the current ini file and ordered descending, so the newest
  	     // records come first.
  	     Cursor records = show_saved ? mDbHelper.getAllSavedForLaterRecords(QRLeadsParams.gQRLeadsParsingRules.gIniFileId, "DESC") :
  	    	  mDbHelper.getAllCommitedRecords(QRLeadsParams.gQRLeadsParsingRules.gIniFileId, "DESC");
  	     
  	     // Starting value for the row numbers; it is decremented only for rows that pass the lock
  	     // filters, so with 10 records the shown rows are numbered 10, 9, 8 and so on even if some
  	     // are skipped.
  	     int numRecords = records.getCount();
  	     
  	     // Position of the next item in the list
  	     int position = 0;
  	     
  	     // Empty cursors skip the loop, leaving an empty adapter.
  	     if(records.moveToFirst()){
  	    	     	     	 
  	    	 do {
  	    		 
  	    		 // Column 1 holds XML whose SC tag names the session the record was captured in.
  	    		 String sp_session = Tools.ExtractTag("<SC>", "</SC>", records.getString(1));
  	    		 
  	    		 // Read again for every row, so every row is compared with the same persistently
  	    		 // stored session.
  	    		 String selected_session = GetSelectedSession();
  	    		 
  	    		 String field_text = "";
  	    			  
  	    		 // Responses are encrypted. Need to decrypt up here.
  	    			 
	  	    	 try {
	  	    			 
	  	    		 // Column 7 holds the encrypted response text; a failed decryption leaves an
	  	    		 // empty string, and the row can still appear if its name comes from
	  	    		 // registration data or modifications.
	  	    		 field_text = AESCrypt.decryptIv(QRLeadsParams.ShowGUID + "*AddSaltHere*", records.getString(7));
	  	    		
	  	    	 } catch (Exception e) {
	  	    			 
	  	    		 e.printStackTrace();
	  	    			 
	  	    		 field_text = "";
	  	    			 
	  	    	 }
	  	    		 
	  	    	 //put the modifications into DIC.
	  	    	HashMap<Integer, FieldModifications> diccMod = null;
	  	    	try {
	  	    		// Looked up by name because the modifications column has no fixed index in
	  	    		// this query.
	  	    		int modCol = records.getColumnIndex("Modifications");
	  	    		String modificationsStr = AESCrypt.decryptIv(QRLeadsParams.ShowGUID + "*AddSaltHere*", records.getString(modCol));
	  	    		if(modificationsStr != null && modificationsStr.length() > 0)
	  	    		{
	  	    			// Modifications are stored as a JSON array and turned into a map keyed by
	  	    			// field code, used below to override names and company.
	  	    			FieldModifications[] data = new Gson().fromJson(modificationsStr, new TypeToken<FieldModifications[]>(){}.getType());
	  	    			diccMod = DisplayDataGenerator.TransformFieldModificationsToDictionary(data);
	  	    		}
	  	    	}catch(Exception ex)
	  	    	{
	  	    		ex.printStackTrace();
	  	    		diccMod = null;
	  	    	}
	  	    		
	  	    	 // Parse the encrypted field text if must... 
	  	    		 
	  	    	 field_text = (records.getInt(8) == 1) ? Tools.ExtractTag("<CD>", "</CD>", field_text) : field_text; 
	  	    		 
	  	    	 // Captured before the lock check because the id must be mapped only for rows that
	  	    	 // are actually listed.
	  	    	 int record_id = records.getInt(0);
	  	    		 
	  	    	 // In a do-while loop, continue jumps to moveToNext, so a locked row is skipped
	  	    	 // without advancing position and the position-to-id map stays aligned with the
	  	    	 // visible rows.
	  	    	 if(!(CheckCurrentDayLeadLock(records.getLong(6)))
	  	    			 || (!(CheckSessionLeadLock(selected_session, sp_session))))
	  	    		 	continue;
	  	    	 
	  	    	 LeadListItem item = new LeadListItem();
	  	    	 
	  	    	 // Map the list position to the database record
	  	    	 mSqliteId.put(position, record_id);
	  	    	 // Incremented only after the row passes both locks, matching the order rows are
	  	    	 // added to transactionsArray.
	  	    	 position++;
		  	    		 
		  	    //Check for VCard data, don't need to format it.
		  	    		 
		  	    if (field_text.indexOf("BEGIN:VCARD") >= 0 || field_text.indexOf("MECARD")>=0) {
		  	    		
		  	    	// Contact card text is converted before splitting so the configured field
		  	    	// indices can be applied to it.
		  	    	field_text = QRLeadsTools.parseVCardData(field_text);
		  	    		
		  	    }
		  	    		
		  	    	// Pattern.quote makes the delimiter literal even when it is a regex character,
		  	    	// and the limit of -1 keeps trailing empty fields, so A||C| splits into four
		  	    	// fields and indices stay aligned.
		  	    	String[] fieldsArray = field_text.split(Pattern.quote("" + QRLeadsParams.gQRLeadsParsingRules.RealFieldDelimiter), -1);
		  	    		 	
		  	    	String first = "";
		  	    	String last = "";
		  	    	String comp = "";
		  	    		 	
			  	    // Configured indices of -1 mean the field is not configured; out-of-range
			  	    // indices leave the value empty.
			  	    if(QRLeadsParsingRules.FirstNameIndex != -1 && 
			  	    		fieldsArray.length > QRLeadsParsingRules.FirstNameIndex)
			  	    	 first = fieldsArray[QRLeadsParsingRules.FirstNameIndex];
			  	    		
			  	    if(QRLeadsParsingRules.LastNameIndex != -1 && 
			  	    		fieldsArray.length > QRLeadsParsingRules.LastNameIndex)
			  	    	 last = fieldsArray[QRLeadsParsingRules.LastNameIndex];
			  	    		
			  	    if(QRLeadsParsingRules.CompanyIndex != -1 && 
			  	    		fieldsArray.length > QRLeadsParsingRules.CompanyIndex)
			  	    	 comp = fieldsArray[QRLeadsParsingRules.CompanyIndex];
			  	    		
			  	    String badge_id = "";
			  	    	
			  	    // The badge id is the key used for the registration lookup below.
			  	    if(QRLeadsParams.gQRLeadsParsingRules.Uidi != -1 && 
		  	    			fieldsArray.length > QRLeadsParams.gQRLeadsParsingRules.Uidi)
		  	    		badge_id = fieldsArray[QRLeadsParams.gQRLeadsParsingRules.Uidi];
			  	   
			  	    // The registration lookup runs only for show type 1, when the other server
			  	    // flag is off, and when any configured name or company field is blank.
			  	    if(QRLeadsParams.gQRLeadsParsingRules.ShowType==1 && !QRLeadsParams.UseExperientServer &&
		    				(((first==null || first.length() == 0) && QRLeadsParsingRules.FirstNameIndex != -1) ||
		    						((last==null || last.length() == 0) && QRLeadsParsingRules.LastNameIndex != -1) ||
		    							((comp==null || comp.length() == 0) && QRLeadsParsingRules.CompanyIndex != -1))){
			  	    		 
			  	    	// Do a lookup to get first, last, company.
			  	    	
			  	    	 String encryptedRegistrationTag = mDbHelper.getRegistrationTag(badge_id, QRLeadsParams.gQRLeadsParsingRules.gIniFileId);
			  	    		 
			  	    	 // No stored registration entry for the badge leaves the scanned values as
			  	    	 // they are.
			  	    	 if(encryptedRegistrationTag != null && encryptedRegistrationTag.length() > 0){
			  	    		 
			  	    		 	String registrationTag = encryptedRegistrationTag;
				    				 	
				    			try
				    			{
				    				// Registration entries use a key built from a fixed prefix and
				    				// the ini file id; if decryption throws, the undecrypted text
				    				// is split as is.
				    				registrationTag = AESCrypt.decryptIv("Swift*Leads&App7222016" + Integer.toString(QRLeadsParams.gQRLeadsParsingRules.gIniFileId), encryptedRegistrationTag);
				    			}
				    	        catch(Exception E)
				    	        {
				    	      		   
				    	        }
				    	        						
				    			// Replaces fieldsArray, so the display-field fallback below also
				    			// works from the registration fields rather than the scanned ones.
				    			fieldsArray = registrationTag.split(Pattern.quote("" + QRLeadsParams.gQRLeadsParsingRules.RealFieldDelimiter), -1);
				    				
				    			if(QRLeadsParsingRules.FirstNameIndex != -1 && 
			  	    	    			fieldsArray.length > QRLeadsParsingRules.FirstNameIndex)
			  	    	    		 first = fieldsArray[QRLeadsParsingRules.FirstNameIndex];
			  	    	    		
			  	    	    	if(QRLeadsParsingRules.LastNameIndex != -1 && 
			  	    	    			fieldsArray.length > QRLeadsParsingRules.LastNameIndex)
			  	    	    		 last = fieldsArray[QRLeadsParsingRules.LastNameIndex];
			  	    	    		
			  	    	    	if(QRLeadsParsingRules.CompanyIndex != -1 && 
			  	    	    			fieldsArray.length > QRLeadsParsingRules.CompanyIndex)
			  	    	    		 comp = fieldsArray[QRLeadsParsingRules.CompanyIndex];
				    					    				
			  	    	 }
			  	    		 
			  	    }
			  	    	 
			  	    // The badge id is set before modifications are applied, so only name and
			  	    // company can be overridden by edits.
			  	    item.badgeid = badge_id;

			  	    // Field edits stored in the modifications take precedence over both scanned
			  	    // and registration values.
			  	    if(diccMod != null && diccMod.containsKey(new Integer(PriradexSetupFileField.FIELD_CODE_FIRSTNAME))){
			  	    	 first = diccMod.get(new Integer(PriradexSetupFileField.FIELD_CODE_FIRSTNAME)).Value;
	  	    		}
			  	    item.fname = first;
			  	    	
			  	    if(diccMod != null && diccMod.containsKey(new Integer(PriradexSetupFileField.FIELD_CODE_COMPANY))){
		  	    		comp = diccMod.get(new Integer(PriradexSetupFileField.FIELD_CODE_COMPANY)).Value;
		  	    	}
			  	    	
			  	    item.company = comp;
			  	    	
			  	    if(diccMod != null && diccMod.containsKey(new Integer(PriradexSetupFileField.FIELD_CODE_LASTNAME))){
		  	    		last = diccMod.get(new Integer(PriradexSetupFileField.FIELD_CODE_LASTNAME)).Value;
		  	    	}
			  	    	
			  	    item.lname = last;
			  	   
			        // Fill the item list
			        	
			        item.timestamp = new Date(records.getLong(6));
			        // Post-decrement: the first listed row gets the full record count.
			        item.count = numRecords--;		
				    // Column 3 holds the record state, which selects the state circle color and
				    // the saved-for-later marker in the adapter.
				    item.state = records.getInt(3);
				    item.ID = record_id;
			        	
			        // If all the key fields are blank, then just show the first field
			        	
			        if((item.fname.length() + item.lname.length() + item.company.length() + item.badgeid.length()) == 0){
			        		
			        	// Fallback for rows with nothing to identify them: the first non-empty
			        	// display field is shown in the badge slot.
			        	ArrayList<String> fData = _displayDataGenerator.GetDisplayFields(fieldsArray, diccMod);
			        		
			        	for(int k = 0; k < fData.size(); k++){
			        			
			        		if(fData.get(k).length() > 0){
			        				
			        			item.badgeid = fData.get(k);
			        				
			        			break;
			        				
			        		}
			        			
			        	}
			        		
			        }
				        
			        transactionsArray.add(item);
			       
  	    		 
  	    	} while (records.moveToNext());
  	     

  	     }
  	     
  	     // Both the cursor and the database are closed before the adapter is attached, because the
  	     // items hold only copied strings.
  	     records.close();
  	     mDbHelper.close();
  	   
        // Connect the adapter to the list view

         StableArrayAdapter adapter = new StableArrayAdapter(this, R.layout.lead_list_item, transactionsArray);
         
         // Setting a new adapter rebuilds the list from the top; callers that need the scroll
         // position keep it themselves, as TryFetchNewRegistrationData does.
         lv.setAdapter(adapter);
             
         // Add listener
         
         lv.setOnItemClickListener(new AdapterView.OnItemClickListener()
         {
           @Override
           public void onItemClick(AdapterView<?> parent, View view,
               int position, long id)
           {
              
        	   // Converts the tapped row position to its database id through the map built above,
        	   // then opens that record for editing.
        	   int dbRecord = mSqliteId.get(position);
               	  
        	   StartEditActivity(dbRecord);

           }
         });
   }
	
	/**
	 * Rebuilds the whole group list from group_transactions; added is how many items the latest
	 * page contributed and controls where the list scrolls to.
	 */
	private void PopulateGroupListView(int added) {
		
        // Get reference to list view
       	
        ListView lv = (ListView)findViewById(R.id.group_transactions);
         
        // Items to show in the list
        ArrayList<LeadListItem> transactionsArray = new ArrayList<LeadListItem>();
   	     
   	     // Initialize database adapter
   	        
	     DBAdapter mDbHelper = new DBAdapter(this);
	     
	     mDbHelper.open();
    	   	     
  	     // Group rows are numbered from 1 upward in list order, unlike the device list, which
  	     // counts down.
  	     int numRecords = 1;

  	     // Registration lookups write the found names back into the GroupTransaction objects, so
  	     // later rebuilds find them filled and skip the lookup.
  	     for (GroupTransaction nextTransaction : group_transactions) {			  
  	    	
	  				    LeadListItem item = new LeadListItem();
	  				    
	  				    // Look up missing name or company in the registration data
	  			    	  			        	
	  			      	 if(QRLeadsParams.gQRLeadsParsingRules.ShowType == 1 && !QRLeadsParams.UseExperientServer &&
	  				    			(((nextTransaction.FirstName==null || nextTransaction.FirstName.length() == 0) && QRLeadsParsingRules.FirstNameIndex != -1) ||
	  				    							((nextTransaction.LastName==null || nextTransaction.LastName.length() == 0) && QRLeadsParsingRules.LastNameIndex != -1) ||
	  				    								((nextTransaction.Company==null || nextTransaction.Company.length() == 0) && QRLeadsParsingRules.CompanyIndex != -1))){
	  				    		 
	  				    		 // Looks up registration data by the transaction's badge id within
	  				    		 // the current ini file.
	  				    		 String encryptedRegistrationTag = mDbHelper.getRegistrationTag(nextTransaction.BadgeID, QRLeadsParams.gQRLeadsParsingRules.gIniFileId);
	  				    		 
	  				    		 if(encryptedRegistrationTag != null && encryptedRegistrationTag.length() > 0){
	  				    		 
	  				    			 String registrationTag = encryptedRegistrationTag;
	  				    				 	
	  				    			 try
	  				    			 {
	  				    				 registrationTag = AESCrypt.decryptIv("Swift*Leads&App7222016" + Integer.toString(QRLeadsParams.gQRLeadsParsingRules.gIniFileId), encryptedRegistrationTag);
	  				    			 }
	  				    	         catch(Exception E)
	  				    	         {
	  				    	        	 
	  				    	         }
	  				    	        						
	  				    			 // A limit of -1 keeps empty trailing fields so the configured
	  				    			 // indices point at the right columns.
	  				    			 String[] fieldsArray = registrationTag.split(Pattern.quote("" + QRLeadsParams.gQRLeadsParsingRules.RealFieldDelimiter), -1);
	  				    				
	  				    			 if(QRLeadsParsingRules.FirstNameIndex != -1 && 
	  				    	    				fieldsArray.length > QRLeadsParsingRules.FirstNameIndex)
	  				    	    			 nextTransaction.FirstName = fieldsArray[QRLeadsParsingRules.FirstNameIndex];
	  				    	    		
	  				    	    		if(QRLeadsParsingRules.LastNameIndex != -1 && 
	  				    	    				fieldsArray.length > QRLeadsParsingRules.LastNameIndex)
	  				    	    			nextTransaction.LastName = fieldsArray[QRLeadsParsingRules.LastNameIndex];
	  				    	    		
	  				    	    		if(QRLeadsParsingRules.CompanyIndex != -1 && 
	  				    	    				fieldsArray.length > QRLeadsParsingRules.CompanyIndex)
	  				    	    			nextTransaction.Company = fieldsArray[QRLeadsParsingRules.CompanyIndex];
	  				    					    				
	  				    		 }
	  				    		 
	  				    	 }
	  				    	 
	  				    	 // Null server values become empty strings because the adapter
	  				    	 // measures their lengths.
	  				    	 item.badgeid = (nextTransaction.BadgeID == null) ? "" : nextTransaction.BadgeID;

	  				    	item.fname = (nextTransaction.FirstName == null) ? "" : nextTransaction.FirstName;
	  				    	
	  				    	item.company = (nextTransaction.Company == null) ? "" : nextTransaction.Company;
	  				    	        	        	
	  				    	item.lname = (nextTransaction.LastName == null) ? "" : nextTransaction.LastName;
	  				    	
	  				    	item.timestamp = nextTransaction.Timestamp;
	  				    	// The marker -99 tells the adapter to hide the state circle, since
	  				    	// group rows carry no local state.
	  				    	item.state = -99;
	  				    	item.count = numRecords++;		
	  				    	// Holds the server id here, whereas device rows hold the local record
	  				    	// id.
	  				    	item.ID = nextTransaction.ServerID;
	  				       
	  				    	transactionsArray.add(item);

        	 	}
  	     
  	  	  	     // The helper is only needed for registration lookups; the adapter works from the
  	  	  	     // built items.
  	  	  	     mDbHelper.close();
  	  	   
  	    // Connect the adapter to the list view

  	     StableArrayAdapter adapter = new StableArrayAdapter(this, R.layout.lead_list_item, transactionsArray);
  	     
  	     lv.setAdapter(adapter);
  	     
  	     // Scrolls to the last item of the previous content; with 50 items after adding 25 it
  	     // selects index 24, and on a first page or empty list it goes to the top.
  	     lv.setSelectionFromTop((group_transactions.size() - added) == 0 ? 0 : (group_transactions.size() - added)-1, 0);
         
   }
	
	/**
	 * Attaches the click and paging listeners once; the adapter itself is replaced on every
	 * PopulateGroupListView.
	 */
	private void InitGroupListView(){
		
		// Get reference to list view
       	
        ListView lv = (ListView)findViewById(R.id.group_transactions);
   	        
        // Unused by the listeners below; the group adapter is created in PopulateGroupListView.
        ArrayList<String> transactionsArray = new ArrayList<String>();
        
        // Add listener
        
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
          @Override
          public void onItemClick(AdapterView<?> parent, View view,
              int position, long id)
          {
             
       	   // Row positions match group_transactions because PopulateGroupListView builds one row
       	   // per element in list order.
       	   final GroupTransaction groupTransaction = group_transactions.get(position);
       	   
       	   if (groupTransaction != null)
       		   FetchGroupTransaction(groupTransaction);

          }
        });
        
        lv.setOnScrollListener(new AbsListView.OnScrollListener() {
		    
	    	public void onScrollStateChanged(AbsListView view, int scrollState) {

	    	}
	
	    	// Total row count at the last paging request; since it starts at 0, an empty list
	    	// never requests a page by scrolling.
	    	private int lastRequestedTotal = 0;
	    	
	    	// Requests the next page when the last row is visible, no fetch or search is running,
	    	// at least a second has passed since the last load, and every page so far was full;
	    	// with 40 loaded items 40 % 25 is 15, so paging stops.
	    	@Override
		    public void onScroll( AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		        
    			// If the scroll reached the last item...
    			
    			if( totalItemCount - visibleItemCount <= firstVisibleItem && 
    					!_fetching_group_transactions &&
    					!_fetching_group_transactions_by_search && 
    					lastRequestedTotal != totalItemCount){
    				
    				// Added a second threshold for any spurious repeated calls....
    				
    				if(System.currentTimeMillis() - lastGroupFetch > 1000 
    						&& group_transactions.size() % 25 == 0){
    				
    					// To avoid repeated fetching for the same total count
    					
	    				lastRequestedTotal = totalItemCount;
	    				
	    				// request and add new items to list..
	    				
	    				FetchDeviceGroupPage(group_transactions.size());
    				
    				}
    				
    			}
	    	    
	    	}
	    	
    	});
        
	}
	
	/**
	 * Starts an asynchronous request for a page of group transactions at the given offset; the
	 * flag makes overlapping calls return at once.
	 */
	private void FetchDeviceGroupPage(int offset){
		   
		if (_fetching_group_transactions)
			return;
		
		// Set before the request starts and cleared only in OnCompleted, so an error that never
		// reaches the callback would leave paging blocked.
		_fetching_group_transactions = true;
	      		
		// Check if there is a "Loading..." progress bar and show it...
		
		final ProgressBar PGR_Fetching = (ProgressBar) findViewById(R.id.pgRefreshing);
		final EditText txt_group_search = (EditText)findViewById(R.id.txt_group_search); 
		final ImageButton _btn_refresh = (ImageButton)findViewById(R.id.imgScanListRefresh);
			
		// Holds transaction ids for next fetch
		
		int startID = 0;
		int endID = 0;
		
		// With two or more items the highest and lowest ServerIDs loaded bound the request; for
		// ids 40, 37 and 31, startID is 40 and endID 31.
		if(group_transactions != null && group_transactions.size() > 1){
			            
            // Max for latest transaction loaded
            
            GroupTransaction maxGroupTrans = Collections.max(group_transactions, new Comparator<GroupTransaction>() {
                public int compare(GroupTransaction o1, GroupTransaction o2) {
                    return o1.ServerID > o2.ServerID ? 1 : (o1.ServerID < o2.ServerID ? -1 : 0);
                }
            });
            
            // Collections.max and min throw on an empty list, which the size check above rules
            // out.
            if(maxGroupTrans != null)
            	startID = maxGroupTrans.ServerID;
            
            // We should also use the min ID for end filter  
            
            GroupTransaction minGroupTrans = Collections.min(group_transactions, new Comparator<GroupTransaction>() {
                public int compare(GroupTransaction o1, GroupTransaction o2) {
                    return o1.ServerID > o2.ServerID ? 1 : (o1.ServerID < o2.ServerID ? -1 : 0);
                }
            });
            
            if(minGroupTrans != null)
            	endID = minGroupTrans.ServerID;
            
		}else if(group_transactions != null && group_transactions.size() == 1)
		{
		
			// With exactly one item only the lower bound is set and startID stays 0.
			endID = group_transactions.get(0).ServerID;
		
		}
		
		// The progress bar replaces the refresh button for the duration of the request.
		PGR_Fetching.setVisibility(View.VISIBLE);
		
		_btn_refresh.setVisibility(View.GONE);
		
		// An empty search box sends null, meaning no search filter.
		new PriradexAPI.GetPagedDeviceGroupTransactions
					(offset, 
						(txt_group_search.getText().toString().length() == 0) ? null : txt_group_search.getText().toString(), 
						startID, 
						endID, 
						this){
		
			@Override
			protected void OnCompleted(Object[] result) {
				
				super.OnCompleted(result);
				
				// Hide "Loading..."
				
				PGR_Fetching.setVisibility(View.GONE);
				
				_btn_refresh.setVisibility(View.VISIBLE);
				
				Integer resultStatus;
				
				// Status 1 means success; other statuses leave the list and lastGroupFetch
				// unchanged.
				if((resultStatus = (Integer)result[0]) == 1){
					
				 	// result[1] will be of type GroupTransaction[] 
					
					// If data fetched successfully
					
					int added = 0;
					
					if(result[1]!=null){
											
							// A null page skips both the list rebuild and the time update, while
							// an empty page still rebuilds and records the time.
							added = ((GroupTransaction[])result[1]).length;
							
							if(added > 0){
								
									// New items are appended and then the whole list is re-sorted,
									// so rows from a refresh end up in ServerID order with the
									// rest.
									group_transactions.addAll(Arrays.asList((GroupTransaction[])result[1]));
				                    
									Collections.sort(group_transactions, new Comparator<GroupTransaction>() {
										
									public int compare(GroupTransaction o1, GroupTransaction o2) {
								
										// Descending order: a higher ServerID sorts first, so the
										// newest transactions are at the top.
										return o2.ServerID - o1.ServerID;
									
									}
									
									});
									
							}
							
							// Set last load time
					        
					        lastGroupFetch = System.currentTimeMillis();

							// Rebuilt after the sort so row positions match the new list order
							// used by the click listener.
							PopulateGroupListView(added);
											
					}
						
				}
				
				// Cleared whatever the outcome, so a failed page does not block later paging,
				// refresh, search or opening a group item.
				_fetching_group_transactions = false;
				
				_fetching_group_transactions_by_search = false;
			
			}
			
		};
		
	}
	
	/**
	 * Opens a group transaction for editing, from the local database if it was stored before,
	 * otherwise after downloading and storing it.
	 */
	private void FetchGroupTransaction(final GroupTransaction _groupTransaction){

		// Check if there is a "Loading..." progress bar and show it...
		
		final ProgressBar PGR_Fetching = (ProgressBar) findViewById(R.id.pgRefreshing);
		final ImageButton _btn_refresh = (ImageButton)findViewById(R.id.imgScanListRefresh);
		
		// Skipped while any group request is running, since both kinds of request share the same
		// busy flag and progress bar.
		if(_fetching_group_transactions)
			return;
		
		// Check against local db before attempting the request
		
		DBAdapter mDbHelper = new DBAdapter(this);
		
		mDbHelper.open();
		
		// A result of -1 means no local row has this server id for the current ini file.
		int dbRecord = mDbHelper.findRecordByServerId(QRLeadsParams.gQRLeadsParsingRules.gIniFileId, _groupTransaction.ServerID);
	     
		// also check to see if we have this group's qualifiers 
		
		final boolean _includeQualifiers = (QRLeadsParams.gQRLeadsParsingRules._Qualifiers != null && QRLeadsParams.gQRLeadsParsingRules._Qualifiers.GetCategoryId()==_groupTransaction.CID || 
						mDbHelper.getQualifierCategory(QRLeadsParams.gQRLeadsParsingRules.gIniFileId, _groupTransaction.CID) != null) ? false : true;
		
		// Qualifiers are requested only when neither the loaded setup's qualifiers nor a stored
		// category matches the transaction's category id; both checks run before the helper is
		// closed.
		mDbHelper.close();
		
		if (dbRecord == -1){
			
			// Set only on the download path; the local path opens the editor synchronously and
			// needs no flag.
			_fetching_group_transactions = true;
			
			PGR_Fetching.setVisibility(View.VISIBLE);
			
			_btn_refresh.setVisibility(View.GONE);
			
			// The request asks for the transaction by server id and asks for qualifiers only when
			// they are missing locally.
			new PriradexAPI.CheckTransactionModified
						(_groupTransaction.ServerID, 
						 0, 
						 _includeQualifiers, 
						 this){
						
				@Override
				protected void OnCompleted(Object[] result) {
					
					super.OnCompleted(result);

					// Hide "Loading..."
	        			
					PGR_Fetching.setVisibility(View.GONE);
					_btn_refresh.setVisibility(View.VISIBLE);
					
					// Cleared before the result is checked, so a failed download does not block
					// later requests.
					_fetching_group_transactions = false;

					Integer resultStatus;
					
					// On any status other than 1 the progress UI is restored but no row is stored
					// and no editor opens.
					if((resultStatus = (Integer)result[0]) == 1){
						
						try{
							
							// The qualifier category is stored before the transaction so the
							// editor can find it when it opens.
							if(_includeQualifiers && result[3] != null){
								
								// grab the question map and insert into local db
								
								DBAdapter mDbHelper = new DBAdapter(QRLeadsView.this);
								
								mDbHelper.open();
								
								// Stored under the transaction's category id, which is what the
								// check before the request looks up next time.
								mDbHelper.insertQualifierCategory((String)result[3], QRLeadsParams.gQRLeadsParsingRules.gIniFileId, 
										_groupTransaction.CID);
								
								mDbHelper.close();
								
							}
							
							// result[1] will be the raw xml of the entry 
							long rowID = StoreGroupTransaction(QRLeadsView.this, (String)result[1]);
							
							// Can directly create edit activity
						
							StartEditActivity((int)rowID, true, true);
							
						}catch(Exception E){
							
					        // Storage or parse failures are logged and the editor is not opened;
					        // the user can tap the row again.
					        Log.e("SwiftLeads", "Exception", E);
					        
						}
					}
					
				}
				
			};
			
		}else{
			
			// found in local db open in edit activity
			
			StartEditActivity(dbRecord);
			
		}
		
	}
	
	/**
	 * Stores a transaction of the device group (its XML as the server sends it) with state -3,
	 * its server id, version, note, qualifier answers and modifications. The group tab's download
	 * and the main's capture in unique booth leads mode both store the group's lead this way.
	 * Returns the new row id.
	 */
	static long StoreGroupTransaction(Context ctx, String rawData) throws Exception {

		// A fresh helper is created because this static method has no activity instance to borrow
		// one from.
		QRLeadsTools Tools = new QRLeadsTools();
		
		// Check if field delimiter is a visible character. If not then replace the server delimiter.
		
		String raw_parsing_data = Tools.ExtractTag("<CD>", "</CD>", rawData);
		
		// Only printable ASCII from space to tilde counts as visible; any other real delimiter is
		// put back into the field data in place of the server's delimiter.
		if (QRLeadsParams.gQRLeadsParsingRules.RealFieldDelimiter < (int)' ' ||
				QRLeadsParams.gQRLeadsParsingRules.RealFieldDelimiter > (int)'~') {
			
			// Only the text inside the CD tag is changed; the surrounding XML keeps its own
			// characters.
			String newData = raw_parsing_data.replace(QRLeadsParams.gQRLeadsParsingRules.gDelim, 
					QRLeadsParams.gQRLeadsParsingRules.RealFieldDelimiter);
			
			// Swaps the changed CD block into the raw XML so the stored copy and the hashed text
			// below use the same delimiter.
			rawData = rawData.replace("<CD>" + raw_parsing_data + "</CD>", "<CD>" + newData + "</CD>");
			
			raw_parsing_data = newData;
			
		}
		
		// Opened just before the insert and closed after the update, so a parse failure between
		// them leaves it open and propagates to the caller.
		DBAdapter mDbHelper = new DBAdapter(ctx);
	    
		// Insert with state = -3 (server group)
		
		mDbHelper.open();
		
		// Creation times arrive as English month/day/year text with a 12-hour clock and AM/PM
		// marker.
		SimpleDateFormat parserSDF = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss a", Locale.ENGLISH);    
		
            	// Summary XML stored with the row: the session tag always, and the CID, SID and ML
            	// tags only when present in the source.
            	String field = "<D>" + 
        				"<SC>" + Tools.ExtractTag("<SC>", "</SC>", rawData) + "</SC>" + 
		    	(Tools.ExtractTag("CID", rawData).length() > 0 ? "<CID>" + Tools.ExtractTag("<CID>", "</CID>", rawData) + "</CID>" : "") + 
		    	(Tools.ExtractTag("SID", rawData).length() > 0 ? "<SID>" + Tools.ExtractTag("<SID>", "</SID>", rawData) + "</SID>" : "") + 
		    	(Tools.ExtractTag("ML", rawData).length() > 0 ? "<ML>" + Tools.ExtractTag("<ML>", "</ML>", rawData) + "</ML>" : "") + 
 		  "</D>";
		
            	// Parse the creation time
                Date creationTime = parserSDF.parse(Tools.ExtractTag("<CT>", "</CT>", rawData));
                
		// Inserts with state -3 and the parsed creation time; the field data is hashed with
		// SHA-256 and stored as hex alongside the row.
		long rowID = mDbHelper.insertRecordEncrypt(field, QRLeadsParams.gQRLeadsParsingRules.gIniFileId, 
				-3,
				creationTime.getTime(),
				rawData, 1, true,AESCrypt.bytesToHex(AESCrypt.SHA256_HASH(raw_parsing_data)),
				Tools.ExtractTag("<ACR>", "</ACR>", rawData).equals("1"),Tools.ExtractTag("<ATFV>", "</ATFV>", rawData),
				Tools.ExtractTag("<OCD>", "</OCD>", rawData));
            	
            // Both default to -1 when the tag is missing or not a number.
            int srvId = -1;
            long version = -1L;
            
            // Parsed in one block, so if the server id fails the version is not parsed and stays
            // -1, while a valid id with a bad version keeps the id.
            try
            {
            	srvId = Integer.parseInt(Tools.ExtractTag("<SrvId>", "</SrvId>", rawData), 10);
            	version = Long.parseLong(Tools.ExtractTag("<Version>", "</Version>", rawData), 10);
            }
            catch(NumberFormatException ex)
            {
            	
            }
            

            FieldModifications[] arrModifications = null;
            try
            {	            	
            	// The modifications arrive as a JSON array; a parse failure is logged and null is
            	// stored.
            	String modStr = Tools.ExtractTag("MOD", rawData);
            	arrModifications = new Gson().fromJson(modStr, new TypeToken<FieldModifications[]>(){}.getType());
            	
            }
            catch(Exception ex)
            {
            	Log.e("SwiftLeads", "Failed to parse field modifications", ex);
            }
            	
		// A second write adds the note, the qualifier answers, DOC and sub-question map blocks,
		// server id, version and modifications to the row created above.
		mDbHelper.updateRecordE(rowID, Tools.ExtractTag("<NT>", "</NT>", rawData),
						"<CQ>" + Tools.ExtractTag("<CQ>", "</CQ>", rawData) + "</CQ>" + 
						"<DOC>" + Tools.ExtractTag("<DOC>", "</DOC>", rawData) + "</DOC>" +
						"<SubQuestionMap>" + Tools.ExtractTag("<SubQuestionMap>", "</SubQuestionMap>", rawData) + "</SubQuestionMap>",
						null, 
						null, 
						-3, 
						srvId,
						version,
						arrModifications);
		
		mDbHelper.close();
		
		// Counts every stored group transaction as a read lead.
		QRLeadsParams.leadsRead++;
		
		return rowID;
		
	}
	
	//*******************************
	//* Custom adapter for our ListView items *
	//*******************************
	
	private class StableArrayAdapter extends ArrayAdapter<LeadListItem> {
		
	    /**
	     * Maps list position to item, built once from the list passed in; getView reads items
	     * through it rather than getItem.
	     */
	    HashMap<Integer,LeadListItem> mIdMap = new HashMap<Integer, LeadListItem>();
	    
	    Context mcontext;
	    
	    /**
	     * The adapter shows exactly the items given at construction; a changed list needs a new
	     * adapter.
	     */
	    public StableArrayAdapter(Context context, int textViewResourceId,
	        List<LeadListItem> objects) {

	      super(context, textViewResourceId, objects);
	      
	      mcontext = context;
	      
	      // Position i maps to element i, matching the order callers add rows.
	      for (int i = 0; i < objects.size(); ++i) {
	        mIdMap.put(i, objects.get(i));
	      }
	      
	    }

	    @SuppressLint("SimpleDateFormat")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
	        
	    	// Recycled rows are reused, so every text field below is reset before being filled.
	    	View row = convertView;
	    	// Inflated against the parent without attaching, as the ListView adds the row itself.
	    	if(row == null){
	    		
	    		LayoutInflater inflater = (LayoutInflater) QRLeadsView.this.mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    		row = inflater.inflate(R.layout.lead_list_item, parent, false);
	    		
	    	}
	    	
	    	// Our item list
	    	
	    	LeadListItem item = mIdMap.get(position); 
	    	
	    	// Set the lead number
	    	
	    	TextView txtNum = (TextView) row.findViewById(R.id.txtNum);

			// The number keeps its layout color unless the setup chose a different app text color.
			int defaultColor = QRLeadsParsingRules.DEFAULT_COLOR_APP_TEXT;
           		
           	if (defaultColor != QRLeadsParams.gQRLeadsParsingRules.colorAppText)
           		txtNum.setTextColor(QRLeadsParams.gQRLeadsParsingRules.colorAppText);
	    	
	    	txtNum.setText("" + item.count);
	    	
	    	// Set first and last name / company / badgeid
	    	
	    	// For priority ordering 
 			
 			String[] priorityTexts = {
 					item.fname + " " + item.lname,
 					item.company,
 					item.badgeid};
	    	
 			// Index of the first priority text not yet shown; each label after a filled one looks
 			// only at later texts.
 			int start = 0;
 			
	    	TextView txtName = (TextView) row.findViewById(R.id.txtName);
	    	txtName.setText("");
	    	
           	txtName.setTextColor(QRLeadsParams.gQRLeadsParsingRules.colorAppText);
           	
           	// The name slot gets the first text that is not blank once spaces are removed; with no
           	// name, company Acme and badge 123, it shows Acme.
           	for(int i = 0; i < 3; i++){
     			
     			if(priorityTexts[i] != null && priorityTexts[i].replace(" ", "").length() > 0){
     				
     				txtName.setText(priorityTexts[i]);
     				start = i+1;
     				break;
     				
     			}
     			
     		}
	    	
	    	TextView txtCompany = (TextView) row.findViewById(R.id.txtCompany);
	    	txtCompany.setText("");
	    	
           	txtCompany.setTextColor(QRLeadsParams.gQRLeadsParsingRules.colorAppText);
           	
           	// Continuing the same example, the second slot shows 123 and the third is left empty.
           	for(int i = start; i < 3; i++){
     			
     			if(priorityTexts[i] != null && priorityTexts[i].length() > 0){
     				
     				txtCompany.setText(priorityTexts[i]);
     				start = i+1;
     				break;
     				
     			}
     			
     		}
	    	
	    	TextView txtBadgeId= (TextView) row.findViewById(R.id.txtBadgeId);
	    	txtBadgeId.setText("");
	    	
           	txtBadgeId.setTextColor(QRLeadsParams.gQRLeadsParsingRules.colorAppText);
           	
           	// The third slot shows only what remains after the first two; when all three texts are
           	// present it gets the badge id.
           	for(int i = start; i < 3; i++){
     			
     			if(priorityTexts[i] != null && priorityTexts[i].length() > 0){
     				
     				txtBadgeId.setText(priorityTexts[i]);
     				
     				break;
     				
     			}
     			
     		}

	    	// Set date and time
	    	
	    	TextView txtDate = (TextView) row.findViewById(R.id.txtDate);
	    	txtDate.setText("");
	    	
	    	TextView txtTime = (TextView) row.findViewById(R.id.txtTime);
	    	txtTime.setText("");
	    	
	    	// Rows without a timestamp keep empty date and time fields.
	    	if(item.timestamp != null){
	    	
		    	SimpleDateFormat monthOfYear = new SimpleDateFormat("MMMM", Locale.ENGLISH);
		    	
	           	txtDate.setTextColor(QRLeadsParams.gQRLeadsParsingRules.colorAppText);
	           	
		    	// Shows the first three letters of the English month name and the two-digit day,
		    	// such as Mar 05.
		    	txtDate.setText(monthOfYear.format(item.timestamp).substring(0, 3) + " " +  
		    				new SimpleDateFormat("dd", Locale.ENGLISH).format(item.timestamp));
		    	
		    	SimpleDateFormat time = new SimpleDateFormat("h:mm a", Locale.ENGLISH);
		    	
	           	txtTime.setTextColor(QRLeadsParams.gQRLeadsParsingRules.colorAppText);
	           	
	    		txtTime.setText(time.format(item.timestamp));
	    		
	    	}
	    	
	    	// Set state color
	    	
	    	LinearLayout state = (LinearLayout) row.findViewById(R.id.loStateIndicator);
	    	
	    	// Check for "save for later" alert indicator
	    	
	    	LinearLayout warning = (LinearLayout) row.findViewById(R.id.loActionAlert);
	    	
	    	// State -13 marks a saved-for-later record, which shows the alert marker.
	    	warning.setVisibility((item.state == -13) ? View.VISIBLE : View.GONE);
	    	
	    	// Set the color circle for the transaction state
	    	
	    	if(item.state != -99){
		    	
		    	// Only non-group rows get a state circle; group rows, marked -99, hide the
		    	// indicator.
		    	Drawable colorCircle;
		    	
		    	// If processed, set green, if pending use yellow, if anything else use red
		    	
		    	if(item.state > 0 || item.state == -3){

		    		// Positive states and -3, the state given to stored group transactions, are
		    		// green.
		    		colorCircle = AppLocalizer.GetDrawableSafe(mcontext, R.drawable.green_circle);
			    	
			    }
			    else if(item.state == 0 || 
			    		item.state == -1 || 
			    		item.state == -2 || 
			    		item.state == -13){
			
				    // States 0, -1, -2 and -13 are yellow.
				    colorCircle = AppLocalizer.GetDrawableSafe(mcontext, R.drawable.yellow_circle);
				    
				}else{
				
				    // Every other negative state is red.
				    colorCircle = AppLocalizer.GetDrawableSafe(mcontext, R.drawable.red_circle);
			
		    	}
		    	
	    		// setBackground exists only from Jelly Bean on, so older versions use the
	    		// deprecated setter.
	    		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {
	    	       state.setBackgroundDrawable(colorCircle);
	    	    } else {
	    	       state.setBackground(colorCircle);
	    	    }  
		    	
	    	}else{
	    		
	    		// Each list uses its own adapter, so only group rows reach this branch.
	    		state.setVisibility(View.GONE);
	    		
	    	}
	    	
			return row;
			
	    }
	
	    /**
	     * Declares stable ids to the ListView; the ids come from the base adapter.
	     */
	    @Override
	    public boolean hasStableIds() {
	    	
	      return true;
	      
	    }
	    
	}
	
	/*
	 * Lead list item wrapper
	 */
	
	private class LeadListItem{
		
		/**
		 * Name and company fields may be empty but are kept non-null by both list builders, since
		 * the adapter and the fallback test read their lengths.
		 */
		public String fname;
		public String lname;
		public String company;
		public String badgeid;
		public Date timestamp;
		/**
		 * Row number shown on the left: counting down in the device list, up from 1 in the group
		 * list.
		 */
		public int count;
		/**
		 * Local record state for device rows, or -99 for group rows.
		 */
		public int state;
		/**
		 * Local record id for device rows, server id for group rows.
		 */
		public int ID;
		
    }
	
	//*****************************************
	//* Manages the initial registration data connection *
	//*****************************************
	
	private static boolean _fetchingRegistrationData = false;
	
	/**
	 * Starts one background download of registration data; the static flag prevents a second
	 * download while one is running, even from another instance.
	 */
	private void TryFetchNewRegistrationData(){
		
			// Skipped when the other server flag is set, matching the lookup code that also
			// ignores registration data in that case.
			if(!_fetchingRegistrationData && !QRLeadsParams.UseExperientServer)
			{
			
				// Set before the task starts and cleared in onPostExecute.
				_fetchingRegistrationData = true;
				
				(new PriradexAPI.GetAndProcessRegistrationDataBase(QRLeadsView.this){
					
					@Override
					protected void onProgressUpdate(String... values) {
						
					    super.onProgressUpdate(values);
					
					}
					
					@Override
					protected void onPostExecute(Integer result) {
						
						super.onPostExecute(result);
					
						// Cleared before the list rebuild so a failure there does not block later
						// downloads.
						_fetchingRegistrationData = false;
						
						ListView lv = (ListView)findViewById(R.id.listViewScans);
							
						// The list position is saved and then restored so rebuilding with new
						// names does not jump back to the top.
						Parcelable state = lv.onSaveInstanceState();     // save position
							
						// Force updates on list view
							
						SetListView();
								
						lv.onRestoreInstanceState(state);
				
					}
					
				}).execute();
			
			}
		
	}
	
	/**
	 * Applies the setup's colors and localized texts to the list screen; failures are only logged
	 * and the screen keeps its layout defaults.
	 */
	private void SetAppColors(){
		
		// Set colors
   		
   		 try{

   			// Views are registered with the localizer first; ApplyLocalization at the end styles
   			// all of them together.
   			AppLocalizer lcl = new AppLocalizer(this.getApplicationContext(), "list");
   			
	    	 // Add any edittexts
	    	 
	    	 lcl.editTexts.add((EditText)findViewById(R.id.txt_group_search));
	    	 
	    	 // Add any layouts
	    	 
	    	 lcl.linLayouts.add((LinearLayout)findViewById(R.id.loTransactionList));
	    	 
	    	 lcl.relLayouts.add((RelativeLayout)findViewById(R.id.loDeviceGroupTrans));
	    	 lcl.relLayouts.add((RelativeLayout)findViewById(R.id.loDeviceTrans));
	    		 
	    	 // Add any linear layout page headers
	    	 
	    	 lcl.pageHeaders.add((LinearLayout)findViewById(R.id.loTransactionsPageHeader));
	    	 
	    	 // Uses the setup's English localization, falling back to the built-in default when
	    	 // the setup has none.
	    	 PriradexSetupFileLocalization values = QRLeadsParams.gQRLeadsParsingRules.GetLanguageLocalization(PriradexSetupFileLocalization.LANG_ENG);
	    	 
	    	 if(values == null)
	    		 values = PriradexSetupFileLocalization.GetDefaultLanguageLocalization(PriradexSetupFileLocalization.LANG_ENG);
	    		   		
	    	 if(values != null){
		    		
		    	// Check for a localized list title
		    	
		    	String listTitle = values.GetControlValue(11);
		    	
		    	// An empty or missing localized title keeps the title chosen in onCreate.
		    	if(listTitle != null && listTitle.length() > 0){
		    		
		    		setTitle(listTitle);
		    		
					TextView lblScanListHeader = (TextView)findViewById(R.id.lblScanListHeader);
					
					lblScanListHeader.setText(listTitle);
		    		
		    	}
		    	
	    	 }
	    	 
	    	 // This will also set the colors selected in the designer
	       	  
	    	 lcl.ApplyLocalization();
	    	 
   		 }catch(Exception e){
   			 
   			 // Any failure in lookup or styling ends here, leaving views that were not yet styled
   			 // with their defaults.
   			 Log.e("SwiftLeads", "Could not parse or set color");
   			 
   		 }
	}
    
    /**
     * Both StartEditActivity overloads use request code 5, so every return from the edit screen
     * arrives here.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
    	
    	if(requestCode == 5){

		      // Only an edit result that carries the extra triggers a refresh; cancelled or other
		      // results leave the list unchanged.
		      if(resultCode == QRLeadsParams.RESULT_EDIT){  
		    	  
		    	  // The refresh reloads the tab on screen, subject to the three-second throttle in
		    	  // RefreshListCurrentView.
		    	  if (data.hasExtra("Edit Lead Result"))
	  
    				  RefreshListCurrentView();
		    		    	  		    	  
		      }
    	   
    	}
    	
    }	
    
}
