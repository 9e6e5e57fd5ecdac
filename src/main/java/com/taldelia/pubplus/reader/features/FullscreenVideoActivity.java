/*
 * Plays a local video file over the whole screen. showVideo puts the file's path in the intent as
 * the "localPath" extra, and onCreate reads that extra into a VideoView and starts it.
 */
package com.taldelia.pubplus.reader.features;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.VideoView;

/**
 * Plays a local video file over the whole screen.
 */
public class FullscreenVideoActivity extends Activity {

	public static void showVideo(Activity act, String localPath) {
		Intent intent = new Intent(act, FullscreenVideoActivity.class);
		intent.putExtra("localPath", localPath);
		act.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The title feature has to be requested before setContentView adds content, so it comes
		// ahead of building the view.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		VideoView video = new VideoView(this);
		setContentView(video);
		video.setVideoPath(getIntent().getStringExtra("localPath"));
		video.start();
	}
}
