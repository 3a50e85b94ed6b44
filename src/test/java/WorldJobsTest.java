import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;
import java.util.Vector;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

// Doors, the portal, the enemies, a boss and the ending, from saved games on the maps.
class WorldJobsTest {
    @RegisterExtension
    GameHarness game = new GameHarness();

    /** From the start of a saved game on map 0, a stone kills the patrol that hits for 5. */
    void killThePatrol() throws Exception {
        GameHarness.saveAt(0, 0, 0);
        game.continueGame();
        game.walk(GameHarness.RIGHT, 240);  // stopped by the box of item 22
        while (game.get("GameData", "area") != null) game.key(GameHarness.FIRE);
        game.walk(GameHarness.RIGHT, 240);
        Object patrol = game.find(5);
        game.key('*');  // the patrol at (400, 112) is in line with the hero, who faces it
        game.waitFor("the patrol's death", () -> !((Vector<?>) game.get("GameData", "actors")).contains(patrol));
    }

    /** Whether the frame shows the colour, give or take the display's colour depth. */
    boolean framePainted(int rgb) {
        BufferedImage frame = game.frame();
        for (int y = 0; y < frame.getHeight(); y++)
            for (int x = 0; x < frame.getWidth(); x++) {
                int c = frame.getRGB(x, y), d = 0;
                for (int shift = 0; shift <= 16; shift += 8) d += Math.abs((c >> shift & 255) - (rgb >> shift & 255));
                if (d < 24) return true;
            }
        return false;
    }

    /** Reads the boss's intro, lines up with it and throws stones until it is beaten. */
    void beatBoss(int kind, int y) throws Exception {
        game.waitFor("the boss's intro", () -> game.get("GameData", "area") != null);
        assertEquals(290 + kind - 19, game.num("GameData", "areaId"));
        while (game.get("GameData", "area") != null) game.key(GameHarness.FIRE);
        game.walk(GameHarness.UP, y);
        game.key(GameHarness.RIGHT, 20);
        Object boss = game.find(kind);
        game.repeatUntil("the defeat text", 60000, () -> game.get("GameData", "area") != null, () -> game.key('*'));
        assertEquals(0, game.field(boss, "energy"));
        assertEquals(293 + kind - 19, game.num("GameData", "areaId"));
    }

    @Test
    void doorsLoadTheirMapButALockedDoorShowsStripesAndStaysShut() throws Exception {
        GameHarness.saveAt(0, 3, 0);  // before the Keep door, which needs door level 1
        game.continueGame();
        game.walk(GameHarness.DOWN, 208);
        Thread.sleep(500);
        assertEquals(0, game.num("GameData", "heroType"));
        assertFalse((Boolean) game.get("GameData", "hasNext"));
        assertTrue(framePainted(0xFF6B2D), "the locked door shows its stripes");

        TreeSet<Integer> states = new TreeSet<>();
        game.display().keyPressed(GameHarness.LEFT);  // to the Tower door at (18, 6)
        try {
            game.waitFor("map 2", () -> { states.add(game.state()); return game.num("GameData", "heroType") == 2 && game.state() == 6; });
        } finally {
            game.display().keyReleased(GameHarness.LEFT);
        }
        assertTrue(states.contains(17), "the loading screen came between");
        assertEquals(48, game.hero("posX"));
        assertEquals(144, game.hero("posY"), "at the Tower's entry 0");
    }

    @Test
    void anActivePortalCarriesTheHeroToItsTarget() throws Exception {
        GameHarness.saveAt(0, 2, 0);
        game.continueGame();
        game.walk(GameHarness.LEFT, 528);
        game.walk(GameHarness.UP, 112);  // onto the pad at (528, 112), then stand still
        Object portal = game.find(46);
        assertEquals(1, game.field(portal, "state"), "lit: level 7 is set and no boss is about");
        game.waitFor("the portal's target", () -> game.hero("posZ") == 120);
        assertEquals(0, game.num("GameData", "heroType"));
        assertEquals(784, game.hero("posX"), "on the hill top, entry 4");
    }

    @Test
    void enemiesPatrolChaseAndShootWhileStonesKillThem() throws Exception {
        killThePatrol();
        assertEquals(1, game.level(23), "a kill is counted");
        Object seeking = game.find(16);
        game.walk(GameHarness.RIGHT, 330);
        for (int kind : new int[] {10, 17}) {
            Object enemy = game.find(kind);
            String start = game.field(enemy, "posX") + "," + game.field(enemy, "posY");
            game.waitFor("kind " + kind + " to move", () -> !start.equals(game.field(enemy, "posX") + "," + game.field(enemy, "posY")));
        }
        game.walk(GameHarness.DOWN, 144);  // close to the Guardian's path on row 5
        game.waitFor("the Guardian's shot", 30000, () -> game.find(52) != null);

        game.walk(GameHarness.DOWN, 240);
        game.walk(GameHarness.RIGHT, 350);  // west of the SeekingPatrol's path, x 400 to 464 on row 7
        game.waitFor("the SeekingPatrol to leave its path for the hero",
                () -> game.field(seeking, "state") == 1 && game.field(seeking, "posX") < 400);
    }

    @Test
    void theTriggeredPatrolWaitsForTheHeroThenChargesAndTheStateCreatureLeapsAtHim() throws Exception {
        GameHarness.saveAt(0, 2, 0);
        game.continueGame();  // at (592, 144): 64 east of the TriggeredPatrol at (528, 176), just out of its reach
        Object triggered = game.find(18);
        Thread.sleep(1000);
        assertEquals(0, game.field(triggered, "state"), "it waits while the hero is out of reach");
        assertEquals(528, game.field(triggered, "posX"));
        game.walk(GameHarness.LEFT, 570);
        game.waitFor("the charge at the hero", () -> game.field(triggered, "state") == 1 && game.field(triggered, "posX") > 528);

        game.walk(GameHarness.UP, 80);
        game.walk(GameHarness.LEFT, 504);  // just out of reach of the StateCreature at (432, 48)
        Object creature = game.find(11);
        List<Integer> states = new ArrayList<>(List.of(game.field(creature, "state")));
        GameHarness.Check leapt = () -> {
            int state = game.field(creature, "state");
            if (state != states.get(states.size() - 1)) states.add(state);
            return state == 4 && game.field(creature, "posZ") > 0 && game.field(creature, "posX") > 432 && game.field(creature, "posY") > 48;
        };
        game.hold(GameHarness.LEFT, "a step into its reach", () -> leapt.holds() | game.hero("posX") < 496);
        game.waitFor("the leap at the hero", leapt);
        assertEquals(List.of(0, 3, 4), states, "it waits, crouches, then leaps");
    }

    @Test
    void theSlimeWakesToBeStruckAndTheSeekerSitsOnTheHero() throws Exception {
        killThePatrol();
        game.walk(GameHarness.DOWN, 176);
        game.walk(GameHarness.RIGHT, 252);  // next to the slime at (272, 176)
        Object slime = game.find(13);
        game.waitFor("the slime to wake", () -> game.field(slime, "state") == 1 && (game.field(slime, "flags") & 4) == 0);
        game.key(GameHarness.FIRE);
        game.waitFor("the slime's death", () -> !((Vector<?>) game.get("GameData", "actors")).contains(slime));
        assertEquals(2, game.level(23));

        game.walk(GameHarness.UP, 144);
        game.walk(GameHarness.RIGHT, 440);
        game.walk(GameHarness.DOWN, 168);  // near the seeker's start at (464, 208)
        Object seeker = game.find(12);
        game.waitFor("the seeker on the hero", () -> (game.field(seeker, "flags") & 0x1000000) != 0);
        game.waitFor("the hero to be hurt", () -> game.level(1) < 20);
    }

    @Test
    void onlyKind51StonesBreakTheBlock() throws Exception {
        game.newGame();
        game.walk(GameHarness.DOWN, 144);
        game.key(GameHarness.RIGHT, 20);  // face the block at (208, 144)
        Object block = game.find(44);
        game.key('*');
        game.waitFor("the stone to stop", () -> game.find(49) != null && game.field(game.find(49), "state") == 1);
        assertEquals(0, game.field(block, "flags") & 6, "a kind-49 stone does not break it");
        game.key('7');
        game.key('7');
        assertEquals(15, game.hero("selectedSlot"));
        boolean[] spiral = {false};
        game.key('*');
        game.waitFor("the block to break", () -> { spiral[0] |= game.find(47) != null; return (game.field(block, "flags") & 6) == 6; });
        assertEquals(2, game.level(15));
        game.waitFor("its spiral effect", () -> spiral[0] |= game.find(47) != null);
    }

    @Test
    void aBossLosesOneEnergyPerHitOnBar21ThenLeaves() throws Exception {
        GameHarness.saveAt(1, 0, 0);
        game.continueGame();
        game.waitFor("the boss's intro", () -> game.get("GameData", "area") != null);
        assertEquals(290, game.num("GameData", "areaId"));
        while (game.get("GameData", "area") != null) game.key(GameHarness.FIRE);
        Object boss = game.find(19);
        Object[] hud = (Object[]) game.get("GameData", "hud");
        int[] seenOnBar = {-1};
        game.repeatUntil("the defeat text", 60000, () -> {
            if (game.field(boss, "energy") == 1 && seenOnBar[0] < 0) seenOnBar[0] = (Integer) game.get(hud[21], "targetFill");
            return game.get("GameData", "area") != null;
        }, () -> {  // walk up to the boss and strike
            int dx = game.field(boss, "posX") - game.hero("posX"), dy = game.field(boss, "posY") - game.hero("posY");
            if (Math.abs(dx) > 24) game.key(dx > 0 ? GameHarness.RIGHT : GameHarness.LEFT, 100);
            else if (Math.abs(dy) > 6) game.key(dy > 0 ? GameHarness.DOWN : GameHarness.UP, 100);
            else { game.key(dx > 0 ? GameHarness.RIGHT : GameHarness.LEFT, 20); game.key(GameHarness.FIRE); }
        });
        assertEquals(1, seenOnBar[0], "bar 21 showed the energy left after the first hit");
        assertEquals(293, game.num("GameData", "areaId"));
        while (game.get("GameData", "area") != null) game.key(GameHarness.FIRE);
        game.waitFor("the boss to leave", () -> (game.field(boss, "flags") & 6) == 6);
        assertEquals(20 + 1, game.level(2), "its reward: one more health");
    }

    @Test
    void theFinalBossEndsTheGameWithScoresKeptAfterARelaunch() throws Exception {
        GameHarness.saveAt(3, 0, 1);
        game.continueGame();
        beatBoss(21, 112);
        TreeSet<Integer> screens = new TreeSet<>();
        game.repeatUntil("the score panel", 30000, () -> {
            screens.add(game.num("GameData", "screen"));
            return game.state() == 16;
        }, () -> { if (game.get("GameData", "area") != null) game.key(GameHarness.FIRE); });
        assertTrue(screens.containsAll(java.util.List.of(8, 9, 10, 11, 12, 13)), "ending screens " + screens);
        int score = ((int[]) game.get("GameData", "scores"))[0];
        assertTrue(score > 0);
        assertEquals("Score: " + score, game.get("GameData", "scoreText"));
        game.key(GameHarness.FIRE);
        game.waitForState(7);
        assertEquals(0, game.num("GameData", "scoreSlot"), "the new score is highlighted in its place");
        game.key(GameHarness.RIGHT_SOFT);
        game.waitForState(5);
        game.destroy();

        game.toMainMenu();
        assertEquals(score, ((int[]) game.get("GameData", "scores"))[0]);
    }

    @Test
    void aNewScoreTakesItsRankAndAScoreBelowTheTableDoesNot() throws Exception {
        game.launch();
        game.waitForState(18);
        game.set("GameData", "scores", new int[] {900, 500, 300, 200, 0});
        game.call("GameData", "insertScore", 600);
        assertArrayEquals(new int[] {900, 600, 500, 300, 200}, (int[]) game.get("GameData", "scores"));
        assertEquals(1, game.num("GameData", "scoreSlot"));
        byte[] settings = (byte[]) game.call("GameData", "getSettings");
        assertEquals(600, (settings[3] & 255) << 8 | settings[4] & 255, "stored in record 1 as the second short");
        game.call("GameData", "insertScore", 150);
        assertEquals(200, ((int[]) game.get("GameData", "scores"))[4], "too low for the table");
        assertEquals(1, game.num("GameData", "scoreSlot"));
    }
}
