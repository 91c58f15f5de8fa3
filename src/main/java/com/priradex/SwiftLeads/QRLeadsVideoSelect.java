/*
 * Lists the .mp4 files found in a SwiftLeadsVideos folder on external storage, showing each name
 * without its extension. Tapping a name rebuilds the file's full path and opens QRLeadsVideo with
 * both the name and the path. When the folder has no entries or cannot be listed, a single
 * placeholder row is shown and the list is disabled, with no click handler attached.
 */
package com.priradex.SwiftLeads;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class QRLeadsVideoSelect extends Activity {
	ListView videoSelect;
	List<String>list;
	File videosPath = new File(android.os.Environment.getExternalStorageDirectory() + "/" + "SwiftLeadsVideos");
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.swiftvideoselect);
        populateVideoMenu();
        setTitle("Select a video");
	}
	
	public void populateVideoMenu() {

		videoSelect = (ListView) findViewById(R.id.videoSelect);

		list = new ArrayList<String>();

		File[] videos = videosPath.listFiles();
		// listFiles returns null when the folder does not exist or cannot be read; that case and
		// an empty folder both lead to the placeholder.
		if (videos != null && videos.length != 0) {

			for (File videoFile : videos) {

				// The suffix check is case-sensitive, so a name such as "Intro.MP4" is left out.
				// Non-video files are skipped but still keep the list enabled.
				if (videoFile.getName().endsWith(".mp4")) {
					// For example "Intro.mp4" is listed as "Intro".
					String videoName = videoFile.getName().substring(0, videoFile.getName().length() - ".mp4".length());

					list.add(videoName);

				}

			}

			videoSelect.setEnabled(true);
			videoSelect
					.setOnItemClickListener(new videoSelectionListener(this));
		} else {
			list.add("No videos to display.");
			videoSelect.setEnabled(false);

		}

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_1, list);
		adapter.setDropDownViewResource(android.R.layout.simple_list_item_1);
		videoSelect.setAdapter(adapter);

	}
	
	public class videoSelectionListener implements AdapterView.OnItemClickListener {
		QRLeadsVideoSelect act;

		videoSelectionListener(QRLeadsVideoSelect act) {
			this.act = act;
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position,
				long id) {

			String selectedVideo = list.get(position);
			
			// Appending ".mp4" undoes the stripping done in populateVideoMenu, so "Intro" becomes
			// "<folder>/Intro.mp4".
			String selectedVideoFile = videosPath.getPath() + "/" + selectedVideo + ".mp4";

			
			
			Intent startIntent = new Intent();
			startIntent.setClass(act, QRLeadsVideo.class);
			startIntent.putExtra("videoName", selectedVideo);
			startIntent.putExtra("videoFile", selectedVideoFile);
			startActivity(startIntent);
		}
	}
}
