/*
 * Singleton for persistent settings. The constructor sets defaults: sound and vibration on, and
 * unlock entries 0, 4, 8 and 12 set to 1. load reads the options store or, when it is empty or
 * cannot be opened, writes the defaults through save; save updates existing records or, on an
 * empty store, adds them in order so they get ids 1 to 3. High scores live in a separate store as
 * ten pairs of records.
 */
package net.norvalix.boulderdash;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Holds options kept in record store "options": record 1 sound, 2 vibration, 3 the 16 unlock bytes.
 */
public final class Settings {
  private static Settings instance = new Settings();
  
  public boolean soundEnabled;
  public boolean vibrationEnabled;
  public byte[] unlockedLevels;
  
  private Settings() {
    soundEnabled = true;
    vibrationEnabled = true;
    unlockedLevels = new byte[16];
    
    for (int level = 0; level < 16; level++)
      unlockedLevels[level] = 0;
    
    unlockedLevels[0] = 1;
    unlockedLevels[4] = 1;
    unlockedLevels[8] = 1;
    unlockedLevels[12] = 1;
  }
  
  public static Settings getInstance() {
    return instance;
  }
  
  public void load() {
    RecordStore rs;
    try {
      rs = RecordStore.openRecordStore("options", true);
      // An empty store is filled with the current defaults.
      if (0 != rs.getNumRecords()) {
        try {
          soundEnabled = 0 != rs.getRecord(1)[0];
        }
        catch (Exception e) {
          // An unreadable record reads as off, not as the default.
          soundEnabled = false;
        }
        
        try {
          vibrationEnabled = 0 != rs.getRecord(2)[0];
        }
        catch (Exception e) {
          vibrationEnabled = false;
        }
        
        try {
          // On failure the array in memory stays; on success its length is whatever was stored.
          unlockedLevels = rs.getRecord(3);
        }
        catch (Exception e) {
        }
        
        rs.closeRecordStore();
      }
      else {
        rs.closeRecordStore();
        save();
      }
    }
    catch (RecordStoreException rse) {
      // Opening failed; save tries again and swallows its own errors.
      save();
    }
  }
  
  public void save() {
    RecordStore rs;
    try {
      rs = RecordStore.openRecordStore("options", true);
      byte[] data = new byte[1];
      // Any record present is taken to mean all three exist.
      if (0 != rs.getNumRecords()) {
        data[0] = (byte)(soundEnabled ? 1 : 0);
        rs.setRecord(1, data, 0, data.length);
        
        data[0] = (byte)(vibrationEnabled ? 1 : 0);
        rs.setRecord(2, data, 0, data.length);
        
        // Always writes 16 bytes, so the array must hold at least that many.
        rs.setRecord(3, unlockedLevels, 0, 16);
      }
      else {
        data[0] = (byte)(soundEnabled ? 1 : 0);
        rs.addRecord(data, 0, data.length);
        
        data[0] = (byte)(vibrationEnabled ? 1 : 0);
        rs.addRecord(data, 0, data.length);

        rs.addRecord(unlockedLevels, 0, 16);
      }
      rs.closeRecordStore();
    }
    catch (RecordStoreException rse) {
    }
  }
  
  /**
   * Fills the caller's arrays, which need ten slots; entry i comes from record 2i+1 for the name
   * and 2i+2 for the score as decimal text. An empty store leaves the arrays unchanged.
   */
  public void loadHiscores(String[] names, int[] scores) {
    RecordStore rs;
    try {
      rs = RecordStore.openRecordStore("hiscores", true);
      if (0 != rs.getNumRecords()) {
        for (int i = 0; i < 10; i++) {
          int n = i*2 + 1;
          byte[] stringData = rs.getRecord(n);
          names[i] = new String(stringData);
          byte[] valueData = rs.getRecord(n + 1);
          scores[i] = Integer.parseInt(new String(valueData));
        }
      }
      rs.closeRecordStore();
    }
    catch (RecordStoreException rse) {
    }
  }
  
  public void saveHiscores(String[] names, int[] scores) {
    RecordStore rs;
    try {
      rs = RecordStore.openRecordStore("hiscores", true);
      if (0 != rs.getNumRecords()) {
        for (int i = 0; i < 10; i++) {
          int n = i*2 + 1;
          byte[] stringData = names[i].getBytes();
          rs.setRecord(n, stringData, 0, stringData.length);
          // Scores are stored as text and parsed back by loadHiscores.
          byte[] valueData = String.valueOf(scores[i]).getBytes();
          rs.setRecord(n + 1, valueData, 0, valueData.length);
        }
      }
      else
      {
        for (int i = 0; i < 10; i++) {
          int n = i*2 + 1;
          // On a new store, adding in this order gives the same name and score ids that the update
          // branch writes.
          byte[] stringData = names[i].getBytes();
          rs.addRecord(stringData, 0, stringData.length);
          byte[] valueData = String.valueOf(scores[i]).getBytes();
          rs.addRecord(valueData, 0, valueData.length);
        }
      }
      rs.closeRecordStore();
    }
    catch (RecordStoreException rse) {
    }
  }
}
