/*
 * Stand-in for the phone's Nokia UI sound API (com.nokia.mid.sound), which no package registry
 * serves. Only what SoundPlayer calls. It makes no sound: it tells its listener what a phone
 * would, SOUND_PLAYING when play starts and SOUND_STOPPED when stop() is called or, later and
 * from a timer thread, when the clip has had its time.
 */
package com.nokia.mid.sound;

import java.util.Timer;
import java.util.TimerTask;

public class Sound {
    public static final int SOUND_PLAYING = 0;
    public static final int SOUND_STOPPED = 1;

    private static final Timer TIMER = new Timer();

    private final int length;
    private SoundListener listener;
    private TimerTask ending;

    /** data: the tone data; its byte count sets how long the clip plays (10 ms a byte). */
    public Sound(byte[] data, int type) {
        length = data == null ? 0 : data.length;
    }

    public void setSoundListener(SoundListener listener) {
        this.listener = listener;
    }

    /**
     * Gain is ignored in this stub, unlike the Nokia API, where it sets the volume.
     */
    public void setGain(int gain) {
    }

    public synchronized void play(int loop) {
        stopQuietly();
        tell(SOUND_PLAYING);
        ending = new TimerTask() {
            public void run() {
                synchronized (Sound.this) {
                    if (ending != this) {
                        return;
                    }
                    ending = null;
                }
                tell(SOUND_STOPPED);
            }
        };
        TIMER.schedule(ending, 50L + 10L * length * Math.max(loop, 1));
    }

    public synchronized void stop() {
        if (stopQuietly()) {
            tell(SOUND_STOPPED);
        }
    }

    private boolean stopQuietly() {
        if (ending == null) {
            return false;
        }
        ending.cancel();
        ending = null;
        return true;
    }

    private void tell(int event) {
        if (listener != null) {
            listener.soundStateChanged(this, event);
        }
    }
}
