// Stand-in for the window compositor's surface behind android.view.SurfaceView (a Robolectric
// shadow): the holder's callbacks are called as on a device when the view joins or leaves a window.
package standin.host;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * A SurfaceView whose surface is created once the view is attached to a window: surfaceCreated and
 * surfaceChanged (the view's size) are posted to the main looper, so they come after the layout;
 * surfaceDestroyed is called when the view is detached. The holder returns a Surface and the
 * surface frame.
 */
@Implements(SurfaceView.class)
public class HostSurfaceView extends ShadowSurfaceView {
    @RealObject
    private SurfaceView view;
    private final Holder holder = new Holder();

    @Implementation
    @Override
    protected SurfaceHolder getHolder() {
        return holder;
    }

    @Override
    public FakeSurfaceHolder getFakeSurfaceHolder() {
        return holder;
    }

    @Implementation
    @Override
    protected void onAttachedToWindow() {
        // The surface is not created during the attach: a test sees surfaceCreated only after the
        // main looper runs this posted message.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!view.isAttachedToWindow() || holder.created) {
                    return;
                }
                holder.created = true;
                for (SurfaceHolder.Callback callback : holder.getCallbacks().toArray(new SurfaceHolder.Callback[0])) {
                    callback.surfaceCreated(holder);
                }
                holder.emitSurfaceChanged(holder.getRequestedFormat(), view.getWidth(), view.getHeight());
            }
        });
    }

    @Implementation
    protected void onDetachedFromWindow() {
        if (holder.created) {
            holder.created = false;
            for (SurfaceHolder.Callback callback : holder.getCallbacks().toArray(new SurfaceHolder.Callback[0])) {
                callback.surfaceDestroyed(holder);
            }
        }
        reflector(SurfaceViewReflector.class, view).onDetachedFromWindow();
    }

    /** The holder: a fixed Surface, and the view's bounds as its frame. */
    private final class Holder extends FakeSurfaceHolder {
        private final Surface surface = new Surface();
        private boolean created;

        @Override
        public Surface getSurface() {
            return surface;
        }

        @Override
        public Rect getSurfaceFrame() {
            // The frame is always the view's size, even after setFixedSize, where a device reports
            // the fixed buffer size.
            return new Rect(0, 0, view.getWidth(), view.getHeight());
        }
    }

    @ForType(SurfaceView.class)
    interface SurfaceViewReflector {
        @Direct
        void onDetachedFromWindow();
    }
}
