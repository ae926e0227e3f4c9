/*
 * Shows a camera warning line whose text is either a formatted distance to a camera or a formatted
 * average-speed warning, and plays a camera sound when audio notifications are enabled in
 * settings. Callers set one value, then call updateText to render it; the camera object is only
 * held so callers can read it back.
 */
package ru.selmemex.android.model.indication;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.inject.Inject;

import roboguice.RoboGuice;

import ru.selmemex.android.R;
import ru.selmemex.android.model.api.Camera;

import unnamed.AppSettings;
import unnamed.LocalFormatter;
import unnamed.SoundPlayer;

public class CameraView extends LinearLayout
{
	private Camera camera;
	private double distance;
	private TextView distanceTextView;
	private double avgSpeed;
	private SoundPlayer soundPlayer;
	@Inject
	private LocalFormatter distanceFormatter;
	@Inject
	private AppSettings settings;

	public CameraView(Context context)
	{
		this(context, null);
	}

	public CameraView(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		// These steps run only outside the layout editor; inside it the text view, sound player,
		// formatter and settings stay null.
		if (!isInEditMode())
		{
			LayoutInflater.from(context).inflate(R.layout.camera_view, this);
			distanceTextView = (TextView) findViewById(R.id.upcoming_node_distance_text_view);
			soundPlayer = new SoundPlayer(context);

			RoboGuice.getInjector(getContext()).injectMembers(CameraView.this);
		}
	}

	public void setDistance(double distance)
	{
		this.distance = distance;
		avgSpeed = 0;
	}

	public void setAvgSpeed(double avgSpeed)
	{
		this.avgSpeed = avgSpeed;
		this.distance = 0;
	}

	public void playCameraSound()
	{
		if(settings.isAudioNotificationsEnabled())
			soundPlayer.playResource(R.raw.camera_sound, true);
	}

	public void stopSound()
	{
		soundPlayer.stop();
	}

	public void updateText()
	{
		if(getContext() != null)
		{
			// Average speed is checked before distance, but each setter zeroes the other value, so
			// only the last one set is shown. For example, setDistance(350) then setAvgSpeed(60)
			// shows the speed warning, and zero in both clears the text.
			if(avgSpeed != 0)
			{
				distanceTextView.setText(distanceFormatter.formatAverageSpeedWarning(avgSpeed));
			}
			else if(distance != 0)
			{
				distanceTextView.setText(distanceFormatter.formatDistanceWarning(distance));
			}
			else
			{
				distanceTextView.setText("");
			}
		}
	}

	public void setCamera(Camera camera)
	{
		this.camera = camera;
	}

	public Camera getCamera()
	{
		return camera;
	}
}
