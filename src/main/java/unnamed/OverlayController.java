/*
 * Implements both display interfaces by managing two floating system windows: a SignsView at the
 * bottom-start corner and a CameraView at the top-end corner. Sign calls are delegated to a
 * WarningOverlay. addOverlay() and removeOverlay() add and remove both windows, and each view
 * change is posted to the supplied handler so it runs on that handler's thread. The volatile
 * overlayShown flag is checked both before posting and inside the posted task, so repeated add or
 * remove requests queued before the first runs do nothing. recognitionQueue is injected by
 * RoboGuice and read when the sign view refreshes.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.google.inject.Inject;

import org.jetbrains.annotations.NotNull;

import roboguice.RoboGuice;

import ru.selmemex.android.R;
import ru.selmemex.android.model.api.MetaSign;
import ru.selmemex.android.model.indication.CameraView;
import ru.selmemex.android.views.SignsView;

public class OverlayController implements IndicationDisplay, SignsDisplay
{
    /**
     * Null until injectMembers runs at the end of the constructor.
     */
    @Inject
    private RecognitionQueue recognitionQueue;

    private Context context;
    /**
     * Changed only inside posted tasks, once the windows have actually been added or removed.
     */
    private volatile boolean overlayShown = false;
    @NotNull
    private final WindowManager windowManager;
    @NotNull
    private final SignsView signsView;
    @NotNull
    private final CameraView cameraView;
    @NotNull
    private final Handler handler;
    private final WarningOverlay signPresenter;

    /**
     * Create a new overlay controller, injecting required dependencies through
     * the injector of the provided context.
     *
     * @param context context providing the injector
     * @param windowManager window manager used to manage overlay views
     * @param handler handler the view updates are posted to
     */
    public OverlayController(@NotNull final Context context, @NotNull final WindowManager windowManager, @NotNull final Handler handler)
    {
        this.windowManager = windowManager;
        this.context = context;

        signsView = new SignsView(context);
        cameraView = new CameraView(context);
        this.handler = handler;
        signPresenter = new WarningOverlay(context, handler, windowManager);

        // Fills recognitionQueue through the context's injector, after all final fields are
        // assigned.
        RoboGuice.getInjector(context).injectMembers(this);
    }

    /* Sign presenter methods */

    @Override
    public void showSign(final MetaSign sign, final int index, final String value)
    {
        // Sign calls go straight to WarningOverlay on the caller's thread, without the handler.
        signPresenter.show(sign, index, value);
    }

    @Override
    public void clearSigns()
    {
        signPresenter.reset();
    }

    public synchronized void removeOverlay()
    {
        // Reset and sound release happen at once on the calling thread, while the windows are
        // removed later on the handler thread.
        if (overlayShown)
        {
            signPresenter.reset();
            signPresenter.releaseSounds();

            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // Checked again because an earlier queued task may already have removed the
                    // windows.
                    if (overlayShown)
                    {
                        // Signs are hidden before the view is detached from the window manager.
                        signsView.hideAll();
                        windowManager.removeView(signsView);

                        windowManager.removeView(cameraView);

                        overlayShown = false;
                    }
                }
            });
        }
    }

    @Override
    public void pauseSigns()
    {
        signPresenter.suppress();
    }

    public synchronized void addOverlay()
    {
        if (!overlayShown)
        {
            final WindowManager.LayoutParams signParameters = new WindowManager.LayoutParams();
            signParameters.width = WindowManager.LayoutParams.WRAP_CONTENT;
            signParameters.height = WindowManager.LayoutParams.WRAP_CONTENT;

            // Android 8.0 (API 26) and later require TYPE_APPLICATION_OVERLAY for app overlay
            // windows; older versions use TYPE_PHONE.
            if (Build.VERSION.SDK_INT >= 26)
            {
                signParameters.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
            }
            else
            {
                signParameters.type = WindowManager.LayoutParams.TYPE_PHONE;
            }

            // The window never takes focus or touches, so input passes to whatever lies
            // underneath.
            signParameters.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                                   | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                                   | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                                   | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
                                   | WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED;
            signParameters.format = PixelFormat.TRANSLUCENT;
            signParameters.gravity = Gravity.BOTTOM | Gravity.START;
            // Margins are fractions of the screen size, 2% from each anchored edge, and alpha 0.65
            // makes the whole window partly transparent.
            signParameters.horizontalMargin = 0.02f;
            signParameters.verticalMargin = 0.02f;
            signParameters.alpha = 0.65f;

            final WindowManager.LayoutParams cameraParameters = new WindowManager.LayoutParams();
            cameraParameters.width = WindowManager.LayoutParams.WRAP_CONTENT;
            cameraParameters.height = WindowManager.LayoutParams.WRAP_CONTENT;

            if (Build.VERSION.SDK_INT >= 26)
            {
                cameraParameters.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
            }
            else
            {
                cameraParameters.type = WindowManager.LayoutParams.TYPE_PHONE;
            }

            cameraParameters.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                         | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                         | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                         | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
                         | WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED;
            cameraParameters.format = PixelFormat.TRANSLUCENT;
            // Same settings as the sign window, anchored to the opposite, top-end corner.
            cameraParameters.gravity = Gravity.TOP | Gravity.END;
            cameraParameters.horizontalMargin = 0.02f;
            cameraParameters.verticalMargin = 0.02f;
            cameraParameters.alpha = 0.65f;

            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    if (!overlayShown)
                    {
                        try
                        {
                            // A refused window, as when the draw-over-apps permission is missing,
                            // throws BadTokenException, and the handler then shows a message and
                            // opens this package's overlay permission screen.
                            windowManager.addView(signsView, signParameters);
                        }
                        catch (android.view.WindowManager.BadTokenException e)
                        {
                            Toast.makeText(context, R.string.systemWindowsPermissionRequest, Toast.LENGTH_LONG).show();

                            final Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
                            intent.setData(Uri.parse("package:" + context.getPackageName()));
                            // NEW_TASK lets the settings activity start from a context that is not
                            // an activity.
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                            context.startActivity(intent);
                            // The camera view would meet the same refusal; the next addOverlay
                            // tries both again.
                            return;
                        }

                        // The camera window starts hidden until showDistance or showAvgSpeed make
                        // it visible.
                        cameraView.setVisibility(View.GONE);
                        windowManager.addView(cameraView, cameraParameters);

                        // Set only after both addView calls succeed.
                        overlayShown = true;
                    }
                }
            });
        }
    }

    @Override
    public void refreshSigns()
    {
        refreshSignsView();
    }

    private void refreshSignsView()
    {
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                // Reads the injected queue on the handler thread when the task runs, not when
                // refreshSigns was called.
                signsView.updateSigns(recognitionQueue);
            }
        });
    }

    @Override
    public void showDistance(final double distance)
    {
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                cameraView.setVisibility(View.VISIBLE);
                cameraView.setDistance(distance);
                cameraView.updateText();
            }
        });

        // The sound plays right away on the calling thread, while the view update waits in the
        // handler queue.
        cameraView.playCameraSound();
    }

    @Override
    public void showAvgSpeed(final double avgSpeed)
    {
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                cameraView.setVisibility(View.VISIBLE);
                cameraView.setAvgSpeed(avgSpeed);
                cameraView.updateText();
            }
        });

        cameraView.playCameraSound();
    }

    @Override
    public void hideCamera()
    {
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                // Only hides the view; the window stays attached until removeOverlay.
                cameraView.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public void updateDistance(final double distance)
    {
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                // Unlike showDistance, this updates the text without changing visibility or
                // playing a sound.
                cameraView.setDistance(distance);
                cameraView.updateText();
            }
        });
    }

    @Override
    public void updateAvgSpeed(final double avgSpeed)
    {
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                cameraView.setAvgSpeed(avgSpeed);
                cameraView.updateText();
            }
        });
    }

    @Override
    public void startSignsAnimation()
    {
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                signPresenter.showCamera();
            }
        });
    }

    @Override
    public void stopSignsAnimation()
    {
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                signPresenter.hideCamera();
            }
        });
    }
}
