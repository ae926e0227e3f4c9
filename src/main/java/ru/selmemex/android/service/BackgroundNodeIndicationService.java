/*
 * Started service that can show node indications over other applications through the
 * WindowManager. When background indication is enabled, it creates an overlay view on creation and
 * subscribes it to the application's listener registry and data source. On destroy it unsubscribes
 * the view and destroys it. onBind returns null, so the service cannot be bound.
 */
package ru.selmemex.android.service;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.WindowManager;

import com.google.inject.Inject;

import roboguice.service.RoboService;

import ru.selmemex.android.SelmemexApplication;

import unnamed.MaybeNull;
import unnamed.OverlayIndicationView;
import unnamed.IndicationListenerRegistry;
import unnamed.IndicationDataSource;
import unnamed.Settings;

/**
 * Service that allows to start showing indications through WindowManager in other applications
 */
public class BackgroundNodeIndicationService extends RoboService {
    @Inject
    private Settings settings;

    @MaybeNull
    private OverlayIndicationView indicationView;

    private IndicationListenerRegistry listenerRegistry;

    private SelmemexApplication application;

    private IndicationDataSource dataSource;

    @Override
    public IBinder onBind(Intent intent) { return null; }

    @Override
    public void onCreate() {
        super.onCreate();

        // Bound to the thread running onCreate. The overlay view receives it, and it is used to
        // defer the view's init.
        final Handler viewInitHandler = new Handler();

        application = (SelmemexApplication) getApplication();
        listenerRegistry = application.getListenerRegistry();
        dataSource = application.getDataSource();

        //noinspection ResourceType
        listenerRegistry.init();

        final WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        final LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        // The setting is read only here, so a change takes effect when the service is next
        // created. If any condition fails, indicationView stays null and onDestroy skips cleanup.
        if (windowManager != null && layoutInflater != null && settings.isBackgroundIndicationEnabled()) {
            indicationView = new OverlayIndicationView(this, windowManager, viewInitHandler);
            //noinspection ResourceType
            listenerRegistry.register(indicationView);
            dataSource.register(indicationView);

            // The view is registered with both sources before init runs, because init is only
            // posted here and runs after onCreate returns.
            viewInitHandler.post(new Runnable() {
                @Override
                public void run() {
                    indicationView.init();
                }
            });
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Unsubscribes from both sources before destroying the view, so neither sends events to a
        // destroyed view.
        if (indicationView != null) {
            listenerRegistry.unregister(indicationView);
            dataSource.unregister(indicationView);
            indicationView.destroy();
        }
    }

}
