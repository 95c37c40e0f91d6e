import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable {
    private int[] frameDelays = new int[]{12};
    private int[] frameCounts = new int[]{12};
    private boolean loading = false;
    private int mapId = 0;
    private int dropY;
    static int cachedX = -1;
    static boolean dirLeft = false;
    public static Font font;
    private boolean finished;
    private int[] bonusSlots;
    private static Player bgmPlayer;
    private static int currentBgm = -1;
    private VolumeControl volumeControl;
    private int volume;
    private boolean skipTableA;
    private boolean keyboardEnabled;
    RoleManager engine;
    private boolean[][] eventFlags;
    private int chapter;

    /**
     * Music state machine. While loading is true, musicId 111 stops the track and 0, 1 or 2 start
     * menu, game or battle music. Asking for the id already playing only reapplies the volume.
     * When loading is false, the player is always torn down and the id is ignored.
     */
    private void updateMusic(int musicId) {
        // Cleared on every call, so the control is fetched again from whatever player is current
        // instead of a closed one.
        this.volumeControl = null;
        if (this.loading) {
            try {
                // 111 stops the current music
                if (musicId == 111 && bgmPlayer != null) {
                    // 400 and 300 are the MMAPI STARTED and PREFETCHED states. A started player is
                    // stopped and closed. A player still prefetched is deallocated to free the
                    // audio device.
                    if (bgmPlayer.getState() == 400) {
                        bgmPlayer.stop();
                        bgmPlayer.close();
                    }
                    if (bgmPlayer.getState() == 300) {
                        bgmPlayer.deallocate();
                    }
                    currentBgm = -1;
                    return;
                }
                if (bgmPlayer != null) {
                    if (this.volumeControl == null) {
                        this.volumeControl = (VolumeControl)((Controllable)bgmPlayer).getControl("VolumeControl");
                    }
                    if (this.volumeControl != null) {
                        this.volumeControl.setLevel(this.volume);
                    }
                }
            }
            catch (Exception e) {
                ResourceLoader.log(new StringBuffer("播放初始化音乐出错").append(e).toString());
                e.printStackTrace();
            }
            // Placed after the volume update so that repeating a request still applies a changed
            // volume without restarting the track.
            if (currentBgm == musicId) {
                return;
            }
            try {
                // Tear down the old player before creating a new one. Devices often allow only one
                // MIDI player at a time.
                if (bgmPlayer != null && currentBgm != -1) {
                    if (bgmPlayer.getState() == 400) {
                        bgmPlayer.stop();
                        bgmPlayer.close();
                    }
                    if (bgmPlayer.getState() == 300) {
                        bgmPlayer.deallocate();
                        bgmPlayer.close();
                    }
                }
                switch (musicId) {
                    case 0: {
                        bgmPlayer = Manager.createPlayer(this.getClass().getResourceAsStream("/music/menu.mid"), "audio/midi");
                        break;
                    }
                    case 1: {
                        // For id 1 the track depends on the current chapter.
                        if (GameCanvas.isCartoonChapter(this.chapter)) {
                            bgmPlayer = Manager.createPlayer(this.getClass().getResourceAsStream("/music/cartoonm.midd"), "audio/midi");
                            break;
                        }
                        bgmPlayer = Manager.createPlayer(this.getClass().getResourceAsStream("/music/game.mid"), "audio/midi");
                        break;
                    }
                    case 2: {
                        bgmPlayer = Manager.createPlayer(this.getClass().getResourceAsStream("/music/battle.mid"), "audio/midi");
                        break;
                    }
                }
                // For an id other than 0, 1 or 2 no player is created, so the previous player
                // object is kept and restarted here.
                if (bgmPlayer != null) {
                    bgmPlayer.realize();
                    bgmPlayer.prefetch();
                    // A loop count of -1 repeats the track until it is stopped.
                    bgmPlayer.setLoopCount(-1);
                    bgmPlayer.start();
                }
                currentBgm = musicId;
            }
            catch (Exception e) {
                ResourceLoader.log(new StringBuffer("播放加载音乐出错").append(e).toString());
                e.printStackTrace();
                // Resetting to -1 makes the next request with the same id try again instead of
                // being treated as already playing.
                currentBgm = -1;
            }
        } else {
            try {
                if (bgmPlayer == null) {
                    return;
                }
                if (bgmPlayer.getState() == 400) {
                    bgmPlayer.stop();
                    bgmPlayer.close();
                }
                if (bgmPlayer.getState() == 300) {
                    bgmPlayer.deallocate();
                }
                currentBgm = -1;
                // Dropping the reference makes the next loading call build a fresh player.
                bgmPlayer = null;
            }
            catch (Exception e) {
                ResourceLoader.log(new StringBuffer("关闭音乐出错").append(e).toString());
                e.printStackTrace();
            }
        }
    }

    /**
     * Restores the state written by saveProgress from record 1 of the "wwtw" store. Any read or
     * store error is swallowed, so fields read before the failure keep their new values and later
     * ones keep their old values. With no records, nothing changes.
     */
    private void loadProgress() {
        try {
            RecordStore store;
            int i;
            if ((store = RecordStore.openRecordStore("wwtw", true)).getNumRecords() > 0) {
                ByteArrayInputStream stream;
                DataInputStream stream1 = new DataInputStream(stream = new ByteArrayInputStream(store.getRecord(1)));
                this.engine.teamMembers = new int[stream1.readInt()];
                for (int j = 0; j < this.engine.teamMembers.length; ++j) {
                    this.engine.teamMembers[j] = stream1.readInt();
                }
                this.engine.slotRoles = new int[stream1.readInt()];
                for (i = 0; i < this.engine.slotRoles.length; ++i) {
                    this.engine.slotRoles[i] = stream1.readInt();
                }
                // The length of defaultState is not stored. Exactly 3 ints are read, so
                // saveProgress must write exactly 3.
                RoleManager.defaultState = new int[3];
                for (i = 0; i < RoleManager.defaultState.length; ++i) {
                    RoleManager.defaultState[i] = stream1.readInt();
                }
                this.engine.skillLevels = new int[stream1.readInt()][];
                for (i = 0; i < this.engine.skillLevels.length; ++i) {
                    this.engine.skillLevels[i] = new int[stream1.readInt()];
                    for (int j = 0; j < this.engine.skillLevels[i].length; ++j) {
                        this.engine.skillLevels[i][j] = stream1.readInt();
                    }
                }
                this.engine.roleInfo = new int[stream1.readInt()][];
                for (i = 0; i < this.engine.roleInfo.length; ++i) {
                    this.engine.roleInfo[i] = new int[stream1.readInt()];
                    for (int j = 0; j < this.engine.roleInfo[i].length; ++j) {
                        this.engine.roleInfo[i][j] = stream1.readInt();
                    }
                }
                // These flags are true when the matching battle table was null at save time. In
                // that case the table's data is absent from the stream and the table is left as it
                // is.
                this.skipTableA = stream1.readBoolean();
                this.keyboardEnabled = stream1.readBoolean();
                if (!this.skipTableA) {
                    this.engine.battle.tableA = new int[stream1.readInt()][];
                    for (i = 0; i < this.engine.battle.tableA.length; ++i) {
                        this.engine.battle.tableA[i] = new int[stream1.readInt()];
                        for (int j = 0; j < this.engine.battle.tableA[i].length; ++j) {
                            this.engine.battle.tableA[i][j] = stream1.readInt();
                        }
                    }
                }
                if (!this.keyboardEnabled) {
                    this.engine.battle.tableB = new int[stream1.readInt()][];
                    for (i = 0; i < this.engine.battle.tableB.length; ++i) {
                        this.engine.battle.tableB[i] = new int[stream1.readInt()];
                        for (int j = 0; j < this.engine.battle.tableB[i].length; ++j) {
                            this.engine.battle.tableB[i][j] = stream1.readInt();
                        }
                    }
                }
                // The flag grid is always read as 46 by 6 with no stored size, so the saved
                // eventFlags must have exactly that shape.
                this.eventFlags = new boolean[46][6];
                for (i = 0; i < this.eventFlags.length; ++i) {
                    for (int j = 0; j < this.eventFlags[i].length; ++j) {
                        this.eventFlags[i][j] = stream1.readBoolean();
                    }
                }
                this.mapId = stream1.readInt();
                this.engine.bonusAttack = stream1.readInt();
                this.engine.bonusDefense = stream1.readInt();
                this.engine.bonusSpeed = stream1.readInt();
                this.engine.bonusCritical = stream1.readInt();
                this.engine.reserveBonus = stream1.readInt();
                this.engine.spareCounter = stream1.readInt();
                this.chapter = stream1.readInt();
                this.finished = stream1.readBoolean();
                stream1.close();
                stream.close();
            }
            store.closeRecordStore();
        }
        catch (Exception e) {
            return;
        }
    }

    /**
     * Writes the single save record in a fixed field order that loadProgress reads back field for
     * field, so any field added, removed or reordered here must change there in the same place, or
     * older saves will be read misaligned.
     */
    private void saveProgress() {
        try {
            int i;
            this.storePlayerState();
            // A true flag means "table is null, nothing written". loadProgress uses the same
            // meaning to skip reading the table.
            this.skipTableA = this.engine.battle.tableA == null;
            this.keyboardEnabled = this.engine.battle.tableB == null;
            RecordStore store = RecordStore.openRecordStore("wwtw", true);
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            DataOutputStream stream2 = new DataOutputStream(stream);
            stream2.writeInt(this.engine.teamMembers.length);
            for (i = 0; i < this.engine.teamMembers.length; ++i) {
                stream2.writeInt(this.engine.teamMembers[i]);
            }
            stream2.writeInt(this.engine.slotRoles.length);
            for (i = 0; i < this.engine.slotRoles.length; ++i) {
                stream2.writeInt(this.engine.slotRoles[i]);
            }
            // Written without a length prefix, to match the fixed 3-int read in loadProgress.
            for (i = 0; i < RoleManager.defaultState.length; ++i) {
                stream2.writeInt(RoleManager.defaultState[i]);
            }
            stream2.writeInt(this.engine.skillLevels.length);
            for (i = 0; i < this.engine.skillLevels.length; ++i) {
                stream2.writeInt(this.engine.skillLevels[i].length);
                for (int j = 0; j < this.engine.skillLevels[i].length; ++j) {
                    stream2.writeInt(this.engine.skillLevels[i][j]);
                }
            }
            stream2.writeInt(this.engine.roleInfo.length);
            for (i = 0; i < this.engine.roleInfo.length; ++i) {
                stream2.writeInt(this.engine.roleInfo[i].length);
                for (int j = 0; j < this.engine.roleInfo[i].length; ++j) {
                    stream2.writeInt(this.engine.roleInfo[i][j]);
                }
            }
            stream2.writeBoolean(this.skipTableA);
            stream2.writeBoolean(this.keyboardEnabled);
            if (!this.skipTableA) {
                stream2.writeInt(this.engine.battle.tableA.length);
                for (i = 0; i < this.engine.battle.tableA.length; ++i) {
                    stream2.writeInt(this.engine.battle.tableA[i].length);
                    for (int j = 0; j < this.engine.battle.tableA[i].length; ++j) {
                        stream2.writeInt(this.engine.battle.tableA[i][j]);
                    }
                }
            }
            if (!this.keyboardEnabled) {
                stream2.writeInt(this.engine.battle.tableB.length);
                for (i = 0; i < this.engine.battle.tableB.length; ++i) {
                    stream2.writeInt(this.engine.battle.tableB[i].length);
                    for (int j = 0; j < this.engine.battle.tableB[i].length; ++j) {
                        stream2.writeInt(this.engine.battle.tableB[i][j]);
                    }
                }
            }
            for (i = 0; i < this.eventFlags.length; ++i) {
                for (int j = 0; j < this.eventFlags[i].length; ++j) {
                    stream2.writeBoolean(this.eventFlags[i][j]);
                }
            }
            stream2.writeInt(this.mapId);
            stream2.writeInt(this.engine.bonusAttack);
            stream2.writeInt(this.engine.bonusDefense);
            stream2.writeInt(this.engine.bonusSpeed);
            stream2.writeInt(this.engine.bonusCritical);
            stream2.writeInt(this.engine.reserveBonus);
            stream2.writeInt(this.engine.spareCounter);
            stream2.writeInt(this.chapter);
            stream2.writeBoolean(this.finished);
            byte[] data = stream.toByteArray();
            // Only record 1 is ever used: it is overwritten when present, otherwise it is created
            // as the first record.
            if (store.getNumRecords() > 0) {
                store.setRecord(1, data, 0, data.length);
            } else {
                store.addRecord(data, 0, data.length);
            }
            stream2.close();
            stream.close();
            store.closeRecordStore();
        }
        catch (Exception e) {
            return;
        }
    }

    // Draws up to maxChars characters; an "@" makes the following character red.
    private static void drawColoredText(Graphics g, String text, int x, int y, int green, int blue, int maxChars) {
        // maxChars is clamped to 0..text.length(), so a typewriter counter can overshoot in either
        // direction. Markers count toward it; for "@AB" with maxChars 2, only "A" is shown.
        if (maxChars < 0) {
            maxChars = 0;
        }
        if (maxChars > text.length()) {
            maxChars = text.length();
        }
        g.setFont(font);
        int originalColor = g.getColor();
        g.setColor(0);
        // substr collects only the drawn characters. Its length times one full-width glyph width
        // gives the x offset, treating every character as one equal cell. With a 12 px glyph, the
        // third drawn character sits at x + 24.
        String substr = "";
        boolean nextIsColored = false;
        for (int i = 0; i < maxChars; ++i) {
            String currentChar = text.substring(i, i + 1);
            if (currentChar.equals("@")) {
                nextIsColored = true;
                // The marker is neither drawn nor given a cell, so the following character takes
                // its place.
                continue;
            }
            g.drawString(currentChar, GameCanvas.font.charWidth('陶') * substr.length() + x, y, 0);
            if (nextIsColored) {
                g.setColor(0xFF0000);
                // The colored character is first drawn in black, then drawn again in red at the
                // same spot, so red ends up on top. Black is restored so only that one character
                // is colored.
                g.drawString(currentChar, GameCanvas.font.charWidth('陶') * substr.length() + x, y, 0);
                g.setColor(0);
                nextIsColored = false;
            }
            substr = new StringBuffer(String.valueOf(substr)).append(currentChar).toString();
        }
        // Restores the caller's color. The font set above is not restored.
        g.setColor(originalColor);
    }
}
