/*
 * Shows one full-screen guide image and closes the screen when the image is tapped or Back is
 * pressed. While it is open, the volume keys move the music stream one level at a time and show
 * the system volume panel.
 */
package com.belnefen.earstudio.activity;

import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;

import com.belnefen.earstudio.R;
import com.belnefen.earstudio.prefs.FontUtils;

public class QuickGuideActivity extends AppCompatActivity{

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_quickguide);
        FontUtils.applyFont(getWindow().getDecorView());
        ImageView quickguide = (ImageView) findViewById(R.id.quick_guide_img);
        quickguide.setImageResource(R.drawable.quick_guide);
        quickguide.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                finish();
            }
        });
    }


    @Override
    public boolean onKeyDown(int keyCode,KeyEvent event){
        // Back finishes the activity but does not return here. It falls through to the switch,
        // whose default case returns false.
        if(keyCode == KeyEvent.KEYCODE_BACK){
            finish();
        }

        // Volume is read fresh on each key press. With a maximum of 15 and a current level of 7,
        // Up sets 8 and consumes the key. At 15 the bound check fails, the case breaks, and the
        // method returns false.
        final AudioManager audioManager = (AudioManager) this.getApplicationContext().getSystemService( Context.AUDIO_SERVICE );
        int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        switch (keyCode){

            case KeyEvent.KEYCODE_VOLUME_UP:{
                if(currentVolume < audioManager.getStreamMaxVolume( AudioManager.STREAM_MUSIC )){
                    audioManager.setStreamVolume( AudioManager.STREAM_MUSIC, (currentVolume + 1),AudioManager.FLAG_SHOW_UI);
                    return true;
                }
                break;
            }

            case KeyEvent.KEYCODE_VOLUME_DOWN: {
                if(currentVolume>0) {
                    audioManager.setStreamVolume( AudioManager.STREAM_MUSIC, (currentVolume - 1),AudioManager.FLAG_SHOW_UI);
                    return true;
                }
                break;
            }
            default:return false;
        }
        return false;
    }

}
