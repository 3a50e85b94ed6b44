/*
 * Full-screen canvas that runs a state machine, one tick at a time, on the display's serial queue.
 * Each run call goes through stepState: it enters the pending state, feeds the polled key to that
 * state's update method, and treats a nonzero result as the next state. When a tick returns 0, a
 * repaint follows, and paint renders the current state plus the status bar into screenBuffer. Key
 * callbacks translate codes into game actions, keep held-direction bits in GameData.inputFlags and
 * queue the action. The static currentState, nextState and updateStatus are shared by the tick,
 * paint and the visibility callbacks.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class GameScreen extends Canvas implements Runnable {
    public static int screenWidth;
    /**
     * The top of the status bar and also the height of the play area above it.
     */
    public static int barY;
    public static int centerX;
    public static int centerY;

    public static int barHeight;
    /**
     * Soft-key labels; a null label is not drawn.
     */
    public String leftText;
    public String rightText;
    public int textColor;
    public int barColor;

    /**
     * Clips to the bar strip and fills it with barColor. It draws the left label at x=1 and
     * right-aligns the right label using the bold font's width. Afterwards it widens the clip
     * again to cover everything from 0 down to the bar's bottom.
     */
    public final void drawStatusBar(SpriteSheet bar) {
        Font font = Font.getFont(0, 1, 0);
        bar.g.setFont(font);

        bar.g.setClip(0, barY, screenWidth, barHeight);
        bar.g.setColor(barColor);
        bar.g.fillRect(0, barY, screenWidth, barHeight);
        bar.g.setColor(textColor);
        if (leftText != null)
            bar.g.drawString(leftText, 1, barY + 1, Graphics.TOP | Graphics.LEFT);

        if (rightText != null)
            bar.g.drawString(rightText, screenWidth - font.stringWidth(rightText), barY + 1, Graphics.TOP | Graphics.LEFT);
        bar.g.setClip(0, 0, screenWidth, barY + barHeight);
    }

    /**
     * A label of 0 clears that side; any other value indexes GameData.texts, which GameScreen(int)
     * loads. For example, (0, 5) hides the left label and shows texts[5] on the right.
     */
    public final void setSoftKeys(int leftLabel, int rightLabel) {
        leftText = leftLabel != 0 ? GameData.texts[leftLabel] : null;
        rightText = rightLabel != 0 ? GameData.texts[rightLabel] : null;
    }

    public final void setBarColors(int text, int bg) {
        textColor = text;
        barColor = bg;
    }

    /**
     * Reads SpriteSheet.fontHeight, so that value must be set before this runs. The bar sits
     * against a fixed 208 rather than the canvas height; with fontHeight 14, barHeight is 17, barY
     * is 191 and centerY is 95.
     */
    public GameScreen() {
        GameData.setFullScreen(this);
        barHeight = SpriteSheet.fontHeight + 3;
        screenWidth = getWidth();
        barY = 208 - barHeight;
        centerX = screenWidth >> 1;
        centerY = barY >> 1;
    }

    /**
     * Result of the last stepState; paint draws only when it is 0 and then resets it to -1.
     */
    public static int updateStatus;
    public static int currentState;
    /**
     * When this differs from currentState, the next tick runs enterState.
     */
    public static int nextState;

    /**
     * Has no image of its own; paint attaches the canvas Graphics to it before every render. Its
     * size is the play area.
     */
    public static SpriteSheet screenBuffer;

    /**
     * Calls this() first so the screen metrics exist before loading. Setting nextState to 18 while
     * currentState is still 0 makes the first tick enter state 0x12.
     */
    public GameScreen(int id) {
        this();
        GameData.loadRecords();
        GameData.resetSprites();
        GameData.createRandom();
        GameData.resetInputQueue();
        GameData.initResources();
        GameData.loadSettings();
        ProgressBar.initLayout();
        Hero.loadTables();
        GameData.loadHighScores();
        GameData.loadStatTable();
        GameData.initGame();

        GameData.texts = GameData.readStringArray(183);
        nextState = 18;
        updateStatus = -1;
        screenBuffer = new SpriteSheet(screenWidth, barY, false);
    }

    /**
     * Shares a lock with stepState and paint, so it cannot interleave with a tick or a render. The
     * levelLoaded flag is cleared before endLevel, so a second call will not end the level again.
     */
    public final synchronized void saveGame() {
        if (GameData.levelLoaded) {
            GameData.levelLoaded = false;
            GameData.endLevel();
        }
        GameData.saveRecords();
    }

    /**
     * Advance the current state by one tick. Returns 0 when the screen should be
     * repainted, 1 after a state change, 2 when the application exits.
     */
    public final synchronized int stepState() {
        int result;

        // The pending state is entered before input is processed, so its first update runs on this
        // same tick.
        if (nextState != currentState) {
            enterState();
        }

        result = processInput();

        if (result != 0) {
            // exitState runs while currentState still holds the old state; the new one is entered
            // only on the next tick.
            exitState();
            GameData.clearInput();
            nextState = result;
        } else
            return 0;

        // A result of -1 also becomes nextState. Returning 2 stops run from rescheduling, even if
        // destroying the app throws.
        if (result == -1) {
            try {
                App.instance.destroyApp(true);
                App.instance.notifyDestroyed();
            } catch (Exception ignore) {
            }
            return 2;
        }
        return 1;
    }

    /**
     * Main loop step: runs one state tick, repaints when needed and
     * reschedules itself while the canvas is shown.
     */
    public final void run() {
        // While hidden, the loop is not rescheduled and music stops; showNotify restarts it.
        if (isShown()) {
            // Only a result of 0 repaints and throttles. A result of 1 reschedules at once without
            // painting.
            if (0 == (updateStatus = stepState())) {
                repaint();
                GameData.throttleFrame();
            } else if (2 == updateStatus)
                return;
            App.display.callSerially(this);
            return;
        }
        GameData.stopMusic();
    }

    /**
     * Game actions and the internal code -70000 pass through unchanged, while keypad 2, 4, 5, 6
     * and 8 become directions and fire. For example, KEY_NUM2 becomes UP. Raw codes -6 and -7 map
     * to FIRE and -70000, and everything else goes to getGameAction.
     */
    private final int translateKey(int key) {
        switch (key) {
            case -70000:
            case Canvas.UP:
            case Canvas.LEFT:
            case Canvas.RIGHT:
            case Canvas.DOWN:
            case Canvas.KEY_POUND:
            case Canvas.KEY_STAR:
            case Canvas.KEY_NUM0:
            case Canvas.KEY_NUM1:
            case Canvas.KEY_NUM3:
            case Canvas.KEY_NUM7:
            case Canvas.KEY_NUM9:
                return key;
            case Canvas.KEY_NUM2: return Canvas.UP;
            case Canvas.KEY_NUM4: return Canvas.LEFT;
            case Canvas.KEY_NUM5: return Canvas.FIRE;
            case Canvas.KEY_NUM6: return Canvas.RIGHT;
            case Canvas.KEY_NUM8: return Canvas.DOWN;
            default:
                if (key == -6)
                    return Canvas.FIRE;
                if (key == -7)
                    return -70000;
                return getGameAction(key);
        }
    }

    /**
     * A state with no case here, such as 3, still becomes current, but no entry method runs. Input
     * is cleared last, so keys pressed while entering are dropped.
     */
    private final void enterState() {
        GameData.gc();
        GameData.menuScroll = 0;

        switch (currentState = nextState) {
            case 1: GameData.enterLogo(); break;
            case 2: GameData.enterSplash(); break;
            case 4: GameData.enterTitle(); break;
            case 5: GameData.enterMainMenu(); break;
            case 6: GameData.startLevel(); break;
            case 7: GameData.enterHighScores(); break;
            case 8: GameData.enterOptions(); break;
            case 9: GameData.enterStory(); break;
            case 0xA: GameData.enterAbout(); break;
            case 0xB: GameData.enterCredits(); break;
            case 0xC: GameData.enterHelp(); break;
            case 0xD: GameData.enterPause(); break;
            case 0xE: GameData.enterStatusView(); break;
            case 0xF: GameData.enterGameOver(); break;
            case 0x10: GameData.initStatsPanel(); break;
            case 0x11: GameData.enterLoading(); break;
            case 0x12: GameData.enterDisclaimer(); break;
            case 0x13: GameData.enterNotice(); break;
        }

        GameData.clearInput();
    }

    /**
     * States 9 to 0xD and 0xF have no exit handler. Every state still gets its menuLines released
     * and input cleared.
     */
    private final void exitState() {
        switch (currentState) {
            case 0x01: GameData.exitLogo(); break;
            case 0x02: GameData.exitSplash(); break;
            case 0x04: GameData.exitTitle(); break;
            case 0x05: GameData.exitMainMenu(); break;
            case 0x06: GameData.endLevel(); break;
            case 0x07: GameData.exitHighScores(); break;
            case 0x08: GameData.exitOptions(); break;
            case 0x0E: GameData.exitStatusView(); break;
            case 0x10: GameData.disposeStatsPanel(); break;
            case 0x11: GameData.exitLoading(); break;
            case 0x12: GameData.exitDisclaimer(); break;
            case 0x13: GameData.exitNotice(); break;
        }

        GameData.menuLines = null;
        GameData.gc();
        GameData.clearInput();
    }

    private final int processInput() {
        int key;
        // The # key toggles sound and is consumed; the state's update method never sees it that
        // tick.
        if ((key = GameData.pollKey()) == Canvas.KEY_POUND) {
            GameData.toggleSound();
            return 0;
        }
        GameData.snapshotKeys();
        switch (currentState) {
            case 0x01: return GameData.updateLogo(key);
            case 0x02: return GameData.updateSplash(key);
            case 0x04: return GameData.updateTitle(key);
            case 0x05: return GameData.updateMainMenu(key);
            case 0x06: return GameData.runFrame(key);
            case 0x07: return GameData.updateHighScores(key);
            case 0x08: return GameData.updateOptions(key);
            case 0x09: return GameData.updateStory(key);
            case 0x0A: return GameData.updateAbout(key);
            case 0x0B: return GameData.updateCredits(key);
            case 0x0C: return GameData.updateHelp(key);
            case 0x0D: return GameData.updatePause(key);
            case 0x0E: return GameData.updateStatusView(key);
            case 0x0F: return GameData.updateGameOver(key);
            case 0x10: return GameData.updateStatsPanel(key);
            case 0x11: return GameData.updateLoading(key);
            case 0x12: return GameData.updateDisclaimer(key);
            case 0x13: return GameData.updateNotice(key);
        }
        // An unknown state returns 0, so it stays current indefinitely.
        return 0;
    }

    private final void renderState(SpriteSheet layer) {
        switch (currentState) {
            case 0x01: GameData.drawLogo(layer); break;
            case 0x02: GameData.drawSplash(layer); break;
            case 0x04: GameData.drawTitle(layer); break;
            case 0x05: GameData.drawMainMenu(layer); break;
            case 0x06: GameData.drawWorld(layer); break;
            case 0x07: GameData.drawHighScores(layer); break;
            case 0x08: GameData.drawOptions(layer); break;
            case 0x09: GameData.drawStory(layer); break;
            case 0x0A: GameData.drawAbout(layer); break;
            case 0x0B: GameData.drawCredits(layer); break;
            case 0x0C: GameData.drawHelp(layer); break;
            case 0x0D: GameData.drawPause(layer); break;
            case 0x0E: GameData.drawStatusView(layer); break;
            case 0x0F: GameData.drawGameOver(layer); break;
            case 0x10: GameData.drawStatsPanel(layer); break;
            case 0x11: GameData.drawLoading(layer); break;
            case 0x12: GameData.drawDisclaimer(layer); break;
            case 0x13: GameData.drawNotice(layer); break;
        }
        // The bar and the status icon are drawn after the state, so they overlay it.
        drawStatusBar(layer);
        GameData.drawStatusIcon(layer);
    }

    public final void keyPressed(int i) {
        GameData.resumeMusic();

        int action = translateKey(i);

        // Maintain directional hold latches that the game loop consumes
        switch (action) {
            case Canvas.UP: {
                GameData.inputFlags |= 4;
                GameData.inputFlags &= -9; // clear DOWN bit
                break;
            }
            case Canvas.LEFT: {
                GameData.inputFlags |= 1;
                GameData.inputFlags &= -3; // clear RIGHT bit
                break;
            }
            case Canvas.RIGHT: {
                GameData.inputFlags |= 2;
                GameData.inputFlags &= -2; // clear LEFT bit
                break;
            }
            case Canvas.DOWN: {
                GameData.inputFlags |= 8;
                GameData.inputFlags &= -5; // clear UP bit
                break;
            }
            case Canvas.FIRE: {
                GameData.inputFlags |= 0x10;
                break;
            }
        }
        // Every translated action is queued, including unmapped ones.
        GameData.pushKey(action);
    }

    public final void keyReleased(int i) {
        int action = translateKey(i);
        // Release clears only the bit for that action. Pressing RIGHT while LEFT is held has
        // already cleared LEFT, so releasing LEFT afterwards leaves RIGHT set.
        switch (action) {
            case Canvas.UP: {
                GameData.inputFlags = GameData.inputFlags & -5;
                break;
            }
            case Canvas.LEFT: {
                GameData.inputFlags = GameData.inputFlags & -2;
                break;
            }
            case Canvas.RIGHT: {
                GameData.inputFlags = GameData.inputFlags & -3;
                break;
            }
            case Canvas.DOWN: {
                GameData.inputFlags = GameData.inputFlags & -9;
                break;
            }
            case Canvas.FIRE: {
                GameData.inputFlags = GameData.inputFlags & -17;
                break;
            }
        }
        GameData.clearKeyPressed(action);
    }

    /**
     * Input is cleared before the push, so the queued code survives. That code is the one raw key
     * -7 translates to, delivered only during state 6 with no text box or cutscene.
     */
    public final void showNotify() {
        GameData.clearInput();
        if (currentState == 6 && GameData.textBox == null
                && GameData.cutscene == 0) {
            GameData.pushKey(-70000);
        }
        App.display.callSerially(this);
    }

    public final void hideNotify() {
        // Mirrors showNotify's queued code, so gameplay sees it both when the canvas is hidden and
        // when it is shown again.
        GameData.wasHidden = true;
        GameData.stopMusic();
        GameData.pauseMusic();
        GameData.clearInput();
        if (currentState == 6 && GameData.textBox == null
                && GameData.cutscene == 0) {
            GameData.pushKey(-70000);
        }
    }

    public final synchronized void paint(Graphics g) {
        // Repaints that do not follow a tick returning 0 draw nothing, because updateStatus is
        // already -1.
        if (updateStatus == 0) {
            updateStatus = -1;
            screenBuffer.attachGraphics(g);
            renderState(screenBuffer);
        }
    }
}
