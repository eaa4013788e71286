/*
 * Lists online shops as underlined, colored labels and opens the matching shop page in a browser
 * when a label is tapped. onCreate finds each label view, styles it through createStyledLabel and
 * sets the activity itself as its click listener. Every tap therefore lands in onClick, which maps
 * the view id to a string resource holding the address and passes it to openUrl. Leaving by the
 * back arrow or the Back key finishes with a slide-right animation. Volume keys step the music
 * stream one level at a time, and attachBaseContext wraps the context with the Calligraphy font
 * library.
 */
package com.belnefen.earstudio.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.belnefen.earstudio.R;
import com.belnefen.earstudio.prefs.FontUtils;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * One listener serves the back arrow and all shop labels; onClick tells them apart by view id.
 */
public class WheretoBuyActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Views are looked up once in onCreate and kept for the life of the activity. Only the shop
     * labels and the back arrow get this activity as their click listener.
     */
    TextView whereBuyText;
    TextView amazonUsView;
    TextView amazonCanadaView;
    TextView amazonEuView;
    TextView amazonFranceView;
    TextView amazonItalyView;
    TextView amazonSpainView;
    TextView amazonGermanyView;
    TextView amazon11stView;
    TextView amazonAuctionView;
    TextView amazonGmarketView;
    TextView amazonCoupangView;
    /**
     * The notice texts get the app typeface but no click listener, so tapping them does nothing.
     */
    TextView northAmericaNoticeView;
    TextView europeNoticeView;

    ImageView whereBuyBackView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wheretobuy);

        whereBuyText = (TextView) findViewById(R.id.where_buy_txt);
        // The BOLD style is applied on top of whatever typeface FontUtils returns.
        whereBuyText.setTypeface(FontUtils.getTypeface(getApplicationContext()), Typeface.BOLD);

        whereBuyBackView = (ImageView) findViewById(R.id.where_buy_back);
        whereBuyBackView.setImageResource(R.drawable.ic_vector_left);
        // Tints the arrow drawable white. SRC_ATOP keeps the icon's shape and replaces only its
        // color.
        whereBuyBackView.getDrawable().setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);
        whereBuyBackView.setOnClickListener(this);

        amazonUsView = (TextView) findViewById(R.id.amazon_us);
        // Each label is styled from index 0 to its full length, so the underline and color cover
        // the whole text, asterisk included.
        amazonUsView.setText(createStyledLabel("US *", 0, "US *".length()));
        amazonUsView.setOnClickListener(this);

        amazonCanadaView = (TextView) findViewById(R.id.amazon_canada);
        amazonCanadaView.setText(createStyledLabel("Canada", 0, "Canada".length()));
        amazonCanadaView.setOnClickListener(this);

        amazonEuView = (TextView) findViewById(R.id.amazon_eu);
        amazonEuView.setText(createStyledLabel("UK(+ EU Countries*)", 0, "UK(+ EU Countries*)".length()));
        amazonEuView.setOnClickListener(this);


        amazonFranceView = (TextView) findViewById(R.id.amazon_france);
        amazonFranceView.setText(createStyledLabel("France", 0, "France".length()));
        amazonFranceView.setOnClickListener(this);

        amazonItalyView = (TextView) findViewById(R.id.amazon_italy);
        amazonItalyView.setText(createStyledLabel("Italy", 0, "Italy".length()));
        amazonItalyView.setOnClickListener(this);

        amazonSpainView = (TextView) findViewById(R.id.amazon_spain);
        amazonSpainView.setText(createStyledLabel("Spain", 0, "Spain".length()));
        amazonSpainView.setOnClickListener(this);

        amazonGermanyView = (TextView) findViewById(R.id.amazon_germany);
        amazonGermanyView.setText(createStyledLabel("Germany", 0, "Germany".length()));
        amazonGermanyView.setOnClickListener(this);

        amazon11stView = (TextView) findViewById(R.id.amazon_11);
        amazon11stView.setText(createStyledLabel("11st", 0, "11st".length()));
        amazon11stView.setOnClickListener(this);

        amazonAuctionView = (TextView) findViewById(R.id.amazon_auction);
        amazonAuctionView.setText(createStyledLabel("Auction", 0, "Auction".length()));
        amazonAuctionView.setOnClickListener(this);

        amazonGmarketView = (TextView) findViewById(R.id.amazon_gmarket);
        amazonGmarketView.setText(createStyledLabel("Gmarket", 0, "Gmarket".length()));
        amazonGmarketView.setOnClickListener(this);

        amazonCoupangView = (TextView) findViewById(R.id.amazon_coupang);
        amazonCoupangView.setText(createStyledLabel("Coupang", 0, "Coupang".length()));
        amazonCoupangView.setOnClickListener(this);

        northAmericaNoticeView = (TextView) findViewById(R.id.north_americ_notice);
        northAmericaNoticeView.setTypeface(FontUtils.getTypeface(getApplicationContext()));

        europeNoticeView = (TextView) findViewById(R.id.europe_notice);
        europeNoticeView.setTypeface(FontUtils.getTypeface(getApplicationContext()));
    }


    @Override
    public void onClick(View view) {
        // Each shop case reads its address from resources at tap time and hands it to openUrl. Ids
        // with no case fall to default and do nothing.
        switch (view.getId()) {
            case R.id.where_buy_back:
                finish();
                // Called right after finish so that closing uses the slide-in-left and
                // slide-out-right pair instead of the default transition.
                overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_out_right);
                break;

            case R.id.amazon_us:
                //Amazon US
                String amazonUs = getResources().getString(R.string.buy_amazon_us);
                openUrl(amazonUs);
                break;

            case R.id.amazon_canada:
                //Amazon Canada
                String amazonCanada = getResources().getString(R.string.buy_amazon_canada);
                openUrl(amazonCanada);
                break;

            case R.id.amazon_eu:
                //Amazon EU
                String amazonEU = getResources().getString(R.string.buy_amazon_eu);
                openUrl(amazonEU);
                break;

            case R.id.amazon_france:
                //Amazon France
                String amazonFrance = getResources().getString(R.string.buy_amazon_france);
                openUrl(amazonFrance);
                break;

            case R.id.amazon_italy:
                //Amazon Italy
                String amazonItaly = getResources().getString(R.string.buy_amazon_italy);
                openUrl(amazonItaly);
                break;

            case R.id.amazon_spain:
                //Amazon Spain
                String amazonSpain = getResources().getString(R.string.buy_amazon_spain);
                openUrl(amazonSpain);
                break;

            case R.id.amazon_germany:
                //Amazon Germany
                String amazonGermany = getResources().getString(R.string.buy_amazon_germany);
                openUrl(amazonGermany);
                break;

            case R.id.amazon_11:
                //11st
                String amazon11st = getResources().getString(R.string.buy_11st);
                openUrl(amazon11st);
                break;
            case R.id.amazon_auction:
                //Auction
                String amazonAuction = getResources().getString(R.string.buy_auction);
                openUrl(amazonAuction);
                break;
            case R.id.amazon_gmarket:
                //Gmarket
                String amazonGmarket = getResources().getString(R.string.buy_gmarket);
                openUrl(amazonGmarket);
                break;
            case R.id.amazon_coupang:
                // Coupang
                String amazonCoupang = getResources().getString(R.string.buy_coupang);
                openUrl(amazonCoupang);
                break;

            default:
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back finishes with the same slide animation as the back arrow, then falls through to the
        // switch, whose default case returns false.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_out_right);
        }

        // At level 0, Down changes nothing and the method returns false. At level 3, Down sets 2,
        // shows the system panel and consumes the key.
        final AudioManager audioManager = (AudioManager) this.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        switch (keyCode) {

            case KeyEvent.KEYCODE_VOLUME_UP: {
                if (currentVolume < audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)) {
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, (currentVolume + 1), AudioManager.FLAG_SHOW_UI);
                    return true;
                }
                break;
            }

            case KeyEvent.KEYCODE_VOLUME_DOWN: {
                if (currentVolume > 0) {
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, (currentVolume - 1), AudioManager.FLAG_SHOW_UI);
                    return true;
                }
                break;
            }
            default:
                return false;
        }
        return false;
    }
    /**
     * Builds a VIEW intent in the browsable category, so only components that accept links from a
     * browser are matched, and starts it in a new task. The string is passed to Uri.parse
     * unchanged.
     */
    private void openUrl(String URLcode) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        intent.setData(Uri.parse(URLcode));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }
    /**
     * Returns the label with an underline and the main point color over the characters from index
     * from up to, but not including, to. For example, ("Canada", 0, 6) styles all six letters.
     * from and to must lie within the label, or setSpan throws.
     */
    public SpannableString createStyledLabel(String label, int from, int to) {
        SpannableString string = new SpannableString(label);
        UnderlineSpan us = new UnderlineSpan();
        // The underline uses flag 0 while the color uses EXCLUSIVE_EXCLUSIVE. A SpannableString's
        // text cannot change, so both spans cover exactly the fixed range either way.
        string.setSpan(us, from, to, 0);
        ForegroundColorSpan colorSpan = new ForegroundColorSpan(getResources().getColor(R.color.mainPointColor));
        string.setSpan(colorSpan, from, to, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return string;
    }
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }
}
