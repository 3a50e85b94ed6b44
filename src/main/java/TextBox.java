/**
 * Plays a scripted sequence read from a data chunk. Each entry may carry icon and text (flag 1), a
 * camera pan from (endX,endY) to (targetX,targetY) (flag 2), and a request to fire the action at
 * once (flag 4); one action follows all entries. advanceText is called once per frame to type
 * characters, move the pan, and step through line pairs and entries. draw renders the current pair
 * of lines. The action fires at most once, guarded by fired, through flag 4, finishText or close,
 * and finished only becomes true two advance calls after closing.
 */
public final class TextBox {
    public boolean finished;
    public byte entryCount;
    public byte[] entryFlags;
    public byte[] entryIcons;
    public String[] entryTexts;
    public byte[] entryX;
    public byte[] entryY;
    public byte[] entryWidth;
    public byte[] entryHeight;
    public byte[] entryKeys;
    public int currentEntry;
    public String[] lines;
    public int firstLineLen;
    public int secondLineLen;
    public int charsShown;
    public int lineIndex;
    public int iconX;
    public int iconY;
    public int iconWidth;
    public int iconHeight;
    public int firstLineX;
    public int firstLineY;
    public int boxWidth;
    public int firstLineWidth;
    public int secondLineX;
    public int secondLineY;
    public int secondLineWidth;
    public int endX;
    public int endY;
    public int targetX;
    public int targetY;
    public int pauseTicks;
    public int holdTicks;
    public boolean fired;
    public int boxX;
    public int boxY;
    public int boxW;
    public int boxH;
    public int closeDelay;
    public byte actionType;
    public short actionParam;

    public TextBox(int id) {
        // The chunk holds a count byte, then per entry a flag byte with optional fields, then an
        // action type byte and a short parameter.
        DataStream in = new DataStream(GameData.loadChunk(id));
        entryCount = in.readByte();
        entryFlags = new byte[entryCount];
        entryIcons = new byte[entryCount];
        entryTexts = new String[entryCount];
        entryKeys = new byte[entryCount];
        entryX = new byte[entryCount];
        entryY = new byte[entryCount];
        entryWidth = new byte[entryCount];
        entryHeight = new byte[entryCount];
        for (int i = 0; i < entryCount; i++) {
            entryFlags[i] = in.readByte();
            if ((entryFlags[i] & 1) != 0) {
                entryIcons[i] = in.readByte();
                entryTexts[i] = in.readString();
            }
            if ((entryFlags[i] & 2) != 0) {
                entryKeys[i] = in.readByte();
                entryX[i] = in.readByte();
                entryY[i] = in.readByte();
                entryWidth[i] = in.readByte();
                entryHeight[i] = in.readByte();
            }
        }
        actionType = in.readByte();
        actionParam = in.readShort();
        // -1 means no pan point has been set yet.
        endX = -1;
        endY = -1;
        // An empty sequence is finished at once, and its action then fires only through
        // finishText.
        if (entryCount == 0) {
            finished = true;
        } else {
            loadEntry();
        }
    }

    /**
     * Fires the action without closing the box.
     */
    public void finishText() {
        playEffect();
    }

    private void loadEntry() {
        // Camera movement only applies when the entry's key matches the current hero.
        if (entryKeys[currentEntry] != GameData.mapId) {
            // Masking with -3 clears bit 2, so the pan part of the entry is skipped.
            entryFlags[currentEntry] &= -3;
        }
        // Both waits are reset, so an entry without text or pan does not hold the sequence.
        pauseTicks = 0;
        holdTicks = 0;
        if ((entryFlags[currentEntry] & 1) != 0) {
            // Icon -1 gives the text the full width less margins; otherwise the text starts one
            // pixel past the icon.
            if (entryIcons[currentEntry] == -1) {
                secondLineX = (firstLineX = 3);
                boxWidth = GameScreen.screenWidth - 7;
            } else {
                SpriteSheet icons = GameData.getSprite(11);
                iconX = 3;
                iconY = 3;
                iconWidth = icons.frameWidth(entryIcons[currentEntry]);
                iconHeight = icons.frameHeight(entryIcons[currentEntry]);
                secondLineX = (firstLineX = 3 + iconWidth + 1);
                boxWidth = GameScreen.screenWidth - 7 - iconWidth - 1;
            }
            boxX = 0;
            boxW = GameScreen.screenWidth;
            // The wrapped lines are shown two at a time, and lineIndex points at the first of the
            // pair.
            lines = GameData.wrapText(entryTexts[currentEntry], boxWidth);
            lineIndex = 0;
            layoutLines();
        }
        if ((entryFlags[currentEntry] & 2) != 0) {
            // A -1 byte means GameData's target coordinate; any other value is a tile index turned
            // into its centre, 16 + n*32, so 3 becomes 112. The width and height bytes supply the
            // destination tile.
            endX = entryX[currentEntry] == -1 ? GameData.targetX : 16 + entryX[currentEntry] * 32;
            endY = entryY[currentEntry] == -1 ? GameData.targetY : 16 + entryY[currentEntry] * 32;
            targetX = entryWidth[currentEntry] == -1 ? GameData.targetX : 16 + entryWidth[currentEntry] * 32;
            targetY = entryHeight[currentEntry] == -1 ? GameData.targetY : 16 + entryHeight[currentEntry] * 32;
            // The camera holds 6 frames once it arrives.
            holdTicks = 6;
        }
        if ((entryFlags[currentEntry] & 4) != 0) {
            playEffect();
        }
    }

    private void layoutLines() {
        charsShown = 0;
        // The second line of the pair may be missing, giving length 0.
        firstLineLen = 0 + lineIndex < lines.length ? lines[lineIndex].length() : 0;
        secondLineLen = 1 + lineIndex < lines.length ? lines[1 + lineIndex].length() : 0;
        // Despite their names, these hold each line's vertical extent: the font height, or 0 for
        // an empty line.
        firstLineWidth = firstLineLen > 0 ? SpriteSheet.fontHeight : 0;
        secondLineWidth = secondLineLen > 0 ? SpriteSheet.fontHeight : 0;
        // The box is two font lines plus 6 pixels tall and sits directly above barY; the text and
        // icon are centred vertically inside it.
        boxH = SpriteSheet.fontHeight * 2 + 6;
        boxY = GameScreen.barY - boxH;
        iconY = boxY + (boxH - iconHeight) / 2;
        firstLineY = boxY + (boxH - firstLineWidth - secondLineWidth) / 2;
        secondLineY = firstLineY + SpriteSheet.fontHeight;
        pauseTicks = 6;
        // With no first line, the second line is pulled up half a line.
        if (firstLineWidth == 0) {
            secondLineY -= SpriteSheet.fontHeight / 2;
        }
    }

    private void playEffect() {
        if (!fired) {
            if (actionType == 1) {
                GameData.hero.setFlag(actionParam);
            }
            if (actionType == 2) {
                GameData.hero.increaseLevel(actionParam);
            }
            if (actionType == 3) {
                GameData.revealTagged(actionParam);
            }
            fired = true;
        }
    }

    public void advanceText() {
        // While closing, key 8 is cleared on each call so the same confirm press does not act on
        // anything else.
        if (closeDelay > 0) {
            GameData.setKeyDown(8, false);
            closeDelay--;
            if (closeDelay == 0) {
                finished = true;
            }
            return;
        }
        if (GameData.isKeyDown(-70000)) {
            close();
            return;
        }
        if (entryCount > 0) {
            boolean confirm = GameData.isKeyDown(8);
            if ((entryFlags[currentEntry] & 1) != 0) {
                // One character appears per call. Confirm reveals the whole pair and sets
                // pauseTicks to -1, which the countdown never reduces, so the pair waits for a
                // second confirm.
                if (charsShown < firstLineLen + secondLineLen) {
                    if (confirm) {
                        charsShown = firstLineLen + secondLineLen;
                        pauseTicks = -1;
                    } else {
                        charsShown++;
                    }
                } else if (confirm) {
                    pauseTicks = 0;
                } else if (pauseTicks > 0) {
                    pauseTicks--;
                }
            }
            if ((entryFlags[currentEntry] & 2) != 0) {
                // Once the pan arrives, confirm or the 6-frame hold ends it; confirm before
                // arrival snaps straight to the target.
                if (endX == targetX && endY == targetY) {
                    if (confirm) {
                        holdTicks = 0;
                    } else if (holdTicks > 0) {
                        holdTicks--;
                    }
                } else if (confirm) {
                    endX = targetX;
                    endY = targetY;
                } else {
                    // Move towards the target by at most 10 units per axis.
                    int absX = Math.abs(targetX - endX);
                    int absY = Math.abs(targetY - endY);
                    int max;
                    // Example: a gap of (30,-15) has max 30, so the step becomes (10,-5).
                    if ((max = Math.max(absX, absY)) > 10) {
                        absX = absX * 10 / max;
                        absY = absY * 10 / max;
                    }
                    if (targetX - endX < 0) {
                        absX = -absX;
                    }
                    if (targetY - endY < 0) {
                        absY = -absY;
                    }
                    endX += absX;
                    endY += absY;
                }
            }
            // When both waits are done, the next pair of lines is shown, or else the next entry is
            // loaded, or else the box closes. An entry with neither flag advances on the very next
            // call.
            if (pauseTicks == 0 && holdTicks == 0) {
                if ((entryFlags[currentEntry] & 1) != 0 && 2 + lineIndex < lines.length) {
                    lineIndex += 2;
                    layoutLines();
                } else if (++currentEntry < entryCount) {
                    loadEntry();
                } else {
                    close();
                }
            }
        }
    }

    public void draw(SpriteSheet sheet) {
        if (!finished && closeDelay == 0 && entryCount > 0
                && (entryFlags[currentEntry] & 1) != 0) {
            sheet.drawBevelBorder(boxX, boxY, boxW, boxH);
            sheet.g.setColor(22911);
            sheet.g.fillRect(2 + boxX, 2 + boxY, boxW - 4, boxH - 4);
            // The second line shows only the characters beyond the first line's length. For
            // example, with firstLineLen 10 and charsShown 13, the first line shows 10 and the
            // second 3.
            if (0 + lineIndex < lines.length) {
                sheet.drawSubstringShadowed(lines[0 + lineIndex], 0,
                        Math.min(charsShown, firstLineLen), firstLineX, firstLineY, 12437219);
            }
            if (1 + lineIndex < lines.length) {
                sheet.drawSubstringShadowed(lines[1 + lineIndex], 0,
                        Math.max(0, Math.min(charsShown - firstLineLen, secondLineLen)),
                        secondLineX, secondLineY, 12437219);
            }
            if (entryIcons[currentEntry] != -1) {
                sheet.drawFrame(GameData.getSprite(11), iconX, iconY, entryIcons[currentEntry], 0);
            }
        }
    }

    private void close() {
        // Repeated calls are ignored once closing has begun; the action fires first and then the
        // 2-call delay starts.
        if (!finished && closeDelay == 0) {
            playEffect();
            closeDelay = 2;
        }
    }
}
