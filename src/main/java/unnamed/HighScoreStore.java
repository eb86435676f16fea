/*
 * Keeps the player profiles and the loaded profile's progress in static fields and persists them
 * in MIDP record stores. The store "ff2data" holds the name list, the loaded index and the
 * language, sound and unlock settings; each profile has its own store, named in storeNames,
 * holding score, credits, upgrade steps, node states, awards, counters and hint flags in record 1;
 * a further store per profile, "<name>save", holds an opaque byte array. storeIndex is the profile
 * whose state is loaded and selectedIndex the one the menu shows; commit and deleteProfile save
 * the loaded state before loading another. As a menu, child 1 shows the selected name, child 2 is
 * disabled at five names and child 3 while only one remains.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class HighScoreStore extends GameScreen3 implements GameData {
    
    /**
     * Count byte read back by load; save writes names.size() instead, so the list length decides
     * what is stored.
     */
    private int entryCount;
    
    /**
     * Profile whose state sits in the static fields and which saveProfile, readSaveData and
     * writeSaveData use.
     */
    private int storeIndex;
    
    public static boolean unlocked;
    
    public static boolean soundOn;
    
    /**
     * Vertical centre of the two arrows drawn by paint, given by setDrawY.
     */
    private int drawY;
    
    public static int languageChoice;
    
    /**
     * Display names shared across instances and read through getNames; storeNames holds the
     * matching store name at the same index, so the two lists must change together.
     */
    private static Vector names;
    
    private Vector storeNames;
    
    public static int score;
    
    public static int credits;
    
    /**
     * Eleven pairs; initialize fills index 0 with a starting step and index 1 with a last step per
     * entry.
     */
    public static int[][] upgradeSteps;
    
    /**
     * Any value above 1 marks progress for the noProgress check in loadStore.
     */
    public static byte[] nodeStates;
    
    public static boolean[] awardFlags;
    
    public static boolean[] hintsShown;
    
    public static short currentNode;
    
    public static int storedShots;
    
    public static boolean alertShown = false;
    
    private static int levelsWithoutAlert;
    
    public static boolean animalHeld = false;
    
    private static int levelsWithoutHold;
    
    /**
     * True after initialize, and after loadStore when no node state exceeds 1.
     */
    public static boolean noProgress = false;
    
    /**
     * Static menu selection, kept in range by the key handlers and by deleteProfile.
     */
    private static int selectedIndex = 0;
    
    public static Vector getNames() {
        return names;
    }
    
    public static String getSelectedName() {
        return (String) names.elementAt(selectedIndex);
    }
    
    public HighScoreStore(Host host) {
        // The array sizes here must match the fixed counts of 11, 50 and 15 that saveProfile and
        // loadStore loop over; names is replaced, so building a second instance drops the loaded
        // list.
        super(10, host);
        names = new Vector();
        this.storeNames = new Vector();
        upgradeSteps = new int[11][2];
        nodeStates = new byte[50];
        awardFlags = new boolean[15];
        hintsShown = new boolean[28];
        languageChoice = -1;
    }
    
    /**
     * Each call without alertShown counts one level without an alert, and from the tenth such call
     * on, every call unlocks award 5. A set alertShown is consumed and restarts the count. Whenever
     * animalHeld is clear, the call unlocks award 10 and returns.
     */
    public static void updateCounters() {
        if (!alertShown) {
            levelsWithoutAlert++;
            if (levelsWithoutAlert >= 10) {
                Effects.unlockAward(5);
            }
        } else {
            levelsWithoutAlert = 0;
            alertShown = false;
        }
        if (!animalHeld) {
            levelsWithoutHold++;
            if (levelsWithoutHold >= 1) {
                Effects.unlockAward(10);
                return;
            }
            animalHeld = false;
            levelsWithoutHold = 0;
        }
    }
    
    /**
     * Writes the profile list first, then the loaded game state into the store of profile
     * storeIndex. The field order here must match loadStore exactly. With 28 hintsShown flags the
     * record is 4+4+88+50+15+2+1+1+1+1+28 = 195 bytes.
     */
    public final void saveProfile() {
        this.save();
        // The list is written even when no profile is loaded; only the per-profile record is
        // skipped then.
        if (this.storeIndex < 0 || this.storeIndex >= names.size()) return;
        boolean opened = false;
        RecordStore recordStore = null;
        try {
            // Created if missing, so a profile's first save builds its store.
            recordStore = RecordStore.openRecordStore((String) this.storeNames.elementAt(this.storeIndex), true);
            opened = true;
        } catch (RecordStoreException e) {
            // do nothing
        }
        if (!opened || recordStore == null) return;
        try {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            dataOutputStream.writeInt(score);
            dataOutputStream.writeInt(credits);
            for (int i = 0; i < 11; i++) {
                dataOutputStream.writeInt(upgradeSteps[i][0]);
                dataOutputStream.writeInt(upgradeSteps[i][1]);
            }
            for (int i = 0; i < 50; i++) dataOutputStream.writeByte(nodeStates[i]);
            for (int i = 0; i < 15; i++) dataOutputStream.writeBoolean(awardFlags[i]);
            dataOutputStream.writeShort(currentNode);
            dataOutputStream.writeBoolean(alertShown);
            dataOutputStream.writeByte(levelsWithoutAlert);
            dataOutputStream.writeBoolean(animalHeld);
            dataOutputStream.writeByte(levelsWithoutHold);
            for (int i = 0; i < hintsShown.length; i++) dataOutputStream.writeBoolean(hintsShown[i]);
            byte[] bytes = byteArrayOutputStream.toByteArray();
            // Record 1 is the only record used; the first save adds it and later saves overwrite
            // it.
            if (recordStore.getNumRecords() == 0) recordStore.addRecord(bytes, 0, bytes.length);
            else recordStore.setRecord(1, bytes, 0, bytes.length);
        } catch (Exception e) {
            // do nothing
        } finally {
            try {
                if (recordStore != null) recordStore.closeRecordStore();
            } catch (Exception closeError) {
            }
        }
    }
    
    /**
     * With stateOnly false, reads the profile list from "ff2data". With stateOnly true, the list is not read and
     * only the game state of profile storeIndex is loaded. If "ff2data" does not exist yet,
     * settings are reset and an empty list is written.
     */
    public final void load(boolean stateOnly) {
        DataInputStream dataInputStream = null;
        RecordStore recordStore = null;
        try {
            // Opened without create, so a missing store throws and the catch writes a fresh list
            // with reset settings; recordStore then stays null and nothing is read.
            recordStore = RecordStore.openRecordStore("ff2data", false);
        } catch (RecordStoreException e) {
            resetSettings();
            this.save();
        }
        if (recordStore != null && !stateOnly) {
            try {
                dataInputStream = new DataInputStream(new ByteArrayInputStream(recordStore.getRecord(1)));
                // Read as signed bytes, so counts and indices above 127 would come back negative.
                this.entryCount = dataInputStream.readByte();
                this.storeIndex = dataInputStream.readByte();
                // The menu starts on the profile that was loaded last.
                selectedIndex = storeIndex;
                for (int i = 0; i < this.entryCount; i++) {
                    names.addElement(dataInputStream.readUTF());
                    this.storeNames.addElement(dataInputStream.readUTF());
                }
                // languageChoice is -1 until chosen; written as one byte, it reads back as -1.
                languageChoice = dataInputStream.readByte();
                soundOn = dataInputStream.readBoolean();
                unlocked = dataInputStream.readBoolean();
            } catch (Exception e) {
                // A short or unreadable record resets only the settings; names already read stay
                // in the list.
                resetSettings();
            } finally {
                try {
                    if (dataInputStream != null) dataInputStream.close();
                    if (recordStore != null) recordStore.closeRecordStore();
                } catch (Exception closeError) {
                }
            }
            
        } else if (recordStore != null) {
            try {
                recordStore.closeRecordStore();
            } catch (Exception e) {
            }
        }
        // With stateOnly, storeIndex must already be set by an earlier load(false), so load(false)
        // has to come first.
        if (stateOnly) this.loadStore(storeIndex);
    }
    
    private static void resetSettings() {
        // Only settings change; the name lists and storeIndex are left as they are.
        languageChoice = -1;
        selectedIndex = 0;
        soundOn = false;
        unlocked = false;
    }
    
    /**
     * Layout of "ff2data": count byte, current index byte, then a display name and store name per
     * profile, then languageChoice, soundOn and unlocked. load reads it back in this order.
     */
    private void save() {
        boolean opened = false;
        RecordStore recordStore = null;
        try {
            recordStore = RecordStore.openRecordStore("ff2data", true);
            opened = true;
        } catch (RecordStoreException e) {
        }
        if (opened && recordStore != null) {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            try {
                // Size and index go out as single bytes; the menu keeps the list at five names or
                // fewer.
                dataOutputStream.writeByte((byte)names.size());
                dataOutputStream.writeByte((byte)storeIndex);
                for (int i = 0; i < names.size(); i++) {
                    dataOutputStream.writeUTF((String)names.elementAt(i));
                    dataOutputStream.writeUTF((String)this.storeNames.elementAt(i));
                }
                dataOutputStream.writeByte(languageChoice);
                dataOutputStream.writeBoolean(soundOn);
                dataOutputStream.writeBoolean(unlocked);
                byte[] bytes = byteArrayOutputStream.toByteArray();
                if (recordStore.getNumRecords() == 0) recordStore.addRecord(bytes, 0, bytes.length);
                else recordStore.setRecord(1, bytes, 0, bytes.length);
            } catch (Exception e) {
                
            } finally {
                try {
                    if (recordStore != null) recordStore.closeRecordStore();
                } catch (Exception closeError) {
                
                }
            }
        }
    }
    
    /**
     * Resets the game state to a new game. createDefault is true only when no profile exists; it then also
     * creates a default profile named by string 283, with store name "<name>store".
     */
    private void initialize(boolean createDefault) {
        if (createDefault) {
            // Unlike addName, spaces in this name are kept in the store name.
            String defaultName = GameScreen2.getString(283);
            names.addElement(defaultName);
            this.storeNames.addElement(defaultName + "store");
        }
        score = 0;
        credits = 0;
        for (int i = 0; i < upgradeSteps.length; i++) {
            // The first six entries start at step -1 and take their last step from workshopPrices.
            // Entries 6 to 10 start at step 1 and take theirs from spawnRules[0].
            upgradeSteps[i][0] = i < 6 ? -1 : 1;
            upgradeSteps[i][1] = i < 6 ? workshopPrices[i].length - 2 : spawnRules[0].length - 1;
        }
        for (int i = 0; i < nodeStates.length; i++) nodeStates[i] = -1;
        for (int i = 0; i < awardFlags.length; i++) awardFlags[i] = false;
        for (int i = 0; i < hintsShown.length; i++) hintsShown[i] = false;
        // Every node starts at -1 except node 0, which starts at 1.
        nodeStates[0] = 1;
        currentNode = -1;
        alertShown = false;
        levelsWithoutAlert = 0;
        animalHeld = false;
        levelsWithoutHold = 0;
        noProgress = true;
    }
    
    /**
     * Loads the game state of profile index into the static fields. If the store or its record 1 is
     * missing, falls back to a new game instead.
     */
    private void loadStore(int index) {
        if (index < 0 || index > names.size()) return;
        boolean hasRecord = false;
        noProgress = true;
        RecordStore recordStore = null;
        DataInputStream dataInputStream = null;
        // With no profiles, no store is opened and the fallback below creates the default profile.
        if (names.size() != 0) {
            try {
                recordStore = RecordStore.openRecordStore((String)this.storeNames.elementAt(index), false);
                hasRecord = true;
            } catch (RecordStoreException re) {
            }
            // hasRecord is cleared again so that a store without record 1 also takes the fallback. With a
            // null store, getRecord throws, and that lands here too.
            try {
                hasRecord = false;
                dataInputStream = new DataInputStream(new ByteArrayInputStream(recordStore.getRecord(1)));
                hasRecord = true;
            } catch (Exception e) {
            }
        }
        if (!hasRecord || recordStore == null) {
            try {
                if (recordStore != null) recordStore.closeRecordStore();
            } catch (RecordStoreException re) {
            }
            // The default profile is created only when the list is empty; otherwise a profile
            // without a saved record starts as a new game under its existing name.
            this.initialize(names.size() == 0);
            return;
        }
        // Fields are read in saveProfile's order; a short record stops the reads in the catch and
        // leaves the unread fields with their previous values.
        try {
            score = dataInputStream.readInt();
            credits = dataInputStream.readInt();
            for (int i = 0; i < 11; i++) {
                upgradeSteps[i][0] = dataInputStream.readInt();
                upgradeSteps[i][1] = dataInputStream.readInt();
            }
            for (int i = 0; i < 50; i++) {
                nodeStates[i] = dataInputStream.readByte();
                // noProgress stays true only while every node state is -1, 0 or 1.
                if (nodeStates[i] > 1) noProgress = false;
            }
            for (int i = 0; i < 15; i++) awardFlags[i] = dataInputStream.readBoolean();
            currentNode = dataInputStream.readShort();
            alertShown = dataInputStream.readBoolean();
            levelsWithoutAlert = dataInputStream.readByte();
            animalHeld = dataInputStream.readBoolean();
            levelsWithoutHold = dataInputStream.readByte();
            for (int i = 0; i < hintsShown.length; i++) hintsShown[i] = dataInputStream.readBoolean();
        } catch (Exception e) {
        } finally {
            try {
                if (recordStore != null) recordStore.closeRecordStore();
            } catch (RecordStoreException closeError) {
            }
        }
    }
    
    public final void deleteProfile() {
        if (selectedIndex < 0 || selectedIndex >= names.size()) return;
        // The loaded profile is saved before loadStore below overwrites the static state.
        if (selectedIndex != this.storeIndex) this.saveProfile();
        try {
            // This must run before the name is removed, because deleteSaveData looks the name up at
            // selectedIndex.
            deleteSaveData();
            names.removeElementAt(selectedIndex);
            // The store name is taken after the display name is removed but before its own
            // removal, at the same index, since both lists are parallel.
            String storeName = (String)this.storeNames.elementAt(selectedIndex);
            this.storeNames.removeElementAt(selectedIndex);
            noProgress = false;
            RecordStore recordStore = null;
            // Record 1 is deleted before the store itself is removed.
            recordStore = RecordStore.openRecordStore(storeName, false);
            recordStore.deleteRecord(1);
            recordStore.closeRecordStore();
            RecordStore.deleteRecordStore(storeName);
        } catch (Exception e) {
            // do nothing
        }
        // Selection moves to the previous profile or stays at 0: deleting index 2 of three names
        // selects 1, while deleting index 0 selects the profile that moved into slot 0.
        int newIndex = selectedIndex;
        if (selectedIndex > 0) newIndex = selectedIndex - 1;
        selectedIndex = newIndex;
        storeIndex = newIndex;
        // If the last profile was deleted, names is empty and loadStore recreates the default
        // profile, so the label read below finds index 0.
        loadStore(selectedIndex);
        ((MenuItem)this.getChild(1)).setLabel((String)names.elementAt(selectedIndex));
        if (names.size() == 1) {
            ((MenuItem)this.getChild(3)).setEnabled(false);
            this.focus(4);
        }
        // Dropping below five names lets child 2 be used again.
        if (names.size() < 5) ((MenuItem)this.getChild(2)).setEnabled(true);
    }
    
    public static void deleteSaveData() {
        try {
            // Keyed by selectedIndex, not storeIndex; a missing store throws and is ignored.
            RecordStore.deleteRecordStore((String)names.elementAt(selectedIndex) + "save");
        } catch (Exception e) {
            // do nothing
        }
    }
    
    /**
     * Returns null when the profile's "save" store or its record 1 does not exist; it reads for
     * the loaded profile storeIndex, not the menu selection.
     */
    public final byte[] readSaveData() {
        RecordStore recordStore = null;
        byte[] bytes = null;
        try {
            recordStore = RecordStore.openRecordStore((String)names.elementAt(this.storeIndex) + "save", false);
            if (recordStore != null) {
                try {
                    bytes = recordStore.getRecord(1);
                } catch (Exception e) {
                }
            }
        } catch (RecordStoreException re) {
        } finally {
            try {
                if (recordStore != null) recordStore.closeRecordStore();
            } catch (Exception closeError) {
            }
        }
        return bytes;
    }
    
    public final void writeSaveData(byte[] bytes) {
        RecordStore recordStore = null;
        try {
            // Created if missing; the first write adds record 1 and later writes overwrite it.
            recordStore = RecordStore.openRecordStore((String)names.elementAt(this.storeIndex) + "save", true);
            if (recordStore != null) {
                try {
                    if (recordStore.getNumRecords() == 0) recordStore.addRecord(bytes, 0, bytes.length);
                    else recordStore.setRecord(1, bytes, 0, bytes.length);
                } catch (Exception e) {
                }
            }
        } catch (RecordStoreException re) {
        } finally {
            try {
                if (recordStore != null) recordStore.closeRecordStore();
            } catch (Exception closeError) {
            }
            
        }
    }
    
    public final void paint(Graphics graphics) {
        super.paint(graphics);
        
        // The text sits below two font lines: with a line height of 10 it is drawn at y 8 + 20 +
        // 16 = 44.
        int rowHeight = 2 * BitmapFont.getInstance(-1).getHeight(0);
        BitmapFont.getInstance(-1).drawText(
                graphics,
                0,
                GameScreen2.getString(32),
                88,
                8 + rowHeight + 16,
                0
        );
        Image leftArrow = (Image) ResourceCache.cachedItems.elementAt(ResourceCache.findCacheIndex(1, 65536));
        Image rightArrow = (Image) ResourceCache.cachedItems.elementAt(ResourceCache.findCacheIndex(1, 196608));
        // Each arrow shows only when there is a name in that direction; both are centred on drawY.
        if (selectedIndex > 0) {
            graphics.drawImage(leftArrow, 8 + leftArrow.getWidth(), this.drawY - leftArrow.getHeight() / 2, 0);
        }
        if (selectedIndex < names.size() - 1) {
            graphics.drawImage(rightArrow, 168 - 2 * rightArrow.getWidth(), this.drawY - rightArrow.getHeight() / 2, 0);
        }
    }
    
    public final void setDrawY(int drawY) {
        this.drawY = drawY;
    }
    
    public final void addName(String name) {
        names.addElement(name);
        // Spaces become underscores in the store name only; the display name keeps them.
        String storeName = name.replace(' ', '_');
        this.storeNames.addElement(storeName + "store");
        // Saves the outgoing profile under the old storeIndex, together with the list that now
        // includes the new name, before storeIndex moves.
        this.saveProfile();
        // indexOf returns the first equal name, so a duplicate name points to the earlier entry.
        this.storeIndex = names.indexOf(name);
        selectedIndex = this.storeIndex;
        // The new profile starts as a new game; its store is written on the next saveProfile.
        this.initialize(false);
        ((MenuItem)this.getChild(1)).setLabel((String)names.elementAt(selectedIndex));
        if (names.size() > 1) {
            ((MenuItem)this.getChild(3)).setEnabled(true);
        }
        // At five names child 2 is disabled and focus moves to child 4.
        if (names.size() == 5) {
            ((MenuItem)this.getChild(2)).setEnabled(false);
            focus(4);
        }
    }

    public final void commit() {
        // saveProfile writes under storeIndex, so it must run before storeIndex changes.
        if (selectedIndex != this.storeIndex) this.saveProfile();
        this.loadStore(selectedIndex);
        this.storeIndex = selectedIndex;
    }

    public final boolean handleKey(int key) {
        boolean handled = false;
        // An overlay takes every key.
        if (overlay != null) {
            handled = overlay.handleKey(key);
        } else {
            // Only keys 4 and 5 reach the base class for focus movement; keys 2 and 3 are handled
            // here only on child 1, where they step through names without wrapping.
            if (key == 4 || key == 5) handled = super.handleKey(key);
            if (focusIndex == 1) {
                // Previous name
                if (key == 2) {
                    if (selectedIndex > 0) {
                        --selectedIndex;
                        ((MenuItem)this.getChild(1)).setLabel((String)names.elementAt(selectedIndex));
                    }
                    handled = true;
                }
                // Next name
                if (key == 3) {
                    if (selectedIndex < names.size() - 1) {
                        ++selectedIndex;
                        ((MenuItem)this.getChild(1)).setLabel((String)names.elementAt(selectedIndex));
                    }
                    handled = true;
                }
            }
        }
        return handled;
    }

    public final boolean handleAction(int action) {
        boolean handled = false;
        if (overlay != null) {
            handled = overlay.handleAction(action);
        } else {
            // Only action 6 is passed on, and it counts as handled even if no child was activated.
            if (action == 6) {
                super.handleAction(action);
                handled = true;
            }
        }
        return handled;
    }

    public final void reset() {
        super.reset();
        // Both children are re-enabled first, then disabled again by the current name count.
        this.getChild(2).setEnabled(true);
        this.getChild(3).setEnabled(true);
        ((MenuItem)this.getChild(1)).setLabel((String)names.elementAt(selectedIndex));
        if (names.size() == 1) ((MenuItem)this.getChild(3)).setEnabled(false);
        if (names.size() == 5) ((MenuItem)this.getChild(2)).setEnabled(false);
    }
    
}
