/*
 * Keeps the options, sound, vibration and a 16-byte unlock table, in the "options" record store
 * and the high-score table in "hiscores", through the single instance from getInstance. load reads
 * the options and writes the defaults when the store is empty or cannot be opened; save writes
 * them back.
 */
package net.norvalix.boulderdash;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class Settings {

    //
    // singleton
    //
    private static Settings instance = new Settings();
    public boolean soundEnabled;
    public boolean vibrationEnabled;
    /**
     * Defaults to 1 at entries 0, 4, 8 and 12 and 0 elsewhere; save writes exactly 16 bytes of it.
     */
    public byte[] unlocked;

    private Settings() {
        soundEnabled = true;
        vibrationEnabled = false;
        unlocked = new byte[16];
        // initial
        for (int i = 0; i < 16; i++) {
            unlocked[i] = 0;
        }
        unlocked[0] = 1;
        unlocked[4] = 1;
        unlocked[8] = 1;
        unlocked[12] = 1;
    }

    public static Settings getInstance() {
        return instance;
    }

    public void load() {
        try {
            RecordStore rs = RecordStore.openRecordStore("options", true);
            // Record ids 1, 2 and 3 hold sound, vibration and the unlock table; each failed read
            // falls back on its own, sound and vibration to false and the table to its current
            // value.
            if (0 != rs.getNumRecords()) {
                try {
                    soundEnabled = (rs.getRecord(1)[0] != 0);
                } catch (Exception e) {
                    soundEnabled = false;
                }
                try {
                    vibrationEnabled = (rs.getRecord(2)[0] != 0);
                } catch (Exception e) {
                    vibrationEnabled = false;
                }
                try {
                    unlocked = rs.getRecord(3);
                } catch (Exception e) {
                }
                rs.closeRecordStore();
            } else {
                // The store is closed first so save can reopen it and add the defaults.
                rs.closeRecordStore();
                save();
            }
        } catch (RecordStoreException rsex) {
            save();
        }
    }

    public void save() {
        try {
            RecordStore rs = RecordStore.openRecordStore("options", true);
            byte[] record = new byte[1];
            // Existing records are overwritten in place; a new store gets them added in order,
            // which gives them the ids 1 to 3 that load reads.
            if (0 != rs.getNumRecords()) {
                record[0] = (byte) (soundEnabled ? 1 : 0);
                rs.setRecord(1, record, 0, record.length);
                record[0] = (byte) (vibrationEnabled ? 1 : 0);
                rs.setRecord(2, record, 0, record.length);
                rs.setRecord(3, unlocked, 0, 16);
            } else {
                record[0] = (byte) (soundEnabled ? 1 : 0);
                rs.addRecord(record, 0, record.length);
                record[0] = (byte) (vibrationEnabled ? 1 : 0);
                rs.addRecord(record, 0, record.length);
                rs.addRecord(unlocked, 0, 16);
            }
            rs.closeRecordStore();
        } catch (RecordStoreException rsex) {
        }
    }

    public void loadHighScores(String[] hiNames, int[] hiScores) {
        try {
            RecordStore rs = RecordStore.openRecordStore("hiscores", true);
            if (0 != rs.getNumRecords()) {
                byte[] record;
                int base;
                // The table is every slot but the last, which is the spare for a new score (10
                // entries in 001, 5 in 003).
                for (int i = 0; i < hiNames.length - 1; i++) {
                    // Slot i uses record 2i+1 for the name and 2i+2 for the score as decimal text,
                    // so slot 2 reads ids 5 and 6.
                    base = i * 2 + 1;
                    record = rs.getRecord(base);
                    hiNames[i] = new String(record);
                    record = rs.getRecord(base + 1);
                    hiScores[i] = Integer.parseInt(new String(record));
                }
            }
            // With an empty store nothing is read, so the arrays keep what the caller put in them.
            rs.closeRecordStore();
        } catch (RecordStoreException ex) {
        }
    }

    public void saveHighScores(String[] hiNames, int[] hiScores) {
        try {
            RecordStore rs = RecordStore.openRecordStore("hiscores", true);
            byte[] record;
            int base;
            if (0 != rs.getNumRecords()) {
                for (int i = 0; i < hiNames.length - 1; i++) {
                    base = i * 2 + 1;
                    // Names use the platform's default encoding, as new String(record) reads them
                    // back.
                    record = hiNames[i].getBytes();
                    rs.setRecord(base, record, 0, record.length);
                    record = String.valueOf(hiScores[i]).getBytes();
                    rs.setRecord(base + 1, record, 0, record.length);
                }
            } else {
                // A new store gets records in order, so addRecord assigns ids 1 to 2n to match
                // base.
                for (int i = 0; i < hiNames.length - 1; i++) {
                    base = i * 2 + 1;
                    record = hiNames[i].getBytes();
                    rs.addRecord(record, 0, record.length);
                    record = String.valueOf(hiScores[i]).getBytes();
                    rs.addRecord(record, 0, record.length);
                }
            }
            rs.closeRecordStore();
        } catch (RecordStoreException ex) {
        }
    }
}
