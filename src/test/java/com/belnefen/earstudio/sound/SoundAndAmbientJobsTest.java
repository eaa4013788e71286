/*
 * Drives the Sound and Ambient pages of a connected app against a paired StandInDevice. Each test
 * changes a seek bar, radio button or switch, waits for the device field to take the expected
 * value, then checks what the page shows. page finds a tab's view through the detail fragment's
 * children, so id lookups stay inside one page. settle adds the 500 ms lock after each wait, and
 * seek and toggle send touch events around each change.
 */
package com.belnefen.earstudio.sound;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.belnefen.earstudio.R;
import com.belnefen.earstudio.activity.MainActivity;
import com.belnefen.earstudio.device.AmbientFragment;
import com.belnefen.earstudio.device.SoundControlFragment;
import com.belnefen.earstudio.host.Host;
import com.belnefen.earstudio.host.StandInDevice;
import com.belnefen.earstudio.view.Custom_HorizontalSeekBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.function.BooleanSupplier;

/** Jobs 23-26 on the Sound tab and 33-35 on the Ambient tab, against the device stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SoundAndAmbientJobsTest {

    private StandInDevice device;
    private MainActivity main;

    @Before
    public void start() {
        device = Host.pairDevice();
        main = Host.startConnected(device);
    }

    @Test
    public void dctLevelSnapsToTheNearestStep() {
        View sound = page(2, SoundControlFragment.class);
        // Progress 67 snaps to the nearest step, 70, which is level 7, and the bar itself is moved
        // to 70.
        seek(sound, R.id.dct_seekbar, 67);
        settle(() -> device.dctLevel == 7);
        assertEquals("Digital crosstalk  7", text(sound, R.id.dct_title));
        assertEquals(70, ((Custom_HorizontalSeekBar) sound.findViewById(R.id.dct_seekbar)).getProgress());

        // A finger on the thumb moves it by the bar's own step: width / max pixels a step.
        Custom_HorizontalSeekBar bar = (Custom_HorizontalSeekBar) sound.findViewById(R.id.dct_seekbar);
        // The drag starts 10 pixels inside the thumb's right edge so the touch lands on the thumb.
        float x = bar.getThumb().getBounds().right - 10;
        // Moving 20.5 steps left from 70 gives 49.5, which snaps to 50, level 5.
        float to = x - 20.5f * bar.getWidth() / bar.getMax();
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 0, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, to, 0, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, to, 0, 0));
        settle(() -> device.dctLevel == 5);
    }

    @Test
    public void crossfeedTurnsOff() {
        View sound = page(2, SoundControlFragment.class);
        // Progress 3 is expected to snap to level 0, which the title shows as off.
        seek(sound, R.id.crossfeed_seekbar, 3);
        settle(() -> device.crossfeedLevel == 0);
        assertEquals("Crossfeed: off", text(sound, R.id.crossfeed_title));
    }

    @Test
    public void dacFilterLocksItsButtonsWhileSetting() {
        View sound = page(2, SoundControlFragment.class);
        View sdSlow = sound.findViewById(R.id.radio_sd_slow_filter);
        sdSlow.performClick();
        // The progress dialog and the disabled button must hold right after the click, before the
        // device answers.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        assertFalse(sdSlow.isEnabled());
        settle(() -> device.dacFilter == 3);
        assertFalse(progress.isShowing());
        assertTrue(sdSlow.isEnabled() && ((CompoundButton) sdSlow).isChecked());
    }

    @Test
    public void oversamplingRateIsSet() {
        View sound = page(2, SoundControlFragment.class);
        sound.findViewById(R.id.radio_2x).performClick();
        settle(() -> device.oversampleRate == 1);
        assertTrue(((CompoundButton) sound.findViewById(R.id.radio_2x)).isChecked());
    }

    @Test
    public void ambientTurnsOnAndTakesItsLevel() {
        View ambient = page(3, AmbientFragment.class);
        View level = ambient.findViewById(R.id.ambient_volume_seekbar);
        // The level bar stays disabled while ambient is off, and is enabled once the device
        // reports it on.
        assertFalse(level.isEnabled());
        toggle(ambient, R.id.ambient_vol_toggle);
        settle(() -> device.ambientEnable);
        assertTrue(level.isEnabled());
        // The test expects bar progress 137 to give ratio 70 on the device and 70 in the label.
        seek(ambient, R.id.ambient_volume_seekbar, 137);
        settle(() -> device.ambientRatio == 70);
        assertEquals("70", text(ambient, R.id.ambient_volume_txt));
    }

    @Test
    public void ambientMicGainAndBoost() {
        // Ambient is turned on at the device and pushed, so the mic bar becomes enabled without
        // any tap.
        device.ambientEnable = true;
        device.push(0x232);
        View ambient = page(3, AmbientFragment.class);
        settle(() -> ambient.findViewById(R.id.mic_volume_seekbar).isEnabled());
        seek(ambient, R.id.mic_volume_seekbar, 150);
        settle(() -> device.ambientGain == 15);
        toggle(ambient, R.id.mic_vol_toggle);
        settle(() -> device.ambientPreamp);
        // The boost switch must leave the gain at 15, and the label then reads 39.0 dB.
        assertEquals(15, device.ambientGain);
        assertEquals("39.0 dB", text(ambient, R.id.mic_volume_txt));
        assertEquals("-6.0 dB", text(ambient, R.id.grid_mic_val_l));
    }

    @Test
    public void shortcutKeyIsEnabledAndTheDevicesKeyShows() {
        View ambient = page(3, AmbientFragment.class);
        toggle(ambient, R.id.ambient_shortcut_toggle);
        settle(() -> device.ambientShortcut);
        CompoundButton on = (CompoundButton) ambient.findViewById(R.id.ambient_vol_toggle);
        assertFalse(on.isChecked());
        // The device turns ambient on by itself, and the page's switch must follow.
        device.ambientEnable = true;
        device.push(0x232);
        settle(on::isChecked);
        assertTrue(((CompoundButton) ambient.findViewById(R.id.ambient_shortcut_toggle)).isChecked());
    }

    /** Taps the tab and returns its page's view (ids repeat across pages). */
    private View page(int tab, Class<? extends Fragment> type) {
        ((ViewGroup) main.findViewById(R.id.devicedetail_tabs)).getChildAt(tab).performClick();
        // The detail fragment sits in maincontainer and holds each tab's page as a child fragment.
        // The first child of the wanted type gives the view; if none matches, the type is thrown
        // as the assertion message.
        Fragment detail = main.getSupportFragmentManager().findFragmentById(R.id.maincontainer);
        for (Fragment f : detail.getChildFragmentManager().getFragments())
            if (type.isInstance(f))
                return f.getView();
        throw new AssertionError(type);
    }

    private static String text(View page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    /** Waits for the condition, then lets the bar animations and the 500 ms lock run out. */
    private static void settle(BooleanSupplier condition) {
        Host.waitFor(condition);
        Host.advance(500);
    }

    /** A finger put down off the thumb, the bar dragged to progress, the finger lifted. */
    private static void seek(View page, int id, int progress) {
        Custom_HorizontalSeekBar bar = (Custom_HorizontalSeekBar) page.findViewById(id);
        // The x of -1000 keeps the down event off the thumb, and progress is set directly between
        // the down and the up.
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, -1000, 0, 0));
        bar.setProgress(progress);
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, -1000, 0, 0));
    }

    /** A switch touched (the page acts only on touched switches), then toggled. */
    private static void toggle(View page, int id) {
        View button = page.findViewById(id);
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        button.performClick();
    }
}
