/*
 * Polls battery level and charging state every 5 seconds on a Timer thread and sets a power-save
 * mode on the given RecognitionService, based on the save policy and minimum level read from
 * settings. start() records a base level and schedules the poll. stop() cancels it, and start()
 * calls stop() first so only one timer runs. Each poll compares the current level with the base to
 * pick a mode and shows a toast when the mode changes. About 400 seconds after save mode begins, a
 * poll may broadcast a fast-drain notice; toasts are posted to the main looper because the poll
 * runs off the UI thread.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import java.util.Timer;
import java.util.TimerTask;

import ru.selmemex.android.R;

public class BatteryMonitor
{
    private static final String TAG = "BatteryController";
    /**
     * Time after save mode starts before the single fast-drain check runs: 400000 ms, about 6.7
     * minutes.
     */
    private static final long FAST_DRAIN_WINDOW_MS = 400000L;
    /**
     * Sentinel for saveStartTime meaning no fast-drain check is pending.
     */
    private static final int UNSET = -1;

    /**
     * Drop below baseLevel, in level points, at or below which STANDARD policy picks FULL_SAVE; a
     * drop of exactly 1 gives SAVE instead.
     */
    private static final int FULL_SAVE_DELTA = -2;
    /**
     * Rise above baseLevel needed to return to NORMAL; at delta 0 the current mode is kept unless
     * the level is 100.
     */
    private static final int RECOVERY_DELTA = 1;

    private final Context context;
    private final RecognitionService saveController;
    private Timer timer;
    private final Handler mainHandler;
    private final SettingsReaderImpl settingsStore;

    /**
     * Reference level set once per start(); every poll measures its delta from it, and it is not
     * moved afterwards.
     */
    private int baseLevel;
    private long saveStartTime = UNSET;
    /**
     * Level recorded when save mode begins, compared with the level once the fast-drain window has
     * passed.
     */
    private int levelAtSave;

    public BatteryMonitor(final Context context, final RecognitionService saveController)
    {
        this.context = context;
        this.saveController = saveController;
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.settingsStore = new SettingsReaderImpl(context);
    }

    public void start()
    {
        // Cancels any running timer so repeated start() calls do not stack polls; a cancelled
        // Timer cannot be rescheduled, hence the new one below.
        stop();
        // Start 5 points below the current level so save mode only starts after a real drop
        baseLevel = getBatteryLevel() - 5;

        timer = new Timer();
        timer.schedule(new TimerTask()
        {
            @Override
            public void run()
            {
                final SavePolicy savePolicy = settingsStore.getBatterySaveMode();
                final int minLevel = settingsStore.getBatteryMinLevel();
                final int level = getBatteryLevel();
                final PowerSaveLevel initialMode = saveController.getMode();

                // Below the configured minimum, FULL_SAVE is forced whatever the charging state or
                // policy, and the early return skips both the policy branch and the fast-drain
                // check.
                if (level < minLevel)
                {
                    if (initialMode != PowerSaveLevel.FULL_SAVE)
                    {
                        showToast(R.string.run_energy_save);
                    }

                    saveController.setMode(PowerSaveLevel.FULL_SAVE);

                    return;
                }

                if (isCharging())
                {
                    // Worked example with start() at 80: baseLevel is 75, and under STANDARD a
                    // level of 73 gives delta -2 and FULL_SAVE, 74 gives SAVE, 75 keeps the
                    // current mode and 76 gives NORMAL.
                    final int delta = level - baseLevel;

                    // With OFF the mode is left as it is, and neither the change toasts nor the
                    // fast-drain check run.
                    if (savePolicy == SavePolicy.OFF)
                    {
                        // Do nothing
                    }
                    else
                    {
                        if (savePolicy == SavePolicy.STANDARD)
                        {
                            if (delta <= FULL_SAVE_DELTA)
                            {
                                saveController.setMode(PowerSaveLevel.FULL_SAVE);
                            }
                            else if (delta <= -1)
                            {
                                saveController.setMode(PowerSaveLevel.SAVE);
                            }
                            else
                            {
                                if (delta >= RECOVERY_DELTA || level == 100)
                                {
                                    saveController.setMode(PowerSaveLevel.NORMAL);
                                }
                            }
                        }
                        else if (savePolicy == SavePolicy.MIN)
                        {
                            // MIN never goes past SAVE: any drop of one point or more gives SAVE.
                            if (delta <= -1)
                            {
                                saveController.setMode(PowerSaveLevel.SAVE);
                            }
                            else
                            {
                                if (delta >= RECOVERY_DELTA || level == 100)
                                {
                                    saveController.setMode(PowerSaveLevel.NORMAL);
                                }
                            }
                        }
                        else if (savePolicy == SavePolicy.MAX)
                        {
                            // MAX goes straight to FULL_SAVE on any drop of one point or more.
                            if (delta <= -1)
                            {
                                saveController.setMode(PowerSaveLevel.FULL_SAVE);
                            }
                            else
                            {
                                if (delta >= RECOVERY_DELTA || level == 100)
                                {
                                    saveController.setMode(PowerSaveLevel.NORMAL);
                                }
                            }
                        }

                        // The mode is read back so that the toasts and fast-drain timing below
                        // react only when this poll changed it.
                        final PowerSaveLevel newMode = saveController.getMode();

                        if (newMode != initialMode)
                        {
                            if (newMode == PowerSaveLevel.NORMAL)
                            {
                                showToast(R.string.off_energy_save);
                            }
                            else if (newMode == PowerSaveLevel.SAVE)
                            {
                                showToast(R.string.run_energy_save);

                                levelAtSave = level;
                                saveStartTime = System.currentTimeMillis();
                            }
                            else if (newMode == PowerSaveLevel.FULL_SAVE)
                            {
                                showToast(R.string.run_full_energy_save);

                                // The fast-drain timer restarts only when FULL_SAVE comes straight
                                // from NORMAL; stepping up from SAVE keeps the timing SAVE
                                // started.
                                if (initialMode == PowerSaveLevel.NORMAL)
                                {
                                    levelAtSave = level;
                                    saveStartTime = System.currentTimeMillis();
                                }
                            }
                        }

                        // saveStartTime is reset before the level test, so the broadcast fires at
                        // most once until save mode is entered again. Example: save began at 60,
                        // and after 400 s a level of 62 or less sends it while 63 does not.
                        if (saveStartTime != UNSET && saveStartTime + FAST_DRAIN_WINDOW_MS < System.currentTimeMillis())
                        {
                            saveStartTime = UNSET;

                            if (level - levelAtSave <= 2)
                            {
                                sendFastDrainBroadcast();
                            }
                        }
                    }
                }
                else
                {
                    // Outside charging the mode is set to NORMAL, with a toast only if it was
                    // something else.
                    if (initialMode != PowerSaveLevel.NORMAL)
                    {
                        showToast(R.string.off_energy_save);
                    }

                    saveController.setMode(PowerSaveLevel.NORMAL);
                }
            }
        }, 0, 5000L);
    }

    private void sendFastDrainBroadcast()
    {
        // Implicit broadcast with the action SHOW_FAST_DRAIN_DIALOG, handled by whatever receiver
        // registers that action.
        final Intent fastDrainIntent = new Intent("SHOW_FAST_DRAIN_DIALOG");
        context.sendBroadcast(fastDrainIntent);
    }

    private void showToast(final int resId)
    {
        // A Toast must be created on a looper thread, so it is posted to the main looper from the
        // timer thread.
        mainHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                Toast.makeText(context, context.getString(resId), Toast.LENGTH_LONG).show();
            }
        });
    }

    public void stop()
    {
        if (timer != null)
        {
            timer.cancel();
            timer = null;
        }
    }

    private int getBatteryLevel()
    {
        final IntentFilter batteryIntent = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // A null receiver returns the current sticky ACTION_BATTERY_CHANGED intent without
        // registering anything.
        final Intent batteryStatus = context.registerReceiver(null, batteryIntent);

        // EXTRA_LEVEL is read raw, 0 if absent, and the poll treats it as a percentage in its
        // checks against 100 and the minimum level.
        return batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
    }

    private boolean isCharging()
    {
        IntentFilter batteryIntent = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        int chargingStatus = context.registerReceiver(null, batteryIntent).getIntExtra(BatteryManager.EXTRA_STATUS, -1);

        // Both CHARGING and FULL count as charging.
        return chargingStatus == BatteryManager.BATTERY_STATUS_CHARGING || chargingStatus == BatteryManager.BATTERY_STATUS_FULL;
    }
}
