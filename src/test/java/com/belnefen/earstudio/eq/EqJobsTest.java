package com.belnefen.earstudio.eq;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.belnefen.earstudio.R;
import com.belnefen.earstudio.activity.EQSettingActivity;
import com.belnefen.earstudio.activity.MainActivity;
import com.belnefen.earstudio.controller.CommandManager;
import com.belnefen.earstudio.host.Host;
import com.belnefen.earstudio.host.StandInDevice;
import com.belnefen.earstudio.prefs.DeviceUtils;
import com.belnefen.earstudio.view.Custom_VerticalSeekBar;
import com.belnefen.library.BelnefenEngine;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Jobs 27-32: the Equalizer tab and EQSettingActivity against the device stand-in. */
@RunWith(RobolectricTestRunner.class)
public class EqJobsTest {

    private StandInDevice device;
    private MainActivity main;

    @Before
    public void start() {
        device = Host.pairDevice();
        main = Host.startConnected(device);
        eqTab();
    }

    @Test
    public void toolbarButtonShowsThePresetsAndTheTappedOneGoesToTheDevice() {
        main.eqPresetTouch.performClick();
        Host.idle();
        assertEquals(View.VISIBLE, main.findViewById(R.id.preset_button_view).getVisibility());

        main.findViewById(R.id.eq_preset_rock).performClick();
        // Waits for the last band, index 9, to reach 45, then settles so the whole array can be
        // compared.
        Host.waitFor(() -> device.geqGains[9] == 45);
        Host.settle(device);
        Host.advance(1000);
        // Gains are in 0.1 dB steps, so band 1's 50 shows as 5.0.
        assertArrayEquals(new int[]{50, 40, 30, 15, -5, -10, 5, 25, 35, 45}, device.geqGains);
        assertTrue(main.findViewById(R.id.eq_preset_rock).isSelected());
        assertEquals("5.0", label(R.id.geq1));
    }

    @Test
    public void slidersSendTheBandAndPreampAndTheCurveFollows() {
        // 40 steps on band 3, index 2, shows as 4.0 and appears as 4 in the engine's levels.
        drag(bar(R.id.geq3), 40);
        Host.waitFor(() -> device.geqGains[2] == 40);
        // -25 steps on the preamp shows as -2.5.
        drag(bar(R.id.geq_preamp), -25);
        Host.waitFor(() -> device.geqPreamp == -25);
        Host.settle(device);
        Host.advance(1000);
        assertEquals("4.0", label(R.id.geq3));
        assertEquals("-2.5", label(R.id.geq_preamp));
        assertEquals(4f, BelnefenEngine.getInstance().getGeqLevels()[2], 0f);
        // Moving a slider clears the flat preset's selection.
        assertFalse(main.findViewById(R.id.eq_preset_flat).isSelected());

        // A finger on the thumb moves it by the bar's own step: height / max pixels a step.
        Custom_VerticalSeekBar band = bar(R.id.geq5);
        float y = band.getHeight() / 2f;
        // A move of 30.5 steps' worth of pixels up ends at a gain of 30.
        float to = y - 30.5f * band.getHeight() / band.getMax();
        band.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, y, 0));
        band.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 0, to, 0));
        band.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, to, 0));
        Host.waitFor(() -> device.geqGains[4] == 30);
    }

    @Test
    public void userPresetTappedFromABuiltInOneBringsItsPreamp() {
        drag(bar(R.id.geq_preamp), -25);
        Host.waitFor(() -> device.geqPreamp == -25);
        Host.settle(device);
        Host.advance(1000);
        name(R.id.eq_preset_user1, "Low", R.id.eqpreset_submit);
        main.findViewById(R.id.eq_preset_flat).performClick();
        Host.waitFor(() -> device.geqPreamp == 0);
        Host.settle(device);
        Host.advance(1000);
        main.findViewById(R.id.eq_preset_user1).performClick();
        // The engine's offset is read right after the tap, with no wait for the device.
        assertEquals(-2.5f, BelnefenEngine.getInstance().getFreqZOffset(), 0f);
    }

    @Test
    public void longPressSavesTheSlidersUnderANameKeptForTheNextStart() {
        drag(bar(R.id.geq3), 40);
        Host.waitFor(() -> device.geqGains[2] == 40);
        Host.settle(device);
        Host.advance(1000);
        name(R.id.eq_preset_user2, "Warm", R.id.eqpreset_submit);
        assertEquals("Warm", label(R.id.eq_preset_user2));

        // After a drop and a restart, the name and the selection come back from storage.
        device.drop();
        Host.waitFor(() -> !CommandManager.getInstance(main).connected);
        main = Host.startConnected(device);
        eqTab();
        assertEquals("Warm", label(R.id.eq_preset_user2));
        assertTrue(main.findViewById(R.id.eq_preset_user2).isSelected());
        main.findViewById(R.id.eq_preset_flat).performClick();
        Host.waitFor(() -> device.geqGains[2] == 0);
        Host.settle(device);
        Host.advance(1000);
        main.findViewById(R.id.eq_preset_user2).performClick();
        Host.waitFor(() -> device.geqGains[2] == 40);
    }

    @Test
    public void nameDialogCancelSavesNothingAndAnEmptyNameIsSavedAsTyped() {
        drag(bar(R.id.geq3), 40);
        // There is no waitFor here: one second passes and then the name dialog opens.
        Host.advance(1000);
        name(R.id.eq_preset_user1, "Lost", R.id.eqpreset_cancel);
        assertEquals("User 1", label(R.id.eq_preset_user1));
        // Index 3 of the stored slot-1 preset follows band 3: 0 after the cancel, 4 after saving
        // with an empty name.
        assertEquals(0f, DeviceUtils.loadPreset(main, "belnefen_eq_pre1")[3], 0f);

        name(R.id.eq_preset_user1, "", R.id.eqpreset_submit);
        assertEquals("", label(R.id.eq_preset_user1));
        assertEquals(4f, DeviceUtils.loadPreset(main, "belnefen_eq_pre1")[3], 0f);
        assertTrue(main.findViewById(R.id.eq_preset_user1).isSelected());
    }

    @Test
    public void eqSwitchTurnsTheDeviceEqOffAndOn() {
        EQSettingActivity settings = settings();
        CompoundButton eq = settings.findViewById(R.id.eqoption_enable_toggle);
        toggle(eq);
        Host.waitFor(() -> !device.geqEnable);
        Host.advance(1000);
        assertFalse(eq.isChecked());
        // With EQ off, the settings radios and the tab's presets are disabled.
        assertFalse(settings.findViewById(R.id.eqoption_radio0).isEnabled());
        assertFalse(main.findViewById(R.id.eq_preset_flat).isEnabled());

        toggle(eq);
        Host.waitFor(() -> device.geqEnable);
        Host.settle(device);
        Host.advance(1000);
        assertTrue(eq.isChecked());
        assertTrue(main.findViewById(R.id.eq_preset_flat).isEnabled());
    }

    @Test
    public void headroomOptionGoesToTheDeviceAndIsShownAgain() {
        settings().findViewById(R.id.eqoption_radio3).performClick();
        // Radio 3 makes the device store digital headroom 2 with analog off. A new settings screen
        // then shows it checked.
        Host.waitFor(() -> device.headroomDigital == 2 && !device.headroomAnalog);
        Host.settle(device);
        Host.advance(1000);
        assertTrue(((CompoundButton) settings().findViewById(R.id.eqoption_radio3)).isChecked());
    }

    @Test
    public void qOptionGoesToTheDeviceAndIsShownAgain() {
        settings().findViewById(R.id.eq_q_option_radio0).performClick();
        // A new settings screen shows the stored Q choice checked again.
        Host.waitFor(() -> device.geqQ == 0);
        Host.settle(device);
        Host.advance(1000);
        assertTrue(((CompoundButton) settings().findViewById(R.id.eq_q_option_radio0)).isChecked());
    }

    private void eqTab() {
        ((ViewGroup) main.findViewById(R.id.devicedetail_tabs)).getChildAt(1).performClick();
        Host.advance(1000);
    }

    private EQSettingActivity settings() {
        // Builds a new settings screen on every call from main's next started intent.
        main.findViewById(R.id.toolbar_eqsetting_touch).performClick();
        return Robolectric.buildActivity(EQSettingActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    /** Long-presses a user slot, types the name and presses the dialog's button. */
    private void name(int slot, String name, int button) {
        main.findViewById(slot).performLongClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.eqpreset_edit_txt)).setText(name);
        dialog.findViewById(button).performClick();
        Host.idle();
        // Both buttons must close the dialog.
        assertFalse(dialog.isShowing());
    }

    /** The slider in an included band column (its value label is the slider's tag). */
    private Custom_VerticalSeekBar bar(int column) {
        // Child 1 of the column is the slider.
        return (Custom_VerticalSeekBar) ((ViewGroup) main.findViewById(column)).getChildAt(1);
    }

    private String label(int id) {
        View view = main.findViewById(id);
        // A TextView id gives its own text. A column id gives the label tagged on its slider.
        TextView text = view instanceof TextView ? (TextView) view : (TextView) bar(id).getTag();
        return text.getText().toString();
    }

    /**
     * Drags a slider by this many 0.1 dB steps: pressed away from its thumb, so a move of
     * 18 × height / max pixels is one step.
     */
    private static void drag(Custom_VerticalSeekBar bar, int steps) {
        // Down at -1000 is away from the thumb, and the move is steps × 18 × height / max pixels,
        // with negative steps moving down. For example, height 100 and max 360 make one step 5
        // pixels, so -25 steps moves the finger 125 pixels down.
        float y = -1000 - steps * 18f * bar.getHeight() / bar.getMax();
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, -1000, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 0, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, y, 0));
    }

    /** A switch touched, then toggled. */
    private static void toggle(CompoundButton button) {
        // A touch down first, as in a real tap, and then the click that toggles.
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        button.performClick();
    }
}
