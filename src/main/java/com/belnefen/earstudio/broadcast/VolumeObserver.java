/*
 * Turns the system's "a setting changed" callbacks into media-volume events. The constructor
 * records the music stream volume as a baseline. Each onChange reads the volume again, updates the
 * baseline and calls the listener only when the volume moved. onChange runs on the handler given
 * to the constructor.
 */
package com.belnefen.earstudio.broadcast;

import android.content.Context;
import android.database.ContentObserver;
import android.media.AudioManager;
import android.os.Handler;

/**
 * Watches the phone's media volume. Registered on the system settings, it hears every settings
 * change and tells the listener only when the music stream volume differs from the last one.
 */
public class VolumeObserver extends ContentObserver {

    public interface VolumeListener {
        void onVolumeChanged(int volume);
    }

    private AudioManager audioManager;
    private VolumeListener listener;
    private int lastVolume;

    public VolumeObserver(Context context, Handler handler, VolumeListener listener) {
        super(handler);
        this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        this.listener = listener;
        // The baseline is taken now, so a later change that leaves the volume where it was at
        // construction reports nothing.
        this.lastVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
    }

    @Override
    public void onChange(boolean selfChange) {
        super.onChange(selfChange);
        int volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        // If the volume goes 7 to 7 nothing happens; 7 to 8 stores 8, then reports 8.
        if (volume != lastVolume) {
            lastVolume = volume;
            listener.onVolumeChanged(volume);
        }
    }
}
