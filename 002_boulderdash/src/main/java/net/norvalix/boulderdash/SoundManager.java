/*
 * Singleton player for effects and tones where one Sound plays at a time and a lower effect id
 * wins. Callers queue an effect with queue or setPending, which only records it, and later call
 * playPending to start it; soundStateChanged frees the slot when the current sound stops. The
 * value 0x1000, above every effect index, marks both no sound playing and no effect pending.
 */
package net.norvalix.boulderdash;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.sound.SoundListener;

import java.io.DataInputStream;
import java.io.InputStream;

public final class SoundManager implements SoundListener {
  private static SoundManager instance = new SoundManager();

  private Sound currentSound;
  /**
   * Id of the sound playing: 0 for a tone, an effect index, or 0x1000 when idle.
   */
  private int playingId;
  private int pendingId;
  private int pendingLoops;
  
  private Settings settings;
  
  private Sound[] effects;
  private Sound[] tones;
  
  private SoundManager() {
    currentSound = null;
    playingId = 0x1000;
    pendingId = 0x1000;
    settings = Settings.getInstance();
    
    // Effects sit at fixed indices; unset slots stay null and setPending ignores them.
    effects = new Sound[14];
    effects[5] = loadOtt("/sfx/amoeba.ott");
    effects[4] = loadOtt("/sfx/enoughdiamonds.ott");
    effects[2] = loadOtt("/sfx/lifelost.ott");
    effects[3] = loadOtt("/sfx/cavecompleted.ott");
    effects[6] = loadOtt("/sfx/magicwall.ott");
    effects[8] = loadOtt("/sfx/diamond.ott");
    effects[9] = loadOtt("/sfx/diamonddrop.ott");
    effects[10] = loadWav("/sfx/boulderdrop.wav");
    effects[7] = loadWav("/sfx/explosion.wav");
    effects[13] = loadWav("/sfx/push.wav");
    
    tones = new Sound[10];
    try {
      // Each of the ten slots gets its own Sound built from the same file.
      for (int i = 0; i < tones.length; i++) {
        tones[i] = loadOtt("/sfx/diamond.ott");
      }
    }
    catch (Exception e) {
      // Turns sound off and saves that setting.
      shutdown();
    }
  }
  
  public static SoundManager getInstance() {
    return instance;
  }
  
  private Sound loadOtt(String filename) {
    Sound s = null;
    try {
      DataInputStream stream = new DataInputStream(getClass().getResourceAsStream(filename));
      // The first two bytes give the data length, low byte first, e.g. 0x34 then 0x02 gives 564.
      short size = (short)((stream.readByte() & 0xff) | stream.readByte()<<8);
      byte[] data = new byte[size];
      stream.readFully(data, 0, size);
      stream.close();
      s = new Sound(data, Sound.FORMAT_TONE);
      s.setSoundListener(this);
      
      // Busy-waits while the sound is still uninitialised, so the sound is ready before it is used.
      while (Sound.SOUND_UNINITIALIZED == s.getState()) {
        Thread.yield();
      }
    }
    catch (Exception e) {
    }
    
    return s;
  }
  
  private Sound loadWav(String filename) {
    Sound s = null;
    try {
      int size = 0;
      InputStream stream = getClass().getResourceAsStream(filename);
      // Reads the resource twice, once to count its bytes and once to fill an array of that size.
      while (-1 != stream.read()) {
        size++;
      }
      stream.close();

      byte[] data = new byte[size];
      stream = getClass().getResourceAsStream(filename);
      for (int i = 0; i < size; i++) {
        data[i] = (byte)stream.read();
      }
      stream.close();
      s = new Sound(data, Sound.FORMAT_WAV);
      s.setSoundListener(this);

      while (Sound.SOUND_UNINITIALIZED == s.getState()) {
        Thread.yield();
      }
    }
    catch (Exception e) {
      e.printStackTrace();
      s = null;
    }
    
    return s;
  }
  
  public void shutdown() {
    settings.soundEnabled = false;
    settings.save();
    stopCurrent();
  }
  
  private synchronized void stopCurrent() {
    if (null != currentSound) {
      currentSound.stop();
      currentSound = null;
      playingId = 0x1000;
    }
  }
  
  public void playTone(int sfx) {
    try {
      // An index outside tones throws, and the catch drops the call without playing.
      stopCurrent();
      currentSound = tones[sfx];
      // Priority 0 beats every effect, so no queued effect can start until this tone is reported
      // stopped.
      playingId = 0;
      tones[sfx].play(1);
    }
    catch (Exception e) {
    }
  }
  
  public void queue(int sfx) {
    setPending(sfx, 1);
  }
  
  /**
   * A later call that passes the checks replaces the pending effect even with a higher id, e.g.
   * pending 3 then queue 5 while idle leaves 5.
   */
  public void setPending(int sfx, int loops) {
    if (!settings.soundEnabled)
      return;
    
    if (null == effects[sfx])
      return;
    
    // a higher id never interrupts the sound that is playing
    if (sfx > playingId)
      return;
    
    pendingId = sfx;
    pendingLoops = loops;
  }
  
  /**
   * Checks priority again, since another sound may have started after setPending.
   */
  public synchronized void playPending() {
    if (!settings.soundEnabled)
      return;
    
    if (0x1000 == pendingId)
      return;
    
    if (pendingId > playingId)
      return;
    
    stopCurrent();
    currentSound = effects[pendingId];
    playingId = pendingId;
    // Cleared before play, so a failed play is not retried.
    pendingId = 0x1000;
    
    try {
      currentSound.play(pendingLoops);
    }
    catch (Exception e) {
    }
  }

  /**
   * Every loaded Sound reports here, since each registers this listener.
   */
  public synchronized void soundStateChanged(Sound s, int state) {
    // The current sound having stopped frees the slot so lower-priority effects can play again.
    if (s == currentSound && Sound.SOUND_STOPPED == state) {
      currentSound = null;
      playingId = 0x1000;
    }
  }
}
