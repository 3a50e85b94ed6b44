/*
 * Plays the game through GameHarness from saved positions on the maps, pressing keys as a player
 * would and reading game fields by reflection, to check doors, the portal, enemy behaviour, the
 * stone-breakable block, three boss fights, the ending and the score table. Most tests start from
 * GameHarness.saveAt and continueGame, and three of them open with killThePatrol. The boss tests
 * go through fightBoss, whose loop steers the hero on the test thread while a second thread
 * samples the boss into attacks, bar and lastEnergy. hold and tap keep the pressed key in held, so
 * one direction is released before another is pressed.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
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
        while (game.get("GameData", "textBox") != null) game.key(GameHarness.FIRE);
        game.walk(GameHarness.RIGHT, 240);
        // The patrol object is fetched before the throw, so its removal from actors can be checked
        // by identity afterwards.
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
                // Sums the absolute differences of the blue, green and red bytes; a pixel matches
                // when the sum is under 24, e.g. 0xF86828 against 0xFF6B2D differs by 5 + 3 + 7 =
                // 15.
                for (int shift = 0; shift <= 16; shift += 8) d += Math.abs((c >> shift & 255) - (rgb >> shift & 255));
                if (d < 24) return true;
            }
        return false;
    }

    static final int L = GameHarness.LEFT, R = GameHarness.RIGHT, U = GameHarness.UP, D = GameHarness.DOWN;
    /**
     * The key that hold last pressed and has not yet released, or 0 when none is down; it lets
     * hold release the old direction before pressing a new one.
     */
    int held;
    int[] bar = new int[11];  // boss bar 21 as last seen at each energy
    /**
     * Energy at the watcher's previous sample; a state-0 reading with pendingState 1 is only
     * counted as a dash when the energy has not changed since then.
     */
    int lastEnergy;

    void hold(int key) {
        // Holding the same key again returns early, so a direction chosen on every loop turn stays
        // one unbroken press.
        if (key == held) return;
        if (held != 0) game.display().keyReleased(held);
        if (key != 0) game.display().keyPressed(key);
        held = key;
    }

    void tap(int key) throws Exception {
        // Releases any held direction first, so the tapped key is not combined with it.
        hold(0);
        game.key(key, 40);
    }

    /** The key that best takes the hero away from the boss, (dx, dy) off, in a 320 x 256 arena, never onto its door. */
    int away(int dx, int dy, int hx, int hy) {
        // Stays 0 when all four steps are ruled out, and hold(0) then just releases the held key.
        int best = 0;
        double score = -1e9;
        for (int[] d : new int[][] {{L, -1, 0}, {R, 1, 0}, {U, 0, -1}, {D, 0, 1}}) {
            int x = hx + 40 * d[1], y = hy + 40 * d[2];
            // Skips steps that leave the 20..300 by 20..236 area or enter the 84 by 84 top-left
            // corner that is kept clear of the door.
            if (x < 20 || y < 20 || x > 300 || y > 236 || x < 84 && y < 84) continue;
            // Higher is better: the step's dot product with the boss offset is subtracted, so
            // moving against the boss scores, and 0.3 is taken off per pixel from the centre (160,
            // 128). With the hero at the centre and the boss at dx 50, dy 0, left scores 50 - 12 =
            // 38, up and down -12, right -62, so left wins.
            double value = -(dx * d[1] + dy * d[2]) - 0.3 * (Math.abs(x - 160) + Math.abs(y - 128));
            if (value > score) { score = value; best = d[0]; }
        }
        return best;
    }

    /**
     * Closes the boss's intro and fights it with keys as a player would (runs from its dives, dodges its
     * dashes, strikes or throws while its shield is down, shakes off its seekers) until its defeat text.
     * Returns its phases: for each energy, the states of the first attack it makes at that energy.
     */
    List<String> fightBoss(int kind) throws Exception {
        game.waitFor("the boss's intro", () -> game.get("GameData", "textBox") != null);
        // The intro's id is 290 plus the kind's offset from 19, so kinds 19, 20 and 21 expect 290,
        // 291 and 292, and their defeat texts are 293 to 295.
        assertEquals(290 + kind - 19, game.num("GameData", "textBoxId"));
        while (game.get("GameData", "textBox") != null) game.key(GameHarness.FIRE);
        Object boss = game.find(kind);
        // Sorted by energy from high to low, so the returned phases run in the order the fight
        // reaches them.
        Map<Integer, String> attacks = new TreeMap<>(java.util.Collections.reverseOrder());
        Thread watch = new Thread(() -> {
            try {
                // Samples about every 15 ms until interrupted; the interrupt ends it either at
                // this check or through sleep's InterruptedException, which the catch below
                // swallows.
                while (!Thread.interrupted()) {
                    game.holds(() -> {
                        int energy = game.field(boss, "energy"), state = game.field(boss, "state");
                        if (state == 0 && energy == lastEnergy && game.field(boss, "pendingState") == 1) state = 1;  // a dash stopped within its tick
                        lastEnergy = energy;
                        String seen = attacks.getOrDefault(energy, "");
                        // Keeps the last targetFill of HUD element 21 seen at each energy; the
                        // cave boss test reads it.
                        bar[energy] = (Integer) game.get(((Object[]) game.get("GameData", "hud"))[21], "targetFill");
                        // Builds one string per energy: each nonzero state that differs from the
                        // last one appended adds ",state", and the first return to 0 after that
                        // adds ".", which freezes the string. A leading 0 and energy 0 are
                        // ignored. States 0, 2, 3, 3, 6, 0 at energy 3 give ",2,3,6.".
                        if (!seen.endsWith(".") && energy > 0 && !seen.endsWith("," + state) && !(seen.isEmpty() && state == 0))
                            attacks.put(energy, state == 0 ? seen + "." : seen + "," + state);
                        return true;
                    });
                    Thread.sleep(15);
                }
            } catch (Exception stopped) { }
        });
        watch.start();
        int flee = 0, last = 0;
        // Four minutes of wall-clock time for the whole fight.
        long end = System.currentTimeMillis() + 240000;
        try {
            // Ends only on this kind's defeat text; any other text box is answered inside the
            // loop.
            while (game.get("GameData", "textBox") == null || game.num("GameData", "textBoxId") != 293 + kind - 19) {
                // Fails once time runs out or the game leaves state 6.
                assertTrue(System.currentTimeMillis() < end && game.state() == 6, "the fight goes on");
                if (game.get("GameData", "textBox") != null) {  // a health item's skill box
                    tap(GameHarness.FIRE);
                    continue;
                }
                // When several actors have template type 12, the loop keeps the last one in
                // actors.
                Object seeker = null;
                for (Object actor : ((Vector<?>) game.get("GameData", "actors")).toArray())
                    if (game.field(game.get(actor, "template"), "type") == 12) seeker = actor;
                int hx = game.hero("posX"), hy = game.hero("posY"), dx = game.field(boss, "posX") - hx, dy = game.field(boss, "posY") - hy;
                int state = game.field(boss, "state");
                // The boss counts as open to strikes when pelvicFlag is -1 and headroom is 0
                // together, or in states 7 and 8.
                boolean open = game.field(boss, "pelvicFlag") == -1 && game.field(boss, "headroom") == 0 || state == 7 || state == 8;
                boolean facing = game.hero("direction") == (dx > 0 ? 1 : 3);
                // toward and from are the horizontal keys to and from the boss, and line is the
                // vertical key toward its row.
                int toward = dx > 0 ? R : L, from = dx > 0 ? L : R, line = dy > 0 ? D : U;
                // flee is cleared outside states 2 to 6. On the first turn of state 6 the hero
                // runs horizontally when dx dominates and there is room on that side, or when the
                // vertical escape would hit a wall; e.g. dx -50, dy 20 and hx 100 pick from, which
                // is R.
                if (state < 2 || state > 6) flee = 0;
                if (state == 6 && last != 6)  // the drop starts: step straight off its spot
                    flee = Math.abs(dx) >= Math.abs(dy) && (dx > 0 ? hx > 36 : hx < 284) || (dy > 0 ? hy < 36 : hy > 220) ? from : (dy > 0 ? U : D);
                // last makes the state-6 choice above happen once per drop, not on every turn.
                last = state;
                if (seeker != null) {  // go to it, or walk small squares while it sits on the hero
                    int sx = game.field(seeker, "posX") - hx, sy = game.field(seeker, "posY") - hy;
                    // Flag 0x1000000 is the one the slime test waits on for the seeker sitting on
                    // the hero; while it is set the key cycles L, U, R, D every 200 ms, otherwise
                    // the hero heads for the seeker along its larger offset.
                    hold((game.field(seeker, "flags") & 0x1000000) != 0 ? new int[] {L, U, R, D}[(int) (System.currentTimeMillis() / 200 % 4)]
                            : Math.abs(sx) > Math.abs(sy) ? (sx > 0 ? R : L) : (sy > 0 ? D : U));
                } else if (state >= 2 && state <= 6) {  // overhead: run straight away from it
                    // During state 6 the flee key set at the drop's start is kept; in states 2 to
                    // 5 it is chosen again when unset, when the hero nears the wall it runs at, or
                    // when he enters the door corner.
                    if (flee == 0 || state != 6 && (flee == L && hx < 30 || flee == R && hx > 290 || flee == U && hy < 30 || flee == D && hy > 226 || hx < 84 && hy < 84))
                        flee = away(dx, dy, hx, hy);
                    hold(flee);
                } else if ((state == 1 || state == 9) && !open && (state == 9 || dx * game.field(boss, "velX") > 0 && Math.abs(dx) > 24)) {
                    // a dash that has passed, or hops: line up with it, facing it
                    hold(Math.abs(dx) < 40 && Math.abs(dy) < 40 ? away(dx, dy, hx, hy) : Math.abs(dy) > 4 ? line
                            : Math.abs(dx) > 96 || !facing ? toward : 0);
                } else if (state == 1) {  // out of the dash's way
                    // Leaves the dash's row when within 28 of it, stepping away from the boss
                    // unless the hero is near that wall: with the boss below, up while hy > 40,
                    // else down.
                    hold(Math.abs(dy) < 28 ? (dy > 0 ? (hy > 40 ? U : D) : (hy < 216 ? D : U)) : 0);
                } else if (!open) {
                    // With the shield up, the hero only keeps 64 away on both axes and otherwise
                    // stands still.
                    hold(Math.abs(dx) < 64 && Math.abs(dy) < 64 ? away(dx, dy, hx, hy) : 0);
                } else if (Math.abs(dy) <= 8 && Math.abs(dx) > 34 && game.level(13) + game.level(14) > 0) {
                    // A selected slot below 29 whose level is 0 is skipped with '7', the key the
                    // block test uses to move the selection; otherwise '*' throws when facing the
                    // boss, or the hero turns toward it.
                    if (game.hero("selectedSlot") < 29 && game.level(game.hero("selectedSlot")) == 0) tap('7');
                    else tap(facing ? '*' : toward);
                } else {  // strike from 22 to 32 away, on the side with room
                    // side picks where to stand: -1 is 27 left of the boss and 1 is 27 right,
                    // keeping the hero's current side unless the boss stands within 48 of that
                    // side's wall.
                    int side = dx > 0 ? (hx + dx < 48 ? 1 : -1) : (hx + dx > 272 ? -1 : 1);
                    // ex is the horizontal distance to that spot: the hero at 100 and the boss at
                    // 180 give dx 80, side -1 and ex 53, a target at 153.
                    int ex = dx + 27 * side;
                    // crossing means the spot lies beyond the boss, so the hero must pass it;
                    // close to its row he first steps vertically to go round it.
                    boolean crossing = -dx * side < 0;
                    if (crossing && Math.abs(dy) < 32) hold(dy > 0 ? U : D);
                    else if (crossing || Math.abs(dy) > 6 && Math.abs(dx) < 26) hold(ex > 0 ? R : L);
                    else if (Math.abs(dy) > 6) hold(line);
                    else if (Math.abs(ex) > 5 || !facing && Math.abs(dx) < 25) hold(ex > 0 ? R : L);
                    else if (!facing) tap(toward);
                    else {
                        // Strikes, then backs away from the boss for 250 ms before the next turn.
                        tap(GameHarness.FIRE);
                        hold(from);
                        Thread.sleep(250);
                    }
                }
                Thread.sleep(20);
            }
        } finally {
            // Releases the key and stops the watcher, joining it so attacks and bar are final
            // before they are read below.
            hold(0);
            watch.interrupt();
            watch.join();
        }
        assertEquals(0, game.field(boss, "energy"));
        assertEquals(293 + kind - 19, game.num("GameData", "textBoxId"));
        List<String> phases = new ArrayList<>();
        // substring(1) drops the leading comma and the closing dot is removed, giving entries like
        // "3:2,3,6".
        attacks.forEach((energy, states) -> phases.add(energy + ":" + states.substring(1).replace(".", "")));
        return phases;
    }

    @Test
    void doorsLoadTheirMapButALockedDoorShowsStripesAndStaysShut() throws Exception {
        GameHarness.saveAt(0, 3, 0);  // before the Keep door, which needs door level 1
        game.continueGame();
        game.walk(GameHarness.DOWN, 208);
        // Gives the locked door half a second to act; the map must stay 0 and hasNext false.
        Thread.sleep(500);
        assertEquals(0, game.num("GameData", "mapId"));
        assertFalse((Boolean) game.get("GameData", "hasNext"));
        assertTrue(framePainted(0xFF6B2D), "the locked door shows its stripes");

        // Records every game state seen during the walk, so the check below can show that state 17
        // came between the two maps.
        TreeSet<Integer> states = new TreeSet<>();
        game.display().keyPressed(GameHarness.LEFT);  // to the Tower door at (18, 6)
        try {
            game.waitFor("map 2", () -> { states.add(game.state()); return game.num("GameData", "mapId") == 2 && game.state() == 6; });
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
        assertEquals(0, game.num("GameData", "mapId"));
        assertEquals(784, game.hero("posX"), "on the hill top, entry 4");
    }

    @Test
    void enemiesPatrolChaseAndShootWhileStonesKillThem() throws Exception {
        killThePatrol();
        assertEquals(1, game.level(23), "a kill is counted");
        Object seeking = game.find(16);
        game.walk(GameHarness.RIGHT, 330);
        // Each of kinds 10 and 17 must change position from where it was first read.
        for (int kind : new int[] {10, 17}) {
            Object enemy = game.find(kind);
            String start = game.field(enemy, "posX") + "," + game.field(enemy, "posY");
            game.waitFor("kind " + kind + " to move", () -> !start.equals(game.field(enemy, "posX") + "," + game.field(enemy, "posY")));
        }
        game.walk(GameHarness.DOWN, 144);  // close to the Guardian's path on row 5
        // A kind-52 actor appearing counts as the Guardian's shot, with 30 s allowed for it.
        game.waitFor("the Guardian's shot", 30000, () -> game.find(52) != null);

        game.walk(GameHarness.DOWN, 240);
        game.walk(GameHarness.RIGHT, 350);  // west of the SeekingPatrol's path, x 400 to 464 on row 7
        try {  // kept there, pressed against the south wall out of the Guardian's reach (y < 240), whose shots knock him about
            game.repeatUntil("the SeekingPatrol to leave its path for the hero", 30000,
                    () -> game.field(seeking, "state") == 1 && game.field(seeking, "posX") < 400,
                    () -> hold(game.hero("posX") < 345 ? R : game.hero("posX") > 360 ? L : D));
        } finally {
            hold(0);
        }
    }

    @Test
    void theSpawnersTouchKnocksStonesLooseAndItEatsThem() throws Exception {
        killThePatrol();
        Object spawner = game.find(17);  // its touch knocks the hero's stones loose...
        // A one-element array lets the check lambda hand the found actor back to the test.
        Object[] dropped = new Object[1];
        try {  // seen at once, before the spawner may eat them
            // Walks toward the spawner along its larger offset until a kind-55 actor, the loose
            // stones, appears.
            game.repeatUntil("the spawner's touch", 30000, () -> (dropped[0] = game.find(55)) != null, () -> {
                int dx = game.field(spawner, "posX") - game.hero("posX"), dy = game.field(spawner, "posY") - game.hero("posY");
                hold(Math.abs(dx) > Math.abs(dy) ? (dx > 0 ? R : L) : (dy > 0 ? D : U));
            });
        } finally {
            hold(0);
        }
        Object stones = dropped[0];
        assertEquals(0, game.level(14));
        assertEquals(3, game.field(stones, "counterDelta"));
        java.lang.reflect.Method setPosition = stones.getClass().getMethod("setPosition", int.class, int.class, int.class);
        // Each turn moves the stones 40 above the spawner, so the hero cannot pick them up, until
        // the spawner is in state 2 and the stones are gone from actors.
        game.repeatUntil("the spawner to eat them", 30000, () -> game.field(spawner, "state") == 2  // ...and it eats those in its way,
                && !((Vector<?>) game.get("GameData", "actors")).contains(stones), () -> game.holds(() -> setPosition.invoke(stones,
                game.field(spawner, "posX"), game.field(spawner, "posY"), game.field(spawner, "posZ") + 40) == null));  // falling out of the hero's reach
        assertEquals(0, game.level(14), "eaten, not picked up");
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
        // Records each new creature state and reports the leap: state 4, off the ground and past
        // its start at (432, 48).
        GameHarness.Check leapt = () -> {
            int state = game.field(creature, "state");
            if (state != states.get(states.size() - 1)) states.add(state);
            return state == 4 && game.field(creature, "posZ") > 0 && game.field(creature, "posX") > 432 && game.field(creature, "posY") > 48;
        };
        // The non-short-circuit | makes leapt run on every check, so it keeps recording states
        // even after the hero passes x 496.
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
        // State 1 with flag bit 4 clear is taken as awake.
        game.waitFor("the slime to wake", () -> game.field(slime, "state") == 1 && (game.field(slime, "flags") & 4) == 0);
        game.key(GameHarness.FIRE);
        game.waitFor("the slime's death", () -> !((Vector<?>) game.get("GameData", "actors")).contains(slime));
        assertEquals(2, game.level(23));

        game.walk(GameHarness.UP, 144);
        game.walk(GameHarness.RIGHT, 440);
        game.walk(GameHarness.DOWN, 168);  // near the seeker's start at (464, 208)
        Object seeker = game.find(12);
        // Waits for the seeker's 0x1000000 flag, then for level 1 to fall below 20.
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
        // The first throw uses the selected stone, which appears as kind 49 and must come to rest
        // in state 1 without setting the block's flag bits 2 and 4.
        game.waitFor("the stone to stop", () -> game.find(49) != null && game.field(game.find(49), "state") == 1);
        assertEquals(0, game.field(block, "flags") & 6, "a kind-49 stone does not break it");
        // Two presses of '7' move the selection to slot 15.
        game.key('7');
        game.key('7');
        assertEquals(15, game.hero("selectedSlot"));
        boolean[] spiral = {false};
        game.key('*');
        // The spiral, kind 47, is noted whenever it is seen during the wait, since it may be gone
        // by the time the block breaks; the later wait returns at once if it was already seen.
        game.waitFor("the block to break", () -> { spiral[0] |= game.find(47) != null; return (game.field(block, "flags") & 6) == 6; });
        assertEquals(2, game.level(15));
        game.waitFor("its spiral effect", () -> spiral[0] |= game.find(47) != null);
    }

    @Test
    void theCaveBossDashesThenDivesAsItsEnergyFallsThenLeavesItsReward() throws Exception {
        GameHarness.saveAt(1, 0, 0);
        game.continueGame();
        assertEquals(List.of("6:1", "5:1", "4:1", "3:2,3,6", "2:2,3,6", "1:2,3,6"), fightBoss(19),
                "its stateTable row: dashes at 6 to 4, rises, hovers and drops at 3 to 1");
        assertEquals(3, bar[3], "bar 21 shows the energy left");
        Object boss = game.find(19);
        while (game.get("GameData", "textBox") != null) game.key(GameHarness.FIRE);
        // Flag bits 2 and 4 together, as on the broken block, mark the boss as gone.
        game.waitFor("the boss to leave", () -> (game.field(boss, "flags") & 6) == 6);
        assertEquals(20 + 1, game.level(2), "its reward: one more health");
    }

    @Test
    void theTowerBossDashesHopsShootsThenSummonsSeekersThatTheHeroShakesOff() throws Exception {
        GameHarness.saveAt(2, 0, 0);
        game.continueGame();
        assertEquals(List.of("8:1", "7:1", "6:9", "5:9", "4:7", "3:7", "2:13,14", "1:13,14"), fightBoss(20));
        while (game.get("GameData", "textBox") != null) game.key(GameHarness.FIRE);
        game.waitFor("its reward: the Keep's door level", () -> game.level(6) == 1);
    }

    @Test
    void theFinalBossEndsTheGameWithScoresKeptAfterARelaunch() throws Exception {
        GameHarness.saveAt(3, 0, 1);
        game.continueGame();
        assertEquals(List.of("10:2,3,6", "9:2,3,6", "8:1", "7:1", "6:7", "5:7", "4:4,5,6", "3:4,5,6", "2:8", "1:8"), fightBoss(21));
        TreeSet<Integer> screens = new TreeSet<>();
        // Answers any text boxes until state 16, collecting each cutscene value along the way.
        game.repeatUntil("the score panel", 30000, () -> {
            screens.add(game.num("GameData", "cutscene"));
            return game.state() == 16;
        }, () -> { if (game.get("GameData", "textBox") != null) game.key(GameHarness.FIRE); });
        assertTrue(screens.containsAll(java.util.List.of(8, 9, 10, 11, 12, 13)), "ending screens " + screens);
        int score = ((int[]) game.get("GameData", "scores"))[0];
        assertTrue(score > 0);
        assertEquals("Score: " + score, game.get("GameData", "scoreText"));
        // FIRE leaves the score panel for state 7, where scoreSlot marks the new entry; the right
        // soft key then goes on to state 5.
        game.key(GameHarness.FIRE);
        game.waitForState(7);
        assertEquals(0, game.num("GameData", "scoreSlot"), "the new score is highlighted in its place");
        game.key(GameHarness.RIGHT_SOFT);
        game.waitForState(5);
        // destroy and toMainMenu relaunch the game, so the score must come back from storage.
        game.destroy();

        game.toMainMenu();
        assertEquals(score, ((int[]) game.get("GameData", "scores"))[0]);
    }

    @Test
    void aNewScoreTakesItsRankAndAScoreBelowTheTableDoesNot() throws Exception {
        game.launch();
        game.waitForState(18);
        // A fixed table, so the insert position is known.
        game.set("GameData", "scores", new int[] {900, 500, 300, 200, 0});
        // 600 lands between 900 and 500, shifting the rest down and dropping the last 0, so
        // scoreSlot becomes its index 1.
        game.call("GameData", "insertScore", 600);
        assertArrayEquals(new int[] {900, 600, 500, 300, 200}, (int[]) game.get("GameData", "scores"));
        assertEquals(1, game.num("GameData", "scoreSlot"));
        byte[] settings = (byte[]) game.call("GameData", "getSettings");
        // Bytes 3 and 4 of the settings record, read big-endian.
        assertEquals(600, (settings[3] & 255) << 8 | settings[4] & 255, "stored in record 1 as the second short");
        // 150 is below 200, the lowest entry, so the table and scoreSlot stay unchanged.
        game.call("GameData", "insertScore", 150);
        assertEquals(200, ((int[]) game.get("GameData", "scores"))[4], "too low for the table");
        assertEquals(1, game.num("GameData", "scoreSlot"));
    }
}
