/*
 * Drives the device-detail screen of a connected MainActivity. Tabs are clicked, and the test
 * checks the pager page and toolbar title each one brings. It also checks that the toolbar control
 * opens the equalizer preset list, and that each device-page button starts its own screen.
 */
package com.belnefen.earstudio.fragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.belnefen.earstudio.R;
import com.belnefen.earstudio.activity.AudioInActivity;
import com.belnefen.earstudio.activity.AudioOutActivity;
import com.belnefen.earstudio.activity.BatteryActivity;
import com.belnefen.earstudio.activity.MainActivity;
import com.belnefen.earstudio.activity.VolumeControlActivity;
import com.belnefen.earstudio.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeviceDetailFragmentTest {

    @Test
    public void tabsBringUpTheirPagesAndTheDevicePageOpensItsScreens() {
        MainActivity main = Host.startConnected(Host.pairDevice());
        ViewPager pager = (ViewPager) main.findViewById(R.id.devicedetail_pager);
        ViewGroup tabs = (ViewGroup) main.findViewById(R.id.devicedetail_tabs);
        // A fresh connected start lands on page 0, titled "Device", with the preset control
        // hidden.
        assertEquals(0, pager.getCurrentItem());
        assertEquals("Device", main.toolbarTitle.getText().toString());
        assertEquals(View.GONE, main.eqPresetTouch.getVisibility());

        String[] titles = {"Device", "Equalizer", "Sound", "Ambient"};
        // Tabs are visited from the last down to 1, so the loop ends on the Equalizer page. titles
        // is indexed by tab, so tab 2 gives "Sound".
        for (int tab : new int[] {3, 2, 1}) {
            tabs.getChildAt(tab).performClick();
            assertEquals(tab, pager.getCurrentItem());
            assertEquals(titles[tab], main.toolbarTitle.getText().toString());
        }
        View presetList = main.findViewById(R.id.preset_button_view);
        assertEquals(View.GONE, presetList.getVisibility());
        // The preset control is tapped while the Equalizer page is current, and the list is
        // checked only after Host.idle has run.
        main.eqPresetTouch.performClick();
        Host.idle();
        assertEquals(View.VISIBLE, presetList.getVisibility());

        tabs.getChildAt(0).performClick();
        int[] buttons = {R.id.devicehome_inputbtn, R.id.devicehome_battery, R.id.devicehome_outputbtn,
                R.id.vol_control_setting_touch};
        Class<?>[] screens = {AudioInActivity.class, BatteryActivity.class, AudioOutActivity.class,
                VolumeControlActivity.class};
        // buttons and screens are parallel arrays. Each click must start the screen at the same
        // index, read from the next intent main started.
        for (int i = 0; i < buttons.length; i++) {
            main.findViewById(buttons[i]).performClick();
            assertEquals(screens[i].getName(),
                    shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        }
    }
}
