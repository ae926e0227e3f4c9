/*
 * Looks up the Video row by id through its own ORM helper, checks the file through the injected
 * StorageHelper and hands the file path to a VideoView that starts playing at once.
 */
package ru.selmemex.android.activities;

import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

import com.google.inject.Inject;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.sql.SQLException;

import ru.selmemex.android.R;
import ru.selmemex.android.video.gallery.Video;

import unnamed.Logger;
import unnamed.SelmemexOrmHelper;
import unnamed.StorageHelper;
import unnamed.VideoDaoImpl;

/**
 * Plays one video of the gallery, the one whose id is the int extra "video_id", with the
 * standard media controls. It closes itself when that video or its file is missing.
 */
public class VideoPlayerActivity extends RoboBindToServiceActivity {
	private static final String TAG = "VideoPlayerActivity";

	@Inject private StorageHelper storagePaths;
	private VideoView videoView;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.video_player_activity);
		videoView = (VideoView) findViewById(R.id.videoView);

		// A missing extra gives -1, which reaches queryForId like any other id.
		final int videoId = getIntent().getIntExtra("video_id", -1);
		final VideoDaoImpl videoDao = OpenHelperManager.getHelper(this, SelmemexOrmHelper.class).getVideoDao();
		Video video;
		try {
			video = videoDao.queryForId(videoId);
		} catch (SQLException ex) {
			Logger.getInstance().error(TAG, "Cannot load video " + videoId + ": " + ex);
			video = null;
		}
		if (video == null || !video.exists(storagePaths)) {
			Logger.getInstance().error(TAG, "No video file for id " + videoId);
			// Closing here still leads to onDestroy, which releases the helper taken above, so
			// acquire and release stay balanced.
			finish();
			return;
		}

		final MediaController mediaController = new MediaController(this);
		mediaController.setAnchorView(videoView);
		videoView.setMediaController(mediaController);
		videoView.setVideoPath(video.getPath(storagePaths));
		videoView.start();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Playback is paused, not stopped, and nothing in this class restarts it when the screen
		// comes back.
		if (videoView != null && videoView.isPlaying()) {
			videoView.pause();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Pairs with getHelper in onCreate.
		OpenHelperManager.releaseHelper();
	}
}
