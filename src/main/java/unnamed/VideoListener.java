/*
 * Receives each recorded video after CameraService has stored it in the gallery.
 */
package unnamed;

import ru.selmemex.android.video.gallery.Video;

public interface VideoListener {
    void onVideoReady(Video video);
}
