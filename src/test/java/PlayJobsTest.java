/*
 * Plays map 0 through the harness: each test starts a new game or continues a game that saveAt
 * wrote into the record store, then holds and taps keys and waits on hero and GameData fields
 * until a position, level, text box or screen state shows up. Hero levels are read as slots of the
 * hero's levels array, so items, stones, health and counters are checked by slot number.
 * Coordinates are pixel positions on the map, and a wait that runs past the harness's limit fails
 * the test.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

// Playing map 0: the new game, the hero's moves, talking, items, pause, continue and death.
class PlayJobsTest {
    /**
     * Keypad keys are passed as the character codes of 0, * and 7.
     */
    static final int JUMP = '0', STAR = '*', NEXT_SLOT = '7';
    @RegisterExtension
    GameHarness game = new GameHarness();

    /**
     * An actor counts as hidden when both the 2 and 4 bits of its flags are set; find returns the
     * first actor of that kind, so one must exist on the map.
     */
    boolean hidden(int kind) throws Exception {
        return (game.field(game.find(kind), "flags") & 6) == 6;
    }

    @Test
    void newGameTellsTheStoryPlaysTheIntroAndWalksTheHeroIn() throws Exception {
        game.toMainMenu();
        game.key(GameHarness.FIRE);
        game.waitForState(9);
        game.key(GameHarness.FIRE);
        // The story screen leads into an intro played on map 18 with cutscene set to 1.
        game.waitFor("the intro on map 18", () -> game.num("GameData", "mapId") == 18 && game.num("GameData", "cutscene") == 1);
        game.waitFor("its first text box", () -> game.get("GameData", "textBox") != null && game.num("GameData", "textBoxId") == 296);
        // The right soft key skips the rest of the intro and goes straight to map 0.
        game.key(GameHarness.RIGHT_SOFT);
        game.waitFor("map 0", () -> game.num("GameData", "mapId") == 0 && game.num("GameData", "cutscene") == 0);
        assertEquals(80, game.hero("posX"), "the hero arrives at entry 0");
        game.waitFor("the walk-in", () -> !(Boolean) game.get("GameData", "autoWalk"));
        // The walk-in moves him 32 pixels to the right, from 80 to 112, before autoWalk clears.
        assertEquals(112, game.hero("posX"), "config 166-188 walked him in to the right");
    }

    @Test
    void heroWalksJumpsOntoTheStepAndStrikes() throws Exception {
        game.newGame();
        game.walk(GameHarness.DOWN, 140);
        game.walk(GameHarness.LEFT, 96);
        game.walk(GameHarness.UP, 112);
        game.walk(GameHarness.RIGHT, 176);  // stopped by the box of item 22
        while (game.get("GameData", "textBox") != null) game.key(GameHarness.FIRE);
        game.walk(GameHarness.RIGHT, 176);
        game.walk(GameHarness.UP, 48);
        assertEquals(176, game.hero("posX"), "walking up keeps x");
        // posZ is the height: 0 on the ground, 40 one level up, as the step and ladder checks read
        // it.
        assertEquals(0, game.hero("posZ"));
        // A 100 ms hold pushes into the step's edge, which walking alone can't get past.
        game.key(GameHarness.RIGHT, 100);
        assertTrue(game.hero("posX") < 185, "the step blocks a walk");

        // RIGHT stays held through the jump so the hero moves forward in the air; 600 ms covers
        // the jump before the key is let go.
        game.display().keyPressed(GameHarness.RIGHT);
        game.key(JUMP);
        Thread.sleep(600);
        game.display().keyReleased(GameHarness.RIGHT);
        game.waitFor("landing", () -> game.hero("state") == 0);
        assertEquals(40, game.hero("posZ"), "the hero stands on the step, one level up");
        assertTrue(game.hero("posX") > 192);

        game.key(GameHarness.FIRE, 30);
        game.waitFor("a strike", () -> game.hero("state") == 3);
    }

    @Test
    void heroClimbsTheLadderDownToLetGoThenUpOntoTheHillTop() throws Exception {
        GameHarness.saveAt(0, 2, 0);
        game.continueGame();
        game.walk(GameHarness.RIGHT, 752);  // at the foot of the ladder (23, 4), below the hill 3 levels up
        // State 4 is the climb; reaching posZ 40 shows he has gone a level up before DOWN takes
        // him back.
        game.hold(GameHarness.UP, "a climb", () -> game.hero("state") == 4 && game.hero("posZ") >= 40);
        game.hold(GameHarness.DOWN, "letting go", () -> game.hero("state") != 4);
        assertEquals(0, game.hero("posZ"), "climbed down to the bottom before letting go");
        // The full climb ends standing at posZ 120, three levels of 40.
        game.hold(GameHarness.UP, "the hill top", () -> game.hero("state") == 0 && game.hero("posZ") == 120);
        assertTrue(game.hero("posY") < 128, "on the hill, past the ladder's top");
    }

    @Test
    void talkingToTheNpcFreezesTheHeroUntilTheBoxCloses() throws Exception {
        game.newGame();
        game.walk(GameHarness.RIGHT, 144);
        // Walking up to y 62 leaves him facing up at the NPC, so FIRE opens its text box.
        game.walk(GameHarness.UP, 62);  // face the NPC at (144, 48)
        game.key(GameHarness.FIRE);
        game.waitFor("the text box", () -> game.get("GameData", "textBox") != null);
        assertEquals(203, game.num("GameData", "textBoxId"));
        // A jump and a 300 ms DOWN press are tried while the box is open; the position checks
        // below show both were ignored.
        game.key(JUMP);
        game.key(GameHarness.DOWN, 300);
        assertEquals(0, game.hero("posZ"), "no jump while the box is open");
        assertEquals(62, game.hero("posY"), "no walk while the box is open");
        // At most 30 FIREs page through and close the box, so a box that stays open ends the loop
        // and fails the assert below.
        for (int i = 0; i < 30 && game.get("GameData", "textBox") != null; i++) game.key(GameHarness.FIRE);
        assertNull(game.get("GameData", "textBox"));
        assertEquals(0, game.hero("state"));
        // Talking again opens the NPC's next box, 204 after 203.
        for (int i = 0; i < 10 && game.get("GameData", "textBox") == null; i++) game.key(GameHarness.FIRE);
        assertEquals(204, game.num("GameData", "textBoxId"));
    }

    @Test
    void itemsRaiseTheirLevelOnceAndStayCollectedAcrossMaps() throws Exception {
        game.newGame();
        game.walk(GameHarness.RIGHT, 176);  // item 22 at (176, 112): level 8, the first counter
        game.waitFor("level 8 and the counters' skill box", () -> game.level(8) == 1 && game.get("GameData", "textBox") != null);
        assertEquals(288, game.num("GameData", "textBoxId"));
        // Slot 27 is set along with slot 8 when the first counter is picked up.
        assertEquals(1, game.level(27));
        while (game.get("GameData", "textBox") != null) game.key(GameHarness.FIRE);
        Object[] hud = (Object[]) game.get("GameData", "hud");
        // hud[3] is the bar for slot 8; its target fill moves to the new level.
        game.waitFor("the HUD bar of level 8", () -> (Integer) game.get(hud[3], "targetFill") == 1);
        game.walk(GameHarness.LEFT, 144);
        game.walk(GameHarness.DOWN, 176);  // stones +2 at (144, 176)
        // Slot 13 goes from 5 to 7, so a new game starts with 5 stones there.
        game.waitFor("two more stones", () -> game.level(13) == 7);
        game.walk(GameHarness.RIGHT, 208);
        game.walk(GameHarness.DOWN, 200);  // item 24 at (208, 208): level 9, a second counter
        game.waitFor("level 9", () -> game.level(9) == 1);
        // The 300 ms pause gives a box time to open; none does for the second counter.
        Thread.sleep(300);
        assertNull(game.get("GameData", "textBox"), "a second counter teaches nothing");

        // Health, slot 1, is set to 1 through setLevel, so item 23's +1 makes it 2.
        game.hero().getClass().getMethod("setLevel", int.class, int.class).invoke(game.hero(), 1, 1);
        game.walk(GameHarness.LEFT, 176);
        game.walk(GameHarness.UP, 48);
        // As in the step test, RIGHT is held through the jump, and the finally lets it go even if
        // the wait times out.
        game.display().keyPressed(GameHarness.RIGHT);  // jump onto the step, to item 23 at (240, 48)
        game.key(JUMP);
        try {
            game.waitFor("health and its skill box", () -> game.get("GameData", "textBox") != null);
        } finally {
            game.display().keyReleased(GameHarness.RIGHT);
        }
        assertEquals(286, game.num("GameData", "textBoxId"));
        assertEquals(2, game.level(1), "health 1 + 1, and the game goes on");
        assertEquals(1, game.level(25));
        while (game.get("GameData", "textBox") != null) game.key(GameHarness.FIRE);
        // State 6 is play, so the box closing returned to the game.
        assertEquals(6, game.state());

        game.walk(GameHarness.DOWN, 112);  // off the step, below the NPC
        game.walk(GameHarness.LEFT, 48);
        game.walk(GameHarness.DOWN, 208);  // the door to the Cave at (1, 6)
        game.waitFor("map 1", () -> game.num("GameData", "mapId") == 1 && game.state() == 6);
        // Entering map 1 may start the boss's intro; the loop closes its box if so, and the second
        // walk goes on to the door.
        game.walk(GameHarness.UP, 48);     // its door back, at (1, 1), unless the boss's intro stops him
        while (game.get("GameData", "textBox") != null) game.key(GameHarness.FIRE);
        game.walk(GameHarness.UP, 48);
        game.waitFor("map 0", () -> game.num("GameData", "mapId") == 0 && game.state() == 6);
        // Returning to map 0 rebuilds its actors, and item 22's collected state is kept, so
        // walking over its place leaves slot 8 at 1.
        assertTrue(hidden(22), "item 22 comes back hidden");
        game.walk(GameHarness.UP, 112);
        game.walk(GameHarness.RIGHT, 176);
        assertEquals(1, game.level(8));
    }

    @Test
    void starThrowsTheSelectedStoneAndSevenChangesIt() throws Exception {
        game.newGame();
        // A throw spends one stone of slot 13, 5 to 4, and puts the hero in state 12.
        game.key(STAR);
        game.waitFor("a stone", () -> game.find(49) != null);
        assertEquals(12, game.hero("state"));
        assertEquals(4, game.level(13));
        // After the walk-in he faces right, so the stone's velX is positive.
        assertTrue(game.field(game.find(49), "velX") > 0, "thrown the way the hero faces");
        game.key(NEXT_SLOT);
        // Key 7 moves the selection from slot 13 to slot 14.
        game.waitFor("slot 14", () -> game.hero("selectedSlot") == 14);
        Thread.sleep(300);
        game.key(STAR);
        // Slot 14 starts at 3 in a new game, so its throw leaves 2.
        game.waitFor("a stone of slot 14", () -> game.level(14) == 2);
    }

    @Test
    void pauseMenuLeadsToStatusOptionsAndQuit() throws Exception {
        game.newGame();
        game.key(STAR);
        game.waitFor("a throw", () -> game.level(13) == 4);
        // The right soft key opens the pause menu, state 13; FIRE on its first row, Continue,
        // returns to play, state 6.
        game.keyTo(GameHarness.RIGHT_SOFT, 13);
        assertArrayEquals(new String[] {"Continue", "Status", "Options", "Quit"}, (String[]) game.get("GameData", "menuLines"));
        game.keyTo(GameHarness.FIRE, 6);
        game.keyTo(GameHarness.RIGHT_SOFT, 13);
        game.key(GameHarness.DOWN);
        game.keyTo(GameHarness.FIRE, 14);
        Object[] rows = (Object[]) game.get("GameData", "upgrades");
        // Status rows follow these hero slots in order; row 9 is slot 13, the stones.
        int[] slots = {0, 6, 7, 8, 9, 10, 11, 12, 23, 13, 14, 15, 24};
        for (int row = 0; row < slots.length; row++)
            assertEquals(game.level(slots[row]), game.field(rows[row], "currentFill"), "status row " + row);
        assertEquals(4, game.field(rows[9], "currentFill"), "the stone row shows level 13 after the throw");
        game.keyTo(GameHarness.RIGHT_SOFT, 13);
        game.key(GameHarness.DOWN);
        // Options in the pause menu leads to the same state 8 as from the main menu.
        game.keyTo(GameHarness.FIRE, 8);
        game.keyTo(GameHarness.RIGHT_SOFT, 13);
        game.key(GameHarness.DOWN);
        // Quit, the fourth row, saves and returns to the main menu, state 5.
        game.keyTo(GameHarness.FIRE, 5);
        byte[] save = (byte[]) game.call("GameData", "getRecord", 2);
        // saveAt writes the same layout: 5 bytes of map, entry and three more, then 29 shorts, 25
        // bytes and one short, 58 + 25 + 2 = 85.
        assertEquals(5 + 85, save.length, "Quit saved the map, entry and the hero");
        assertEquals(0, save[0]);
    }

    @Test
    void continueAfterARelaunchRestoresTheSavedGame() throws Exception {
        game.newGame();
        game.walk(GameHarness.RIGHT, 176);
        game.waitFor("level 8", () -> game.level(8) == 1);
        while (game.get("GameData", "textBox") != null) game.key(GameHarness.FIRE);
        game.key(GameHarness.RIGHT_SOFT);
        game.waitForState(13);
        // Three DOWNs reach Quit, which writes the save that turns the first main menu row into
        // Continue.
        for (int i = 0; i < 3; i++) game.key(GameHarness.DOWN);
        game.key(GameHarness.FIRE);
        game.waitForState(5);
        assertEquals("Continue", ((String[]) game.get("GameData", "menuLines"))[0]);
        // destroy ends this launch as the system would; toMainMenu then relaunches with fresh
        // classes and the same store.
        game.destroy();

        game.toMainMenu();
        assertEquals("Continue", ((String[]) game.get("GameData", "menuLines"))[0]);
        game.key(GameHarness.FIRE);
        game.waitFor("map 0", () -> game.state() == 6 && game.get("GameData", "hero") != null);
        assertEquals(0, game.num("GameData", "mapId"));
        // The save holds entry 0, so he comes back at x 80, where the walk-in began, not at x 176
        // where he quit.
        assertEquals(80, game.hero("posX"), "back at the saved entry");
        assertEquals(1, game.level(8));
        assertTrue(hidden(22), "the collected item stays collected");
    }

    @Test
    void deathFadesToTheGameOverMenuAndContinueRestoresHealth() throws Exception {
        game.newGame();
        Object[] hud = (Object[]) game.get("GameData", "hud");
        game.walk(GameHarness.RIGHT, 176);  // item 22 opens its box
        while (game.get("GameData", "textBox") != null) game.key(GameHarness.FIRE);
        int[] held = {GameHarness.RIGHT};
        game.display().keyPressed(held[0]);  // into the patrol at (400, 112), which hits for 5
        try {
            // Slot 1 is 5 in a new game, so any hit shows as a drop below 5; the health bar,
            // hud[0], is compared with slot 0.
            game.waitFor("a hit", () -> game.level(1) < 5);
            assertEquals(game.level(0), (Integer) game.get(hud[0], "targetFill"), "the health bar follows");
            // A Guardian's shot may hit first, for 1; the hero blinks and may walk through the patrol
            game.repeatUntil("the game-over menu", 30000, () -> game.state() == 15, () -> {
                // Each poll turns the held key toward the patrol, so the hero keeps running into
                // it until he dies.
                Object hero = game.hero(), patrol = game.find(5);
                if (hero == null || patrol == null) return;
                int toward = game.field(hero, "posX") < game.field(patrol, "posX") ? GameHarness.RIGHT : GameHarness.LEFT;
                if (toward != held[0]) {
                    game.display().keyReleased(held[0]);
                    game.display().keyPressed(held[0] = toward);
                }
            });
        } finally {
            game.display().keyReleased(held[0]);
        }
        // State 15 is the game-over menu with two rows.
        assertArrayEquals(new String[] {"Continue", "Quit"}, (String[]) game.get("GameData", "menuLines"));
        game.key(GameHarness.FIRE);
        game.waitFor("the level again", () -> game.state() == 6 && game.get("GameData", "hero") != null);
        // Continue reloads the last save, which brings slot 1 back to 5.
        assertEquals(5, game.level(1), "full health from the last save");
        assertEquals(1, game.level(24), "the death is counted");
    }
}
