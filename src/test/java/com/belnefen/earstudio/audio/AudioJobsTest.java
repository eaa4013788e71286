package com.belnefen.earstudio.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.MotionEvent;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.belnefen.earstudio.R;
import com.belnefen.earstudio.activity.AudioInActivity;
import com.belnefen.earstudio.activity.AudioOutActivity;
import com.belnefen.earstudio.activity.MainActivity;
import com.belnefen.earstudio.controller.CommandManager;
import com.belnefen.earstudio.dialog.Custom_WarningDialog;
import com.belnefen.earstudio.host.Host;
import com.belnefen.earstudio.host.StandInDevice;
import com.belnefen.earstudio.view.Custom_HorizontalSeekBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;

/** Jobs 16-22: AudioOutActivity (output mode, lock, jack warning) and AudioInActivity. */
@RunWith(RobolectricTestRunner.class)
public class AudioJobsTest {

    private StandInDevice device;
    private MainActivity main;
    private CommandManager cm;

    @Before
    public void start() {
        device = Host.pairDevice();
        main = Host.startConnected(device);
        cm = CommandManager.getInstance(main);
        // Time passes: the warning check after the first output report records the start mode.
        Host.advance(1000);
    }

    @Test
    public void outputModeAcrossPairsAsksThenSends() {
        AudioOutActivity out = open(R.id.devicehome_outputbtn, AudioOutActivity.class);
        CompoundButton current1 = out.findViewById(R.id.radio_current_1);
        CompoundButton voltage1 = out.findViewById(R.id.radio_voltage);
        assertTrue(voltage1.isChecked());
        current1.performClick();
        // The radio does not move on the click. It moves only after the confirmation dialog is
        // accepted.
        assertTrue(voltage1.isChecked());
        assertEquals(main.getString(R.string.audioout_single_alert_notice), dialogText(R.id.buttondialog_dialog_txt));
        tap(R.id.buttondialog_dialog_submit);
        // Waits on both the device's mode and the radio, because the radio changes only once the
        // app hears back from the device.
        Host.waitFor(() -> device.outputMode == 0x01 && current1.isChecked());
    }

    @Test
    public void outputModeBoostWithinPairAsksThroughItsOwnDialog() {
        AudioOutActivity out = open(R.id.devicehome_outputbtn, AudioOutActivity.class);
        CompoundButton voltage2 = out.findViewById(R.id.radio_voltage_2);
        voltage2.performClick();
        // This change within a pair confirms through its own dialog button, not the buttondialog
        // used for the cross-pair change.
        tap(R.id.audiooutput_dialog_submit);
        Host.waitFor(() -> device.outputMode == 0x20 && cm.audioOutputType == 3);
        // Settling and advancing lets any late report arrive, so the check below sees the final
        // radio state.
        Host.settle(device);
        Host.advance(500);
        assertTrue(voltage2.isChecked() && voltage2.isEnabled());
    }

    @Test
    public void outputLockKeepsOnlyTheActiveMode() {
        AudioOutActivity out = open(R.id.devicehome_outputbtn, AudioOutActivity.class);
        CompoundButton lock = out.findViewById(R.id.audio_output_toggle);
        CompoundButton current2 = out.findViewById(R.id.radio_current_2);
        // A touch down comes before the click, as in a real tap.
        lock.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        lock.performClick();
        Host.waitFor(() -> device.outputLock && cm.singleEndedOutput == 0);
        Host.idle();
        // With the lock on, the other mode's radio is disabled. Clicking it anyway must not send
        // command 0x160 to the device.
        assertTrue(lock.isChecked());
        assertFalse(current2.isEnabled());
        current2.performClick();
        Host.idle();
        assertFalse(device.received.contains(0x160));
    }

    @Test
    public void jackWarningAfterOutputChangeAndFromDrawer() {
        AudioOutActivity out = open(R.id.devicehome_outputbtn, AudioOutActivity.class);
        CompoundButton current1 = out.findViewById(R.id.radio_current_1);
        current1.performClick();
        tap(R.id.buttondialog_dialog_submit);
        // The app has the device's report once the radio shows it; the warning follows 300 ms later.
        Host.waitFor(() -> device.outputMode == 0x01 && current1.isChecked());
        Host.settle(device);
        Host.advance(300);
        // started skips any other started intents until it reaches one for the warning screen.
        Custom_WarningDialog warning = started(Custom_WarningDialog.class);
        assertEquals(main.getString(R.string.jack_warning), ((TextView) warning.findViewById(R.id.warning_dialog_txt)).getText().toString());

        // Drawer item 7 closes the warning while it is on top, and opens it from the main screen.
        drawer(7);
        assertTrue(warning.isFinishing());
        // Makes the running-task info report MainActivity on top again, so drawer item 7 opens the
        // warning instead of closing it.
        topActivity(MainActivity.class);
        drawer(7);
        warning = started(Custom_WarningDialog.class);
        warning.findViewById(R.id.warning_dialog_cancel).performClick();
        assertTrue(warning.isFinishing());
    }

    @Test
    public void codecsApplyRebootsAndShowAfterReconnect() {
        AudioInActivity in = open(R.id.devicehome_inputbtn, AudioInActivity.class);
        CompoundButton aptx = in.findViewById(R.id.codec_aptx_checkbox);
        assertTrue(aptx.isChecked());
        aptx.performClick();
        in.findViewById(R.id.codec_option_apply_btn).performClick();
        tap(R.id.buttondialog_dialog_submit);
        // Waits until command 0x152 has reached the device and the app has lost the link as the
        // device reboots.
        Host.waitFor(() -> device.received.contains(0x152) && !cm.connected);
        // The device already holds the new codec value before any reconnect.
        assertEquals(0x0B, device.codecs);
        Dialog rebooting = ShadowDialog.getLatestDialog();
        assertTrue(rebooting.isShowing());
        // The ACL broadcast brings the link back, and that ends the reboot wait. The app's
        // audioCodecs entry 1 then follows the device.
        Host.aclConnected(device.bluetoothDevice);
        Host.waitFor(() -> cm.connected && !cm.audioCodecs[1]);
        Host.idle();
        assertFalse(rebooting.isShowing());
        assertFalse(aptx.isChecked());
        assertTrue(((CompoundButton) in.findViewById(R.id.codec_aac_checkbox)).isChecked());
        // Ten more seconds bring no failure dialog, because the reconnect already ended the wait
        // that the next test lets run out.
        Host.advance(10000);
        assertEquals(rebooting, ShadowDialog.getLatestDialog());
    }

    @Test
    public void rebootWithoutReconnectFailsAfterTenSeconds() {
        AudioInActivity in = open(R.id.devicehome_inputbtn, AudioInActivity.class);
        in.findViewById(R.id.codec_aac_checkbox).performClick();
        in.findViewById(R.id.codec_option_apply_btn).performClick();
        tap(R.id.buttondialog_dialog_submit);
        Host.waitFor(() -> !cm.connected);
        // With no reconnect within 10 s, the notice changes to the failure text and closes one
        // second later.
        Host.advance(10000);
        assertEquals(main.getString(R.string.failed), dialogText(R.id.progress_title_txt));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        Host.advance(1000);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void leavingDuringARebootShowsNoLateFailure() {
        main.findViewById(R.id.devicehome_inputbtn).performClick();
        // Keeps the controller so the test can tear the screen down by hand.
        ActivityController<AudioInActivity> in = screen(AudioInActivity.class);
        in.get().findViewById(R.id.codec_aac_checkbox).performClick();
        in.get().findViewById(R.id.codec_option_apply_btn).performClick();
        tap(R.id.buttondialog_dialog_submit);
        Host.waitFor(() -> !cm.connected);
        Dialog rebooting = ShadowDialog.getLatestDialog();
        // Back closes the notice, back again leaves the screen.
        rebooting.cancel();
        // The screen is destroyed before the ten-second wait ends. assertSame then checks that no
        // new dialog appeared after the cancelled notice.
        in.pause().stop().destroy();
        Host.advance(10000);
        assertSame(rebooting, ShadowDialog.getLatestDialog());
    }

    @Test
    public void codecCancelPutsTheBoxesBack() {
        AudioInActivity in = open(R.id.devicehome_inputbtn, AudioInActivity.class);
        CompoundButton aac = in.findViewById(R.id.codec_aac_checkbox);
        aac.performClick();
        in.findViewById(R.id.codec_option_apply_btn).performClick();
        tap(R.id.buttondialog_dialog_cancel);
        // Cancel puts the box back and sends no 0x162 command.
        assertTrue(aac.isChecked());
        assertFalse(device.received.contains(0x162));
    }

    @Test
    public void bufferLength() {
        device.audioIn = 0;
        device.push(0x220);
        Host.waitFor(() -> cm.audioIn == 0);
        AudioInActivity in = open(R.id.devicehome_inputbtn, AudioInActivity.class);
        Custom_HorizontalSeekBar bar = in.findViewById(R.id.bufferlength_seekbar);
        // Progress 80 on the bar reaches the device, and the app, as 8.
        seek(bar, 80);
        Host.waitFor(() -> device.bufferLength == 8 && cm.bufferLength == 8);
        Host.settle(device);
        Host.advance(1000);
        assertEquals(80, bar.getProgress());
    }

    @Test
    public void bufferLengthRefusedWhileBluetoothPlays() {
        AudioInActivity in = open(R.id.devicehome_inputbtn, AudioInActivity.class);
        Custom_HorizontalSeekBar bar = in.findViewById(R.id.bufferlength_seekbar);
        seek(bar, 80);
        assertEquals(main.getString(R.string.local_activeInput_AlertMessage), dialogText(R.id.buttondialog_dialog_txt));
        tap(R.id.buttondialog_dialog_submit);
        Host.advance(1000);
        // The bar returns to 50, the value it showed before, and no 0x163 reaches the device.
        assertEquals(50, bar.getProgress());
        assertFalse(device.received.contains(0x163));
    }

    @Test
    public void hdSraForBluetoothAndUsb() {
        AudioInActivity in = open(R.id.devicehome_inputbtn, AudioInActivity.class);
        CompoundButton bt = in.findViewById(R.id.jitter_bt);
        CompoundButton usb = in.findViewById(R.id.jitter_usb);
        bt.performClick();
        // Each switch changes only its own device setting: turning BT off leaves USB on.
        Host.waitFor(() -> !device.btHdsra && device.usbHdsra);
        Host.advance(500);
        usb.performClick();
        Host.waitFor(() -> !device.usbHdsra && !device.btHdsra);
        Host.advance(500);
        assertFalse(bt.isChecked());
        assertFalse(usb.isChecked());
        // With both off, the BT switch stays usable.
        assertTrue(bt.isEnabled());
    }

    @Test
    public void usbDacModeRebootsAndShowsAfterReconnect() {
        AudioInActivity in = open(R.id.devicehome_inputbtn, AudioInActivity.class);
        CompoundButton khz48 = in.findViewById(R.id.usbdac_48khz);
        khz48.performClick();
        tap(R.id.buttondialog_dialog_submit);
        Host.waitFor(() -> device.received.contains(0x152) && !cm.connected);
        // The device stores mode 2 at once, but the radio stays unchecked until the reconnect
        // brings the device's report.
        assertEquals(2, device.usbDacMode);
        assertFalse(khz48.isChecked());
        Host.aclConnected(device.bluetoothDevice);
        Host.waitFor(() -> cm.connected && khz48.isChecked());
    }

    private <T extends Activity> T open(int button, Class<T> cls) {
        main.findViewById(button).performClick();
        return started(cls);
    }

    /** Builds the next screen of this class the app started (directly or by a pending intent). */
    private <T extends Activity> T started(Class<T> cls) {
        return screen(cls).get();
    }

    /**
     * Takes started intents in order and drops any that are not for cls, then builds that screen
     * through create, start and resume. If no matching intent is left, next becomes null and the
     * loop throws.
     */
    private <T extends Activity> ActivityController<T> screen(Class<T> cls) {
        Intent next;
        do
            next = shadowOf(main.getApplication()).getNextStartedActivity();
        while (!cls.getName().equals(next.getComponent().getClassName()));
        return Robolectric.buildActivity(cls, next).setup();
    }

    /** The system's running task, topped by this screen again (as when the user goes back to it). */
    private void topActivity(Class<?> cls) {
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(main, cls);
        shadowOf((ActivityManager) main.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
    }

    /**
     * Clicks the row with a null view and the row as its id, then idles so the posted work runs.
     */
    private void drawer(int row) {
        ((ListView) main.findViewById(R.id.lv_activity_main_nav_list)).performItemClick(null, row, row);
        Host.idle();
    }

    /**
     * Always presses a button in the newest dialog, so call it only once the intended dialog is
     * showing.
     */
    private static void tap(int id) {
        ShadowDialog.getLatestDialog().findViewById(id).performClick();
        Host.idle();
    }

    private static String dialogText(int id) {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    /** A finger put down off the thumb, the bar moved to progress, the finger lifted. */
    private static void seek(Custom_HorizontalSeekBar bar, int progress) {
        // x = -1000 puts the finger off the thumb. The setProgress between down and up stands in
        // for the user's move.
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, -1000, 0, 0));
        bar.setProgress(progress);
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, -1000, 0, 0));
    }
}
