/*
 * Drives the game's menus with key presses through the harness and checks them by reading GameData
 * and GameScreen fields by reflection. The tests cover the opening screens in order, the options
 * pages, a high-score table read from a record store written beforehand, the # sound toggle, and
 * settings that survive a quit and a relaunch. The harness empties the record store before each
 * test, so only the exit test's second launch finds stored settings.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.rms.RecordStore;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

// Launch, the menu screens and quitting, as a player drives them with keys.
class MenuJobsTest {
    @RegisterExtension
    GameHarness game = new GameHarness();

    /**
     * The text lines of whichever menu is on screen, read from the classes of the current launch.
     */
    String[] menu() throws Exception {
        return (String[]) game.get("GameData", "menuLines");
    }

    @Test
    void launchShowsEachOpeningScreenThenTheMainMenu() throws Exception {
        game.launch();
        List<Integer> seen = new ArrayList<>();
        game.waitFor("main menu", () -> {
            int s = game.state();
            // A state is added only when it differs from the last one seen, so each screen appears
            // once however often it is polled.
            if (seen.isEmpty() || seen.get(seen.size() - 1) != s) seen.add(s);
            return s == 5;
        });
        // Any state seen before the first 18 is dropped, so the check starts at the first screen
        // of the list.
        assertEquals(List.of(18, 1, 2, 19, 4, 5), seen.subList(seen.indexOf(18), seen.size()));
        assertArrayEquals(new String[] {"New game", "High scores", "Options", "Exit"}, menu());
    }

    @Test
    void optionsToggleSoundAndOpenEachPage() throws Exception {
        game.toMainMenu();
        // Two DOWNs from the first row select the third row, Options, which leads to state 8.
        game.key(GameHarness.DOWN);
        game.key(GameHarness.DOWN);
        game.key(GameHarness.FIRE);
        game.waitForState(8);
        assertEquals("Sound: On", menu()[0]);
        game.key(GameHarness.FIRE);
        game.waitFor("sound off", () -> menu()[0].equals("Sound: Off"));
        // settings[0] turns to 1 once sound is off; the exit test reads the same byte from record
        // 1.
        byte[] settings = (byte[]) game.call("GameData", "getSettings");
        assertEquals(1, settings[0]);

        int[] pages = {10, 11, 12};
        for (int row = 1; row <= 3; row++) {
            game.key(GameHarness.DOWN);
            game.key(GameHarness.FIRE);
            game.waitForState(pages[row - 1]);
            if (row == 1) assertTrue(String.join(" ", menu()).contains("1.0.0"), "About shows the MIDlet version");
            if (row == 3) {
                // Holding DOWN for 600 ms gives the Help page enough ticks to scroll.
                game.key(GameHarness.DOWN, 600);
                assertTrue((Integer) game.get("GameData", "menuScroll") > 0, "Help scrolls down");
            }
            game.key(GameHarness.RIGHT_SOFT);
            game.waitForState(8);
        }
        game.key(GameHarness.RIGHT_SOFT);
        game.waitForState(5);
    }

    @Test
    void highScoresShowStoredScoresAndEmptyRows() throws Exception {
        RecordStore store = RecordStore.openRecordStore("c", true);
        byte[] settings = new byte[27];
        // Scores are big-endian shorts from byte 1 of the 27-byte settings record: 0x04B0 is 1200
        // and 0x0050 is 80.
        settings[1] = 0x04; settings[2] = (byte) 0xB0;  // 1200
        settings[3] = 0x00; settings[4] = 0x50;         // 80
        store.addRecord(settings, 0, 27);
        store.closeRecordStore();
        game.toMainMenu();
        game.key(GameHarness.DOWN);
        game.key(GameHarness.FIRE);
        game.waitForState(7);
        int[] scores = (int[]) game.get("GameData", "scores");
        // The three rows left unset in the record read as 0.
        assertArrayEquals(new int[] {1200, 80, 0, 0, 0}, scores);
        Object[] icons = (Object[]) game.get("GameData", "scoreImages");
        assertNotNull(icons[0]);
        assertNotNull(icons[1]);
        assertNull(icons[2], "an empty row shows texts[28] instead of an icon");
        game.key(GameHarness.RIGHT_SOFT);
        game.waitForState(5);
    }

    @Test
    void poundTogglesSoundOnAnyScreen() throws Exception {
        game.launch();
        game.waitForState(18);
        game.key('#');
        game.waitFor("sound label", () -> (Integer) game.get("GameData", "soundTimer") > 0);
        assertEquals((byte) 1, game.get("GameData", "soundOff"));
        assertEquals(18, game.state(), "# spends its tick and leaves the screen as it was");
    }

    @Test
    void exitWritesTheStoreAndTheNextLaunchReadsItBack() throws Exception {
        game.toMainMenu();
        game.key('#');
        game.waitFor("sound off", () -> (Byte) game.get("GameData", "soundOff") == 1);
        // Three DOWNs from New game reach Exit, the fourth row.
        for (int i = 0; i < 3; i++) game.key(GameHarness.DOWN);
        game.key(GameHarness.FIRE);  // Exit
        game.waitFor("the MIDlet to end", () -> !game.running());
        assertEquals(1, game.record(1)[0], "destroyApp wrote the settings");

        // launch loads the classes afresh, so soundOff can be 1 only if it was read back from the
        // store, which the harness keeps between launches.
        game.launch();
        game.waitForState(18);
        assertEquals((byte) 1, game.get("GameData", "soundOff"));
        game.key(GameHarness.RIGHT_SOFT);  // the soft key quits from here too
        game.waitFor("the MIDlet to end", () -> !game.running());
    }
}
