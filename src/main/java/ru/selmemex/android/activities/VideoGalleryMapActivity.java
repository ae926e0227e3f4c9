/*
 * Shows the GPS route recorded with one video on a Google map. onCreate reads the video id from
 * the launching intent, loads the video, and parses its GPX file into `track` before asking for
 * the map. onMapReady then applies the map style and draws that track. The route is drawn as short
 * polylines that shade from green-yellow to red, with a marker at each end.
 */
package ru.selmemex.android.activities;

import android.content.res.Resources;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.inject.Inject;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.io.IOUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import ru.selmemex.android.R;
import ru.selmemex.android.video.gallery.Video;

import unnamed.StorageHelper;
import unnamed.SelmemexOrmHelper;
import unnamed.VideoDaoImpl;

public class VideoGalleryMapActivity extends RoboBindToServiceFragmentActivity implements OnMapReadyCallback {
	private GoogleMap map;
	private Video video;
    private ArrayList<Location> track;
    @Inject StorageHelper storagePaths;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gallery_map_activity);
		
		// The launching intent must carry "video_id" as an int, as VideoGalleryActivity.onMapClick
		// does.
		final int videoId = (Integer) getIntent().getExtras().get("video_id");
        final VideoDaoImpl videoDao = OpenHelperManager.getHelper(this, SelmemexOrmHelper.class).getVideoDao(); 
        try {
			// A database error is rethrown unchecked and ends the activity's creation.
			video = videoDao.queryForId(videoId);
		} catch (SQLException ex) {
			throw new RuntimeException(ex);
		}
		
        final SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        
		// The track is parsed on the UI thread before the map is requested, so it is ready when
		// onMapReady runs.
		track = loadTrack(video.getGpxFile(storagePaths));

		mapFragment.getMapAsync(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		OpenHelperManager.releaseHelper();
	}
	            
	@Override
	public void onMapReady(GoogleMap googleMap) {
		map = googleMap;

        try {
            // If the style resource is missing, the exception is ignored and the default map style
            // stays.
            map.setMapStyle(MapStyleOptions.loadRawResourceStyle(this, R.raw.map_style_json));
        } catch (Resources.NotFoundException e) {
        }
		drawRoute(track);
	}
	
	private void drawRoute(final ArrayList<Location> points) {
		// With fewer than two points nothing is drawn, and the camera is not moved.
		if(map == null || points.size() < 2) {
			return;
		}
		final int size = points.size();
		// draw route with gradient color, alternating segments between two polyline builders
		PolylineOptions oddPoptions = new PolylineOptions();
		PolylineOptions evenPoptions = new PolylineOptions();
		evenPoptions.geodesic(true);
		evenPoptions.width(10);
		oddPoptions.geodesic(true);
		oddPoptions.width(10);
		for(int i = 0; i < size - 1; i++) {
			// Colour runs from rgb(255, 218, 139) at the first segment towards rgb(255, 132, 0).
			// For example, with 5 points, i = 2 gives proportion 0.5, g = 175 and b = 69.
			final float proportion = (float)i / (float)(size - 1);
			final int g = (int) (218 - proportion * 86);
			final int b = (int) (139 - proportion * 139);
			evenPoptions.add(
	                new LatLng(points.get(i).getLatitude(), points.get(i).getLongitude()),
	                new LatLng(points.get(i+1).getLatitude(), points.get(i+1).getLongitude()));
			oddPoptions.add(
	                new LatLng(points.get(i).getLatitude(), points.get(i).getLongitude()),
	                new LatLng(points.get(i+1).getLatitude(), points.get(i+1).getLongitude()));
	        // Both builders receive every segment, but only one is flushed per step. So, apart
	        // from the first, each polyline spans two consecutive segments: at i = 1 the odd
	        // builder holds segments 0 and 1. Each step's colour is drawn over half of the
	        // previous polyline.
	        if(i % 2 == 0) {
	            evenPoptions.color(Color.rgb(255, g, b));
	            map.addPolyline(evenPoptions);
	            evenPoptions = new PolylineOptions();
	            evenPoptions.geodesic(true);
	            evenPoptions.width(10);
	        } else {
	            oddPoptions.color(Color.rgb(255, g, b));
	            map.addPolyline(oddPoptions);
	            oddPoptions = new PolylineOptions();
	            oddPoptions.geodesic(true);
	            oddPoptions.width(10);
	        }
		}
        // add start marker
        map.addMarker(new MarkerOptions()
        .position(new LatLng(points.get(0).getLatitude(), points.get(0).getLongitude()))
        .icon(BitmapDescriptorFactory.defaultMarker(41.0f)));
        // add end marker
        map.addMarker(new MarkerOptions()
        .position(new LatLng(points.get(points.size()-1).getLatitude(), points.get(points.size() - 1).getLongitude()))
        .icon(BitmapDescriptorFactory.defaultMarker(31.0f)));
        
        // The camera centres on the second track point at zoom level 13.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(points.get(1).getLatitude(), points.get(1).getLongitude()), 13));
	}
	
	/**
	 * Collects every trkpt element below the root, in document order, as a Location. Each trkpt
	 * must carry lat, lon and speed attributes. A file that cannot be opened or parsed yields an
	 * empty list, which drawRoute then ignores.
	 */
	private ArrayList<Location> loadTrack(File gpxFile) {
		final ArrayList<Location> track = new ArrayList<Location>();
		
		final DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		DocumentBuilder db;
		Document doc;
		FileInputStream is = null;
		try {
			db = dbf.newDocumentBuilder();
			is = new FileInputStream(gpxFile);
			doc = db.parse(is);
			final Element rootElement = doc.getDocumentElement();
			final NodeList list = rootElement.getElementsByTagName("trkpt");
			for(int i = 0; i < list.getLength(); i++) {
				final Node node = list.item(i);
				final NamedNodeMap attributes = node.getAttributes();
				final String latStr = attributes.getNamedItem("lat").getTextContent();
				final Double lat = Double.parseDouble(latStr);
				final String lonStr = attributes.getNamedItem("lon").getTextContent();
				final Double lon = Double.parseDouble(lonStr);
				final Float speed = Float.parseFloat(attributes.getNamedItem("speed").getTextContent());
				// The Location's provider string is the raw "lat:lon" text.
				Location location = new Location(latStr+":"+lonStr);
				location.setLatitude(lat);
				location.setLongitude(lon);
				location.setSpeed(speed);
				track.add(location);
			}
			is.close();
		} catch (ParserConfigurationException ex) {
		} catch (SAXException ex) {
		} catch (IOException ex) {
		} finally {
			// A file that fails to parse is closed too.
			IOUtils.closeQuietly(is);
		}
		return track;
	}
}
