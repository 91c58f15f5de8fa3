/*
 * Preloads five raw sounds into a SoundPool when constructed and plays them by resource id.
 * Loading is asynchronous: the completion listener counts finished loads and sets the ready flag
 * when the count reaches _soundsTotal. Until then, or for an id that was not preloaded,
 * playResource vibrates for 250 ms instead. Dispose releases the pool.
 */
package com.priradex.SwiftLeads;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Vibrator;

import java.util.HashMap;

public class SoundGenerator {
    private boolean _loaded = false;
    private int _loadedAmount = 0;
    private Context _ctx;
    private SoundPool _sp;
    private SoundPool.Builder _spBuilder;
    /**
     * Maps a raw resource id to the sample id that SoundPool returned for it.
     */
    private HashMap _soundIds = new HashMap();
    private float _maxVolume = 0;
    private int _soundsTotal;

    public SoundGenerator(Context parentCtx)
    {
        _ctx = parentCtx;

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            _spBuilder = new SoundPool.Builder();
            _spBuilder.setAudioAttributes(
                    new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_MEDIA)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .build()
            ).setMaxStreams(10);
            _sp = _spBuilder.build();
        }else{
            _sp = new SoundPool(10, AudioManager.STREAM_MUSIC,0);
        }

        _sp.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            @Override
            public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                // Each completion is counted whatever its status, so a failed load still counts
                // toward readiness.
                _loadedAmount++;
                if(_soundsTotal == _loadedAmount) {
                    _loaded = true;
                }
            }
        });

        AudioManager am = (AudioManager) _ctx.getSystemService(Context.AUDIO_SERVICE);

        _maxVolume = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

        // Set before the loads start, and it must equal the number of load calls below for the
        // ready flag to be set after the last one.
        _soundsTotal = 5;
        _soundIds.put(R.raw.leadread,_sp.load(_ctx, R.raw.leadread, 1));
        _soundIds.put(R.raw.crashbuz,_sp.load(_ctx, R.raw.crashbuz, 1));
        _soundIds.put(R.raw.youareconnectedtothesled,_sp.load(_ctx, R.raw.youareconnectedtothesled, 1));
        _soundIds.put(R.raw.youaredisconnetedfromthesled,_sp.load(_ctx, R.raw.youaredisconnetedfromthesled, 1));
        _soundIds.put(R.raw.beep23,_sp.load(_ctx, R.raw.beep23, 1));
    }

    public void playResource(int rawSound)
    {
        if(_loaded && _soundIds.containsKey(rawSound)) {
            int soundID = (int)_soundIds.get(rawSound);

            // SoundPool volume runs from 0.0 to 1.0, while the stream maximum is a step count such
            // as 15, so this gives 1.0 unless the maximum is 0.
            float volume = Math.min(_maxVolume,1);
            // Priority 1, no loop, normal playback rate.
            _sp.play(soundID, volume, volume, 1, 0, 1);
        }
        else{
            vibratePhone(250);
        }
    }

    public void vibratePhone(long milliseconds)
    {
        Vibrator v = (Vibrator) _ctx.getSystemService(Context.VIBRATOR_SERVICE);
        v.vibrate(milliseconds);
    }

    public void Dispose()
    {

        _sp.release();
        _sp = null;
    }

}
