/*
 * Stand-in for the Nokia UI API's Sound, which no registry serves. The host has no tone
 * player, so nothing is heard: a sound keeps the states its callers wait on (uninitialised
 * until it has data, then stopped; playing while it plays) and a play ends after the tone's
 * length, or at once for tone data, telling the listener that it stopped.
 */
package com.nokia.mid.sound;

public class Sound {

    public static final int SOUND_PLAYING = 0;
    public static final int SOUND_STOPPED = 1;
    public static final int SOUND_UNINITIALIZED = 3;
    public static final int FORMAT_TONE = 1;
    public static final int FORMAT_WAV = 5;

    private int state = SOUND_UNINITIALIZED;
    private long duration;
    private SoundListener listener;

    public Sound(byte[] data, int type) {
        init(data, type);
    }

    public Sound(int freq, long duration) {
        this.duration = duration;
        state = SOUND_STOPPED;
    }

    public void init(byte[] data, int type) {
        if (data == null) {
            throw new NullPointerException();
        }
        if (type != FORMAT_TONE && type != FORMAT_WAV) {
            throw new IllegalArgumentException();
        }
        duration = 0;
        state = SOUND_STOPPED;
    }

    public void setGain(int gain) {
    }

    public int getState() {
        return state;
    }

    public void setSoundListener(SoundListener listener) {
        this.listener = listener;
    }

    public void play(int loop) {
        if (state == SOUND_UNINITIALIZED) {
            throw new IllegalStateException();
        }
        state = SOUND_PLAYING;
        if (duration <= 0) {
            changeState(SOUND_STOPPED);
            return;
        }
        new Thread() {
            public void run() {
                try {
                    Thread.sleep(duration);
                } catch (InterruptedException e) {
                }
                if (state == SOUND_PLAYING) {
                    changeState(SOUND_STOPPED);
                }
            }
        }.start();
    }

    public void stop() {
        if (state == SOUND_PLAYING) {
            changeState(SOUND_STOPPED);
        }
    }

    private void changeState(int newState) {
        state = newState;
        if (listener != null) {
            listener.soundStateChanged(this, newState);
        }
    }
}
