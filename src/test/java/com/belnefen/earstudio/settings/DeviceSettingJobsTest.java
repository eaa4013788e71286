/*
 * Drives the battery, misc-control and pairing-option screens of a connected app against a paired
 * StandInDevice. The device's fields record what the app sent, and tests can change them and push
 * them back to the app. Each test opens a screen from the device home or the drawer by taking the
 * intent MainActivity started, changes a control, then waits until the device field holds the new
 * value and the control shows it. Settings behind a confirmation dialog make the device reboot;
 * rebootAndComeBack then checks the drop, the rebooting notice, the reconnect and the fresh state
 * pull. The CommandManager's connected and reconnectOption fields tell what the app side sees.
 */
package com.belnefen.earstudio.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.belnefen.earstudio.R;
import com.belnefen.earstudio.activity.BatteryActivity;
import com.belnefen.earstudio.activity.MainActivity;
import com.belnefen.earstudio.activity.MiscControlActivity;
import com.belnefen.earstudio.activity.PairingOptionActivity;
import com.belnefen.earstudio.controller.CommandManager;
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

/** Jobs 36-44: battery, device-setting and pairing screens against the device stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DeviceSettingJobsTest {

    private StandInDevice device;
    private MainActivity main;
    private CommandManager manager;

    @Before
    public void start() {
        device = Host.pairDevice();
        main = Host.startConnected(device);
        // Obtained through getInstance with main. Its connected and reconnectOption fields are
        // read inside the waits below.
        manager = CommandManager.getInstance(main);
    }

    @Test
    public void chargerModeChangeRebootsTheDevice() {
        BatteryActivity battery = open(main.findViewById(R.id.devicehome_battery), BatteryActivity.class);
        CompoundButton off = battery.findViewById(R.id.charger_off);
        off.performClick();
        // Confirming the dialog is what lets the change go out. After the reconnect, the radio
        // must be both checked and enabled again.
        answer(R.id.buttondialog_dialog_submit);
        rebootAndComeBack(0x151);
        assertFalse(device.charger);
        Host.waitFor(() -> off.isChecked() && off.isEnabled());
    }

    @Test
    public void autoPowerModeIsSentAndShown() {
        BatteryActivity battery = open(main.findViewById(R.id.devicehome_battery), BatteryActivity.class);
        CompoundButton offWhenDisconnected = battery.findViewById(R.id.connection_option_2);
        offWhenDisconnected.performClick();
        // Unlike the charger mode, this setting has no confirmation and no reboot: the device
        // value changes, then the radio follows.
        Host.waitFor(() -> device.autoPowerMode == 2);
        Host.waitFor(() -> offWhenDisconnected.isChecked());
    }

    @Test
    public void batteryCareChangeRebootsTheDevice() {
        BatteryActivity battery = open(main.findViewById(R.id.devicehome_battery), BatteryActivity.class);
        CompoundButton care = battery.findViewById(R.id.battery_care_checkbox);
        toggle(care);
        answer(R.id.buttondialog_dialog_submit);
        rebootAndComeBack(0x157);
        assertTrue(device.batteryCare);
        Host.waitFor(() -> care.isChecked() && care.isEnabled());
    }

    @Test
    public void toneVolumeIsSentAndShownAndTheTestTonePlays() {
        MiscControlActivity misc = openFromDrawer(4, MiscControlActivity.class);
        Custom_HorizontalSeekBar tone = misc.findViewById(R.id.tone_volume_seekbar);
        seek(tone, 60);
        // The test expects bar progress 60 to reach the device as -30 dB. The label is read only
        // after the device state settles and a further second passes.
        Host.waitFor(() -> device.toneVolume == -30f);
        Host.settle(device);
        Host.advance(1000);
        assertEquals("-30.0 dB", text(misc, R.id.tone_volume_txt));

        misc.findViewById(R.id.tone_play).performClick();
        // The tone button counts as working once the device has received 0x113.
        Host.waitFor(() -> device.received.contains(0x113));
    }

    @Test
    public void ledOptionIsSentAndShown() {
        MiscControlActivity misc = openFromDrawer(4, MiscControlActivity.class);
        CompoundButton white = misc.findViewById(R.id.ledoption_white);
        white.performClick();
        Host.waitFor(() -> device.ledOption == 1);
        Host.waitFor(() -> white.isChecked());
    }

    @Test
    public void handsFreeProfileChangeRebootsTheDevice() {
        MiscControlActivity misc = openFromDrawer(4, MiscControlActivity.class);
        CompoundButton hfp15 = misc.findViewById(R.id.handsfree_1_5);
        hfp15.performClick();
        answer(R.id.buttondialog_dialog_submit);
        rebootAndComeBack(0x172);
        assertEquals(1, device.hfpProfile);
        Host.waitFor(() -> hfp15.isChecked() && hfp15.isEnabled());
    }

    @Test
    public void leavingDuringAResetShowsNoLateFailure() {
        drawer(4);
        // A controller is kept, not just the activity, so the screen can be paused, stopped and
        // destroyed while the reset is under way.
        ActivityController<MiscControlActivity> misc = controller(MiscControlActivity.class);
        misc.get().findViewById(R.id.factoryreset_btn).performClick();
        answer(R.id.buttondialog_dialog_submit);
        Host.waitFor(() -> device.received.contains(0x154) && !manager.connected);
        Dialog rebooting = ShadowDialog.getLatestDialog();
        // Back closes the notice, back again leaves the screen.
        rebooting.cancel();
        // Ten seconds pass after the screen is gone. The latest dialog must still be the cancelled
        // notice, meaning no failure notice was shown late.
        misc.pause().stop().destroy();
        Host.advance(10000);
        assertSame(rebooting, ShadowDialog.getLatestDialog());
    }

    @Test
    public void factoryResetBringsTheDefaultsBack() {
        // The device state is changed and pushed before the screen opens, so the screen starts
        // with the none option checked. After the reset, the default option must come back.
        device.ledOption = 2;
        device.push(0x01);
        MiscControlActivity misc = openFromDrawer(4, MiscControlActivity.class);
        CompoundButton none = misc.findViewById(R.id.ledoption_none);
        Host.waitFor(() -> none.isChecked());
        misc.findViewById(R.id.factoryreset_btn).performClick();
        assertEquals(main.getString(R.string.factoryreset_alert_notice),
                text(ShadowDialog.getLatestDialog(), R.id.buttondialog_dialog_txt));
        answer(R.id.buttondialog_dialog_submit);
        rebootAndComeBack(0x154);
        CompoundButton rgb = misc.findViewById(R.id.ledoption_default);
        Host.waitFor(() -> rgb.isChecked());
    }

    @Test
    public void reconnectOptionIsSentAndShown() {
        PairingOptionActivity pairing = openFromDrawer(2, PairingOptionActivity.class);
        CompoundButton reconnect = pairing.findViewById(R.id.pairing_option_chk);
        // Reconnect starts on. Toggling it off must reach both the device and the manager's copy,
        // and must leave the box unchecked.
        assertTrue(reconnect.isChecked() && reconnect.isEnabled());
        toggle(reconnect);
        Host.waitFor(() -> device.reconnectOption == 0);
        Host.waitFor(() -> manager.reconnectOption == 0 && !reconnect.isChecked());
    }

    @Test
    public void linkedSourceDevicesAndTheirProfilesAreShown() {
        PairingOptionActivity pairing = open(main.findViewById(R.id.pairing_option_quickicon_touch),
                PairingOptionActivity.class);
        // Upper-cased so the comparison holds whichever letter case the screen uses. The first
        // link shows both profiles.
        assertEquals("00:11:22:33:44:55", text(pairing, R.id.pairingstate_device_a_address).toUpperCase());
        assertEquals("HFP, A2DP/AVRCP", text(pairing, R.id.pairingstate_device_a_profile));

        // A second link is set up on the device and pushed. The second row must then show its
        // address and only the A2DP/AVRCP profile.
        device.linkFlags[1] = 0x82;
        device.linkAddress[1] = "0A:1B:2C:0D:4E:5F";
        device.push(0x270);
        Host.waitFor(() -> text(pairing, R.id.pairingstate_device_b_address).equalsIgnoreCase("0A:1B:2C:0D:4E:5F"));
        assertEquals("A2DP/AVRCP", text(pairing, R.id.pairingstate_device_b_profile));
    }

    /**
     * The command went out, then the reboot: the device drops the link while the app shows
     * "rebooting", comes back, the system's ACL broadcast arrives and the app connects and pulls
     * the state again. The "rebooting" notice goes and no failure notice follows.
     */
    private void rebootAndComeBack(int command) {
        // Both must hold before the notice is checked: the device got the command, and the manager
        // has seen the link drop.
        Host.waitFor(() -> device.received.contains(command) && !manager.connected);
        Dialog rebooting = ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.progress_rebooting), text(rebooting, R.id.progress_notice_txt));
        assertTrue(rebooting.isShowing());
        // The number of 0x50 commands received before the ACL broadcast is the baseline. A larger
        // number afterwards shows the app pulled state again after reconnecting.
        int pulls = count(0x50);
        Host.aclConnected(device.bluetoothDevice);
        Host.waitFor(() -> manager.connected && count(0x50) > pulls);
        assertFalse(rebooting.isShowing());
        // Moving the clock well on and finding no newer dialog is how the test shows that no
        // failure notice comes.
        Host.advance(10000);
        assertSame(rebooting, ShadowDialog.getLatestDialog());
    }

    private int count(int command) {
        // Holds the list's monitor while iterating, so a writer that also locks it cannot change
        // the list mid-count.
        synchronized (device.received) {
            int n = 0;
            for (int id : device.received)
                if (id == command)
                    n++;
            return n;
        }
    }

    private <T extends Activity> T open(View control, Class<T> screen) {
        control.performClick();
        return started(screen);
    }

    private <T extends Activity> T openFromDrawer(int row, Class<T> screen) {
        drawer(row);
        return started(screen);
    }

    private void drawer(int row) {
        ((ListView) main.findViewById(R.id.lv_activity_main_nav_list)).performItemClick(null, row, row);
        Host.idle();
    }

    private <T extends Activity> T started(Class<T> screen) {
        // Returns just the activity of a set-up controller, for tests that need no lifecycle
        // control.
        return controller(screen).get();
    }

    private <T extends Activity> ActivityController<T> controller(Class<T> screen) {
        // Takes the next intent main started and checks its screen. It then builds that screen
        // with the same intent and runs setup, which takes it through create, start and resume.
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(screen, next).setup();
    }

    private static void answer(int button) {
        // Clicks a button on whichever dialog ShadowDialog saw last, then idles so the click's
        // work runs.
        ShadowDialog.getLatestDialog().findViewById(button).performClick();
        Host.idle();
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** A finger put down off the thumb, the bar moved to progress, the finger lifted. */
    private static void seek(Custom_HorizontalSeekBar bar, int progress) {
        // The x of -1000 places the touch left of the bar, off the thumb.
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, -1000, 0, 0));
        bar.setProgress(progress);
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, -1000, 0, 0));
    }

    /** A switch touched, then toggled. */
    private static void toggle(CompoundButton button) {
        // Only a down event is sent; performClick does the actual toggling.
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        button.performClick();
    }
}
