/*
 * Runs the camera screen under Robolectric with a controlled battery and checks the power-save
 * status lines and toasts. setUp sets the charge to 80 % on the charger before the screen is
 * built, so the battery monitor starts from 80, and later TestSupport.battery calls are picked up
 * by its periodic check. awaitStatus polls the screen's text for the expected line, then checks
 * the latest toast. The fast-drain test sends the monitor's broadcast itself and checks that the
 * dialog stops appearing once its negative button is pressed.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import ru.selmemex.android.R;
import ru.selmemex.android.TestSupport;
import ru.selmemex.android.activities.CameraActivity;
import standin.StandInServer;

/**
 * Battery: while the camera screen recognises signs, the battery monitor picks the power-save level
 * from the charge and the screen says so; a fast drain brings up its dialog until opted out.
 */
@RunWith(RobolectricTestRunner.class)
public class BatteryMonitorTest {
    private StandInServer server;
    private Application context;
    private CameraActivity screen;

    @Before
    public void setUp() {
        server = TestSupport.server();
        context = TestSupport.device();
        // The charge is set before the activity exists, so the monitor takes 80 % on charge as its
        // starting level.
        TestSupport.battery(80, true);
        screen = Robolectric.buildActivity(CameraActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        TestSupport.stopProgram();
        server.stop();
    }

    /** Waits for the battery check (every 5 s) to show this status line, or none for 0. */
    private void awaitStatus(int status, int toast) {
        String full = context.getString(R.string.energy_full_save_mode);
        String save = context.getString(R.string.energy_save_mode);
        TestSupport.await("the battery status", 15000, () -> {
            java.util.List<String> lines = Arrays.asList(TestSupport.texts(screen).split("\n"));
            // Status 0 means neither save line is on the screen; any other status must match one
            // whole line of the screen's text.
            return status == 0 ? !lines.contains(full) && !lines.contains(save) : lines.contains(context.getString(status));
        });
        // The toast is read only after the status matched, so it is the toast shown for this
        // change.
        assertEquals(context.getString(toast), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void powerSaveLevelsFollowTheDropWhileChargingAndTheMinimumOnBattery() {
        // The monitor started at 80 %: saving begins one point below 75 %, fully two below.
        TestSupport.battery(74, true);
        awaitStatus(R.string.energy_save_mode, R.string.run_energy_save);
        TestSupport.battery(73, true);
        awaitStatus(R.string.energy_full_save_mode, R.string.run_full_energy_save);
        // Off the charger saving ends, unless the battery is under the minimum level (20 %).
        TestSupport.battery(50, false);
        awaitStatus(0, R.string.off_energy_save);
        // 15 % off the charger is under the 20 % minimum, so full saving comes back even without a
        // charger, shown with the run_energy_save toast.
        TestSupport.battery(15, false);
        awaitStatus(R.string.energy_full_save_mode, R.string.run_energy_save);
    }

    @Test
    public void fastDrainDialogShowsUntilTheUserOptsOut() {
        // The dialog shown before the broadcast, possibly none, lets the test tell a new dialog
        // from an old one.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        // What the battery monitor sends when charging has not kept up for 400 s of saving.
        context.sendBroadcast(new Intent("SHOW_FAST_DRAIN_DIALOG"));
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotSame(before, dialog);
        assertEquals(context.getString(R.string.fast_drain_description), shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        context.sendBroadcast(new Intent("SHOW_FAST_DRAIN_DIALOG"));
        shadowOf(Looper.getMainLooper()).idle();
        // The second broadcast brings up no new dialog: the latest is still the one dismissed by
        // its negative button.
        assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
    }
}
