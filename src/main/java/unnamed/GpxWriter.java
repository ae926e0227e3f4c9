/*
 * Serializes a list of locations into one GPX 1.1 track with a single segment. Each point carries
 * latitude, longitude, elevation, speed and a timestamp.
 */
package unnamed;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import ru.selmemex.android.model.sensor.SelmemexLocation;

class GpxWriter {
	private static final String TAG = "ci";

	public static void writeGpxTrack(File file, String id, List<SelmemexLocation> locations) {
		StringBuilder tsb = new StringBuilder();
		String name = "<name>" + id + "</name><trkseg>\n";
		// The pattern gives local time followed by a numeric zone offset such as +0300, with no
		// colon.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");

		// With fewer than two points nothing is written and the file is not touched.
		if (locations.size() < 2) {
			return;
		}
		for (SelmemexLocation location : locations) {
			tsb.append("<trkpt lat=\"");
			tsb.append(location.getLatitude());
			tsb.append("\" lon=\"");
			tsb.append(location.getLongitude());
			tsb.append("\" ele=\"");
			tsb.append(location.getAltitude());
			tsb.append("\" speed=\"");
			tsb.append(location.getSpeed());
			tsb.append("\"><time>");
			// getTime is passed to Date, which reads it as epoch milliseconds.
			tsb.append(format.format(new Date(location.getTime())));
			tsb.append("</time></trkpt>\n");
		}

		try {
			// FileWriter opens in append mode, so content is added after any bytes already in the
			// file.
			BufferedWriter buf = new BufferedWriter(new FileWriter(file, true));
			buf.append("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\" ?><gpx xmlns=\"http://www.topografix.com/GPX/1/1\" creator=\"TrackApp-android\" version=\"1.1\" "
			        + "xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" "
			        + " xsi:schemaLocation=\"http://www.topografix.com/GPX/1/1 http://www.topografix.com/GPX/1/1/gpx.xsd\"><trk>\n");
			buf.append(name);
			buf.append(tsb.toString());
			buf.append("</trkseg></trk></gpx>");
			buf.flush();
			buf.close();
		} catch (IOException e) {
		}
	}
}
