/*
 * Exercises the app's volume controls end to end under Robolectric, against a StandInDevice that
 * answers over the shared Bluetooth socket. Before each test, connect pairs the device, starts
 * MainActivity connected through Host, and takes the view of the DeviceFragment found among the
 * child fragments of the fragment in maincontainer. A test changes a control by simulated touch or
 * pushes a device report. It then waits with Host.waitFor until the device's field or the view
 * changes, and calls settle before reading the shown text. Moving to VolumeControlActivity and
 * back is done by hand: openVolumeControl must run before backToMain, and volumeScreen carries the
 * open screen between them.
 */
package com.belnefen.earstudio.volume;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Context;
import android.media.AudioManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Checkable;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.belnefen.earstudio.R;
import com.belnefen.earstudio.activity.MainActivity;
import com.belnefen.earstudio.activity.MiscControlActivity;
import com.belnefen.earstudio.activity.VolumeControlActivity;
import com.belnefen.earstudio.controller.CommandManager;
import com.belnefen.earstudio.device.DeviceFragment;
import com.belnefen.earstudio.host.Host;
import com.belnefen.earstudio.host.StandInDevice;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class VolumeJobsTest {

    private StandInDevice device;
    private MainActivity main;
    private View home;
    /**
     * Set only by openVolumeControl and read by backToMain, so calling backToMain first fails with
     * a NullPointerException.
     */
    private ActivityController<VolumeControlActivity> volumeScreen;

    @Before
    public void connect() {
        device = Host.pairDevice();
        main = Host.startConnected(device);
        Fragment detail = main.getSupportFragmentManager().findFragmentById(R.id.maincontainer);
        // home stays null if no DeviceFragment is among the pages; with several, the last one
        // found wins.
        for (Fragment page : detail.getChildFragmentManager().getFragments())
            if (page instanceof DeviceFragment)
                home = page.getView();
    }

    @Test
    public void analogVolumeAndMute() {
        // The assertions here and in maximumVolumeLimit fit half a dB per step up from -60 dB at
        // progress 0: progress 100 gives -60 + 100/2 = -10 dB.
        drag(home, R.id.style_1_seekbar, 100);
        Host.waitFor(() -> device.sysVolume == -10f);
        settle();
        assertEquals("-10.0 dB", text(home, R.id.analog_volume_txt));

        // At progress 0 the device gets both mute and the bottom level of -60 dB, and the label
        // reads Mute instead of a number.
        drag(home, R.id.style_1_seekbar, 0);
        Host.waitFor(() -> device.sysMute && device.sysVolume == -60f);
        settle();
        assertEquals("Mute", text(home, R.id.analog_volume_txt));
    }

    @Test
    public void muteSetAtTheDeviceShows() {
        // The mute is set on the device's side and its report is then pushed, so the page must
        // move the bar to 0 by itself.
        device.sysMute = true;
        device.push(0x231);
        settle();
        assertEquals(0, ((SeekBar) home.findViewById(R.id.style_1_seekbar)).getProgress());
        assertEquals("Mute", text(home, R.id.analog_volume_txt));
    }

    @Test
    public void callVolumeDuringACall() {
        startCall();
        // During a call the system volume bar is hidden and the call bar takes its place.
        assertEquals(View.GONE, home.findViewById(R.id.style_1_seekbar).getVisibility());
        drag(home, R.id.call_1_seekbar, 90);
        Host.waitFor(() -> device.callVolume == -15f);
        settle();
        // The call bar writes only callVolume: sysVolume keeps -27 dB while the label shows the
        // call level, on the same scale as before (-60 + 90/2 = -15).
        assertEquals(-27f, device.sysVolume, 0);
        assertEquals("-15.0 dB", text(home, R.id.analog_volume_txt));
    }

    @Test
    public void callMicGainAndBoost() {
        startCall();
        // Progress maps to a tenth here: 150 gives 15, and 100 gives 10 further down.
        drag(home, R.id.mic_volume_seekbar, 150);
        Host.waitFor(() -> device.hfpMicVolume == 15);
        // Turning the boost on must leave the gain at 15, which the assertEquals after settle
        // checks.
        tap(home.findViewById(R.id.mic_vol_toggle));
        Host.waitFor(() -> device.hfpMicPreamp);
        settle();
        assertEquals(15, device.hfpMicVolume);
        assertEquals("39.0 dB", text(home, R.id.source_volume_txt));
        assertEquals("27.0 dB", text(home, R.id.grid_mic_val_c));

        ListView drawer = (ListView) main.findViewById(R.id.lv_activity_main_nav_list);
        // Drawer item 4 starts MiscControlActivity; Robolectric only records the intent, so the
        // test builds that activity from it.
        drawer.performItemClick(drawer.getChildAt(4), 4, 4);
        Activity misc = Robolectric.buildActivity(MiscControlActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        settle();
        // The second screen must show the boost state that was set from the first screen.
        assertTrue(((Checkable) misc.findViewById(R.id.mic_vol_toggle)).isChecked());
        drag(misc.getWindow().getDecorView(), R.id.mic_volume_seekbar, 100);
        Host.waitFor(() -> device.hfpMicVolume == 10);
        // Moving the gain bar on that screen must leave the boost on.
        assertTrue(device.hfpMicPreamp);
    }

    @Test
    public void micLoopbackDuringACall() {
        startCall();
        // Same scale as the analog bar: progress 100 gives -10 dB.
        drag(home, R.id.mic_loopback_seekbar, 100);
        Host.waitFor(() -> device.micLoopbackVolume == -10f);
        settle();
        assertEquals("-10.0 dB", text(home, R.id.mic_loopback_txt));
    }

    @Test
    public void phoneVolumeBarAndVolumeKeys() {
        AudioManager audio = (AudioManager) main.getSystemService(Context.AUDIO_SERVICE);
        // Progress 50 is step 5 of the music stream, again a tenth.
        drag(home, R.id.source_volume_seekbar, 50);
        settle();
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals("5", text(home, R.id.source_volume_txt));

        // A volume-up key on the volume screen raises the stream from 5 to 6, and main shows the
        // new value once it is resumed.
        openVolumeControl().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        backToMain();
        assertEquals("6", text(home, R.id.source_volume_txt));

        // On main, the volume-down key lowers the stream back to 5.
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        // The system writes the new volume to its settings, which the bar's observer watches.
        main.getContentResolver().notifyChange(Settings.System.getUriFor("volume_music_speaker"), null);
        settle();
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // The bar follows the stream, so step 5 goes back to progress 50.
        assertEquals(50, ((SeekBar) home.findViewById(R.id.source_volume_seekbar)).getProgress());
        assertEquals("5", text(home, R.id.source_volume_txt));
    }

    @Test
    public void channelTrim() {
        View screen = openVolumeControl();
        // The trim assertions fit 0.05 dB per step with 0 dB at 120: 60 gives (60 - 120) / 20 = -3
        // dB, and 100 gives -1 dB.
        drag(screen, R.id.channel_trim_l, 60);
        Host.waitFor(() -> device.trimLeft == -3f);
        drag(screen, R.id.channel_trim_r, 100);
        Host.waitFor(() -> device.trimRight == -1f);
        settle();
        assertEquals(-3f, device.trimLeft, 0);
        assertEquals("L -3.0 dB", text(screen, R.id.channel_l_val));
        assertEquals("R -1.0 dB", text(screen, R.id.channel_r_val));
    }

    @Test
    public void maximumVolumeLimit() {
        View screen = openVolumeControl();
        drag(screen, R.id.maxvolume_limit_seekbar, 54);
        Host.waitFor(() -> device.volumeLimit == -6f);
        settle();
        assertEquals("-6.0 dB", text(screen, R.id.maxvolume_limit_val));

        backToMain();
        // With the limit at -6 dB the analog bar's maximum shrinks to 108, which fits the half-dB
        // scale: -60 + 108/2 = -6.
        assertEquals(108, ((SeekBar) home.findViewById(R.id.style_1_seekbar)).getMax());
        assertEquals("-6.0 dB", text(home, R.id.grid_analog_val_max));
    }

    @Test
    public void outputLevelEstimation() {
        View screen = openVolumeControl();
        // Selects the headphone estimation before anything is typed into its fields.
        screen.findViewById(R.id.estimation_headphone).performClick();
        // Input out of range is clamped: typing 1000 ohm leaves 600.0 in the field.
        assertEquals("600.0", type(screen, R.id.ohm_edittext, "1000"));
        // An empty dB field falls back to 100.0, and 105.04 is rounded to one decimal.
        assertEquals("100.0", type(screen, R.id.db_edittext, ""));
        assertEquals("105.0", type(screen, R.id.db_edittext, "105.04"));
        backToMain();
        // Back on main, the estimation group appears, with power in mWatt for the values just set.
        assertEquals(View.VISIBLE, home.findViewById(R.id.analog_estimation_group).getVisibility());
        assertEquals("mWatt", text(home, R.id.analog_estimation_2_title));
        // -27 dB on the balanced output (twice the voltage): 0.080 Vrms, 0.011 mW into 600 ohm.
        assertEquals("0.011", text(home, R.id.analog_estimation_2));
        assertEquals("85.311", text(home, R.id.analog_estimation_3));

        screen = openVolumeControl();
        // Reopening the screen shows the choices were kept: headphone, 600.0 ohm and 105.0 dB.
        assertTrue(((Checkable) screen.findViewById(R.id.estimation_headphone)).isChecked());
        assertEquals("600.0", text(screen, R.id.ohm_edittext));
        assertEquals("105.0", text(screen, R.id.db_edittext));

        // A locale that writes its numbers in other digits.
        Locale locale = Locale.getDefault();
        // The expected text still uses ASCII digits and a dot, and 32.47 rounds to 32.5. The
        // finally block restores the default so later tests in this JVM keep their locale.
        Locale.setDefault(Locale.forLanguageTag("ar-EG"));
        try {
            assertEquals("32.5", type(screen, R.id.ohm_edittext, "32.47"));
            assertEquals("98.0", type(screen, R.id.db_edittext, "98"));
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void volumeScreenIsLockedWhileTheSavedDeviceIsAway() {
        // Stopping the device drops the link, and waiting until CommandManager sees this keeps the
        // screen from opening while it is still connected.
        device.stop();
        Host.waitFor(() -> !CommandManager.getInstance(main).connected);
        View screen = openVolumeControl();
        SeekBar left = (SeekBar) screen.findViewById(R.id.channel_trim_l);
        assertFalse(left.isEnabled());
        assertFalse(screen.findViewById(R.id.maxvolume_limit_seekbar).isEnabled());
        assertFalse(screen.findViewById(R.id.estimation_headphone).isEnabled());
        // With no device, trim shows the neutral 120 (0.0 dB) and the checked controls are
        // disabled.
        assertEquals(120, left.getProgress());
        assertEquals("L 0.0 dB", text(screen, R.id.channel_l_val));
    }

    private void startCall() {
        // The device state changes first and its report is then pushed; waitFor holds until the
        // page shows the call bar.
        device.activeCall = 1;
        device.push(0x250);
        Host.waitFor(() -> home.findViewById(R.id.call_1_seekbar).getVisibility() == View.VISIBLE);
        settle();
    }

    private View openVolumeControl() {
        // The click only makes main start the activity; Robolectric records the intent and the
        // test builds VolumeControlActivity from it.
        home.findViewById(R.id.vol_control_setting_touch).performClick();
        volumeScreen = Robolectric.buildActivity(VolumeControlActivity.class,
                shadowOf(main).getNextStartedActivity()).setup();
        Instrumentation system = InstrumentationRegistry.getInstrumentation();
        // Main is paused and stopped by hand after the new screen is set up, as the system does
        // when it is covered. backToMain undoes this in the order restart, start, resume.
        system.callActivityOnPause(main);
        system.callActivityOnStop(main);
        settle();
        return volumeScreen.get().getWindow().getDecorView();
    }

    private void backToMain() {
        volumeScreen.get().findViewById(R.id.vol_control_back).performClick();
        volumeScreen.pause().stop().destroy();
        Instrumentation system = InstrumentationRegistry.getInstrumentation();
        system.callActivityOnRestart(main);
        system.callActivityOnStart(main);
        system.callActivityOnResume(main);
        settle();
    }

    /** Types into the field and presses Done; returns what the field shows then. */
    private static String type(View screen, int id, String value) {
        TextView field = (TextView) screen.findViewById(id);
        field.setText(value);
        // Done runs the field's editor-action handling, which checks and reformats the value
        // before the text is read back.
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        return field.getText().toString();
    }

    /** Lets the device's reports arrive and the app's short delayed work run. */
    private static void settle() {
        // Real time passes first so replies from the device thread arrive, with the main looper
        // run throughout. The looper clock then moves 500 ms so that posted delayed work falls
        // due.
        long end = System.currentTimeMillis() + 200;
        Host.waitFor(() -> System.currentTimeMillis() > end);
        Host.advance(500);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * A finger put down away from the thumb and moved a pixel at a time until the bar shows the
     * wanted progress, then lifted.
     */
    private static void drag(View root, int id, int progress) {
        SeekBar bar = (SeekBar) root.findViewById(id);
        // The drag starts 50 px left of the thumb's right edge, or 100 px right of it when that
        // would fall below 0.
        int right = bar.getThumb().getBounds().right;
        float x = right - 50 >= 0 ? right - 50 : right + 100;
        // The direction is fixed once, and each move shifts one pixel until getProgress equals the
        // target.
        int step = progress > bar.getProgress() ? 1 : -1;
        long down = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, 10, 0));
        for (int i = 0; bar.getProgress() != progress; i++) {
            // The bound makes a bar that never reaches the target fail instead of hanging.
            assertTrue("bar stuck at " + bar.getProgress(), i < 100000);
            x += step;
            bar.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_MOVE, x, 10, 0));
        }
        bar.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_UP, x, 10, 0));
        // Runs the listener work the drag posted to the main thread.
        Host.idle();
    }

    private static void tap(View view) {
        long down = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // A View posts its click on ACTION_UP, so it is Host.idle that runs the click.
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_UP, x, y, 0));
        Host.idle();
    }
}
