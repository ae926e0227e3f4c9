// Stand-in for a device's video view behind android.widget.VideoView (a Robolectric shadow): the
// view is a SurfaceView of the host, whose surface comes once it is attached, and plays through
// the host's media player.
package standin.host;

import android.widget.VideoView;

import org.robolectric.annotation.Implements;

/**
 * Lets VideoView's own code run on the host's surface (HostSurfaceView) and media player.
 */
@Implements(VideoView.class)
public class HostVideoView extends HostSurfaceView {
}
