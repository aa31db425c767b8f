/*
 * Plays sound effects and fixed-pitch tones with the platform's Sound API, one sound at a time.
 * Game code queues an effect with queueEffect or queueSound, a later playQueued starts it, and
 * soundStateChanged forgets the current sound when it stops. Lower ids win: a request is kept only
 * when it beats both the queued and the playing id. A load or playback failure switches sound off
 * and saves that setting.
 */
package net.norvalix.boulderdash;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.sound.SoundListener;

import java.io.DataInputStream;
import java.io.InputStream;

public final class SoundManager implements SoundListener {

    //
    // singleton
    //
    private static SoundManager instance = new SoundManager();
    private Sound playing;  // currently playing sfx
    private int playingId;  // currently playing sfx id
    private int queuedId;   // queued sfx to play
    private int queuedLoops;    // queued sfx number of loops
    private Sound[] effects;    // sound effects
    private Sound[] tones;
    private Settings options;

    private SoundManager() {
        // 4096 means no sound
        playing = null;
        // 4096 is above every id, so with nothing queued or playing any loaded effect is accepted.
        playingId = 4096;
        queuedId = 4096;
        options = Settings.getInstance();
        // Slots with no loaded file stay null, and queueSound ignores them.
        effects = new Sound[14];
        effects[5] = loadSound("/sfx/amoeba.ott");
        effects[4] = loadSound("/sfx/enoughdiamonds.ott");
        effects[2] = loadSound("/sfx/lifelost.ott");
        effects[3] = loadSound("/sfx/cavecompleted.ott");
        effects[6] = loadSound("/sfx/magicwall.ott");
        effects[8] = loadSound("/sfx/diamond.ott");
        effects[9] = loadSound("/sfx/diamonddrop.ott");
        effects[10] = loadSound("/sfx/boulderdrop.ott");
        effects[7] = loadSound("/sfx/explosion.ott");
        int i;
        tones = new Sound[10];
        try {
            for (i = 0; i < 10; i++) {
                // Ten 300 ms tones whose pitch falls with the index, from 818 for index 0 to 503
                // for index 9.
                tones[i] = new Sound(468 + (10 - i) * 35, 300L);
                tones[i].setSoundListener(this);
            }
        } catch (Exception e) {
            disable();
        }
    }

    public static SoundManager getInstance() {
        return instance;
    }

    private Sound loadSound(String resource) {
        Sound so = null;
        try {
            int size;
            InputStream is = getClass().getResourceAsStream(resource);
            // read header (ott filesize, short encoding)
            int b1 = is.read();
            int b2 = is.read();
            // Two-byte little-endian length read as a signed short; bytes 0x34 and 0x01 give 308.
            size = (short) (b1 | ((b2 & 0xff) << 8));
            // read ott data
            byte[] rawData = new byte[size];
            new DataInputStream(is).readFully(rawData, 0, size);
            // create sound
            so = new Sound(rawData, Sound.FORMAT_TONE);
            so.init(rawData, Sound.FORMAT_TONE);
            so.setSoundListener(this);
            so.setGain(255);
            is.close();
        } catch (Exception e) {
            // A failed load leaves this slot null and saves sound as off.
            disable();
        }
        return so;
    }

    public void disable() {
        options.soundEnabled = false;
        options.save();
        stopCurrent();
    }

    //
    // stops current sound
    //
    private synchronized void stopCurrent() {
        if (null != playing) {
            playing.stop();
            playing = null;
            playingId = 4096;
        }
    }

    public void playTone(int id) {
        try {
            stopCurrent();
            playing = tones[id];
            // Id 0 as the playing id blocks every effect from being queued until this tone stops.
            playingId = 0;
            tones[id].play(1);
        } catch (Exception e) {
        }
    }

    //
    // queues a sound effect
    //
    public void queueEffect(int id) {
        queueSound(id, 1);
    }

    //
    // queues a sound effect with the given number of loops
    //
    public void queueSound(int id, int loop) {
        if (!options.soundEnabled) {
            return;
        }
        if (null == effects[id]) {
            return;
        }
        // Ids 8, 9 and 10 may replace an equal id, others need a strictly lower one; with 7
        // playing, queueing 8 is dropped, and with 8 queued, queueing 5 replaces it.
        switch (id) {
            case 10:
            case 8:
            case 9:
                if ((id > this.queuedId) || (id > playingId)) {
                    return;
                }
                break;
            default:
                if ((id >= queuedId) || (id >= playingId)) {
                    return;
                }
                break;
        }
        queuedId = id;
        queuedLoops = loop;
    }

    //
    // plays any pending queued sound
    //
    public synchronized void playQueued() {
        if (!options.soundEnabled) {
            return;
        }
        if (4096 == queuedId) {
            return;
        }
        if (null != playing) {
            stopCurrent();
        }
        playing = effects[queuedId];
        playingId = queuedId;
        queuedId = 4096;
        try {
            playing.play(queuedLoops);
        } catch (IllegalStateException e) {
            disable();
        }
    }

    //
    // forgets the current sound once it has stopped
    //
    public synchronized void soundStateChanged(Sound sound,
            int event) {
        // Matching the sound keeps a late stop event from a replaced sound from clearing the newer
        // one.
        if ((sound == playing) && (Sound.SOUND_STOPPED == event)) {
            playing = null;
            playingId = 4096;
        }
    }
}
