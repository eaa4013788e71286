package com.belnefen.earstudio.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.belnefen.earstudio.R;
import com.belnefen.earstudio.activity.DeviceSearchActivity;
import com.belnefen.earstudio.activity.FWHistoryActivity;
import com.belnefen.earstudio.activity.MainActivity;
import com.belnefen.earstudio.controller.CommandManager;
import com.belnefen.earstudio.dialog.ButtonDialog;
import com.belnefen.earstudio.dialog.Custom_AuthenDialog;
import com.belnefen.earstudio.dialog.FwCheckDialog;
import com.belnefen.earstudio.prefs.DeviceInfo;
import com.belnefen.earstudio.prefs.DeviceUtils;
import com.belnefen.earstudio.host.Host;
import com.belnefen.earstudio.host.StandInDevice;
import com.belnefen.gaia.command.DeviceState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashSet;
import java.util.Set;

/** Jobs 1-7: connecting to the device, removing it, powering it off, its status and firmware. */
@RunWith(RobolectricTestRunner.class)
public class ConnectionJobsTest {

    private StandInDevice device;
    private MainActivity main;

    @Before
    public void pair() {
        device = Host.pairDevice();
    }

    /** Leaves no link behind whose reports would reach the next test. */
    @After
    public void switchOff() {
        device.stop();
        // main stays null when a test never started the app, and then there is no link to wait
        // for.
        if (main != null)
            Host.waitFor(() -> !cm().connected && !DeviceState.getInstance().connected);
    }

    @Test
    public void autoConnectsAtStartAndRetriesOnTheAclBroadcast() {
        pairAnother("00:1A:7D:DA:71:15", null);
        main = Host.startConnected(device);
        assertEquals(Host.DEVICE_NAME, text(main, R.id.device_title));
        assertEquals(Host.DEVICE_ADDRESS, DeviceUtils.getSavedAddress(main));

        device.stop();
        Host.waitFor(() -> !cm().connected);
        // Once the link drops, the firmware field on the home page reads Disconnected.
        assertEquals("Disconnected", text(main, R.id.devicehome_fwversion));
        // The link comes up before the device answers: the first try fails, the retry 5 s later connects.
        boolean[] failed = {false};
        // Listens for the local broadcast the app sends when a connect fails.
        LocalBroadcastManager.getInstance(main).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                failed[0] = true;
            }
        }, new IntentFilter("com.belnefen.earstudio.ACTION_USBT_ERROR"));
        Host.aclConnected(device.bluetoothDevice);
        Host.waitFor(() -> failed[0]);
        device.start();
        Host.advance(5000);
        Host.waitFor(() -> cm().connected);
        assertEquals(Host.DEVICE_NAME, text(main, R.id.device_title));
    }

    @Test
    public void searchScreenRefreshesAndSwitchesToAnotherPairedDevice() {
        main = Host.startConnected(device);
        tapDrawer(0);
        DeviceSearchActivity search = open(DeviceSearchActivity.class);
        // 800 ms lets the device list fill.
        Host.advance(800);
        ListView list = search.findViewById(R.id.deviceinfo_list);
        assertEquals(1, list.getCount());
        // A long press asks to remove the device. Cancel leaves it paired.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
        assertTrue(latestButtonDialog(R.string.remove_device_alert_title).isShowing());
        ShadowDialog.getLatestDialog().findViewById(R.id.buttondialog_dialog_cancel).performClick();

        BluetoothDevice second = pairAnother("00:1A:7D:DA:71:14", "EarStudio Stand-in 2");
        pairAnother("00:1A:7D:DA:71:15", null);
        // Three bonds now exist, yet the refreshed list shows two rows.
        search.findViewById(R.id.deviceinfo_refresh_img).performClick();
        Host.advance(500);
        assertEquals(2, list.getCount());
        // Row order is not fixed, so the second device's row is found by its address.
        int row = ((DeviceInfo) list.getItemAtPosition(0)).getAddress().equals(second.getAddress()) ? 0 : 1;
        list.performItemClick(list.getChildAt(row), row, row);
        // Picking the row closes the search screen, connects to the second device and saves its
        // address.
        Host.waitFor(search::isFinishing);
        assertTrue(cm().connected);
        assertEquals(second.getAddress(), DeviceUtils.getSavedAddress(main));
        assertEquals("EarStudio Stand-in 2", text(main, R.id.device_title));

        // The switch is over: the first failed connect after it shows the notice.
        device.stop();
        Host.waitFor(() -> !cm().connected);
        tapDrawer(0);
        search = open(DeviceSearchActivity.class);
        Host.advance(800);
        ListView again = search.findViewById(R.id.deviceinfo_list);
        again.performItemClick(again.getChildAt(0), 0, 0);
        Host.waitFor(again::isEnabled);
        Dialog notice = ShadowDialog.getLatestDialog();
        assertTrue(notice.isShowing());
        assertEquals(main.getString(R.string.failed), text(notice, R.id.progress_title_txt));
    }

    @Test
    public void searchScreenUnlocksWhenTheDeviceRefuses() {
        main = Host.startApp();
        // device.refuse() serves as the condition: the test waits until it returns true.
        Host.waitFor(() -> device.refuse());
        tapDrawer(0);
        DeviceSearchActivity search = open(DeviceSearchActivity.class);
        Host.advance(800);
        ListView list = search.findViewById(R.id.deviceinfo_list);
        list.performItemClick(list.getChildAt(0), 0, 0);
        // The list stays locked while a connect is under way.
        assertFalse(list.isEnabled());
        Host.waitFor(() -> device.refuse());
        Host.waitFor(list::isEnabled);
        // A refusal unlocks the list with no dialog left showing and no link.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(cm().connected);
    }

    @Test
    public void asksToConfirmOnTheDeviceUntilItAccepts() {
        main = Host.startApp();
        Host.waitFor(() -> device.authenticating);
        Custom_AuthenDialog dialog = open(Custom_AuthenDialog.class);
        assertEquals(main.getString(R.string.authen_notice), text(dialog, R.id.vol_info_txt));
        device.confirm();
        Host.waitFor(() -> cm().connected);
        assertTrue(dialog.isFinishing());
    }

    @Test
    public void authenticationTimeoutAndCancelEndTheLink() {
        main = Host.startApp();
        Host.waitFor(() -> device.authenticating);
        Custom_AuthenDialog dialog = open(Custom_AuthenDialog.class);
        // 180 000 ms, three minutes, ends the attempt: command 0x301 reaches the device and the
        // dialog closes.
        Host.advance(180_000);
        Host.waitFor(() -> device.received.contains(0x301) && dialog.isFinishing());
        assertFalse(cm().connected);

        // Clearing received means the next 0x301 check sees only the cancel's command.
        device.received.clear();
        Host.aclConnected(device.bluetoothDevice);
        Host.waitFor(() -> device.authenticating);
        Custom_AuthenDialog again = open(Custom_AuthenDialog.class);
        again.findViewById(R.id.authen_dialog_cancel).performClick();
        Host.waitFor(() -> device.received.contains(0x301) && !cm().authenConnecting);
        assertTrue(again.isFinishing());
        assertFalse(cm().connected);
    }

    @Test
    public void removeDeviceForgetsItAndResetsTheHomePage() {
        // dctLevel 2 on the device makes the reset to 5 after removal visible.
        device.dctLevel = 2;
        main = Host.startConnected(device);
        tapDrawer(1);
        latestButtonDialog(R.string.remove_device_alert_title).findViewById(R.id.buttondialog_dialog_submit).performClick();
        Host.waitFor(() -> !cm().connected);
        // The saved address becomes the empty string.
        assertEquals("", DeviceUtils.getSavedAddress(main));
        assertEquals(5, cm().dctLevel);
        assertEquals(main.getString(R.string.device_init_nofw), text(main, R.id.device_title));
        assertEquals(View.VISIBLE, main.findViewById(R.id.device_search_quickicon_touch).getVisibility());

        // The app cut the link itself: the device's link coming up again does not reconnect it.
        device.received.clear();
        Host.aclConnected(device.bluetoothDevice);
        Host.advance(5000);
        // 0x300 stays absent over the 5 s in which a retry would fall.
        assertFalse(device.received.contains(0x300));
    }

    @Test
    public void powersOffFromTheDrawerAndTheToolbar() {
        main = Host.startConnected(device);
        tapDrawer(3);
        latestButtonDialog(R.string.power_off).findViewById(R.id.buttondialog_dialog_submit).performClick();
        Host.waitFor(() -> !cm().connected);
        assertTrue(device.received.contains(0x150));
        assertFalse(device.on);
        assertEquals(View.GONE, main.findViewById(R.id.fw_ver).getVisibility());
        tapDrawer(3);
        // With no link, the drawer's power-off row shows the not-connected notice instead of
        // asking.
        assertEquals(main.getString(R.string.device_state_notcon), text(ShadowDialog.getLatestDialog(), R.id.buttondialog_dialog_txt));

        device.start();
        Host.aclConnected(device.bluetoothDevice);
        Host.waitFor(() -> cm().connected);
        // Clearing received makes the toolbar button's own 0x150 the one that is checked.
        device.received.clear();
        main.findViewById(R.id.toolbar_poweroff_btn_touch).performClick();
        Host.waitFor(() -> !cm().connected);
        assertTrue(device.received.contains(0x150));
    }

    @Test
    public void homePageShowsTheDeviceStatus() {
        device.chargerConnected = true;
        device.charging = true;
        device.audioIn = 1;
        device.audioFreq = 1;
        device.outputMode = 0x41;
        main = Host.startConnected(device);
        assertEquals(Host.DEVICE_NAME, text(main, R.id.device_title));
        assertEquals("(F/W ver.1a 2.0.2)", text(main, R.id.devicehome_fwversion));
        assertEquals("F/W ver.1a 2.0.2 Lot 1", text(main, R.id.fw_ver));
        assertEquals("80%", text(main, R.id.devicehome_battery_txt_1));
        assertEquals(main.getString(R.string.charging), text(main, R.id.devicehome_battery_txt_0));
        assertEquals(View.VISIBLE, main.findViewById(R.id.devicehome_charge).getVisibility());
        assertEquals(main.getString(R.string.codec_usb), text(main, R.id.devicehome_codec_txt));
        assertEquals(main.getString(R.string.oversample_48), text(main, R.id.devicehome_oversample_txt));
        assertEquals(main.getString(R.string.output_mode_2xcurrent_val), text(main, R.id.devicehome_output_device_name));

        device.batteryLevel = 63;
        // A pushed 0x200 report updates the battery line without a reconnect.
        device.push(0x200);
        Host.waitFor(() -> "63%".equals(text(main, R.id.devicehome_battery_txt_1)));
    }

    @Test
    public void oldFirmwarePromptsUntilToldNotToAndHistoryShowsTheVersion() {
        device.versionMajor = 1;
        device.versionMinor = 4;
        device.versionPatch = 2;
        // At version 1.4.2 the app shows the firmware prompt right after connecting.
        main = Host.startConnected(device);
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertTrue(prompt instanceof FwCheckDialog && prompt.isShowing());
        prompt.findViewById(R.id.fw_dialog_notshow).performClick();
        assertFalse(prompt.isShowing());

        tapDrawer(8);
        FWHistoryActivity history = open(FWHistoryActivity.class);
        assertEquals(main.getString(R.string.fw_version_title) + " 1.4.2\n" + main.getString(R.string.available_fw_update),
                text(history, R.id.history_device_state));

        device.drop();
        Host.waitFor(() -> !cm().connected);
        main = Host.startConnected(device);
        // After a drop and a fresh start, the latest dialog is still the first prompt, so the
        // not-show choice held.
        assertSame(prompt, ShadowDialog.getLatestDialog());
    }

    private CommandManager cm() {
        return CommandManager.getInstance(main);
    }

    private void tapDrawer(int row) {
        ListView nav = main.findViewById(R.id.lv_activity_main_nav_list);
        // Passes the row's child view and does not idle, so callers wait as they need.
        nav.performItemClick(nav.getChildAt(row), row, row);
    }

    /**
     * Builds the screen from the very next started intent without skipping others, so that intent
     * must be for screen.
     */
    private static <T extends Activity> T open(Class<T> screen) {
        return Robolectric.buildActivity(screen,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup().get();
    }

    private ButtonDialog latestButtonDialog(int title) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The title is asserted before the cast, so a wrong dialog fails on its text rather than
        // with a ClassCastException.
        assertEquals(main.getString(title), text(dialog, R.id.buttondialog_title_txt));
        return (ButtonDialog) dialog;
    }

    /**
     * Adds one bond to the shadow adapter's set while keeping those already there. A null name
     * leaves the device nameless.
     */
    private BluetoothDevice pairAnother(String address, String name) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice other = adapter.getRemoteDevice(address);
        shadowOf(other).setName(name);
        Set<BluetoothDevice> bonded = new HashSet<>(adapter.getBondedDevices());
        bonded.add(other);
        shadowOf(adapter).setBondedDevices(bonded);
        return other;
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }
}
