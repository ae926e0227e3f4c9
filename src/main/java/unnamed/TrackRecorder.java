/*
 * Collects GPS fixes into one track per recorded video file and saves each track as a GPX file in
 * the videos directory. A broadcast receiver registered in the constructor drives the cycle. A
 * new-file action clears the points and takes the file name, a stop action writes the points and
 * clears them, and locations arriving in between are appended.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import ru.selmemex.android.SelmemexApplication;
import ru.selmemex.android.model.sensor.GPSLocationCallback;
import ru.selmemex.android.model.sensor.SelmemexLocation;

public class TrackRecorder implements GPSLocationCallback {
	private List<SelmemexLocation> locations = new ArrayList<SelmemexLocation>();
	private String fileName;
	private long startTime = System.currentTimeMillis();

	private final BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("ru.selmemex.android.video_record_file_new".equals(action)) {
				locations.clear();
				fileName = intent.getStringExtra("fileName");
			} else if ("ru.selmemex.android.video_record_file_stop".equals(action)) {
				saveTrack();
			}
		}
	};

	public TrackRecorder() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("ru.selmemex.android.video_record_file_new");
		filter.addAction("ru.selmemex.android.video_record_file_stop");
		SelmemexApplication.getInstance().registerReceiver(receiver, filter);
	}

	@Override
	public void locationReceived(SelmemexLocation location) {
		locations.add(location);
	}

	public void saveTrack() {
		StorageHelper storageHelper = new StorageHelper(SelmemexApplication.getInstance());
		File videosDir = new File(String.valueOf(storageHelper.getVideosDir()));
		File gpxFile = new File(storageHelper.getVideosDir() + File.separator + fileName + ".gpx");
		// Writes only when the resolved path stays inside the videos directory; otherwise the
		// points are discarded without being written.
		if (isInsideDir(videosDir, gpxFile)) {
			GpxWriter.writeGpxTrack(gpxFile, fileName, locations);
		}
		locations.clear();
	}

	private static boolean isInsideDir(File dir, File file) {
		try {
			String dirPath = dir.getCanonicalPath();
			// The trailing separator stops a sibling such as /data/videos2 from matching the
			// prefix /data/videos.
			if (!dirPath.endsWith(File.separator)) {
				dirPath = dirPath + File.separator;
			}
			return file.getCanonicalPath().startsWith(dirPath);
		} catch (IOException e) {
			// A path that cannot be canonicalised counts as outside.
			return false;
		}
	}

}
