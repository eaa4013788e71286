/*
 * Lists the paired devices, lets the user connect to one or switch away from the connected one,
 * and closes the screen once a connection is confirmed. The rows come from CommandManager's device
 * list through two delayed steps: clearListRunnable detaches the adapter, and populateListRunnable
 * wraps the list in a new DeviceListAdapter 500 ms later. Connection progress arrives as three
 * local broadcasts, registered in onStart and dropped in onStop and onDestroy. Each maps to a
 * handler that dismisses the progress dialog and re-enables the back, refresh and list controls.
 * Switching devices takes two steps: the click stores the target row and disconnects, and the next
 * disconnect broadcast starts the stored connect.
 */
package com.belnefen.earstudio.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.belnefen.earstudio.R;
import com.belnefen.earstudio.adapter.DeviceListAdapter;
import com.belnefen.earstudio.controller.CommandManager;
import com.belnefen.earstudio.prefs.DeviceInfo;
import com.belnefen.earstudio.prefs.DeviceUtils;
import com.belnefen.earstudio.prefs.FontUtils;
import com.belnefen.earstudio.device.DeviceFragment;
import com.belnefen.earstudio.dialog.ButtonDialog;
import com.belnefen.earstudio.dialog.ProgressDialog;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class DeviceSearchActivity extends AppCompatActivity implements View.OnClickListener{

    private TextView titleText = null;

    private ImageView backButton = null;
    private ImageView refreshButton = null;
    private ImageView deviceImage = null;

    private ScrollView infoScrollView;
    private ListView deviceList = null;
    /**
     * Static, so it belongs to the class rather than to one activity instance and keeps its value
     * across instances. onDeviceConnected reads it to scroll the list back to the row that was
     * last tapped.
     */
    private static int lastClickedPosition;
    /**
     * Row index of the device to connect once the current one has disconnected. It is used only
     * while connectPending is true, and it is applied to an address array that is rebuilt when the
     * broadcast arrives, not stored as an address.
     */
    private static int pendingIndex;
    private DeviceListAdapter deviceAdapter = null;
    /**
     * A single field serves both connect attempts and refresh searches, so every use checks it for
     * null and a newer dialog replaces the reference to an older one.
     */
    private ProgressDialog progressDialog = null;
    /**
     * Shown when a connect attempt fails, and dismissed one second later by
     * dismissFailDialogRunnable.
     */
    private ProgressDialog failDialog = null;

    private ButtonDialog alertDialog;
    /**
     * Created with the no-argument constructor while the activity is built, so it is bound to the
     * main thread's looper and every posted runnable runs on the UI thread.
     */
    private Handler handler = new Handler();

    /**
     * Set when the user taps a different device while connected; connectionReceiver clears it
     * after it starts the pending connect.
     */
    private boolean connectPending = false;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_devicesearch);

        infoScrollView = (ScrollView)findViewById(R.id.deviceinfo_scrollview);

        titleText = (TextView)findViewById(R.id.devicesearch_text);
        titleText.setTypeface(FontUtils.getTypeface(getApplicationContext()),Typeface.BOLD);

        backButton = (ImageView)findViewById(R.id.devicesearch_back);
        backButton.setImageResource(R.drawable.ic_vector_left);
        backButton.getDrawable().setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);
        backButton.setOnClickListener(this);

        refreshButton = (ImageView)findViewById(R.id.deviceinfo_refresh_img);
        refreshButton.setImageResource(R.drawable.refresh_button_selector);
        refreshButton.getDrawable().setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);
        refreshButton.setOnClickListener(this);

        deviceImage = (ImageView)findViewById(R.id.deviceinfo_device);
        deviceImage.setImageResource(R.drawable.ic_earstudio_large_img);
        deviceList = (ListView)findViewById(R.id.deviceinfo_list);
        deviceList.setBackground(getResources().getDrawable(R.drawable.listview_selected));

        // The refresh runs only when the address collection exists and is empty; a null collection
        // skips it.
        if (CommandManager.getInstance(getApplicationContext()).deviceAddresses != null) {
            if (CommandManager.getInstance(getApplicationContext()).deviceAddresses.size() == 0) {
                CommandManager.getInstance(getApplicationContext()).refreshPairedDevices();
            }
        }

        // The clear step posts the populate step 500 ms later, so the first list appears about 800
        // ms after creation.
        handler.postDelayed(clearListRunnable, 300);

        deviceList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                DeviceInfo item = (DeviceInfo) deviceList.getItemAtPosition(i);
                lastClickedPosition = i;
                // The address is looked up by row position in deviceAddresses, not read from the
                // clicked row, so row i connects to the i-th address in that collection's
                // iteration order; the adapter's list and deviceAddresses must keep the same
                // order.
                CharSequence[] deviceAddresses = CommandManager.getInstance(getApplicationContext()).deviceAddresses.toArray(new CharSequence[CommandManager.getInstance(getApplicationContext()).deviceAddresses.size()]);
                // With no connection, the connect starts at once and the controls stay disabled
                // until the connection, error or refresh handler re-enables them.
                if (!CommandManager.getInstance(getApplicationContext()).connected) {
                    CommandManager.getInstance(getApplicationContext()).connectDevice(deviceAddresses[i].toString());
                    progressDialog = new ProgressDialog(DeviceSearchActivity.this, getString(R.string.progress_title), getString(R.string.progress_notice), false, false);
                    progressDialog.show();
                    backButton.setEnabled(false);
                    refreshButton.setEnabled(false);
                    deviceList.setEnabled(false);
                }else {
                    //기기변경할경우
                    if (DeviceUtils.getLastDeviceAddress(getApplicationContext()) != null) {
                        if (!deviceAddresses[i].toString().equals(DeviceUtils.getLastDeviceAddress(getApplicationContext()))) {
                            connectPending = true;
                            pendingIndex = i;
                            // The new connect is not started here but in connectionReceiver, once
                            // the disconnect broadcast reports that the link is down.
                            CommandManager.getInstance(getApplicationContext()).disconnect();
                            DeviceFragment deviceFragment = new DeviceFragment();
                            deviceFragment.firmwareDialogShown = false;
                        }
                    }
                }
                // This runs after every item click, on either branch, and from then on lifts all
                // StrictMode thread-policy checks for the UI thread.
                StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
                StrictMode.setThreadPolicy(policy);
            }
        });

        deviceList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // The long-press acts only while connected, and only on the row the adapter last
                // drew as connected. Returning true consumes the long-press on every branch, so no
                // item click follows it.
                if (CommandManager.getInstance(getApplicationContext()).connected) {
                    try {
                        if (position == deviceAdapter.getSelectedPosition()) {
                            alertDialog = new ButtonDialog(DeviceSearchActivity.this, 0, 9);
                            alertDialog.show();
                        }
                    } catch (Exception e) {

                    }
                }
                return true;
            }
        });

        deviceList.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // This keeps the enclosing ScrollView from taking over the gesture so the nested
                // list can scroll. Returning false lets the list still handle the touch itself.
                infoScrollView.requestDisallowInterceptTouchEvent(true);
                return false;
            }
        });
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.devicesearch_back :
                finish();
                // The transition override must follow finish() to replace the default exit
                // animation; the Back key and a confirmed connection use the same pair.
                overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_out_right);
                break;
            case R.id.deviceinfo_refresh_img :
                // Refresh asks CommandManager to re-read the paired devices, shows a searching
                // dialog and detaches the current adapter. populateListRunnable then rebuilds the
                // list 500 ms later and dismisses that dialog.
                CommandManager.getInstance(getApplicationContext()).refreshPairedDevices();
                progressDialog = new ProgressDialog(this, getString(R.string.progress_title_searching), getString(R.string.progress_notice), false, false);
                progressDialog.show();

                // Before any adapter has been created the list is already empty, so there is
                // nothing to detach.
                if (deviceAdapter != null) {
                    deviceList.setAdapter(null);
                }
                handler.postDelayed(populateListRunnable, 500);
                break;
        }
    }


    /**
     * Each filter carries one action. Registration goes through LocalBroadcastManager, so only
     * broadcasts sent inside this app's process reach the receiver.
     */
    private void registerLocalReceiver(String action,
                                       BroadcastReceiver receiver)
    {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(action);
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(receiver, intentFilter);

    }

    /**
     * true registers all three receivers; false unregisters all three, guarded by the
     * connectionReceiver check. onStart and onStop pair the calls, and onDestroy calls false
     * again.
     */
    private void setReceiversRegistered(boolean bRegistered) {
        if(bRegistered == true) {
            registerLocalReceiver("com.belnefen.earstudio.ACTION_USBT_CONNECTION_CHANGED", this.connectionReceiver);
            registerLocalReceiver("com.belnefen.earstudio.ACTION_USBT_ERROR", this.errorReceiver);
            registerLocalReceiver("com.belnefen.earstudio.ACTION_USBT_REFRESH", this.refreshReceiver);

        } else if (this.connectionReceiver != null) {
            LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(connectionReceiver);
            LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(errorReceiver);
            LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(refreshReceiver);
        }

    }

    /**
     * The connected flag is checked again because the caller's view of the state may be stale. The
     * dialog is dismissed but not set to null, and the list scrolls back to the tapped row.
     */
    private void onDeviceConnected(String deviceName) {
        if (CommandManager.getInstance(getApplicationContext()).connected) {
            if (this.progressDialog != null) {
                this.progressDialog.dismiss();
            }
            deviceList.setSelection(lastClickedPosition);
            backButton.setEnabled(true);
            refreshButton.setEnabled(true);
            deviceList.setEnabled(true);
        }
    }

    /**
     * With no progress dialog open, this only re-enables the controls.
     */
    public void onConnectionFailed() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            // The flag suppresses one error while the app's own disconnect is under way: it is
            // cleared here or when that disconnect ends, and this error only restores the
            // controls, without showing the failure dialog.
            if (CommandManager.getInstance(getApplicationContext()).disconnecting) {
                CommandManager.getInstance(getApplicationContext()).disconnecting = false;
                progressDialog = null;
                backButton.setEnabled(true);
                refreshButton.setEnabled(true);
                deviceList.setEnabled(true);
                return;
            }
            // The failure dialog appears only if the link is still down, and the posted runnable
            // closes it after 1000 ms.
            if (!CommandManager.getInstance(getApplicationContext()).connected) {
                failDialog = new ProgressDialog(this, getString(R.string.failed), getString(R.string.btsetting_title), true, true);
                failDialog.show();
                handler.postDelayed(dismissFailDialogRunnable,1000);
            }
            progressDialog = null;
        }
        backButton.setEnabled(true);
        refreshButton.setEnabled(true);
        deviceList.setEnabled(true);
    }

    /**
     * Called for the refresh broadcast. Unlike onDeviceConnected, it also drops the dialog
     * reference, so later null checks skip it.
     */
    public void resetUiState() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        backButton.setEnabled(true);
        refreshButton.setEnabled(true);
        deviceList.setEnabled(true);
    }

    /**
     * The argument is CommandManager's connected flag as read by connectionReceiver. false removes
     * the row highlight; true checks the flag again, restores the UI and then leaves the screen.
     */
    private void onConnectionStateChanged(boolean mConnected) {
        if (mConnected == false) {
            //기기 연결이 끊어진 경우
            if (deviceAdapter != null) {
                deviceAdapter.clearHighlight();
            }

        }else {
            //기기 연결 상태가 변경된 경우
            if (CommandManager.getInstance(getApplicationContext()).connected) {
                // The dialog is dismissed before finish() so that it is not left attached to a
                // finishing activity.
                this.onDeviceConnected(CommandManager.getInstance(getApplicationContext()).deviceName);
                finish();
                overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_out_right);
            }
        }
    }

    /**
     * This is the first half of the rebuild: detach, then schedule populateListRunnable 500 ms
     * later.
     */
    Runnable clearListRunnable = new Runnable() {
        @Override
        public void run() {
            if (deviceAdapter != null) {
                deviceList.setAdapter(null);
            }
            handler.postDelayed(populateListRunnable, 500);
        }
    };

    /**
     * The new adapter receives CommandManager's own list object, so later changes to that list
     * appear after notifyDataSetChanged. A null list leaves the view empty, but the dialog is
     * still dismissed.
     */
    Runnable populateListRunnable = new Runnable() {
        @Override
        public void run() {
            if (CommandManager.getInstance(getApplicationContext()).deviceList != null) {
                deviceAdapter = new DeviceListAdapter(getApplicationContext(),CommandManager.getInstance(getApplicationContext()).deviceList);
                deviceList.setAdapter(deviceAdapter);
            }
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
        }
    };

    Runnable dismissFailDialogRunnable = new Runnable() {
        @Override
        public void run() {
            if (failDialog != null) {
                failDialog.dismiss();
            }
        }
    };

    /**
     * Receivers are registered first, so broadcasts sent from this point on reach the screen.
     * Broadcasts missed while the screen was stopped are covered by reading the connected flag
     * directly, dismissing any leftover dialog and redrawing the rows.
     */
    @Override
    public void onStart() {
        super.onStart();
        setReceiversRegistered(true);
        CommandManager.getInstance(getApplicationContext()).refreshPairedDevices();
        if (progressDialog != null) {
            progressDialog.dismiss();
            backButton.setEnabled(true);
            refreshButton.setEnabled(true);
            deviceList.setEnabled(true);
        }

        if (CommandManager.getInstance(getApplicationContext()).connected) {
            onDeviceConnected(CommandManager.getInstance(getApplicationContext()).deviceName);
        }
        if (deviceAdapter != null) {
            deviceAdapter.notifyDataSetChanged();
        }
    }

    /**
     * The receivers are dropped while the screen is hidden; onStart re-registers them and checks
     * the state again.
     */
    @Override
    public void onStop() {
        super.onStop();
        //Unregister BroadcastReceivers
        setReceiversRegistered(false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        setReceiversRegistered(false);
    }

    /**
     * Each time the window regains focus after an adapter exists, the paired devices are re-read
     * and the rows are redrawn.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            if (deviceAdapter != null) {
                CommandManager.getInstance(getApplicationContext()).refreshPairedDevices();
                deviceAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes the screen, then falls through to the switch, matches nothing there and
        // returns false.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_out_right);
        }
        // The music stream is changed by exactly one step, and the system volume panel is shown.
        // The method returns true only when the volume actually changed.
        AudioManager audioManager = (AudioManager)this.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        int currVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

        switch(keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP :
                // At the maximum (for example 15 of 15) the key is not consumed and false is
                // returned, leaving the key to the system.
                if (currVolume < audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)) {
                    currVolume++;
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, currVolume, AudioManager.FLAG_SHOW_UI);
                    return true;
                }
                else
                    return false;
            case KeyEvent.KEYCODE_VOLUME_DOWN :
                // At 0 nothing changes and false is returned.
                if (currVolume <= 0)
                    return false;
                else {
                    currVolume--;
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, currVolume, AudioManager.FLAG_SHOW_UI);
                    return true;
                }
        }
        return false;
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets the Calligraphy library apply its font to the views this
        // activity inflates.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    /**
     * The receiver ignores the intent's contents and reads the connection state from
     * CommandManager.
     */
    private BroadcastReceiver connectionReceiver  = new BroadcastReceiver()  {

        @Override
        public void onReceive(Context context, Intent intent) {
            boolean connected = CommandManager.getInstance(getApplicationContext()).connected;

            DeviceSearchActivity.this.onConnectionStateChanged(connected);
            if (!connected) {
                //기기 변경시 디스커넥트된 경우 onConnectionStateChanged에서 재연결시도하지 않음
                //connect pend 시도함
                if (connectPending) {
                    // The address array is rebuilt when the broadcast arrives and indexed by
                    // pendingIndex. The flag is cleared at once so that later disconnects do not
                    // reconnect, and the controls stay disabled until a following broadcast
                    // restores them.
                    CharSequence[] deviceAddresses = CommandManager.getInstance(getApplicationContext()).deviceAddresses.toArray(new CharSequence[CommandManager.getInstance(getApplicationContext()).deviceAddresses.size()]);
                    CommandManager.getInstance(getApplicationContext()).connectDevice(deviceAddresses[pendingIndex].toString());
                    connectPending = false;
                    progressDialog = new ProgressDialog(DeviceSearchActivity.this, getString(R.string.progress_title), getString(R.string.progress_notice), false, false);
                    progressDialog.show();
                    backButton.setEnabled(false);
                    refreshButton.setEnabled(false);
                    deviceList.setEnabled(false);
                }
            }
        }
    };

    /**
     * Error broadcasts go to onConnectionFailed, which decides between silently restoring the
     * controls and showing the failure dialog.
     */
    private BroadcastReceiver errorReceiver = new BroadcastReceiver () {

        @Override
        public void onReceive(Context context, Intent intent) {
            DeviceSearchActivity.this.onConnectionFailed();
        }

    };

    /**
     * Refresh broadcasts only clear the dialog and re-enable the controls; the list itself is not
     * rebuilt here.
     */
    private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            DeviceSearchActivity.this.resetUiState();
        }

    };
}
