/*
 * Shows a list of entries passed in the launching intent and returns the one the user taps.
 * SetShowList parses the "ShowListData" extra into "title [id]" strings and binds them through
 * StableArrayAdapter. The click handler sends the tapped row back with
 * QRLeadsParams.RESULT_OK_SHOW_SELECTED and closes the screen, while the back button closes it
 * without setting a result.
 */
package com.priradex.SwiftLeads;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class QRShowList extends Activity 
{
	
	private QRLeadsTools Tools = new QRLeadsTools();
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
        setContentView(R.layout.showlist);
  
        SetShowList();
        
        
        Button btBack = (Button) findViewById(R.id.btShowListBack);
		btBack.setOnClickListener(new View.OnClickListener() 
        {
    		@Override
			public void onClick(View view) 
    		{
    			finish();
        	}	
    	}
    	);
	  }

	@Override
	protected void onDestroy() 
	{
		super.onDestroy();
	}
	
	void SetShowList()
	{
		Bundle extras = getIntent().getExtras();
		// With no extras at all, the list gets no adapter and no click handler, so the screen
		// stays empty and only the back button works.
		if(extras !=null)
		{
			String ShowListData = extras.getString("ShowListData");
			ListView MyList = (ListView) findViewById(R.id.listShow);
	    	List <String> MyShows = new ArrayList<String>();
	    	
	    	// entries are separated by '`', each entry is "id|title"
	    	String [] sess = ShowListData.split("\\`", -1);
	    	

	      	for(int i=0;i<sess.length;i++)
          	{
          		// The -1 limit keeps trailing empty parts, so "12|Keynote" shows "Keynote [12]"
          		// and "12|" still has two parts and shows " [12]". An entry "a|b|c" (three parts)
          		// or the blank entry left by a trailing backtick (one part) is dropped.
          		String[] sessiondata = sess[i].split("\\|", -1);
          		if(sessiondata.length==2){
          			String sessionid = sessiondata[0];
	          		String sessiontitle = sessiondata[1];
	          		MyShows.add(sessiontitle+" ["+sessionid+"]");
	          	}
          	}
	    	
	    	StableArrayAdapter adapter = new StableArrayAdapter(this,
					android.R.layout.simple_list_item_1, MyShows);
	    	MyList.setAdapter(adapter);
	    	
	    	MyList.setOnItemClickListener(new AdapterView.OnItemClickListener() 
	    	{ 
	    		@Override
	    		public void onItemClick(AdapterView<?> parent, final View clickedViewy, int position, long id) 
	    		{    
	    			TextView mytext = (TextView)clickedViewy;
	    			// The caller receives the formatted display text, for example "Keynote [12]",
	    			// not the bare id, and must take the id out of the brackets itself.
	    			String MyShowRow = mytext.getText().toString();
	    			Intent iret = new Intent();
	    			iret.putExtra("Show Selected Result", MyShowRow);
	    			setResult(QRLeadsParams.RESULT_OK_SHOW_SELECTED, iret);
	    			finish();
	    		}
	    	});
		}
	
	}
	
	private class StableArrayAdapter extends ArrayAdapter<String> 
    {
		/**
		 * Maps each display string to its list index. If two rows have identical text, the later
		 * index overwrites the earlier one, so both rows report the same id.
		 */
		HashMap<String, Integer> mIdMap = new HashMap<String, Integer>();

		public StableArrayAdapter(Context context, int textViewResourceId,
				List<String> objects) 
		{
			super(context, textViewResourceId, objects);
			for (int i = 0; i < objects.size(); ++i) 
			{
				mIdMap.put(objects.get(i), i);
			}
		}

		@Override
		public long getItemId(int position) 
		{
			String item = getItem(position);
			return mIdMap.get(item);
		}

		@Override
		public boolean hasStableIds() 
		{
			return true;
		}
	}
}
