/*
 * Plays one video on a VideoView with playback controls. The title comes from the "videoName"
 * extra of the starting intent, and the video location comes from the "videoFile" extra. When that
 * location is missing or empty, the screen shows no playback.
 */
package com.priradex.SwiftLeads;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.widget.ListView;
import android.widget.MediaController;
import android.widget.VideoView;

import java.util.List;

public class QRLeadsVideo extends Activity {
	ListView videoSelect;
	
	String selectAVideo = "Select a Video";
	List<String>list;
	

	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.swiftvideo);
        
    	Intent myIntent = getIntent();
    	String playableVideo = myIntent.getStringExtra("videoName");
    	
        setTitle(playableVideo);
        
        // The same variable is reused: after the title is set, it holds the file path to play.
        playableVideo = myIntent.getStringExtra("videoFile");
        
        if (playableVideo != null && playableVideo.length() > 0)
        	playVideo(playableVideo);
	}
	
	public void playVideo(String playThis) {

		VideoView videoHolder = (VideoView) findViewById(R.id.howtovideo);

		// use a MediaController
		videoHolder.setMediaController(new MediaController(this));

		Environment.getExternalStorageDirectory();

		// The path is parsed as a URI, so a plain file path like the one the selection screen
		// sends works.
		Uri video = Uri.parse(playThis);

		// set the video to the holder
		videoHolder.setVideoURI(video);

		// start a video
		videoHolder.requestFocus();
		videoHolder.start();

	}
	
	public void stopVideo() {

		VideoView videoHolder = (VideoView) findViewById(R.id.howtovideo);

		videoHolder.stopPlayback();
	
	}
}
