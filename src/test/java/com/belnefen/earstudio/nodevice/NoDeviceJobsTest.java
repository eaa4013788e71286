/*
 * Starts the app with no device paired and checks what it still offers: the quick guide dialog,
 * the drawer rows for the manual, the store list, the support mail and the about page, the volume
 * and DCT tooltips, and the double-back exit. Each test works from a fresh MainActivity given by
 * Host.startApp. It taps a control, then checks either the dialog ShadowDialog saw last or the
 * intent the activity started next. Helpers wrap drawer taps, building the started screen, and
 * checking browser links.
 */
package com.belnefen.earstudio.nodevice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.belnefen.earstudio.R;
import com.belnefen.earstudio.activity.MainActivity;
import com.belnefen.earstudio.activity.ManualActivity;
import com.belnefen.earstudio.activity.WheretoBuyActivity;
import com.belnefen.earstudio.dialog.SmallViewerDialog;
import com.belnefen.earstudio.dialog.VolumeDialog;
import com.belnefen.earstudio.host.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 45-50: what the app offers from its start with no device paired. */
@RunWith(RobolectricTestRunner.class)
public class NoDeviceJobsTest {

    /**
     * Replaced when the quick-guide test starts the app again, so the helpers always act on the
     * newest MainActivity.
     */
    private MainActivity main;

    @Before
    public void start() {
        main = Host.startApp();
    }

    @Test
    public void quickGuideShowsOnceOnFirstStartAndFromTheDrawer() {
        // The guide comes up by itself on the first start, before any tap.
        Dialog guide = ShadowDialog.getLatestDialog();
        assertTrue(guide instanceof SmallViewerDialog && guide.isShowing());
        assertEquals("QUICK GUIDE", text(guide, R.id.sub_info_title_txt));
        assertEquals(View.VISIBLE, guide.findViewById(R.id.sub_info_img).getVisibility());
        guide.findViewById(R.id.sub_info_img).performClick();
        assertFalse(guide.isShowing());

        // A second start must show no new dialog, so the latest one is still the closed guide.
        // Only drawer row 6 brings up a new one.
        main = Host.startApp();
        assertSame(guide, ShadowDialog.getLatestDialog());
        tapDrawer(6);
        Dialog again = ShadowDialog.getLatestDialog();
        assertNotSame(guide, again);
        assertTrue(again instanceof SmallViewerDialog && again.isShowing());
    }

    @Test
    public void manualLinksAndTooltipsOpenTheirHelp() {
        tapDrawer(5);
        ManualActivity manual = open(ManualActivity.class);
        manual.findViewById(R.id.manual_en).performClick();
        assertView(manual, R.string.manual_url_en, null);

        tap(R.id.tooltip_source_vol);
        Dialog volume = ShadowDialog.getLatestDialog();
        assertTrue(volume instanceof VolumeDialog && volume.isShowing());
        // The PDF link opens a browser with type text/html while the volume dialog stays up; only
        // the info text closes it.
        volume.findViewById(R.id.vol_source_info_txt2).performClick();
        assertView(main, R.string.volume_pdf_url, "text/html");
        assertTrue(volume.isShowing());

        volume.findViewById(R.id.vol_info_txt).performClick();
        assertFalse(volume.isShowing());

        ((ViewGroup) main.findViewById(R.id.devicedetail_tabs)).getChildAt(2).performClick();
        // The Sound tab (index 2) was opened just above, so the DCT tooltip is on screen; tap
        // asserts that before clicking.
        tap(R.id.tooltip_dct);
        assertEquals(main.getString(R.string.dct_info), text(ShadowDialog.getLatestDialog(), R.id.dct_txt));
    }

    @Test
    public void whereToBuyOpensAStoreLink() {
        tapDrawer(9);
        WheretoBuyActivity stores = open(WheretoBuyActivity.class);
        stores.findViewById(R.id.amazon_us).performClick();
        assertView(stores, R.string.buy_amazon_us, null);
    }

    @Test
    public void supportMailCarriesAppVersionAndDisconnectedFirmware() {
        tapDrawer(10);
        Intent mail = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("support@mail.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals(main.getString(R.string.local_supportMail_Subject), mail.getStringExtra(Intent.EXTRA_SUBJECT));
        String body = mail.getStringExtra(Intent.EXTRA_TEXT);
        // The body must start with the header string, a blank line and the app version line. It
        // must end with the firmware line, which reads Disconnected since nothing is paired.
        assertTrue(body, body.startsWith(main.getString(R.string.local_supportMail_Header) + "\n\n- App : EarStudio 1 [1.0]\n"));
        assertTrue(body, body.endsWith("\n- F/W version : Disconnected"));
    }

    @Test
    public void aboutUsOpensTheWebPage() {
        tapDrawer(11);
        assertView(main, R.string.aboutus_url, "text/html");
    }

    @Test
    public void backTwiceWithinTwoSecondsLeavesTheApp() throws InterruptedException {
        pressBack();
        assertEquals(main.getString(R.string.back_pressed), ShadowToast.getTextOfLatestToast());
        // Sleeping past the two-second window makes the second press count as a first press again,
        // so it shows a second toast instead of leaving. The third press comes within the window
        // and finishes the activity.
        Thread.sleep(2100); // the app reads the wall clock, which Host.advance does not move
        pressBack();
        assertFalse(main.isFinishing());
        assertEquals(2, ShadowToast.shownToastCount());
        pressBack();
        assertTrue(main.isFinishing());
    }

    private void tapDrawer(int row) {
        ListView list = (ListView) main.findViewById(R.id.lv_activity_main_nav_list);
        // Clicks the drawer row with a null view, using row as both position and id. It then idles
        // so the started intent or dialog is there to read.
        list.performItemClick(null, row, row);
        Host.idle();
    }

    private <T extends Activity> T open(Class<T> screen) {
        // Takes the next intent main started and checks that it names the expected screen. It then
        // builds that screen with the same intent, so the screen gets the same extras.
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(screen, next).setup().get();
    }

    /**
     * Checks a browser link: a VIEW intent with the BROWSABLE category whose data is the URL
     * string resource. The type is null where the link carries none, as with the manual and store
     * links.
     */
    private static void assertView(Activity from, int url, String type) {
        Intent link = shadowOf(from).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertTrue(link.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertEquals(from.getString(url), link.getDataString());
        assertEquals(type, link.getType());
    }

    private void tap(int id) {
        View view = main.findViewById(id);
        // Fails on a hidden control instead of clicking it anyway, which performClick alone would
        // do.
        assertTrue(view.isShown());
        view.performClick();
    }

    private void pressBack() {
        // Sends both key-down and key-up, making a full back press.
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }
}
