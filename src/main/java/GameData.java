/*
 * Holds two kinds of data. Each instance is an actor template parsed from a resource chunk: its
 * size, energy, damage, knockback, the initial state bytes and its animations. The static side is
 * the shared game state and logic: resource chunks are loaded from the packed file "p" or from
 * separate "f<n>" files, sprites are cached, record-store data is persisted, key presses are
 * buffered, text is wrapped, and each screen has enter, update and draw handlers whose update
 * returns a code for the next screen. The in-level part loads a map from the save bytes, spawns
 * and parks actors, checks map triggers, moves the camera, keeps tile windows, samples ground
 * heights, runs cutscenes and the HUD, and draws the world back to front by depth. initResources
 * must run before any chunk is loaded, resetSprites before any sprite is fetched, loadRecords
 * before save data is read, and initGame before startLevel; after that, runFrame is called once
 * per tick and drawWorld draws the result.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class GameData
{

    public short initialFlags;

    public byte type;

    public byte palette;

    public byte halfWidth;

    public byte halfDepth;

    public byte height;

    public byte shadowRadius;

    public byte energy;

    public byte damage;

    public byte hurtState;

    public byte blinkTicks;

    public byte knockbackSpeed;

    public byte knockbackLift;

    public byte counterIndex;

    public byte counterDelta;

    /**
     * State bytes that createActor writes into a per-map save slot when an actor's state offset is
     * at the end of that slot, so a first visit starts from these values.
     */
    public byte[] initialState;

    /**
     * One FrameHeader per animation, read in sequence after the initial state bytes.
     */
    public FrameHeader[] animations;

    /**
     * Sprite cache with 48 entries, indexed by chunk index and filled lazily by getOrLoadSprite;
     * releaseSprite or resetSprites drops entries so they are rebuilt on the next request.
     */
    public static SpriteSheet[] spriteCache;

    /**
     * Shared counter with several uses: the pixel scroll offset of the text screens, the frame
     * counter that auto-advances the logo, splash, title and notice screens after 20 ticks, the
     * two-tick wait in updateLoading, and the cursor of the game-over menu.
     */
    public static int menuScroll;

    public static int menuWidth;

    public static String[] menuLines;

    /**
     * In-memory copy of record store "c": index 0 is unused, 1 holds the 27 settings bytes, 2 the
     * main save, and 3 to 21 one state slot per map id.
     */
    public static Object[] records;

    public static int inputFlags;

    /**
     * Ring buffer of eight key codes; pushKey writes at keyTail, pollKey reads at keyHead, and
     * both indexes wrap with a mask of 7.
     */
    public static int[] keyQueue;

    public static int keyHead;

    public static int keyTail;

    /**
     * Per-frame view of which of the 13 key slots were pressed since the previous snapshot;
     * snapshotKeys replaces the array, and setKeyDown can overwrite it to inject scripted input.
     */
    public static boolean[] keysDown;

    public static boolean[] keysDownPrev;

    /**
     * Presses collected since the last snapshot; keysPressedPrev holds the same presses but
     * survives snapshots until clearKeyPressed clears a slot.
     */
    public static boolean[] keysPressed;

    public static boolean[] keysPressedPrev;

    public static String[] texts;

    public static long lastFrameTime;

    public static Random random;

    /**
     * Load state per chunk index: 0 not yet classified, 1 held in chunks, 3 read on demand from
     * its own file, 5 unloaded, in which case loadChunk returns null.
     */
    public static byte[] chunkState;

    public static Object[] chunks;

    public static byte soundOff;

    /**
     * Number of upcoming drawStatusIcon calls that still show the sound on/off label; toggleSound
     * sets it to 10.
     */
    public static int soundTimer;

    public static boolean musicPaused;

    public static Player player;

    public static Vector listItems;

    public static boolean canScroll;

    public static int scrollY;

    public static int listHeight;

    public static int resultCode;

    public static boolean levelLoaded;

    public static byte mapId;

    public static byte mapCols;

    public static byte mapRows;

    public static byte worldCols;

    public static byte worldRows;

    public static byte worldTileH;

    /**
     * Trigger table of the current map, 12 bytes per trigger as produced by readTriggers and read
     * by checkTriggers and drawWorld.
     */
    public static byte[] triggers;

    public static int triggerIndex;

    /**
     * Offset in tiles along a trigger's extent where the hero crossed it; it is passed on so the
     * hero arrives at the matching place on the destination entry.
     */
    public static byte entryOffset;

    public static byte arriveFlag;

    public static boolean scrollX;

    public static boolean scrollY2;

    public static int viewX;

    public static int viewY;

    public static int screenW;

    public static int screenH;

    public static int viewLeft;

    public static int viewTop;

    public static int viewRight;

    public static int viewBottom;

    public static byte bufTileX;

    public static byte bufTileY;

    public static byte bufW;

    public static byte bufH;

    public static byte backTileX;

    public static byte backTileY;

    public static byte backW;

    public static byte backH;

    /**
     * Window of up to 20 by 20 map tiles, 3 bytes per tile, copied from the tile chunk of the
     * current map and positioned by bufTileX, bufTileY, bufW and bufH.
     */
    public static byte[] tileBuf;

    /**
     * Window of up to 20 by 20 height cells, 4 bytes per cell, positioned by backTileX, backTileY,
     * backW and backH; computeTileBounds reads cells inside it and loads the chunk for cells
     * outside it.
     */
    public static byte[] backBuf;

    public static Hero hero;

    public static ScriptedCreature boss;

    public static Vector actors;

    /**
     * Actors parked while off screen, each stored as the eight shorts built by packActor;
     * updateEntities respawns them when they come back into view.
     */
    public static Vector pendingEntries;

    /**
     * Actor templates already parsed for this level; getGameData searches it by type before it
     * loads a new one.
     */
    public static Vector liveEntries;

    public static int targetX;

    public static int targetY;

    public static int camX;

    public static int camY;

    public static int shakeX;

    public static int shakeY;

    public static int offX;

    public static int offY;

    public static int targetOffX;

    public static int targetOffY;

    public static ProgressBar[] hud;

    public static TextBox textBox;

    public static int textBoxId;

    public static PathMover textBoxListener;

    /**
     * Main save as a stream: bytes 0 to 4 hold the map id, entry id, entry offset, door map and
     * arrive flag, and the hero's own state follows from position 5.
     */
    public static DataStream saveState;

    /**
     * State slot of the current map; every actor of the map writes its state at its own
     * stateOffset in this buffer.
     */
    public static DataStream scratchState;

    public static int frame;

    /**
     * Frame at which the fade-out began; 0x7fffffef is used as "no fade" because frame never
     * reaches it in practice, and the fade ends the game 16 frames after it starts.
     */
    public static int fadeStart;

    public static boolean autoWalk;

    public static byte cutscene;

    public static byte cutsceneStep;

    public static Actor npcA;

    public static Actor npcB;

    public static Actor npcC;

    public static byte flashId;

    public static byte flashTimer;

    public static int flashValue;

    public static boolean hasNext;

    public static byte nextCutscene;

    public static byte nextMap;

    public static byte nextEntry;

    public static byte nextEntryOffset;

    public static byte nextDoor;

    public static byte nextArriveFlag;

    /**
     * Byte table from chunk 308, addressed by fixed offsets: the HUD bar definitions from 0, three
     * map-remap rules from 110, stat ids from 88, floor sprites from 122, music tracks from 141,
     * camera step thresholds from 160 and the scripted walk keys from 166.
     */
    public static byte[] config;

    public static int rawX;

    public static int rawY;

    public static int minHeight;

    public static int maxHeight;

    /**
     * Tile byte with the highest classifyTile rank found under the last box passed to
     * computeTileBounds; -32 ranks 0 and serves as the starting value.
     */
    public static byte surfaceType;

    public static byte[] pixelBuf;

    public static int listCursor;

    public static boolean hasSave;

    public static int menuCursor;

    public static int mainCursor;

    /**
     * Ten rows of four ints each: the icon frame, the hero level id counted, the points per unit,
     * and the drawn row height in pixels.
     */
    public static int[] statTable;

    public static int[] statCount;

    public static int[] statValue;

    public static String scoreText;

    public static boolean statsScrollable;

    public static int statsTop;

    public static int statsBodyTop;

    public static int statsBodyH;

    public static int statsBottom;

    public static int statsRowH;

    public static int statsScroll;

    public static int statsTotalH;

    public static SpriteSheet statsImage;

    public static boolean recipesScroll;

    public static int recipesTop;

    public static int recipesBottom;

    public static int recipesScrollPos;

    public static int recipesItemH;

    public static int recipesTick;

    /**
     * Score thresholds for the 18 high-score icons; index 0 is never read from the chunk, stays 0
     * and so acts as the fallback icon.
     */
    public static int[] recipeThreshold;

    public static int[] recipeItem;

    public static int[] recipeQty;

    public static int[] recipeIcon;

    public static int[] scores;

    /**
     * Row of the high-score list that was just inserted and blinks; 5 means no row.
     */
    public static int scoreSlot;

    public static SpriteSheet[] scoreImages;

    public static int[] scoreQty;

    public static SpriteSheet recipesImage;

    public static boolean wasHidden;

    public static boolean upgradesScroll;

    public static boolean upgradesCanScroll;

    public static int upgradesScrollPos;

    public static int upgradesBottom;

    public static ProgressBar[] upgrades;

    /**
     * Parses a template in a fixed field order from the stream; the two variable-length parts, the
     * initial state bytes and the animations, are each preceded by a one-byte count, so a change
     * in this order or a field width breaks every template chunk.
     */
    public GameData(DataStream stream)
    {
        initialFlags = stream.readShort();
        type = stream.readByte();
        palette = stream.readByte();
        halfWidth = stream.readByte();
        halfDepth = stream.readByte();
        height = stream.readByte();
        shadowRadius = stream.readByte();
        energy = stream.readByte();
        damage = stream.readByte();
        hurtState = stream.readByte();
        blinkTicks = stream.readByte();
        knockbackSpeed = stream.readByte();
        knockbackLift = stream.readByte();
        counterIndex = stream.readByte();
        counterDelta = stream.readByte();
        int length = stream.readByte();
        initialState = new byte[length];
        stream.readBytes(initialState);
        length = stream.readByte();
        animations = new FrameHeader[length];
        for(int i = 0; i < length; i++)
            animations[i] = new FrameHeader(stream);
    }

    /**
     * Discards every cached sprite by replacing the 48-entry array; it must run once before
     * getSprite is first used, because getOrLoadSprite indexes the array without a null check.
     */
    public static final void resetSprites()
    {
        spriteCache = new SpriteSheet[48];
    }

    public static final void releaseSprite(int index)
    {
        spriteCache[index] = null;
    }

    /**
     * 获得缓存图标
     * @param index 图像ID
     */
    public static final SpriteSheet getSprite(int index)
    {
        return getOrLoadSprite(index, 0);
    }

    /**
     * Returns null for negative indexes, which lets callers pass a missing floor id of -1 straight
     * through; otherwise it builds the SpriteSheet from the chunk once with the given width
     * argument and returns the cached instance afterwards.
     */
    public static final SpriteSheet getOrLoadSprite(int index, int width)
    {
        if(index < 0)
        {
            return null;
        }
        if(spriteCache[index] == null)
            spriteCache[index] = new SpriteSheet(loadChunk(index), width);
        return spriteCache[index];
    }

    public static final void setScreenState(int index, int value)
    {
        App.screen.setSoftKeys(index, value);
    }

    /**
     * Wraps the text with id index to the screen width minus 10 pixels, which leaves a 5-pixel
     * margin on each side for centred drawing.
     */
    public static final String[] getTextLines(int index)
    {
        return wrapText(texts[index], GameScreen.screenWidth - 10);
    }

    /**
     * 描述：在给定的屏幕宽度内调整文本
     * @param text 原始文本
     * @param screenWidth 屏幕宽度
     * @return 调整后每一行的文本
     */
    public static final String[] wrapText(String text, int screenWidth)
    {
        // A trailing newline is added so the last line is flushed by the newline branch below; the
        // text must not be empty, because charAt would fail on length minus one.
        if(text.charAt(text.length() - 1) != '\n')
            text = (new StringBuffer()).append(text).append('\n').toString();
        Vector vector = new Vector();
        int lineStartIndex = 0;
        int wordStartIndex = 0;
        int textLength = text.length();
        for(int i = 0; i < textLength; i++)
        {
            char nextchar;
            // Line breaks are decided only at spaces and newlines: each one tests whether the text
            // since lineStartIndex still fits, and wordStartIndex remembers the last space where
            // the line could be cut.
            if((nextchar = text.charAt(i)) == ' ' || nextchar == '\n')
            {
                String line = text.substring(lineStartIndex, i);
                if(SpriteSheet.stringWidth(line) > screenWidth)
                {
                    // Example: with room for "ab" but not "ab cd", the space at 2 is remembered,
                    // and at the newline at 5 the line "ab" is emitted, i moves back to 2 and the
                    // next line starts at 3, so "cd" is measured again on its own.
                    if(wordStartIndex > lineStartIndex)
                    {
                        i = wordStartIndex;
                        vector.addElement(text.substring(lineStartIndex, wordStartIndex));
                        lineStartIndex = i + 1;
                    } else
                    {
                        // A single word wider than the screen has no earlier space, so characters
                        // are dropped from the end until the prefix fits; the next line starts
                        // exactly at the cut, with no character skipped.
                        do
                            i--;
                        while(SpriteSheet.stringWidth(text.substring(lineStartIndex, i)) > screenWidth);
                        wordStartIndex = i;
                        vector.addElement(text.substring(lineStartIndex, i));
                        lineStartIndex = i;
                    }
                } else
                if(nextchar == '\n')
                {
                    vector.addElement(line);
                    lineStartIndex = i + 1;
                } else
                {
                    wordStartIndex = i;
                }
            }
        }
        return toArray(vector);
    }

    /**
     * Collects the text before each newline; the loop stops when indexOf returns -1 or 0, so text
     * after the last newline is not returned and a string that starts with a newline yields no
     * lines.
     */
    public static final String[] splitLines(String s)
    {
        Vector vector = new Vector();
        int start = 0;
        do
        {
            int end;
            if((end = s.indexOf('\n', start)) <= 0)
                break;
            vector.addElement(s.substring(start, end));
            start = end + 1;
        } while(true);
        return toArray(vector);
    }

    public static final String[] getLines(int index)
    {
        return splitLines(texts[index]);
    }

    /**
     * Copies the Vector of Strings into a String array of the same size, keeping the order.
     */
    private static final String[] toArray(Vector vector)
    {
        int i;
        String as[] = new String[i = vector.size()];
        for(int j = 0; j < i; j++)
            as[j] = (String)vector.elementAt(j);

        return as;
    }

    /**
     * Returns the width of the widest line, or 0 for an empty array; drawMenu uses this stored in
     * menuWidth to size its panel.
     */
    public static final int maxTextWidth(String as[])
    {
        int i = 0;
        for(int j = as.length - 1; j >= 0; j--)
        {
            int k;
            if((k = SpriteSheet.stringWidth(as[j])) > i)
                i = k;
        }

        return i;
    }

    /**
     * 描述：绘制菜单
     * 根据给定的文本内容和选项，在SpriteSheet对象上绘制一个菜单，并高亮显示用户选择的选项
     */
    public static final void drawMenu(SpriteSheet spriteSheet, String menuItems[], int selectedIndex)
    {
        // Places the item block halfway between the bottom of the header sprite and barY, then
        // pulls it up if it would pass barY. Example: header 40, barY 200, four items of 15 pixels
        // gives height 60 and y = 40 + (200 - 40 - 60) / 2 = 90.
        int y = 0;
        SpriteSheet menu = getSprite(4);
        spriteSheet.drawSheet(menu, GameScreen.centerX, 0, 17);
        int height = menuItems.length * SpriteSheet.fontHeight;
        if((y = menu.height + (GameScreen.barY - menu.height - height) / 2) + height > GameScreen.barY)
            y = GameScreen.barY - height;
        // The panel is menuWidth plus 10 wide and centred, so a 5-pixel margin surrounds the
        // widest line; the selected item is drawn in 0xffff00 and the others in 0xc6c784.
        spriteSheet.drawPanel((GameScreen.screenWidth - menuWidth) / 2 - 5, y, menuWidth + 10, height);
        for(int i = 0; i < menuItems.length; i++)
            spriteSheet.drawCentered(menuItems[i], y + i * SpriteSheet.fontHeight + 2, i != selectedIndex ? 0xc6c784 : 0xffff00);

    }

    public static final void loadRecords()
    {
        // Record ids in a record store start at 1, so slot i of records holds record i and slot 0
        // stays null; a missing store throws, is caught, and leaves all 21 entries null.
        records = new Object[22];
        try
        {
            RecordStore recordstore;
            if((recordstore = RecordStore.openRecordStore("c", false)) != null)
            {
                for(int i = 1; i <= 21; i++)
                    try
                    {
                        // A failure on one record leaves only that entry null, so the rest of the
                        // store still loads.
                        records[i] = recordstore.getRecord(i);
                    }
                    catch(Exception exception) { }

                recordstore.closeRecordStore();
            }
        }
        catch(Exception exception1) { }
    }

    public static final void saveRecords()
    {
        try
        {
            // The store is deleted and rebuilt so records are added again in order and receive ids
            // 1 to 21, matching the indexes used by loadRecords.
            RecordStore.deleteRecordStore("c");
        }
        catch(Exception exception) { }
        try
        {
            RecordStore recordstore;
            recordstore = RecordStore.openRecordStore("c", true);
            for(int i = 1; i <= 21; i++)
                if(records[i] == null)
                {
                    // Empty slots are stored as zero-length records to keep later ids in place;
                    // getRecord turns them back into empty arrays.
                    recordstore.addRecord(null, 0, 0);
                } else
                {
                    byte data[] = (byte[])records[i];
                    recordstore.addRecord(data, 0, data.length);
                }

            recordstore.closeRecordStore();
        }
        catch(Exception exception1) { }
    }

    /**
     * Returns a copy so callers can change the bytes without touching the cached record; a missing
     * record gives a zero-length array, never null, which is what hasSaveData and getSaveData test
     * for.
     */
    public static final byte[] getRecord(int i)
    {
        byte copy[] = null;
        if(records[i] != null)
        {
            int j;
            copy = new byte[j = ((byte[])records[i]).length];
            System.arraycopy(records[i], 0, copy, 0, j);
        }
        if(copy != null)
            return copy;
        else
            return new byte[0];
    }

    /**
     * Stores a copy of the caller's bytes, or null to clear the slot; the change stays in memory
     * until saveRecords writes the store.
     */
    public static final void setRecord(int i, byte data[])
    {
        byte copy[] = null;
        if(data != null)
        {
            int j;
            copy = new byte[j = data.length];
            System.arraycopy(data, 0, copy, 0, j);
        }
        records[i] = copy;
    }

    /**
     * Settings must be exactly 27 bytes: byte 0 is the sound flag and bytes 1 to 10 hold the five
     * high scores as shorts; any other length, including a missing record, is replaced by zeros.
     */
    public static final byte[] getSettings()
    {
        byte data[];
        if((data = getRecord(1)).length != 27)
            data = new byte[27];
        return data;
    }

    public static final void setSettings(byte data[])
    {
        setRecord(1, data);
    }

    /**
     * Without a main save, every save slot from 2 to 21 is cleared and a fresh 5-byte header is
     * returned whose map byte is 18, the map that startLevel follows with the intro cutscene.
     */
    public static final DataStream getSaveData()
    {
        byte data[];
        if((data = getRecord(2)).length == 0)
        {
            clearSlots();
            data = new byte[5];
            data[0] = 18;
        }
        return new DataStream(data);
    }

    public static final void setSaveData(byte data[])
    {
        setRecord(2, data);
    }

    /**
     * Map ids index the slots from record 3 upward, so map 18 uses record 21, the last one that
     * loadRecords reads.
     */
    public static final DataStream getSlotReader(int i)
    {
        return new DataStream(getRecord(3 + i));
    }

    public static final void setSlot(int i, byte data[])
    {
        setRecord(3 + i, data);
    }

    /**
     * Clears the main save and every map slot, records 2 to 21, and leaves the settings record
     * untouched.
     */
    public static final void clearSlots()
    {
        for(int i = 2; i <= 21; i++)
            setRecord(i, (byte[])null);

    }

    public static final boolean hasSaveData()
    {
        if(getRecord(2).length != 0)
        {
            return true;
        } else
        {
            return false;
        }
    }

    /**
     * Allocates a fresh key ring and both press arrays; keysDown and keysDownPrev are only created
     * by snapshotKeys, which must run before isKeyDown or isKeyPressed is used.
     */
    public static final void resetInputQueue()
    {
        keyQueue = new int[8];
        keysPressed = new boolean[13];
        keysPressedPrev = new boolean[13];
    }

    /**
     * Besides fresh arrays, keyHead is moved to keyTail so codes queued earlier are dropped
     * instead of being read after a map change.
     */
    public static final synchronized void clearInput()
    {
        resetInputQueue();
        inputFlags = 0;
        keyHead = keyTail;
    }

    /**
     * Copies presses into new arrays for this frame and starts a new collection in keysPressed;
     * keysPressedPrev is copied but not cleared, so those slots keep reporting through
     * isKeyPressed until clearKeyPressed resets them.
     */
    public static final synchronized void snapshotKeys()
    {
        System.arraycopy(keysPressed, 0, keysDown = new boolean[13], 0, 13);
        System.arraycopy(keysPressedPrev, 0, keysDownPrev = new boolean[13], 0, 13);
        keysPressed = new boolean[13];
    }

    /**
     * Each known key code maps to one of 13 slots, for example 2 to slot 0, 8 to slot 11 and
     * -70000 to slot 12; code 0 sets every slot, which runFrame uses to wipe input during
     * cutscenes and auto-walk, and unknown codes are ignored.
     */
    public static final synchronized void setKeyDown(int i, boolean flag)
    {
        switch(i)
        {
        case -70000:
            keysDown[12] = flag;
            break;

        case 2:
            keysDown[0] = flag;
            break;

        case 35:
            keysDown[9] = flag;
            break;

        case 42:
            keysDown[10] = flag;
            break;

        case 57:
            keysDown[8] = flag;
            break;

        case 55:
            keysDown[7] = flag;
            break;

        case 51:
            keysDown[6] = flag;
            break;

        case 6:
            keysDown[3] = flag;
            break;

        case 49:
            keysDown[5] = flag;
            break;

        case 5:
            keysDown[2] = flag;
            break;

        case 48:
            keysDown[4] = flag;
            break;

        case 8:
            keysDown[11] = flag;
            break;

        case 1:
            keysDown[1] = flag;
            break;

        case 0:
            for(int j = 0; j < keysDown.length; j++)
                keysDown[j] = flag;

            break;
        }
    }

    /**
     * Only code 0 is handled, setting every slot of keysDownPrev; other codes change nothing.
     */
    public static final synchronized void setKeyLatched(int i, boolean flag)
    {
        switch(i)
        {
        case 0:
            for(int j = 0; j < keysDownPrev.length; j++)
                keysDownPrev[j] = flag;

            break;
        }
    }

    /**
     * Clears the latched press of one key so isKeyPressed reports it false after the next
     * snapshot; unknown codes are ignored.
     */
    public static final synchronized void clearKeyPressed(int i)
    {
        switch(i)
        {
        case -70000:
            keysPressedPrev[12] = false;
            break;

        case 5:
            keysPressedPrev[2] = false;
            break;

        case 2:
            keysPressedPrev[0] = false;
            break;

        case 6:
            keysPressedPrev[3] = false;
            break;

        case 57:
            keysPressedPrev[8] = false;
            break;

        case 35:
            keysPressedPrev[9] = false;
            break;

        case 55:
            keysPressedPrev[7] = false;
            break;

        case 42:
            keysPressedPrev[10] = false;
            break;

        case 8:
            keysPressedPrev[11] = false;
            break;

        case 1:
            keysPressedPrev[1] = false;
            break;

        case 51:
            keysPressedPrev[6] = false;
            break;

        case 49:
            keysPressedPrev[5] = false;
            break;

        case 48:
            keysPressedPrev[4] = false;
            break;
        }
    }

    public static final synchronized void pushKey(int i)
    {
        // The tail wraps with a mask of 7; the ring holds at most seven unread codes, since an
        // eighth makes keyTail equal keyHead and the pending codes then read as an empty queue.
        keyQueue[keyTail++] = i;
        keyTail &= 7;
        switch(i)
        {
        case -70000:
            // The press is recorded in both arrays so it shows in keysDown after the next snapshot
            // and stays latched in keysPressedPrev.
            keysPressedPrev[12] = keysPressed[12] = true;
            return;

        case 2:
            keysPressedPrev[0] = keysPressed[0] = true;
            return;

        case 35:
            keysPressedPrev[9] = keysPressed[9] = true;
            return;

        case 42:
            keysPressedPrev[10] = keysPressed[10] = true;
            return;

        case 57:
            keysPressedPrev[8] = keysPressed[8] = true;
            return;

        case 55:
            keysPressedPrev[7] = keysPressed[7] = true;
            return;

        case 51:
            keysPressedPrev[6] = keysPressed[6] = true;
            return;

        case 6:
            keysPressedPrev[3] = keysPressed[3] = true;
            return;

        case 49:
            keysPressedPrev[5] = keysPressed[5] = true;
            return;

        case 5:
            keysPressedPrev[2] = keysPressed[2] = true;
            return;

        case 48:
            keysPressedPrev[4] = keysPressed[4] = true;
            return;

        case 8:
            keysPressedPrev[11] = keysPressed[11] = true;
            return;

        case 1:
            keysPressedPrev[1] = keysPressed[1] = true;
            return;
        }
    }

    /**
     * Returns 0 when the queue is empty, so 0 cannot be told apart from a queued code 0.
     */
    public static final synchronized int pollKey()
    {
        if(keyHead == keyTail)
            return 0;
        int i = keyQueue[keyHead++];
        keyHead &= 7;
        return i;
    }

    /**
     * Uses the same code-to-slot mapping as setKeyDown; codes without a slot return false.
     */
    public static final synchronized boolean isKeyDown(int i)
    {
        switch(i)
        {
        case 2:
            return keysDown[0];

        case 1:
            return keysDown[1];

        case 5:
            return keysDown[2];

        case 6:
            return keysDown[3];

        case 48:
            return keysDown[4];

        case 49:
            return keysDown[5];

        case 51:
            return keysDown[6];

        case 55:
            return keysDown[7];

        case 57:
            return keysDown[8];

        case 35:
            return keysDown[9];

        case 42:
            return keysDown[10];

        case 8:
            return keysDown[11];

        case -70000:
            return keysDown[12];
        }
        return false;
    }

    /**
     * Reads the latched array keysDownPrev, which stays true across frames until cleared, unlike
     * isKeyDown.
     */
    public static final synchronized boolean isKeyPressed(int i)
    {
        switch(i)
        {
        case 2:
            return keysDownPrev[0];

        case 1:
            return keysDownPrev[1];

        case 5:
            return keysDownPrev[2];

        case 6:
            return keysDownPrev[3];

        case 48:
            return keysDownPrev[4];

        case 49:
            return keysDownPrev[5];

        case 51:
            return keysDownPrev[6];

        case 55:
            return keysDownPrev[7];

        case 57:
            return keysDownPrev[8];

        case 35:
            return keysDownPrev[9];

        case 42:
            return keysDownPrev[10];

        case 8:
            return keysDownPrev[11];

        case -70000:
            return keysDownPrev[12];
        }
        return false;
    }

    /**
     * The resource starts with a short count followed by that many UTF strings; on any read
     * failure the exception is swallowed and the array is returned with the remaining entries
     * null, or null if the count could not be read.
     */
    public static final String[] readStringArray(int i)
    {
        String as[] = null;
        try
        {
            DataInputStream stream;
            short count;
            as = new String[count = (stream = new DataInputStream(new ByteArrayInputStream(loadResource(i)))).readShort()];
            for(int j = 0; j < count; j++)
                as[j] = stream.readUTF();

            stream.close();
        }
        catch(Exception exception) { }
        return as;
    }

    public static final void createRandom()
    {
        random = new Random();
    }

    public static final void gc()
    {
        System.gc();
    }

    //线程停一会
    public static final void throttleFrame()
    {
        long now;
        long elapsed;
        // Keeps frames at least 100 ms apart: with 30 ms since the last frame it sleeps 70 ms. A
        // negative gap, from a clock set back, skips the sleep and just resets the reference time.
        if((elapsed = (now = System.currentTimeMillis()) - lastFrameTime) < 100L && elapsed >= 0L)
        {
            try
            {
                Thread.sleep(100L - elapsed);
            }
            catch(Exception exception) { }
            lastFrameTime = System.currentTimeMillis();
            return;
        }
        lastFrameTime = now;
    }

    public static final int abs(int i)
    {
        if(i >= 0)
            return i;
        else
            return - i;
    }

    public static final int randomInt(int i)
    {
        // Masking the sign bit keeps the value non-negative, so the result lies in 0 to i-1; i
        // must be positive or the modulo fails.
        return (random.nextInt() & 0x7fffffff) % i;
    }

    public static final int readInt2(byte data[], int i)
    {
        // Reads four bytes as a big-endian int, the layout of the offset table in the packed
        // resource file.
        return (data[i] & 0xff) << 24 | (data[i + 1] & 0xff) << 16 | (data[i + 2] & 0xff) << 8 | data[i + 3] & 0xff;
    }

    /**
     * 读取资源后释放其缓存
     */
    public static final byte[] loadResource(int index)
    {
        // Reads a chunk and then unloads it, marking its state 5, so a later loadChunk of the same
        // index returns null; it suits data that is parsed once.
        byte[] data = loadChunk(index);
        unloadChunk(index);
        return data;
    }

    public static final byte[] loadChunk(int index)
    {
        // Two indexes are served by other chunks: 190 reads 184 and 189 reads 191.
        if(index == 190)
            index = 184;
        if(index == 189)
            index = 191;
        byte data[] = null;
        try
        {
            // State 1 returns the array held in chunks itself, not a copy; state 3 opens the file
            // "f" plus the index, whose first short gives the byte length; states 0 and 5 and any
            // read failure give null.
            switch(chunkState[index])
            {
            case 1:
                data = (byte[])chunks[index];
                break;

            case 3:
                DataInputStream input = new DataInputStream(App.instance.getClass().getResourceAsStream((new StringBuffer()).append("f").append(index).toString()));
                data = readFully(input, input.readShort());
                input.close();
                break;
            }
        }
        catch(Exception exception) { }
        return data;
    }

    public static final void unloadChunk(int index)
    {
        // Does nothing before loadChunkTable has created the chunks array; otherwise the data is
        // dropped and the index marked 5.
        if(chunks != null)
        {
            chunks[index] = null;
            chunkState[index] = 5;
        }
    }

    public static final void initResources()
    {
        // Every state starts at 0, the packed file sets the chunks it contains to 1, and all that
        // remain are set to 3 so they are read from separate files.
        chunkState = new byte[320];
        loadChunkTable();
        markMissingChunks();
    }

    private static final void loadChunkTable()
    {
        if(chunks == null)
            chunks = new Object[320];
        InputStream in;
        if((in = App.instance.getClass().getResourceAsStream("p")) != null)
        {
            try
            {
                DataInputStream datainputstream;
                (datainputstream = new DataInputStream(in)).readInt();
                // After a leading int that is skipped, 1284 bytes hold 321 big-endian offsets, one
                // more than the 320 chunks, so each chunk's length is the difference to the next
                // offset.
                byte table[] = readFully(datainputstream, 1284);
                int offset[] = new int[321];//偏移量
                for(int i = 0; i < 321; i++)
                    offset[i] = readInt2(table, i << 2);

                for(int i = 0; i < 320; i++)
                {
                    int len;
                    // Example: offsets 0, 10, 10, 25 give chunk 0 ten bytes, chunk 1 none and
                    // chunk 2 fifteen; chunk data follows in order, so every non-empty chunk must
                    // be read even if it is not kept, to reach the next one.
                    if((len = offset[i + 1] - offset[i]) > 0)
                    {
                        byte chunk[] = readFully(datainputstream, len);
                        // Only chunks still in state 0 are stored, so a chunk already classified
                        // keeps its state.
                        if(chunkState[i] == 0)
                        {
                            chunkState[i] = 1;
                            chunks[i] = chunk;
                        }
                    }
                }
                datainputstream.close();
            }
            catch(Exception e) { }
        }
    }

    // 未打包的资源改为从单独文件读取
    private static final void markMissingChunks()
    {
        for(int i = 0; i < 320; i++)
            if(chunkState[i] == 0)
                chunkState[i] = 3;

    }

    /**
     * Repeats read until the buffer is full or the stream ends; on an early end the rest of the
     * buffer stays zero and no exception is raised.
     */
    private static final byte[] readFully(DataInputStream input, int i) throws Exception
    {
        byte data[] = new byte[i];
        int j=0, k=0;
        for(; k != -1 && j < data.length; j+= k)
            k = input.read(data, j, data.length - j);
        return data;
    }

    public static final void loadSettings()
    {
        // Byte 0 of the settings is the sound flag; 0 means sound is on.
        soundOff = getSettings()[0];
    }

    /**
     * Each release step has its own catch so a failure in stop or deallocate still lets close run,
     * and player is cleared afterwards.
     */
    public static final synchronized void stopMusic()
    {
        try
        {
            if(player != null)
            {
                try
                {
                    player.stop();
                }
                catch(Exception exception) { }
                try
                {
                    player.deallocate();
                }
                catch(Exception exception1) { }
                try
                {
                    player.close();
                }
                catch(Exception exception2) { }
                player = null;
            }
        }
        catch(Exception exception3) { }
    }

    public static final synchronized void pauseMusic()
    {
        musicPaused = true;
    }

    public static final synchronized void resumeMusic()
    {
        musicPaused = false;
    }

    /**
     * Plays only when sound is on and not paused; the current player is stopped first, then a
     * MidiPlayer is created for the index, including the music started by applyLevel and
     * enterTitle.
     */
    public static final synchronized void playEffect(int i)
    {
        try
        {
            if(soundOff == 0 && !musicPaused)
            {
                stopMusic();
                new MidiPlayer(i);
            }
        }
        catch(Exception exception) { }
    }

    public static final synchronized void toggleSound()
    {
        // Flips the flag, writes it into settings byte 0 in memory, and shows the state label for
        // 10 draws; turning sound off also stops what is playing.
        soundOff ^= 1;
        byte settings[];
        (settings = getSettings())[0] = soundOff;
        setSettings(settings);
        soundTimer = 10;
        if(soundOff != 0)
            stopMusic();
    }

    public static final void drawStatusIcon(SpriteSheet spritesheet)
    {
        if(soundTimer > 0)
        {
            soundTimer--;
            // texts 51 and 52 are the labels for sound on and off, selected by the flag value.
            spritesheet.drawLabelBox(texts[51 + soundOff], GameScreen.centerX, GameScreen.centerY, 3);
        }
    }

    public static final void enterAbout()
    {
        // The about text is text 21, the MIDlet-Version application property and text 22 joined
        // and wrapped to the screen.
        menuLines = wrapText((new StringBuffer()).append(texts[21]).append(((MIDlet)App.instance).getAppProperty("MIDlet-Version")).append(texts[22]).toString(), GameScreen.screenWidth - 10);
        setScreenState(0, 9);
    }

    public static final int updateAbout(int i)
    {
        // Code -70000 leaves the screen with result 8; bits 4 and 8 of inputFlags scroll 4 pixels
        // per tick in either direction.
        if(i == -70000)
            return 8;
        if((inputFlags & 4) != 0)
            menuScroll -= 4;
        else
        if((inputFlags & 8) != 0)
            menuScroll += 4;
        // The limit is the text height minus the visible area between the header line and barY.
        // Example: 20 lines of 12 pixels with barY 200 give 240 - (200 - 12 - 10) = 62; text that
        // fits gives a negative limit and the second clamp returns the scroll to 0.
        int j = menuLines.length * SpriteSheet.fontHeight - (GameScreen.barY - SpriteSheet.fontHeight - 10);
        if(menuScroll > j)
            menuScroll = j;
        if(menuScroll < 0)
            menuScroll = 0;
        return 0;
    }

    public static final void drawAbout(SpriteSheet spritesheet)
    {
        int i = menuLines.length * SpriteSheet.fontHeight - (GameScreen.barY - SpriteSheet.fontHeight - 10);
        spritesheet.drawListDialog(texts[23], menuLines, menuScroll, i);
    }

    /**
     * Adds the index to listItems unless an equal Integer is already present, so each sprite is
     * kept once.
     */
    private static final void addUnique(int i)
    {
        Integer integer = new Integer(i);
        if(listItems.indexOf(integer) < 0)
            listItems.addElement(integer);
    }

    public static final void enterLoading()
    {
        listItems = new Vector();
    }

    public static final void exitLoading()
    {
        listItems = null;
    }

    public static final int updateLoading(int i)
    {
        // The first two calls return 0 and do nothing, so the loading label is drawn before the
        // sprite cache is trimmed.
        if(menuScroll++ <= 1)
            return 0;
        // With a map change pending, the cache keeps the next map's floor sprite and seven fixed
        // sprites and releases every other index from 0 to 47; otherwise it is dropped entirely.
        // Both paths return 6.
        if(hasNext)
        {
            byte floor;
            if((floor = config[122 + nextMap]) != -1)
                addUnique(floor + 34);
            addUnique(47);
            addUnique(12);
            addUnique(24);
            addUnique(7);
            addUnique(4);
            addUnique(10);
            addUnique(11);
            for(int j = 0; j < 48; j++)
            {
                Integer integer;
                if(listItems.indexOf(integer = new Integer(j)) < 0)
                    releaseSprite(j);//释放内存
            }

            return 6;
        } else
        {
            resetSprites();
            return 6;
        }
    }

    public static final void drawLoading(SpriteSheet spritesheet)
    {
        spritesheet.drawLabelBox(texts[50], GameScreen.centerX, GameScreen.centerY, 3);
    }

    public static final void enterDisclaimer()
    {
        Font font = SpriteSheet.font;
        // Font.getFont(32, 0, 8) is a small plain monospace font; it is swapped in while the lines
        // are wrapped and measured and restored before return, so other screens keep their usual
        // font.
        SpriteSheet.font = Font.getFont(32, 0, 8);
        menuLines = getTextLines(53);
        int i = SpriteSheet.font.getHeight();
        // Scrolling is enabled only when the wrapped text is taller than the area above barY.
        canScroll = (listHeight = menuLines.length * i) > GameScreen.barY;
        setScreenState(0, 4);
        App.screen.setBarColors(0, 0xffffff);
        SpriteSheet.font = font;
    }

    public static final int updateDisclaimer(int i)
    {
        Font font = SpriteSheet.font;
        SpriteSheet.font = Font.getFont(32, 0, 8);
        if(canScroll)
        {
            // Scrolling by 4 pixels resets the idle counter and zeroes the key code, so scrolling
            // neither counts as dismissing the screen nor lets it time out; scrollY is kept
            // between barY minus listHeight and 0.
            if(isKeyPressed(6))
            {
                menuScroll = 0;
                if((scrollY -= 4) < GameScreen.barY - listHeight)
                    scrollY = GameScreen.barY - listHeight;
                i = 0;
            }
            if(isKeyPressed(1))
            {
                menuScroll = 0;
                if((scrollY += 4) > 0)
                    scrollY = 0;
                i = 0;
            }
        }
        SpriteSheet.font = font;
        if(i == -70000)
            return -1;
        // Without scrolling, the screen ends with result 1 after 20 ticks or on any key; -1 is
        // returned for -70000.
        if(++menuScroll == 20 || i != 0)
            return 1;
        else
            return 0;
    }

    public static final void exitDisclaimer()
    {
        texts[53] = null;
    }

    public static final void drawDisclaimer(SpriteSheet spritesheet)
    {
        Font font = SpriteSheet.font;
        SpriteSheet.font = Font.getFont(32, 0, 8);
        spritesheet.g.setFont(SpriteSheet.font);
        spritesheet.fillWhite();
        int i = SpriteSheet.font.getHeight();
        // Shift binds looser than minus, so unscrolled text starts at (barY - lines x lineHeight)
        // / 2 and is centred vertically.
        int j = canScroll ? scrollY : GameScreen.barY - menuLines.length * i >> 1;
        spritesheet.g.setColor(0);
        for(int k = 0; k < menuLines.length; k++)
        {
            spritesheet.g.drawString(menuLines[k], GameScreen.centerX, j, 17);
            j += i;
        }

        SpriteSheet.font = font;
        spritesheet.g.setFont(font);
    }

    public static final void enterCredits()
    {
        menuLines = getTextLines(19);
        setScreenState(0, 9);
    }

    public static final int updateCredits(int i)
    {
        if(i == -70000)
            return 8;
        // Besides manual scrolling, the credits move one pixel per tick, and once the offset
        // passes the text height the screen ends with result 8.
        if((inputFlags & 4) != 0)
            menuScroll -= 4;
        else
        if((inputFlags & 8) != 0)
            menuScroll += 4;
        else
            menuScroll++;
        if(menuScroll > menuLines.length * SpriteSheet.fontHeight)
            return 8;
        if(menuScroll < 0)
            menuScroll = 0;
        return 0;
    }

    public static final void drawCredits(SpriteSheet spriteSheet)
    {
        spriteSheet.drawListDialog(texts[20], menuLines, menuScroll, 65535);
    }

    public static final void initGame()
    {
        // viewRight and viewBottom are used as the view's width and height; with viewLeft and
        // viewTop set 32 pixels before the view, the tested area extends 32 pixels past the screen
        // on every side.
        pixelBuf = new byte[4];
        screenW = GameScreen.screenWidth;
        screenH = GameScreen.barY;
        viewRight = screenW + 64;
        viewBottom = screenH + 64;
        actors = new Vector();
        pendingEntries = new Vector();
        liveEntries = new Vector();
        // config must be loaded here because startLevel reads its HUD bar definitions and
        // applyLevel its per-map entries.
        config = loadChunk(308);
        RingEffect.ringOffsets = loadChunk(310);
        SpiralEffect.spiralOffsets = loadChunk(309);
    }

    public static final void startLevel()
    {
        // levelLoaded guards the setup so re-entering the game screen while a level runs does not
        // reload it; gameOver and the pause quit option clear it.
        if(!levelLoaded)
        {
            levelLoaded = true;
            hud = new ProgressBar[22];
            DataStream datastream = new DataStream(config);
            // The 22 HUD bars are read from the start of config in sequence.
            for(int k = 0; k < 22; k++)
                hud[k] = new ProgressBar(datastream);
            fadeStart = 0x7fffffef;
            flashId = 0;
            flashTimer = 0;
            loadPlayerState();
            applyLevel();
            // A save still on map 18 begins with the intro cutscene.
            if(saveState.buffer[0] == 18)
                startIntro();
        }
    }

    public static final void endLevel()
    {
        // Runs only after levelLoaded has been cleared by gameOver or by the quit option; the
        // ending cutscenes 8 to 14 clear all save slots, so the next start finds no save.
        if(!levelLoaded)
        {
            saveLevel();
            hud = null;
            textBox = null;
            if(cutscene >= 8 && cutscene <= 14)
                clearSlots();
        }
    }

    /**
     * Builds the backdrop level used behind the menus: a fresh save header on map 18, and the hero
     * flag 2, which drawWorld tests to skip the hero.
     */
    public static final void restartGame()
    {
        (saveState = new DataStream(5)).buffer[0] = 18;
        applyLevel();
        hero.flags |= 2;
        fadeStart = 0x7fffffef;
    }

    /**
     * Persists the level through saveLevel and then drops the save stream.
     */
    public static final void stopGame()
    {
        saveLevel();
        saveState = null;
    }

    public static final void playIfPositive(int i)
    {
        if(i > 0)
            playEffect(i);
    }

    public static final GameData getGameData(byte id)
    {
        // Returns the cached template whose type equals id, or parses chunk 48 plus id, caches it
        // and returns it.
        Enumeration enumeration = liveEntries.elements();
        GameData gamedata;
        do
        {
            if(!enumeration.hasMoreElements())
            {
                gamedata = new GameData(new DataStream(loadChunk(48 + id)));
                liveEntries.addElement(gamedata);
                return gamedata;
            }
        } while((gamedata = (GameData)enumeration.nextElement()).type != id);
        return gamedata;
    }

    private static final void loadPlayerState()
    {
        saveState = getSaveData();
        // Three rules of four bytes at config 110, 114 and 118 map a saved map and entry pair onto
        // another pair when both bytes match.
        for(int i = 0; i < 3; i++)
        {
            int j = i * 4 + 110;
            if(saveState.buffer[0] == config[j] && saveState.buffer[1] == config[j + 1])
            {
                saveState.buffer[0] = config[j + 2];
                saveState.buffer[1] = config[j + 3];
            }
        }

        // The arrive flag is cleared so loading a save does not replay the arrival effect.
        saveState.buffer[4] = 0;
    }

    /**
     * 根据存档载入地图、主角与地图中的实体
     */
    private static final void applyLevel()
    {
        // Each map uses four consecutive chunks from 107 + 4 x id: the header with triggers and
        // entries, the tile layer, the height layer and the spawn list.
        mapId = saveState.buffer[0];

        DataStream mapHead = new DataStream(loadChunk(107 + 4 * mapId));//地图的头
        mapCols = mapHead.readByte();
        mapRows = mapHead.readByte();
        worldCols = mapHead.readByte();
        worldRows = mapHead.readByte();
        worldTileH = mapHead.readByte();
        triggers = readTriggers(mapHead);
        // Entries are 6 bytes each: tile x, y and height, two flags telling whether the entry
        // offset applies to x or y, and the facing direction.
        mapHead.position += saveState.buffer[1] * 6;//每个入口占6字节

        byte entry[] = new byte[6];
        mapHead.readBytes(entry);
        bufH = bufW = bufTileY = bufTileX = 0;
        backH = backW = backTileY = backTileX = 0;
        // Map 18 never scrolls; other maps scroll on an axis only when the world is larger than
        // the screen on that axis.
        if(mapId == 18)
            scrollX = scrollY2 = false;
        else
        {
            scrollX = screenW < worldCols * 32;
            scrollY2 = screenH < worldRows * 32;
        }
        scratchState = getSlotReader(mapId);
        // The hero reads its state right after the 5 header bytes of the save.
        saveState.position = 5;
        DataStream actorStream = new DataStream(8);
        actorStream.writeByte(0);
        // Positions use 32 pixels per tile plus 16 to reach the tile centre, and 40 units per
        // height level. Example: entry x 3 with its x flag set and entry offset 2 gives 96 + 64 +
        // 16 = 176.
        actorStream.writeShort(entry[0] * 32 + (entry[3] == 0 ? 0 : saveState.buffer[2] * 32) + 16);
        actorStream.writeShort(entry[1] * 32 + (entry[4] == 0 ? 0 : saveState.buffer[2] * 32) + 16);
        actorStream.writeShort(entry[2] * 40);
        actorStream.writeByte(entry[5]);
        actorStream.position = 0;
        createActor(actorStream, saveState, null);
        // Tag 0 marks the hero; spawned actors get tags from 1 upward below.
        hero.tag = 0;
        if(mapId == 15 || mapId == 16)
            hero.flags |= 0x400000;
        // On arrival through a door that sets the flag, the kind byte of the hero's stream is
        // changed to 48 and read again at the same position, which spawns that effect on the
        // hero's spot, and the hero enters state 21.
        if(saveState.buffer[4] != 0)
        {
            actorStream.buffer[0] = 48;
            actorStream.position = 0;
            createActor(actorStream, null, null);
            hero.setState((byte)21);
        }
        updateFacing();
        // The camera lead is snapped to its target so the view does not slide in on a freshly
        // loaded map; the order matters since computeOffset uses the offsets and the view, then
        // the back buffer, depend on it.
        offX = targetOffX;
        offY = targetOffY;
        shakeX = 0;
        shakeY = 0;
        computeOffset();
        updateView();
        updateBackBuffer();
        DataStream levelData = new DataStream(loadChunk(110 + 4 * mapId));//地图的生怪数据
        byte spawnCount = levelData.readByte();
        for(byte index = 0; index < spawnCount; index++)
        {
            Actor spawned;
            if((spawned = createActor(levelData, scratchState, null)) == null)
            {
                continue;
            }
            // Tag is the spawn list index plus one, matching what revealTagged searches for.
            spawned.tag = index;
            spawned.tag++;
            // Actors that start outside the extended view are parked right away, so only nearby
            // actors advance.
            if(!overlapsView(spawned.cullX, spawned.cullY, spawned.cullW, spawned.cullH))
                removeActor(spawned, actors.size() - 1);
        }

        // HUD bars jump to the current stat values without animating, which covers returning from
        // a map change; hud is null on the menu backdrop.
        if(hud != null)
        {
            for(byte slot = 0; slot < hud.length; slot++)
                hud[slot].setPosition(getStat(slot), getStatBonus(slot));
        }
        frame = 0;
        byte track;
        // A negative track byte means the map has no music; otherwise chunk 184 plus the track is
        // played.
        if((track = config[141 + mapId]) >= 0)
            playEffect(track + 184);
    }

    /**
     * 保存最新的数据
     */
    private static final void saveLevel()
    {
        // State is written only outside cutscenes and not on map 18, so cutscene actors and the
        // menu backdrop never reach the save; the level structures are cleared in every case.
        if(cutscene == 0 && mapId != 18)
        {

            saveState.position = 5;
            hero.onUnload(saveState);
            for(int i = actors.size() - 1; i >= 0; i--)
            {
                Actor actor;
                if(!(actor = (Actor)actors.elementAt(i)).equals(hero))
                {
                    // Each actor writes its state at its own offset, the place it was loaded from,
                    // so offsets in the slot stay stable between visits.
                    scratchState.position = actor.stateOffset;
                    actor.onUnload(scratchState);
                }
            }

            setSaveData(saveState.buffer);
            setSlot(mapId, scratchState.buffer);
        }
        scratchState = null;
        actors.removeAllElements();
        pendingEntries.removeAllElements();
        liveEntries.removeAllElements();
        triggers = null;
        tileBuf = null;
        backBuf = null;
        hero = null;
        boss = null;
    }

    public static final Actor createActor(DataStream datastream, DataStream state, Actor after)
    {
        // Stream positions are saved before reading so the actor can later be rebuilt from
        // spawnOffset and have its state written back at stateOffset.
        int i = datastream != null ? datastream.position : 0;
        int j = state != null ? state.position : 0;
        Actor actor1 = null;
        byte kind;
        // The kind byte selects the class; kind 0 also becomes the hero and kinds 19 to 21 become
        // the boss, replacing any earlier one.
        switch(kind = datastream.readByte())
        {
        case 58:
        case 57:
        case 43:
        case 4:
        case 3:
        case 2:
        case 1:
            actor1 = new Actor(kind);
            break;

        case 0:
            actor1 = hero = new Hero(kind);
            break;

        case 10:
            actor1 = new Guardian(kind);
            break;

        case 14:
        case 13:
        case 15:
            actor1 = new Slime(kind);
            break;

        case 12:
            actor1 = new SeekerCreature(kind);
            break;

        case 11:
            actor1 = new StateCreature(kind);
            break;

        case 9:
        case 8:
        case 6:
        case 7:
        case 5:
            actor1 = new PatrolCreature(kind);
            break;

        case 16:
            actor1 = new SeekingPatrol(kind);
            break;

        case 18:
            actor1 = new TriggeredPatrol(kind);
            break;

        case 17:
            actor1 = new EnemySpawner(kind);
            break;

        case 21:
        case 20:
        case 19:
            actor1 = boss = new ScriptedCreature(kind);
            break;

        case 42:
        case 41:
        case 40:
        case 39:
        case 38:
            actor1 = new PathMover(kind);
            break;

        case 37:
        case 36:
        case 35:
        case 34:
        case 33:
        case 32:
        case 31:
        case 30:
        case 29:
        case 28:
        case 27:
        case 26:
        case 25:
        case 24:
        case 23:
        case 22:
            actor1 = new BobbingActor(kind);
            break;

        case 46:
            actor1 = new Portal(kind);
            break;

        case 47:
            actor1 = new SpiralEffect(kind);
            break;

        case 48:
            actor1 = new RingEffect(kind);
            break;

        case 49:
        case 50:
        case 51:
        case 52:
            actor1 = new SwitchEntity(kind);
            break;

        case 53:
            actor1 = new ProximityTrigger(kind);
            break;

        case 54:
        case 55:
        case 56:
            actor1 = new CounterTrigger(kind);
            break;

        case 45:
        case 44:
            actor1 = new TriggeredActor(kind);
            break;
        }
        if(actor1 != null)
        {
            actor1.spawnOffset = i;
            actor1.stateOffset = j;
            if(datastream != null)
                actor1.load(datastream);
            if(state != null)
            {
                // A slot that ends where this actor's state would start has no saved state yet, so
                // the template's initial state is written there and the position reset to read it
                // back.
                if(j == state.buffer.length && actor1.template.initialState != null)
                {
                    state.writeBytes(actor1.template.initialState);
                    state.position = j;
                }
                actor1.onSpawn(state);
            }
        }
        int l = actors.size();
        int index;
        // The actor goes after the given one when it is in the list, otherwise at the end, which
        // controls the update order in runFrame.
        if(after != null && (index = actors.indexOf(after)) != -1)
            l = index + 1;
        actors.insertElementAt(actor1, l);
        return actor1;
    }

    /**
     * 设置玩家状态（根据传送门传送）
     */
    private static final void changeMap(byte mapId, byte entryId, byte entryOffset, byte doorId, byte arriveFlag)
    {
        // The text box is closed before saveLevel clears the actors, so its listener and the boss
        // still receive their callbacks.
        closeTextBox();
        saveLevel();
        saveState.buffer[0] = mapId;
        saveState.buffer[1] = entryId;
        saveState.buffer[2] = entryOffset;
        saveState.buffer[3] = doorId;
        saveState.buffer[4] = arriveFlag;
        // Input is cleared so keys pressed on the old map do not act on the new one, before
        // applyLevel builds it.
        clearInput();
        applyLevel();
    }

    private static final void checkTriggers()
    {
        //触发器的数量，每个占12字节
        int count = triggers.length / 12;
        int offset = 0;
        byte data[] = triggers;
        int k = 0;
        while(k < count)
        {
            int i1 = hero.bounds[0];
            int j1 = hero.bounds[1];
            int k1 = hero.bounds[2];
            // A trigger fires when the hero's level 6 reaches byte 8, byte 11 is zero and all
            // three axes hit. On an axis with zero extent the trigger line must cross the hero's
            // span; with a non-zero extent the hero's span must lie inside the trigger's range.
            // Hero bounds hold the origin in 0 to 2 and the size in 3 to 5.
            if(data[offset + 8] <= hero.getLevel(6) && 0 == data[offset + 11] && (data[offset + 3] == 0 && data[offset + 0] * 32 >= i1
                    && data[offset + 0] * 32 < i1 + hero.bounds[3]
                    || data[offset + 3] != 0 && data[offset + 0] * 32 <= i1 && (data[offset + 0] + data[offset + 3]) * 32 >= i1 + hero.bounds[3])
                    && (data[offset + 4] == 0 && data[offset + 1] * 32 >= j1 && data[offset + 1] * 32 < j1 + hero.bounds[4]
                    || data[offset + 4] != 0 && data[offset + 1] * 32 <= j1 && (data[offset + 1] + data[offset + 4]) * 32 >= j1 + hero.bounds[4])
                    && (data[offset + 5] == 0 && data[offset + 2] * 40 >= k1 && (data[offset + 2] - 1) * 40 < k1 + hero.bounds[5]
                    || data[offset + 5] != 0 && data[offset + 2] * 40 <= k1 && (data[offset + 2] + data[offset + 5]) * 40 >= k1 + hero.bounds[5]))
            {
                triggerIndex = k;
                arriveFlag = 0;
                // With an extent on x or y, entryOffset is how many tiles the hero is past the
                // trigger's start on that axis.
                if(data[offset + 3] != 0)
                    entryOffset = (byte)(hero.posX / 32 - data[offset + 0]);
                else
                if(data[offset + 4] != 0)
                    entryOffset = (byte)(hero.posY / 32 - data[offset + 1]);
                // A match whose target map equals the door byte of the save ends the search;
                // otherwise later matching triggers replace earlier ones.
                if(data[offset + 6] == saveState.buffer[3])
                    break;
            }
            k++;
            offset += 12;
        }

        // triggerIndex equal to count means no trigger matched, since runFrame resets it each
        // tick.
        if(triggerIndex < count)
        {
            // Once the fade has begun, reaching a trigger ends the game instead of changing the
            // map.
            if(fadeStart <= frame)
            {
                gameOver();
                return;
            }
            // The change is only scheduled; runFrame carries it out at the start of the next tick,
            // with the current map recorded as the door.
            hasNext = true;
            nextMap = data[triggerIndex * 12 + 6];
            nextEntry = data[triggerIndex * 12 + 7];
            nextEntryOffset = entryOffset;
            nextDoor = mapId;
            nextArriveFlag = arriveFlag;
        }
    }

    public static final void setCamera(int i, int j, int k)
    {
        // Projects world coordinates to map pixels: x stays, and y moves down by worldTileH tiles
        // and up by 32 pixels per 40 height units. Example: z 40 lifts the point 32 pixels.
        rawX = i * 32 / 32;
        rawY = j * 32 / 32 + worldTileH * 32 - k * 32 / 40;
    }

    private static final void updateFacing()
    {
        // The camera leads 16 pixels ahead of the hero in the facing direction: 0 is -y, 1 is +x,
        // 2 is +y and 3 is -x; other values give no lead.
        targetOffX = targetOffY = 0;
        byte direction;
        if((direction = hero.direction) == 0)
            targetOffY = -16;
        if(direction == 1)
            targetOffX = 16;
        if(direction == 2)
            targetOffY = 16;
        if(direction == 3)
            targetOffX = -16;
    }

    private static final void stepCameraOffset()
    {
        updateFacing();
        int dx = Math.abs(targetOffX - offX);
        int dy = Math.abs(targetOffY - offY);
        int max = Math.max(dx, dy);
        int step;
        // The step is the count of thresholds at config 160 to 165 that the distance exceeds, at
        // most 6 pixels, so the offset eases in as it nears the target.
        for(step = 0; step < 6 && max > config[160 + step]; step++);
        if(step > 0)
        {
            // The larger axis moves by the full step and the other in proportion. Example: dx 16,
            // dy 8, step 4 gives moves of 4 and 2.
            int moveX = dx * step / max;
            int moveY = dy * step / max;
            if(targetOffX - offX < 0)
                moveX = -moveX;
            if(targetOffY - offY < 0)
                moveY = -moveY;
            offX += moveX;
            offY += moveY;
        }
        // Shake changes sign each tick and shrinks by one: 3 becomes -2, then 1, then 0.
        if(shakeX > 0)
            shakeX = - shakeX + 1;
        else
        if(shakeX < 0)
            shakeX = - shakeX - 1;
        if(shakeY > 0)
            shakeY = - shakeY + 1;
        else
        if(shakeY < 0)
            shakeY = - shakeY - 1;
    }

    private static final void computeOffset()
    {
        setCamera(hero.posX, hero.posY, hero.posZ);
        camX = rawX + offX;
        camY = (rawY + offY) - 10;
        // The camera aims at a text box's end point when it has one, or at the hero with lead and
        // a 10-pixel lift outside cutscenes; during cutscenes it keeps the target set by
        // setupCutscene.
        if(textBox != null && textBox.endX != -1 && textBox.endY != -1)
        {
            targetX = textBox.endX;
            targetY = textBox.endY;
        } else
        if(cutscene == 0)
        {
            targetX = camX;
            targetY = camY;
        }
        if(scrollX)
        {
            // A scrolling axis centres the target and clamps to the world; a fixed axis centres
            // the world, giving a negative view start when the world is smaller than the screen.
            if((viewX = targetX - screenW / 2) < 0)
                viewX = 0;
            if(viewX > worldCols * 32 - screenW)
                viewX = worldCols * 32 - screenW;
        } else
        {
            viewX = (worldCols * 32 - screenW) / 2;
        }
        if(scrollY2)
        {
            if((viewY = targetY - screenH / 2) < 0)
                viewY = 0;
            if(viewY > worldRows * 32 - screenH)
                viewY = worldRows * 32 - screenH;
        } else
        {
            viewY = (worldRows * 32 - screenH) / 2;
        }
        // Shake is added after clamping so it can move the view past the world edge.
        viewX += shakeX;
        viewY += shakeY;
        viewLeft = viewX - 32;
        viewTop = viewY - 32;
    }

    private static final void updateView()
    {
        // Visible tile range, with 16 extra pixels above and below; the tile buffer is rebuilt
        // only when this range leaves the buffered window.
        byte startCol = (byte)Math.max(0, viewX / 32);
        byte startRow = (byte)Math.max(0, (viewY - 16) / 32);
        byte cols = (byte)(Math.min((viewX + screenW - 1) / 32, worldCols - 1) - (startCol - 1));
        byte rows = (byte)(Math.min((viewY + screenH - 1 + 16) / 32, worldRows - 1) - (startRow - 1));
        if(bufTileX > startCol || bufTileX + bufW < startCol + cols || bufTileY > startRow || bufTileY + bufH < startRow + rows)
        {
            // The 20 by 20 window is centred on the visible range and clamped to the world.
            // Example: 30 columns, start 25 and 8 columns give left 19, clamped to 10.
            byte left = (byte)(startCol - (20 - cols) / 2);
            byte top = (byte)(startRow - (20 - rows) / 2);
            byte width = 20;
            byte height = 20;
            if(left < 0)
                left = 0;
            if(top < 0)
                top = 0;
            if(left + 20 > worldCols)
                left = (byte)(worldCols - 20);
            if(top + 20 > worldRows)
                top = (byte)(worldRows - 20);
            // A world smaller than 20 tiles gives a negative start after clamping, so the window
            // shrinks to the world size instead.
            if(left < 0)
            {
                width = (byte)(20 + left);
                left = 0;
            }
            if(top < 0)
            {
                height = (byte)(20 + top);
                top = 0;
            }
            bufTileX = left;
            bufTileY = top;
            bufW = width;
            bufH = height;
            tileBuf = new byte[bufW * bufH * 3];
            byte source[] = loadChunk(108 + mapId * 4);
            // Rows are copied one at a time because a window row is a slice of a longer world row,
            // 3 bytes per tile.
            for(int i = 0; i < bufH; i++)
                System.arraycopy(source, 3 * (bufTileX + (bufTileY + i) * worldCols), tileBuf, 3 * bufW * i, 3 * bufW);

        }
    }

    private static final void updateBackBuffer()
    {
        byte minX = 0;
        byte minY = 0;
        byte spanX = 0;
        byte spanY = 0;
        for(int i = actors.size() - 1; i >= 0; i--)
        {
            Actor actor;
            // Actors with flag 8 are left out; every other actor claims its own cell and its
            // neighbours, clipped to the map.
            if(((actor = (Actor)actors.elementAt(i)).flags & 8) == 0)
            {
                byte cellX = (byte)(actor.posX / 32);
                if(cellX > 0)
                    cellX--;
                byte cellY = (byte)(actor.posY / 32);
                if(cellY > 0)
                    cellY--;
                byte cellW = 3;
                if(cellX + 3 > mapCols)
                    cellW = (byte)(mapCols - cellX);
                byte cellH = 3;
                if(cellY + 3 > mapRows)
                    cellH = (byte)(mapRows - cellY);
                // A span of zero on both axes stands for no actor seen yet.
                if(spanX == 0 && spanY == 0)
                {
                    minX = cellX;
                    minY = cellY;
                    spanX = cellW;
                    spanY = cellH;
                } else
                {
                    // The union grows to include each new 3 by 3 block.
                    byte maxX = (byte)(spanX + minX);
                    byte maxY = (byte)(spanY + minY);
                    minX = minX <= cellX ? minX : cellX;
                    minY = minY <= cellY ? minY : cellY;
                    spanX = (byte)((maxX <= cellX + cellW ? cellX + cellW : maxX) - minX);
                    spanY = (byte)((maxY <= cellY + cellH ? cellY + cellH : maxY) - minY);
                }
            }
        }

        // The height window is rebuilt, with the same centring and clamping as updateView, only
        // when the union of actor neighbourhoods leaves it.
        if(backTileX > minX || backTileX + backW < minX + spanX || backTileY > minY || backTileY + backH < minY + spanY)
        {
            byte left = (byte)(minX - (20 - spanX) / 2);
            byte top = (byte)(minY - (20 - spanY) / 2);
            byte width = 20;
            byte height = 20;
            if(left < 0)
                left = 0;
            if(top < 0)
                top = 0;
            if(left + 20 > mapCols)
                left = (byte)(mapCols - 20);
            if(top + 20 > mapRows)
                top = (byte)(mapRows - 20);
            if(left < 0)
            {
                width = (byte)(20 + left);
                left = 0;
            }
            if(top < 0)
            {
                height = (byte)(20 + top);
                top = 0;
            }
            backTileX = left;
            backTileY = top;
            backW = width;
            backH = height;
            backBuf = new byte[backW * backH * 4];
            byte source[] = loadChunk(109 + mapId * 4);
            for(int j = 0; j < backH; j++)
                System.arraycopy(source, 4 * (backTileX + (backTileY + j) * mapCols), backBuf, 4 * backW * j, 4 * backW);

        }
    }

    private static final byte classifyTile(byte tile)
    {
        byte type;
        // Ranks the top three bits of a tile byte: 96 gives 1, 32 gives 2, 0 gives 3, 64 gives 4
        // and other values 0; the highest rank under a box wins as surfaceType.
        if((type = (byte)(tile & ~0x1f)) == 96)
            return 1;
        if(type == 32)
            return 2;
        if(type == 0)
            return 3;
        if(type == 64)
            return 4;
        else
            return 0;
    }

    public static final void computeTileBounds(int box[])
    {
        // The box holds x, y, z, width and height; negative x, y and z are raised to 0 and zero
        // width or height to 1.
        if(box[0] < 0)
            box[0] = 0;
        if(box[1] < 0)
            box[1] = 0;
        if(box[2] < 0)
            box[2] = 0;
        if(box[3] == 0)
            box[3] = 1;
        if(box[4] == 0)
            box[4] = 1;
        // The box is cut at the right and bottom map edges; a box left with no width there is
        // moved back one pixel and given width 1.
        if(box[0] + box[3] > mapCols * 32)
            box[3] = mapCols * 32 - box[0];
        if(box[1] + box[4] > mapRows * 32)
            box[4] = mapRows * 32 - box[1];
        if(box[3] == 0)
        {
            box[0]--;
            box[3] = 1;
        }
        if(box[4] == 0)
        {
            box[1]--;
            box[4] = 1;
        }
        minHeight = Integer.MAX_VALUE;
        maxHeight = 0;
        surfaceType = -32;
        // Coordinates are in 16-pixel half-cells; each 32-pixel cell has four height corners
        // stored in one 4-byte entry of the height layer.
        int left = box[0] / 16;
        int top = box[1] / 16;
        int right = (box[0] + box[3] - 1) / 16;
        int bottom = (box[1] + box[4] - 1) / 16;
        int cellLeft = left / 2;
        int cellTop = top / 2;
        int cellCols = right / 2 - cellLeft + 1;
        int cellRows = bottom / 2 - cellTop + 1;
        int cols = right - (left - 1);
        int rows = bottom - (top - 1);
        // 每个格子4个角的标记
        byte marks[] = new byte[cellCols * cellRows * 4];
        for(int x = 0; x < cols; x++)
        {
            for(int y = 0; y < rows; y++)
            {
                // Every half-cell not on the box's outer ring sets its two corner marks, chosen
                // from the parities of its column (1 or 2) and row (3 or 0), to 2, meaning fully
                // covered.
                if(x == 0 || x == cols - 1 || y == 0 || y == rows - 1)
                    continue;
                int px = left + x;
                int py = top + y;
                int base;
                int xMark = (base = (px / 2 - cellLeft + (py / 2 - cellTop) * cellCols) * 4) + ((px & 1) > 0 ? 1 : 2);
                int yMark = base + ((py & 1) > 0 ? 3 : 0);
                marks[xMark] = 2;
                marks[yMark] = 2;
            }

        }

        for(int cx = 0; cx < 2; cx++)
        {
            for(int cy = 0; cy < 2; cy++)
            {
                // The four corner half-cells of the box get mark 1 where not already covered; when
                // the parities indicate a diagonal edge, the pixel position of the box corner
                // inside its half-cell decides whether one corner is marked 3 and skipped.
                int px = left + (cx > 0 ? cols - 1 : 0);
                int py = top + (cy > 0 ? rows - 1 : 0);
                int base;
                int xMark = (base = (px / 2 - cellLeft + (py / 2 - cellTop) * cellCols) * 4) + ((px & 1) > 0 ? 1 : 2);
                int yMark = base + ((py & 1) > 0 ? 3 : 0);
                if(marks[xMark] < 2 || marks[yMark] < 2)
                {
                    if(marks[xMark] == 0)
                        marks[xMark] = 1;
                    if(marks[yMark] == 0)
                        marks[yMark] = 1;
                    if((px & 1 ^ py & 1 ^ (cx > 0 ? 1 : 0) ^ (cy > 0 ? 1 : 0)) > 0)
                    {
                        int edgeX = box[0];
                        int edgeY = box[1];
                        if(cx > 0)
                            edgeX += box[3] - 1;
                        if(cy > 0)
                            edgeY += box[4] - 1;
                        int fracX = edgeX % 16;
                        int fracY = edgeY % 16;
                        int oddMark = 0;
                        int evenMark = 0;
                        // The sums and differences of the in-half-cell offsets, times 32 and
                        // compared with 512 (16 x 32) or 0, test on which side of a diagonal the
                        // box corner lies.
                        if(cx == 0 && cy == 0 && fracX * 32 + fracY * 32 >= 512)
                        {
                            oddMark = 0;
                            evenMark = 2;
                        }
                        if(cx != 0 && cy == 0 && fracX * 32 - fracY * 32 <= 0)
                        {
                            oddMark = 1;
                            evenMark = 0;
                        }
                        if(cx == 0 && cy != 0 && fracX * 32 - fracY * 32 > 0)
                        {
                            oddMark = 3;
                            evenMark = 2;
                        }
                        if(cx != 0 && cy != 0 && fracX * 32 + fracY * 32 < 512)
                        {
                            oddMark = 1;
                            evenMark = 3;
                        }
                        if(oddMark > 0 || evenMark > 0)
                        {
                            int corner = base + ((px & 1) > 0 ? oddMark : evenMark);
                            if(marks[corner] == 1)
                                marks[corner] = 3;
                        }
                    }
                }
            }

        }

        int cellX = cellLeft;
        int cellY = cellTop;
        for(int m = 0; m < marks.length; m++)
        {
            // Only marks 1 and 2 are sampled; a cell inside the height window is read from backBuf
            // and any other directly from the chunk.
            if(marks[m] == 1 || marks[m] == 2)
            {
                if(cellX >= backTileX && cellY >= backTileY && cellX < backTileX + backW && cellY < backTileY + backH)
                    System.arraycopy(backBuf, 4 * ((cellX - backTileX) + (cellY - backTileY) * backW), pixelBuf, 0, 4);
                else
                {
                    byte source[];
                    System.arraycopy(source = loadChunk(109 + mapId * 4), 4 * (cellX + cellY * mapCols), pixelBuf, 0, 4);
                }
                int height;
                byte tile;
                // Tiles of type 64 count as infinitely high; other corners take a 5-bit level
                // spread over bytes 1 to 3 and multiply it by 40.
                if(((tile = pixelBuf[0]) & ~0x1f) == 64)
                {
                    height = Integer.MAX_VALUE;
                } else
                {
                    byte corner;
                    int level;
                    if((corner = (byte)(m & 3)) == 0)
                        level = pixelBuf[3] & 0x1f;
                    else
                    if(corner == 1)
                        level = ((pixelBuf[2] & 3) << 3) + (pixelBuf[3] >> 5 & 7);
                    else
                    if(corner == 2)
                        level = pixelBuf[2] >> 2 & 0x1f;
                    else
                        level = ((pixelBuf[1] & 0xf) << 1) + (pixelBuf[2] >> 7 & 1);
                    // Type 96 uses its low five bits as a per-corner switch; a corner whose bit is
                    // clear is ranked as type 0.
                    if((tile & ~0x1f) == 96 && (((tile & 0x1f) >> corner & 1) == 0))
                        tile = 0;
                    height = level * 40;
                }
                if(height < minHeight)
                    minHeight = height;
                if(height > maxHeight)
                    maxHeight = height;
                if(classifyTile(tile) > classifyTile(surfaceType))
                    surfaceType = tile;
            }
            // Marks are stored four per cell, so after the fourth mark the cell column advances
            // and wraps to the next row.
            if((m & 3) == 3)
                cellX++;
            if(cellX == cellLeft + cellCols)
            {
                cellX = cellLeft;
                cellY++;
            }
        }

    }

    private static final boolean overlapsView(int i, int j, int k, int l)
    {
        // While a boss exists every box counts as visible, so nothing is parked during a boss
        // fight.
        if(boss == null && (i >= viewLeft + viewRight || j >= viewTop + viewBottom || i + k <= viewLeft || j + l <= viewTop))
            return false;
        else
            return true;
    }

    private static final void updateEntities()
    {
        // Culling pauses while a text box is open, so actors involved in a dialogue stay alive.
        if(textBox == null)
        {
            for(int i = actors.size() - 1; i >= 0; i--)
            {
                Actor actor;
                setCamera((actor = (Actor)actors.elementAt(i)).posX, actor.posY, actor.posZ);
                // An actor is parked only when its cull box and its projected position are both
                // outside the extended view.
                if(!overlapsView(actor.cullX, actor.cullY, actor.cullW, actor.cullH) && (rawX < viewLeft || rawY < viewTop || rawX >= viewLeft + viewRight || rawY >= viewTop + viewBottom))
                    removeActor(actor, i);
            }

            for(int j = pendingEntries.size() - 1; j >= 0; j--)
            {
                short entry[];
                // Byte 7 of a parked entry is set once it is outside the view; only such entries
                // respawn when they come back into view, so an actor parked while still visible
                // must first leave it.
                if(!overlapsView((entry = (short[])pendingEntries.elementAt(j))[0], entry[1], entry[2], entry[3]))
                    entry[7] = 1;
                else
                if(entry[7] != 0)
                    respawnEntry(entry, j);
            }

        }
    }

    private static final void respawnEntry(short entry[], int i)
    {
        // The actor is rebuilt from the spawn list at its saved offset with its state read from
        // its saved offset in the slot, and its tag restored.
        pendingEntries.removeElementAt(i);
        DataStream datastream;
        (datastream = new DataStream(loadChunk(110 + 4 * mapId))).position = entry[4];
        scratchState.position = entry[5];
        createActor(datastream, scratchState, null).tag = (byte)entry[6];
    }

    private static final void removeActor(Actor actor, int i)
    {
        actors.removeElementAt(i);
        // Flag 0x80 marks actors removed for good; others are packed for respawn. Both write their
        // state into the slot.
        if((actor.flags & 0x80) == 0)
            pendingEntries.addElement(packActor(actor));
        scratchState.position = actor.stateOffset;
        actor.onUnload(scratchState);
    }

    /**
     * 描述：获得实体目前的等级
     */
    public static final int getStat(int index)
    {
        // Slots 0 to 19 read the hero level named at config 88 plus the slot; slot 21 is the
        // boss's energy, 0 when no boss exists; slot 20 and others give 0.
        if(index < 0 || index >= 20)
        {
            if(index == 21)
            {
                if(boss == null)
                    return 0;
                else
                    return boss.energy;
            } else
            {
                return 0;
            }
        } else
        {
            return hero.getLevel((int)config[88 + index]);
        }
    }

    /**
     * 如果是装备的武器，取到的是武器的加成值
     */
    public static final int getStatBonus(int index)
    {
        // Only slots 12 to 19 can have a bonus, and only when the hero has a listener and its mode
        // matches that slot's stat id.
        if(index < 12 || index > 19 || hero.listener == null || hero.mode != config[88 + index])
            return 0;
        else
            return hero.param;
    }

    private static final void updateHud()
    {
        if(hud != null)
        {
            // Bar 20 is skipped here because updateFlash drives it; every bar still animates
            // below.
            for(int i = 0; i < hud.length; i++)
                if(i != 20)
                {
                    ProgressBar progressbar;
                    (progressbar = hud[i]).locked = i == 21 && boss != null && (boss.flags & 6) == 0
                            || i >= 12 && i <= 19 && hero.listener != null && hero.mode == config[88 + i]
                            || i >= 9 && i <= 11 && hero.selectedSlot != 29 && hero.selectedSlot - 13 == i - 9 && hero.state >= 12 && hero.state <= 17;
                    progressbar.setTarget(getStat(i), getStatBonus(i));
                }

            for(int j = 0; j < hud.length; j++)
                hud[j].animate();

        }
    }

    /**
     * Requests a redraw of each HUD bar whose stat id equals i, except bars whose definition byte
     * 2 is 4.
     */
    public static final void setFlashTarget(int i)
    {
        if(hud != null)
        {
            for(int j = 0; j < hud.length; j++)
                if(config[88 + j] == i && config[j * 4 + 2] != 4)
                    hud[j].redrawNeeded = true;

        }
    }

    public static final void startFlash(byte id)
    {
        flashId = id;
        // The flash runs 36 ticks from the hero's level 2, freezes the hero and opens bar 20 to
        // full width.
        flashTimer = 0x24;
        flashValue = hero.getLevel(2);
        hero.freeze();
        hud[20].locked = true;
        hud[20].targetWidth = hud[20].maxWidth;
    }

    private static final void updateFlash()
    {
        if(flashTimer > 0)
        {
            // It ends when the timer runs out or key 8 reads as pressed, keeping the value shown
            // at that moment.
            if(--flashTimer == 0 || isKeyDown(8))
            {
                endFlash();
                return;
            }
            if((flashTimer & 1) > 0)
            {
                int i = hero.getLevel(2);
                // Every other tick the value changes: id 27 counts up and wraps from the maximum
                // to 1, and id 28 picks a random value from 1 to the maximum.
                if(flashId == 27 && ++flashValue > i)
                    flashValue = 1;
                if(flashId == 28)
                    flashValue = randomInt(i) + 1;
                // Bar fill packs the value in the low byte and the maximum above it, shifted by 8.
                hud[20].currentFill = flashValue + (i << 8);
                hud[20].targetFill = flashValue + (i << 8);
            }
        }
    }

    private static final void endFlash()
    {
        // The flashed value becomes level 1; bar 0 takes the upper byte of level 0 with a zero low
        // byte.
        hero.setLevel(1, flashValue);
        hud[0].currentFill = hero.getLevel(0) & 0xff00;
        flashId = 0;
        flashTimer = 0;
        hero.unfreeze();
        hud[20].locked = false;
        hud[20].targetWidth = 0;
    }

    public static final void openTextBox(int i, PathMover listener)
    {
        // Any open box is closed first so its listener and the boss get their callbacks; outside
        // cutscenes the hero is frozen until the box closes.
        closeTextBox();
        textBoxId = i;
        textBoxListener = listener;
        textBox = new TextBox(i);
        if(cutscene == 0)
            hero.freeze();
    }

    private static final void advanceTextBox()
    {
        if(textBox != null)
        {
            textBox.advanceText();
            if(textBox.finished)
                closeTextBox();
        }
    }

    private static final void closeTextBox()
    {
        if(textBox != null)
        {
            // Unfreezes the hero outside cutscenes, resumes the path mover that opened the box and
            // passes the text id to the boss.
            textBox.finishText();
            textBox = null;
            if(cutscene == 0)
                hero.unfreeze();
            if(textBoxListener != null)
                textBoxListener.resume();
            if(boss != null)
                boss.onMessage(textBoxId);
        }
    }

    public static final void revealTagged(int i)
    {
        boolean flag = false;
        // The first parked entry with the tag is respawned, then the first live actor with the tag
        // has flags 2 and 4 cleared and an effect of kind 48 spawned at it; when an entry was
        // respawned, that live actor is parked afterwards.
        for(int j = 0; j < pendingEntries.size(); j++)
        {
            short entry[];
            if((entry = (short[])pendingEntries.elementAt(j))[6] != i)
            {
                continue;
            }
            flag = true;
            respawnEntry(entry, j);
            break;
        }

        for(int k = 0; k < actors.size();){
            Actor actor;
            if((actor = (Actor)actors.elementAt(k)).tag != i){
                k++;
                continue;
            }
            actor.flags &= ~6;
            DataStream datastream;
            createActor(datastream = actor.buildMessage((byte)48, 0, 0, 0, true), null, null);
            if(flag)
            {
                removeActor(actor, k);
                return;
            }else break;
        }
    }

    public static final void startIntro()
    {
        startCutscene((byte)1);
    }

    public static final void startEnding()
    {
        // The final score is added to the high scores and its text prepared before the ending
        // cutscene 8 starts.
        runEndScreen(computeTotalScore());
        startCutscene((byte)8);
    }

    public static final void startFade()
    {
        // Starts the fade once; later calls find fadeStart at or before the current frame and do
        // nothing.
        if(fadeStart > frame)
        {
            fadeStart = frame;
            hero.flags |= 0x2080004;
            hero.increaseLevel(24);
        }
    }

    private static final void checkFadeEnd()
    {
        // The game ends 16 frames after the fade began.
        if(fadeStart + 16 <= frame)
            gameOver();
    }

    private static final void gameOver()
    {
        // Level 1 is set to 0 and levelLoaded cleared so endLevel saves; result 15 goes back to
        // the caller.
        hero.setLevel(1, 0);
        levelLoaded = false;
        resultCode = 15;
    }

    private static final void startCutscene(byte mode)
    {
        // Modes 7, 11 and 13 need another map: they schedule a change and the setup waits until
        // runFrame has moved to that map.
        if(mode == 7)
        {
            hasNext = true;
            nextMap = 0;
            nextEntry = 0;
            nextEntryOffset = 0;
            nextDoor = 18;
            nextArriveFlag = 1;
        }
        if(mode == 11)
        {
            hasNext = true;
            nextMap = 0;
            nextEntry = 0;
            nextEntryOffset = 0;
            nextDoor = 18;
            nextArriveFlag = 0;
        }
        if(mode == 13)
        {
            hasNext = true;
            nextMap = 18;
            nextEntry = 0;
            nextEntryOffset = 0;
            nextDoor = 18;
            nextArriveFlag = 0;
        }
        // Any mode started while a change is pending is deferred the same way.
        if(hasNext)
            nextCutscene = mode;
        else
            setupCutscene(mode);
    }

    private static final void setupCutscene(byte mode)
    {
        cutscene = mode;
        // Intro: the hero is placed at a fixed spot and a kind-58 actor is created at an offset
        // from it, facing it.
        if(mode == 1)
        {
            hero.setPosition(144, 168, 0);
            hero.setDirection((byte)0);
            DataStream message;
            (npcA = createActor(message = hero.buildMessage((byte)58, -16, -64, 0, true), null, null)).setDirection((byte)1);
            npcA.setState((byte)1);
        }
        if(mode == 2)
        {
            DataStream message;
            (createActor(message = hero.buildMessage((byte)58, 32, 8, 0, true), null, null)).setState((byte)7);
        }
        if(mode == 3)
        {
            DataStream message;
            (npcB = createActor(message = hero.buildMessage((byte)58, 32, -56, 120, true), null, null)).setState((byte)9);
            npcB.moveTo(0, -10);
            message.position = 0;
            (npcC = createActor(message, null, null)).setState((byte)8);
            npcC.moveTo(0, -10);
        }
        if(mode == 4)
        {
            npcA.flags |= 2;
            npcB.animTicks = 0;
            npcB.frame = 0;
            npcB.moveTo(0, 10);
            npcC.moveTo(0, 10);
        }
        if(mode == 5)
        {
            DataStream message;
            (createActor(message = hero.buildMessage((byte)58, 16, -40, 0, true), null, null)).setState((byte)3);
            message.buffer[0] = 48;
            message.position = 0;
            createActor(message, null, null);
        }
        if(mode == 6)
        {
            DataStream message;
            createActor(message = hero.buildMessage((byte)48, 0, 0, 0, true), null, null);
            hero.setState((byte)23);
        }
        // Mode 7 ends the intro, hands control to the player and starts the scripted walk.
        if(mode == 7)
        {
            cutscene = 0;
            autoWalk = true;
        }
        if(mode == 8)
        {
            int i;
            // The companion appears on whichever side has room before the map edge, and the camera
            // aims at the midpoint between it and the hero.
            i = hero.posX >= mapCols * 32 - 32 - 16 ? -32 : 32;
            DataStream message;
            (npcA = createActor(message = hero.buildMessage((byte)58, i, 0, 0, true), null, null)).setState((byte)1);
            npcA.setDirection(i <= 0 ? (byte)1 : (byte)3);
            setCamera((hero.posX + npcA.posX) / 2, (hero.posY + npcA.posY) / 2, (hero.posZ + npcA.posZ) / 2);
            targetX = rawX;
            targetY = rawY;
        }
        if(mode == 9)
        {
            int j = hero.posX >= mapCols * 32 - 32 - 16 ? -16 : 16;
            int k = hero.posY >= mapRows * 32 - 32 - 16 ? -32 : 32;
            DataStream message;
            createActor(message = hero.buildMessage((byte)58, j, k, 0, true), null, null).setState((byte)3);
            message.buffer[0] = 48;
            message.position = 0;
            createActor(message, null, null);
        }
        if(mode == 10 || mode == 12)
        {
            DataStream heroMessage;
            createActor(heroMessage = hero.buildMessage((byte)48, 0, 0, 0, true), null, null);
            hero.setState((byte)23);
            DataStream npcMessage;
            createActor(npcMessage = npcA.buildMessage((byte)48, 0, 0, 0, true), null, null);
            npcA.setState((byte)2);
        }
        if(mode == 11)
        {
            hero.setPosition(768, 112, 120);
            hero.setDirection((byte)3);
            hero.setState((byte)21);
            DataStream ringMessage;
            createActor(ringMessage = hero.buildMessage((byte)48, 0, 0, 0, true), null, null);
            DataStream npcMessage;
            (npcA = createActor(npcMessage = hero.buildMessage((byte)58, -32, 0, 0, true), null, null)).setDirection((byte)1);
            npcA.setState((byte)0);
            npcMessage.buffer[0] = 48;
            npcMessage.position = 0;
            createActor(npcMessage, null, null);
            DataStream leftMessage;
            (createActor(leftMessage = hero.buildMessage((byte)58, -16, -32, 0, true), null, null)).setState((byte)5);
            DataStream rightMessage;
            (createActor(rightMessage = hero.buildMessage((byte)58, 16, -32, 0, true), null, null)).setState((byte)4);
            DataStream frontMessage;
            (createActor(frontMessage = hero.buildMessage((byte)58, 32, 0, 0, true), null, null)).setState((byte)6);
            setCamera((hero.posX + npcA.posX) / 2, (hero.posY + npcA.posY) / 2, (hero.posZ + npcA.posZ) / 2);
            targetX = rawX;
            targetY = rawY;
        }
        if(mode == 13)
        {
            hero.setPosition(144, 168, 0);
            hero.setDirection((byte)0);
            DataStream message;
            (npcA = createActor(message = hero.buildMessage((byte)58, -16, -64, 0, true), null, null)).setDirection((byte)1);
            npcA.setState((byte)1);
        }
        // Mode 14 ends the level with result 16.
        if(mode == 14)
        {
            resultCode = 0x10;
            levelLoaded = false;
        }
        // Step 2 waits for every actor's animation to finish before the next text box opens.
        cutsceneStep = 2;
    }

    private static final void updateCutscene()
    {
        // Key -70000 skips: intro modes 1 to 6 jump to 7 and ending modes 8 to 13 to 14.
        if(isKeyDown(-70000))
        {
            if(cutscene >= 1 && cutscene < 7)
                startCutscene((byte)7);
            if(cutscene >= 8 && cutscene < 14)
            {
                startCutscene((byte)14);
                return;
            }
        } else
        if(cutsceneStep == 2)
        {
            boolean flag = true;
            for(Enumeration enumeration = actors.elements(); enumeration.hasMoreElements();)
            {
                Actor actor;
                if(!(actor = (Actor)enumeration.nextElement()).isAnimDone())
                    flag = false;
            }

            if(flag)
            {
                if(cutscene >= 1 && cutscene < 7)
                {
                    // Intro texts are 296 to 301 and ending texts 302 to 307, one per mode; step 1
                    // then waits for the box to close.
                    openTextBox(296 + cutscene - 1, null);
                    cutsceneStep = 1;
                }
                if(cutscene >= 8 && cutscene < 14)
                {
                    openTextBox(302 + cutscene - 8, null);
                    cutsceneStep = 1;
                    return;
                }
            }
        } else
        if(cutsceneStep == 1 && textBox == null)
            startCutscene((byte)(cutscene + 1));
    }

    public static final int runFrame(int i)
    {
        resultCode = 0;
        if(hasNext)
        {
            boolean flag;
            // Mode 7 is set up before the move so that cutscene is 0 when saveLevel runs and the
            // hero's state is saved; other modes are set up after the new map exists, since they
            // create actors in it.
            if(flag = nextCutscene == 7)
                setupCutscene(nextCutscene);
            changeMap(nextMap, nextEntry, nextEntryOffset, nextDoor, nextArriveFlag);
            if(!flag)
                setupCutscene(nextCutscene);
            hasNext = false;
            nextCutscene = 0;
        }
        // Key -70000 in free play opens the pause menu with result 13.
        if(isKeyDown(-70000) && textBox == null && cutscene == 0 && !autoWalk)
        {
            menuCursor = 0;
            return 13;
        }
        // For the first 23 frames of auto-walk, input is replaced by the key code at config 166
        // plus the frame, with 0 or less meaning no key.
        if(autoWalk)
            if(frame < 23)
            {
                setKeyDown(0, false);
                setKeyLatched(0, false);
                if(config[frame + 166] > 0)
                    setKeyDown(config[frame + 166], true);
            } else
            {
                autoWalk = false;
            }
        advanceTextBox();
        updateCutscene();
        // During cutscenes all input is wiped each tick; the soft keys show which screen state
        // applies.
        if(cutscene != 0)
        {
            setKeyDown(0, false);
            setKeyLatched(0, false);
            setScreenState(7, 14);
        } else
        if(textBox != null)
            setScreenState(7, 14);
        else
        if(autoWalk)
            setScreenState(0, 0);
        else
            setScreenState(0, 12);
        // Resetting triggerIndex to the trigger count means no trigger until checkTriggers finds
        // one.
        triggerIndex = triggers.length / 12;
        // Actors flagged 0x80000000 after their own advance are removed at once; the second pass
        // catches actors flagged by later actors in the same tick.
        for(int k = 0; k < actors.size();){
            Actor actor;
            (actor = (Actor)actors.elementAt(k)).advance();
            if((actor.flags & 0x80000000) != 0){
                removeActor(actor, k);
            }else k++;
        }

        for(int l = actors.size() - 1; l >= 0; l--)
        {
            Actor actor1;
            if(((actor1 = (Actor)actors.elementAt(l)).flags & 0x80000000) != 0)
                removeActor(actor1, l);
        }

        // Order matters: triggers use the moved hero, the view depends on the new offset, culling
        // and the tile windows depend on the view, and the HUD reads final stats.
        checkTriggers();
        computeOffset();
        updateView();
        updateEntities();
        updateBackBuffer();
        stepCameraOffset();
        updateFlash();
        checkFadeEnd();
        updateHud();
        frame++;
        // Result 17 tells the caller a map change is pending, which updateLoading checks to keep
        // sprites.
        if(hasNext)
            resultCode = 17;
        return resultCode;
    }

    // 按深度插入绘制列表：每项为 [深度, 值, 类型]
    private static final void insertSortedCell(int order[], byte kind, int value, int key)
    {
        // order[0] is the count and triples of key, value and kind follow from index 1; a new
        // entry goes after all equal keys, so ties keep insertion order. Example: keys 10 and 20
        // with 15 added shift the 20 triple back.
        int k = order[0];
        int l = 1;
        int i1;
        for(i1 = 0; i1 < k && key >= order[l]; l += 3)
            i1++;
        System.arraycopy(order, l, order, l + 3, (k - i1) * 3);
        order[l++] = key;
        order[l++] = value;
        order[l] = kind;
        order[0]++;
    }

    public static final void drawWorld(SpriteSheet spritesheet)
    {
        if(!scrollX || !scrollY2)
            spritesheet.fillBlack();
        int startCol = Math.max(0, viewX / 32);
        int startRow = Math.max(0, (viewY - 16) / 32);
        int cols = Math.min((viewX + screenW - 1) / 32, worldCols - 1) - (startCol - 1);
        int rows = Math.min((viewY + screenH - 1 + 16) / 32, worldRows - 1) - (startRow - 1);
        int count;
        int cells;
        // Room for every actor, every visible tile, the map-18 backdrop and 21 extra ints, seven
        // more triples, for trigger labels inserted while drawing.
        int order[] = new int[(cells = (count = actors.size()) + cols * rows + (mapId == 18 ? 1 : 0)) * 3 + 1 + 21];
        for(int i1 = 0; i1 < count; i1++)
        {
            Actor actor;
            if(((actor = (Actor)actors.elementAt(i1)).flags & 2) == 0)
                insertSortedCell(order, (byte)0, i1, actor.bounds[1] + ((actor.flags & 0x800) != 0 ? 0 : actor.bounds[4] - 1) + actor.bounds[2] * 32 / 40);
        }

        for(int row = startRow; row < startRow + rows; row++)
        {
            for(int col = startCol; col < startCol + cols; col++)
            {
                int cell = col - bufTileX + (row - bufTileY) * bufW;
                // Tiles sort by the height byte of the tile times 32, interleaved with actors by
                // depth.
                insertSortedCell(order, (byte)1, cell, tileBuf[3 * cell + 2] * 32);
            }

        }

        if(mapId == 18)
            insertSortedCell(order, (byte)2, 0, 0);
        int floor;
        // A floor id of -1 stays -1, and getSprite returns null for it.
        if((floor = config[122 + mapId]) != -1)
            floor += 34;
        SpriteSheet floorSheet = getSprite(floor);
        SpriteSheet overlaySheet = getSprite(47);
        for(int k1 = 0; k1 < order[0]; k1++)
        {
            int base = k1 * 3;
            int value = order[base + 2];
            int kind;
            if((kind = order[base + 3]) == 0)
            {
                ((Actor)actors.elementAt(value)).draw(spritesheet);
                continue;
            }
            if(kind == 1)
            {
                int tileX = bufTileX + value % bufW;
                int tileY = bufTileY + value / bufW;
                int x = tileX * 32 - viewX;
                int y = tileY * 32 - viewY;
                int t = value * 3;
                // In each tile byte bit 7 selects a mirrored draw shifted 31 pixels, and the low
                // seven bits give the frame.
                spritesheet.drawFrame(floorSheet, x + ((tileBuf[t] & 0x80) != 0 ? 31 : 0), y, tileBuf[t] & 0x7f, (tileBuf[t] & 0x80) != 0 ? 2 : 0);
                spritesheet.drawFrame(overlaySheet, x + ((tileBuf[t + 1] & 0x80) != 0 ? 31 : 0), y, tileBuf[t + 1] & 0x7f, (tileBuf[t + 1] & 0x80) != 0 ? 2 : 0);
                int triggerCount = triggers.length / 12;
                int offset = 0;
                int j5 = 0;
                while(j5 < triggerCount)
                {
                    // Triggers naming this tile in bytes 9 and 10 get stripes and random dots
                    // while the hero's level is below byte 8, and a label entry sorted last.
                    if(tileX != 0 && tileY != 0 && triggers[offset + 9] == tileX && triggers[offset + 10] == tileY)
                    {
                        if(triggers[offset + 8] > hero.getLevel(6))
                        {
                            int lineX = x + 3;
                            int lineY = y + 2;
                            spritesheet.g.setColor(16739373);
                            for(int j_ = 0; j_ < 4; j_++)
                            {
                                lineY += 6;
                                spritesheet.g.fillRect(lineX, lineY, 26, 1);
                            }

                            spritesheet.g.setColor(11193599);
                            for(int k_ = 0; k_ < 40; k_++)
                            {
                                int dotX = x + randomInt(32);
                                int dotY = y + randomInt(32);
                                if(dotX > x + 2 && dotX < x + 29 && dotY > y + 5)
                                    spritesheet.g.fillRect(dotX, dotY, 1, 1);
                            }

                        }
                        // The label value packs the text index in bits 0 to 7, x in bits 8 to 19
                        // and y from bit 20. Example: index 3 at x 100, y 50 is 3 + (100 << 8) +
                        // (50 << 20).
                        insertSortedCell(order, (byte)3, triggers[offset + 6] + ((x + 16) << 8) + ((y - 1) << 20), Integer.MAX_VALUE);
                    }
                    j5++;
                    offset += 12;
                }
                continue;
            }
            if(kind == 2)
            {
                spritesheet.drawSheet(getSprite(8), 64 - viewX, 32 - viewY, 20);
            } else
            if(kind == 3 && GameScreen.currentState == 6)
            {
                spritesheet.drawLabelBox(texts[31 + (value & 0xff)], value >> 8 & 0x3ff, value >> 20, 33);
            }
        }

        if(GameScreen.currentState == 6)
        {
            if(hud != null)
            {
                for(int k5 = 0; k5 < hud.length; k5++)
                    hud[k5].draw(spritesheet);

            }
            if(textBox != null)
                textBox.draw(spritesheet);
            String s;
            // The map name, text 31 plus the map id, shows for the first 16 frames when not empty.
            if(frame < 16 && (s = texts[31 + mapId]).length() != 0)
                spritesheet.drawLabelBox(s, screenW / 2, screenH - 2, 33);
        }
        // 淡出遮罩
        if(frame >= fadeStart)
        {
            int width = screenW;
            spritesheet.g.setColor(0);
            // Each 8-row band gains one black row every two frames: after 6 frames 4 of 8 rows are
            // dark, and after 14 all are.
            for(int i4 = 0; i4 < screenH; i4++)
                if(i4 % 8 < (frame - fadeStart) / 2 + 1)
                    spritesheet.g.fillRect(0, i4, width, 1);

        }
    }

    public static final void enterHelp()
    {
        menuLines = getTextLines(24);
        setScreenState(0, 9);
    }

    public static final int updateHelp(int i)
    {
        if(i == -70000)
            return 8;
        if((inputFlags & 4) != 0)
            menuScroll -= 4;
        else
        if((inputFlags & 8) != 0)
            menuScroll += 4;
        int j = menuLines.length * SpriteSheet.fontHeight - (GameScreen.barY - SpriteSheet.fontHeight - 10);
        if(menuScroll > j)
            menuScroll = j;
        if(menuScroll < 0)
            menuScroll = 0;
        return 0;
    }

    public static final void drawHelp(SpriteSheet spritesheet)
    {
        int i = menuLines.length * SpriteSheet.fontHeight - (GameScreen.barY - SpriteSheet.fontHeight - 10);
        spritesheet.drawListDialog(texts[25], menuLines, menuScroll, i);
    }

    public static final void enterLogo()
    {
        setScreenState(0, 4);
        App.screen.setBarColors(0xffffff, 0);
    }

    public static final int updateLogo(int i)
    {
        if(i == -70000)
            return -1;
        // Ends after 20 ticks or any key with result 2; -70000 returns -1.
        if(++menuScroll == 20 || i != 0)
            return 2;
        else
            return 0;
    }

    public static final void exitLogo()
    {
        releaseSprite(2);
    }

    public static final void drawLogo(SpriteSheet spritesheet)
    {
        spritesheet.fillWhite();
        spritesheet.drawAtCenter(getSprite(2));
    }

    public static final void enterStory()
    {
        listCursor = 0;
        menuLines = getTextLines(26);
        setScreenState(7, 9);
        App.screen.setBarColors(0xffffff, 0);
    }

    public static final int updateStory(int i)
    {
        // Key 8 or scrolling past the end clears the save slots and starts a new game with result
        // 17; -70000 returns 5.
        if(i == 8)
        {
            clearSlots();
            return 17;
        }
        if(i == -70000)
            return 5;
        if((inputFlags & 4) != 0)
            menuScroll -= 4;
        else
        if((inputFlags & 8) != 0)
            menuScroll += 4;
        else
            menuScroll++;
        if(menuScroll < 0)
            menuScroll = 0;
        if(menuScroll > menuLines.length * SpriteSheet.fontHeight)
        {
            clearSlots();
            return 17;
        } else
        {
            return 0;
        }
    }

    public static final void drawStory(SpriteSheet spritesheet)
    {
        spritesheet.fillBlack();
        SpriteSheet header = getSprite(4);
        spritesheet.drawSheet(header, GameScreen.centerX, 0, 17);
        int top = header.height;
        int height = GameScreen.barY - top;
        spritesheet.g.setClip(0, top, GameScreen.screenWidth, height);
        for(int j = 0; j < menuLines.length; j++)
        {
            int k;
            // Only lines between the header and barY are drawn; the clip hides partly visible
            // ones.
            if((k = top + j * SpriteSheet.fontHeight - menuScroll) > top - SpriteSheet.fontHeight && k < GameScreen.barY)
                spritesheet.drawCenteredShadowed(menuLines[j], k, 0xb7b7ff);
        }

    }

    /**
     * 描述：游戏的主要菜单
     */
    public static final void enterMainMenu()
    {
        // Chunks of the start-up screens are dropped since those screens are over.
        unloadChunk(2);
        unloadChunk(3);
        unloadChunk(1);
        unloadChunk(0);
        unloadChunk(202);
        menuLines = getLines(1);
        hasSave = hasSaveData();
        // Without a save the first entry is removed; the menu text must have at least five lines.
        if(!hasSave)
        {
            // 没有存档时去掉第一项
            String[] lines = new String[4];
            System.arraycopy(menuLines, 1, lines, 0, 4);
            menuLines = lines;
        }
        menuWidth = maxTextWidth(menuLines);
        setScreenState(3, 4);
        // The menu shows the backdrop level on map 18 behind the list.
        restartGame();
    }

    public static final void exitMainMenu()
    {
        stopGame();
        stopMusic();
    }

    public static final int updateMainMenu(int i)
    {
        int j;
        // Maps the cursor to a fixed option number; without a save the cursor is shifted by one,
        // so option 0 cannot be chosen.
        j = hasSave ? listCursor : listCursor + 1;
        switch(i)
        {
        case -70000:
            return -1;

        case 8:
            switch(j)
            {
            case 0:
                return 17;

            case 2:
                return 7;

            case 3:
                return 8;

            case 1:
                return 9;
            }
            return -1;

        case 1:
            if(listCursor > 0)
                listCursor--;
            return 0;

        case 6:
            if(listCursor < menuLines.length - 1)
                listCursor++;
            return 0;
        }
        return 0;
    }

    //主菜单
    public static final void drawMainMenu(SpriteSheet spritesheet)
    {
        drawWorld(spritesheet);
        drawMenu(spritesheet, menuLines, listCursor);
    }

    public static final void enterGameOver()
    {
        resetSprites();//释放内存
        String lines[] = getLines(2);
        (menuLines = new String[2])[0] = lines[0];
        menuLines[1] = lines[3];
        menuWidth = maxTextWidth(menuLines);
        setScreenState(3, 0);
    }

    public static final int updateGameOver(int i)
    {
        switch(i)
        {
        case 8:
            if(menuScroll == 0)
                return 6;
            else
                return 5;

        case 6:
            if(menuScroll < menuLines.length - 1)
                menuScroll++;
            return 0;

        case 1:
            if(menuScroll > 0)
                menuScroll--;
            return 0;
        }
        return 0;
    }

    public static final void drawGameOver(SpriteSheet spritesheet)
    {
        spritesheet.fillBlack();
        drawMenu(spritesheet, menuLines, menuScroll);
    }

    public static final void enterPause()
    {
        stopMusic();
        menuLines = getLines(2);
        menuWidth = maxTextWidth(menuLines);
        setScreenState(3, 9);
    }

    public static final int updatePause(int i)
    {
        switch(i)
        {
        case -70000:
            return 6;

        case 8:
            switch(menuCursor)
            {
            case 0:
                return 6;

            case 1:
                return 14;

            case 2:
                return 8;

            case 3:
                // Quitting clears levelLoaded first so endLevel saves, then drops every sprite.
                levelLoaded = false;
                endLevel();
                resetSprites();
                return 5;
            }
            return 6;

        case 6:
            if(menuCursor < menuLines.length - 1)
                menuCursor++;
            return 0;

        case 1:
            if(menuCursor > 0)
                menuCursor--;
            return 0;
        }
        return 0;
    }

    public static final void drawPause(SpriteSheet spritesheet)
    {
        drawWorld(spritesheet);
        drawMenu(spritesheet, menuLines, menuCursor);
    }

    public static final void enterSplash()
    {
        setScreenState(0, 4);
        App.screen.setBarColors(0xffffff, 0);
    }

    public static final int updateSplash(int i)
    {
        if(i == -70000)
            return -1;
        if(++menuScroll == 20 || i != 0)
            return 19;
        else
            return 0;
    }

    public static final void exitSplash()
    {
        releaseSprite(3);
    }

    public static final void drawSplash(SpriteSheet spritesheet)
    {
        spritesheet.fillBlack();
        spritesheet.drawAtCenter(getSprite(3));
    }

    public static final void enterOptions()
    {
        refreshOptionLines();
        if(!levelLoaded)
            restartGame();
    }

    public static final void refreshOptionLines()
    {
        menuLines = getLines(15);
        StringBuffer buffer = new StringBuffer();
        String lines[] = menuLines;
        lines[0] = buffer.append(lines[0]).append(texts[soundOff != 0 ? 17 : 16]).toString();
        menuWidth = maxTextWidth(menuLines);
    }

    public static final void exitOptions()
    {
        if(!levelLoaded)
            stopGame();
    }

    public static final int updateOptions(int i)
    {
        int selected = mainCursor;
        switch(i)
        {
        case -70000:
            if(levelLoaded)
                return 13;
            return 5;

        case 1:
            if(mainCursor > 0)
                mainCursor--;
            break;

        case 6:
            if(mainCursor < menuLines.length - 1)
                mainCursor++;
            break;

        case 8:
            switch(selected)
            {
            case 0:
                // Option 0 queues code 35 for the key handler, then the menu text is rebuilt so
                // the sound state shown is current.
                pushKey(35);
                setScreenState(selected == 0 ? 18 : 3, 9);
                refreshOptionLines();
                return 0;

            case 1:
                return 10;

            case 2:
                return 11;

            case 3:
                return 12;

            default:
                setScreenState(selected == 0 ? 18 : 3, 9);
                refreshOptionLines();
                return 0;
            }
        }
        // Any other key also refreshes the soft keys and lines; 18 is used while the cursor is on
        // option 0.
        setScreenState(selected == 0 ? 18 : 3, 9);
        refreshOptionLines();
        return 0;
    }

    public static final void drawOptions(SpriteSheet spritesheet)
    {
        drawWorld(spritesheet);
        drawMenu(spritesheet, menuLines, mainCursor);
    }

    public static final void enterNotice()
    {
        Font font = SpriteSheet.font;
        SpriteSheet.font = Font.getFont(32, 0, 8);
        menuLines = getTextLines(54);
        setScreenState(0, 4);
        App.screen.setBarColors(0xffffff, 0);
        SpriteSheet.font = font;
    }

    public static final int updateNotice(int i)
    {
        if(i == -70000)
            return -1;
        if(++menuScroll == 20 || i != 0)
            return 4;
        else
            return 0;
    }

    public static final void exitNotice()
    {
        texts[54] = null;
    }

    public static final void drawNotice(SpriteSheet spritesheet)
    {
        Font font = SpriteSheet.font;
        SpriteSheet.font = Font.getFont(32, 0, 8);
        spritesheet.g.setFont(SpriteSheet.font);
        spritesheet.fillBlack();
        int i = SpriteSheet.font.getHeight();
        // Shift binds looser than minus, so the notice is centred vertically.
        int j = GameScreen.barY - menuLines.length * i >> 1;
        spritesheet.g.setColor(0xffffff);
        for(int k = 0; k < menuLines.length; k++)
        {
            spritesheet.g.drawString(menuLines[k], GameScreen.centerX, j, 17);
            j += i;
        }

        SpriteSheet.font = font;
        spritesheet.g.setFont(font);
    }

    public static final void loadStatTable()
    {
        statTable = new int[40];
        statCount = new int[10];
        statValue = new int[10];
        DataStream datastream = new DataStream(loadResource(313));
        for(int i = 0; i < 10; i++)
        {
            int j = i * 4;
            // Each row is a frame byte, a level id byte and a points short; row 8 has no icon, row
            // 7 uses sprite 15 and others sprite 10.
            statTable[j] = datastream.readByte();
            statTable[j + 1] = datastream.readByte();
            statTable[j + 2] = datastream.readShort();
            statTable[j + 3] = Math.max(SpriteSheet.fontHeight, i == 8 ? 0 : getSprite(i == 7 ? 15 : 10).frameHeight(statTable[j])) + 2;
            // statsTotalH is added to and not reset here, so it holds the sum of row heights after
            // one call.
            statsTotalH += statTable[j + 3];
        }

    }

    public static final void initStatsPanel()
    {
        resetSprites();
        setScreenState(7, 0);
        statsTop = getSprite(6).height + 8;
        statsRowH = SpriteSheet.fontHeight + 2;
        statsBottom = (GameScreen.barY - 6) - statsRowH;
        statsBodyTop = statsTop + 2;
        statsBodyH = statsBottom - 8 - statsBodyTop;
        // Content that fits is centred with a positive offset; otherwise scrolling runs from 0 to
        // statsBodyH minus statsTotalH.
        if(!(statsScrollable = statsBodyH < statsTotalH))
            statsScroll = (statsBodyH - statsTotalH) / 2;
        else
            statsScroll = 0;
        statsImage = new SpriteSheet(GameScreen.screenWidth, GameScreen.barY, true);
    }

    public static final void disposeStatsPanel()
    {
        statsImage = null;
    }

    public static final int updateStatsPanel(int i)
    {
        if(statsScrollable)
        {
            if(isKeyPressed(6))
            {
                if((statsScroll -= 7) < statsBodyH - statsTotalH)
                    statsScroll = statsBodyH - statsTotalH;
            }
            if(isKeyPressed(1))
            {
                if((statsScroll += 7) > 0)
                    statsScroll = 0;
            }
        }
        if(i == 8)
            return 7;
        else
            return 0;
    }

    public static final void drawStatsPanel(SpriteSheet spritesheet)
    {
        spritesheet.g.setColor(0xffea5a);
        spritesheet.g.fillRect(0, 0, GameScreen.screenWidth, GameScreen.barY);
        spritesheet.drawSheet(getSprite(5), GameScreen.centerX, 4, 17);
        if(statsScrollable)
        {
            if(statsScroll < 0)
                spritesheet.drawDownArrow(GameScreen.screenWidth - 9, statsTop / 2 - 5, 0);
            if(statsScroll > statsBodyH - statsTotalH)
                spritesheet.drawUpArrow(GameScreen.screenWidth - 9, statsTop / 2 + 5, 0);
        }
        spritesheet.drawBevelBorder(4, statsBodyTop - 2, GameScreen.screenWidth - 8, statsBodyH + 4);
        spritesheet.drawBevelBorder(4, statsBottom - 2, GameScreen.screenWidth - 8, statsRowH + 4);
        statsImage.fillGradient(6, statsBodyTop, GameScreen.screenWidth - 12, statsBodyH, true, true, 0x597f, 0xa0df);
        spritesheet.fillGradient(6, statsBottom, GameScreen.screenWidth - 12, statsRowH, true, true, 0x597f, 0xa0df);
        spritesheet.drawCenteredShadowed(scoreText, statsBottom + 1, 0);
        int i = statsBodyTop + statsScroll;
        for(int j = 0; j < 10; j++)
        {
            int k = statTable[j * 4 + 3];
            if(j == 8)
            {
                statsImage.drawCenteredShadowed(formatScore(30, statValue[j]), i, 0);
            } else
            {
                SpriteSheet icons = getSprite(j == 7 ? 15 : 10);
                int l = statTable[j * 4 + 0];
                String s1 = (new StringBuffer()).append("").append(statCount[j]).append("x").toString();
                String s2 = (new StringBuffer()).append(" = ").append(statValue[j]).toString();
                int i1 = SpriteSheet.stringWidth(s1);
                int j1 = icons.frameWidth(l);
                int k1 = SpriteSheet.stringWidth(s2);
                int l1 = GameScreen.screenWidth / 2 - (i1 + j1 + k1) / 2;
                int i2 = i + k / 2 - SpriteSheet.fontHeight / 2;
                int j2 = i + k / 2 - icons.frameHeight(l) / 2;
                statsImage.drawStringShadowed(s1, l1, i2, 0);
                statsImage.drawFrame(icons, l1 + i1 + icons.frameOffsetX(l), j2 + icons.frameOffsetY(l), l, 0);
                statsImage.drawStringShadowed(s2, l1 + i1 + j1, i2, 0);
            }
            i += k;
        }

        spritesheet.setClipRect(6, statsBodyTop, GameScreen.screenWidth - 12, statsBodyH);
        spritesheet.g.drawImage(statsImage.image, 0, 0, 20);
    }

    public static final int computeTotalScore()
    {
        for(int i = 0; i < 10; i++)
            statCount[i] = hero.getLevel(statTable[i * 4 + 1]);

        // Row 3 counts the sum of levels 8 to 12 and row 8 the hero's tick count.
        statCount[3] = hero.getLevel(8) + hero.getLevel(9) + hero.getLevel(10) + hero.getLevel(11) + hero.getLevel(12);
        statCount[8] = hero.tick;
        for(int j = 0; j < 10; j++)
            statValue[j] = statCount[j] * statTable[j * 4 + 2];

        // Time points fall linearly from 4000 to 2000 up to 40000 ticks, then follow 80000000 /
        // ticks, which also gives 2000 at 40000. Example: 20000 ticks give 3000 and 80000 give
        // 1000.
        if(statCount[8] <= 40000)
            statValue[8] = 4000 - (statCount[8] * 4000) / 80000;
        else
            statValue[8] = 80000000 / statCount[8];
        int k = 0;
        for(int l = 0; l < 10; l++)
            k += statValue[l];

        // A negative total is raised to 0.
        if(k < 0)
            k = 0;
        return k;
    }

    public static final void runEndScreen(int i)
    {
        insertScore(i);
        scoreText = formatScore(29, i);
    }

    //描述：设置文本、分数，免得超出屏幕
    public static final String formatScore(int textId, int score)
    {
        String s = (new StringBuffer()).append(texts[textId]).append(score).toString();
        // Text too wide for the panel is cut at its first space and joined to the score with ": ".
        if(SpriteSheet.stringWidth(s) >= GameScreen.screenWidth - 12)
        {
            int i = s.indexOf(' ');
            if(i > 0)
                s = (new StringBuffer()).append(s.substring(0, i)).append(": ").append(score).toString();
        }
        return s;
    }

    public static final void loadHighScores()
    {
        recipeThreshold = new int[18];
        recipeItem = new int[18];
        recipeQty = new int[18];
        recipeIcon = new int[18];
        scores = new int[5];
        scoreSlot = 5;
        DataStream datastream;
        (datastream = new DataStream(getSettings())).position = 1;
        for(int j = 0; j < 5; j++)
            scores[j] = datastream.readShort();

        datastream = new DataStream(loadResource(312));
        // Chunk 312 holds 17 thresholds, then 18 sprite indexes less 12, 18 frames and 18 width
        // arguments.
        for(int k = 1; k < 18; k++){
            recipeThreshold[k] = datastream.readShort();
        }
        for(int l = 0; l < 18; l++){
            recipeItem[l] = datastream.readByte() + 12;
        }
        for(int i1 = 0; i1 < 18; i1++){
            recipeQty[i1] = datastream.readByte();
        }
        for(int j1 = 0; j1 < 18; j1++){
            recipeIcon[j1] = datastream.readByte();
        }
    }

    public static final void enterHighScores()
    {
        scoreImages = new SpriteSheet[5];
        scoreQty = new int[5];
        int i = 0;
        do
        {
            if(i >= 5)
                break;
            if(scores[i] != 0)
            {
                int j;
                // The icon is the highest threshold not above the score, or entry 0; the sprite is
                // loaded, then released from the cache while this screen keeps its reference.
                for(j = 17; j > 0 && scores[i] < recipeThreshold[j]; j--);
                scoreImages[i] = getOrLoadSprite(recipeItem[j], recipeIcon[j]);
                scoreQty[i] = recipeQty[j];
                releaseSprite(recipeItem[j]);
            }
            i++;
        } while(true);
        setScreenState(0, 9);
        // Five rows of 42 pixels need 210 pixels.
        recipesItemH = 210;
        recipesTop = getSprite(6).height + 5;
        recipesBottom = GameScreen.barY - recipesTop;
        if(!(recipesScroll = recipesBottom < recipesItemH))
            recipesScrollPos = (recipesBottom - recipesItemH) / 2;
        else
            recipesScrollPos = 0;
        recipesImage = new SpriteSheet(GameScreen.screenWidth, GameScreen.barY, true);
    }

    public static final void exitHighScores()
    {
        recipesImage = null;
        scoreImages = null;
        scoreQty = null;
        scoreSlot = 5;
    }

    public static final int updateHighScores(int i)
    {
        if(recipesScroll)
        {
            if(isKeyPressed(6))
            {
                if((recipesScrollPos -= 7) < recipesBottom - recipesItemH)
                    recipesScrollPos = recipesBottom - recipesItemH;
            }
            if(isKeyPressed(1))
            {
                if((recipesScrollPos += 7) > 0)
                    recipesScrollPos = 0;
            }
        }
        if(i == -70000)
            return 5;
        else
            return 0;
    }

    public static final void drawHighScores(SpriteSheet spritesheet)
    {
        spritesheet.g.setColor(0xa0df);
        spritesheet.g.fillRect(0, 0, GameScreen.screenWidth, GameScreen.barY);
        recipesImage.g.setClip(0, 0, GameScreen.screenWidth, GameScreen.barY);
        recipesImage.g.setColor(0xa0df);
        recipesImage.g.fillRect(0, 0, GameScreen.screenWidth, GameScreen.barY);
        spritesheet.drawSheet(getSprite(6), GameScreen.centerX, 3, 17);
        if(recipesScroll)
        {
            if(recipesScrollPos < 0)
                spritesheet.drawDownArrow(GameScreen.screenWidth - 9, recipesTop / 2 - 5, 0xffff00);
            if(recipesScrollPos > recipesBottom - recipesItemH)
                spritesheet.drawUpArrow(GameScreen.screenWidth - 9, recipesTop / 2 + 5, 0xffff00);
        }
        int j = recipesTop + recipesScrollPos;
        int k = GameScreen.screenWidth - 4;
        int l = 0;
        for(; l < 5; l++)
        {
            recipesImage.g.setColor(0xffff00);
            recipesImage.g.drawRect(2, j, k - 1, 39);
            recipesImage.fillGradient(3, j + 1, k - 2, 38, true, true, 0x597f, 0xa0df);
            SpriteSheet icons;
            if((icons = scoreImages[l]) != null)
            {
                int i1 = scoreQty[l];
                recipesImage.drawFrame(scoreImages[l], 24 - icons.frameWidth(i1) / 2 + icons.frameOffsetX(i1), (j + 20) - icons.frameHeight(i1) / 2 + icons.frameOffsetY(i1), i1, 0);
                // The new row's number blinks on odd ticks unless recipesTick is 10.
                if(l != scoreSlot || recipesTick == 10 || (recipesTick & 1) == 0)
                {
                    String s = (new StringBuffer()).append("").append(scores[l]).toString();
                    recipesImage.drawStringShadowed(s, (2 + k) - 2 - SpriteSheet.stringWidth(s), (j + 20) - SpriteSheet.fontHeight / 2, 0xffffff);
                }
            } else
            {
                String s1 = texts[28];
                recipesImage.drawStringShadowed(s1, 2 + k / 2 - SpriteSheet.stringWidth(s1) / 2, (j + 20) - SpriteSheet.fontHeight / 2, 0xffffff);
            }
            j += 42;
        }

        spritesheet.setClipRect(0, recipesTop, GameScreen.screenWidth, recipesBottom);
        spritesheet.g.drawImage(recipesImage.image, 0, 0, 20);
    }

    //描述：保存当前分数与最好成绩
    public static final void insertScore(int score)
    {
        // The score goes before the first lower one, the last drops out, and the list is written
        // back to settings; a score not above any entry changes nothing.
        for(int i = 0; i < 5; i++)
            if(score > scores[i])
            {
                System.arraycopy(scores, i, scores, i + 1, 5 - i - 1);
                scores[i] = score;
                scoreSlot = i;
                DataStream datastream;
                (datastream = new DataStream(getSettings())).position = 1;
                for(int j = 0; j < 5; j++)
                    datastream.writeShort(scores[j]);

                setSettings(datastream.buffer);
                return;
            }

    }

    public static final void enterTitle()
    {
        setScreenState(0, 4);
        App.screen.setBarColors(0xffffff, 0);
        // Title music plays unless wasHidden is set.
        if(!wasHidden)
            playEffect(202);
    }

    public static final int updateTitle(int i)
    {
        if(i == -70000)
            return -1;
        if(++menuScroll == 20 || i != 0)
            return 5;
        else
            return 0;
    }

    public static final void exitTitle()
    {
        releaseSprite(0);
    }

    public static final void drawTitle(SpriteSheet spritesheet)
    {
        spritesheet.fillBlack();
        spritesheet.drawSheet(getSprite(0), GameScreen.centerX, GameScreen.barY, 33);
        spritesheet.drawSheet(getSprite(4), GameScreen.centerX, 0, 17);
    }

    public static final void enterStatusView()
    {
        setScreenState(0, 9);
        DataStream datastream = new DataStream(loadChunk(311));
        upgrades = new ProgressBar[13];
        upgradesBottom = upgradesScrollPos = 0;
        upgradesScroll = false;
        for(int j = 0; j < 13; j++)
        {
            upgrades[j] = new ProgressBar(datastream);
            // Each bar definition is followed by a level id byte and a short passed to
            // setPosition; bars start fully open and locked.
            upgrades[j].setPosition(hero.getLevel((int)datastream.readByte()), datastream.readShort());
            upgrades[j].currentWidth = upgrades[j].targetWidth = upgrades[j].maxWidth;
            upgrades[j].locked = true;
            if(upgrades[j].yPos > upgradesBottom)
                upgradesBottom = upgrades[j].yPos;
        }

        upgradesBottom += ProgressBar.rowHeight + 2;
        // When there is room, all bars move down one text line to fit the title line.
        if(GameScreen.barY > upgradesBottom + SpriteSheet.fontHeight + 2)
        {
            upgradesScroll = true;
            for(int k = 0; k < 13; k++)
                upgrades[k].yPos += SpriteSheet.fontHeight + 2;

        }
        upgradesCanScroll = GameScreen.barY < upgradesBottom;
    }

    public static final void exitStatusView()
    {
        upgrades = null;
    }

    public static final int updateStatusView(int i)
    {
        if(upgradesCanScroll)
        {
            if(isKeyPressed(6))
            {
                if((upgradesScrollPos -= 7) < GameScreen.barY - upgradesBottom)
                    upgradesScrollPos = GameScreen.barY - upgradesBottom;
            }
            if(isKeyPressed(1))
            {
                if((upgradesScrollPos += 7) > 0)
                    upgradesScrollPos = 0;
            }
        }
        if(i == -70000)
            return 13;
        else
            return 0;
    }

    public static final void drawStatusView(SpriteSheet spritesheet)
    {
        drawWorld(spritesheet);
        if(upgradesScroll)
            spritesheet.drawCentered(texts[27], 1, 0xffff00);
        for(int i = 0; i < 13; i++)
        {
            // Scroll is applied for drawing and undone so stored positions stay unscrolled.
            upgrades[i].yPos += upgradesScrollPos;
            upgrades[i].draw(spritesheet);
            upgrades[i].yPos -= upgradesScrollPos;
        }

    }

    // 读取触发器表，每项11字节，存为12字节
    public static final byte[] readTriggers(DataStream datastream)
    {
        // Each trigger is 11 bytes in the map header and stored in 12, with index 11 never read
        // from the stream.
        int count = datastream.readByte();
        DataStream out = new DataStream(count * 12);
        byte entry[] = new byte[12];
        for(; count > 0; count--)
        {
            datastream.readPartial(entry, 11);
            out.writeBytes(entry);
        }

        return out.buffer;
    }

    /**
     * Packs the cull box, spawn list offset, state offset and tag; index 7 starts at 0 and is set
     * by updateEntities once the entry leaves the view.
     */
    public static final short[] packActor(Actor actor)
    {
        short entry[];
        (entry = new short[8])[0] = (short)actor.cullX;
        entry[1] = (short)actor.cullY;
        entry[2] = (short)actor.cullW;
        entry[3] = (short)actor.cullH;
        entry[4] = (short)actor.spawnOffset;
        entry[5] = (short)actor.stateOffset;
        entry[6] = (short)actor.tag;
        return entry;
    }

    public static final void setFullScreen(Canvas canvas)
    {
        canvas.setFullScreenMode(true);
    }

}
