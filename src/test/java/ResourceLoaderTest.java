/*
 * Builds, in a temporary folder, a pack of 320 two-byte chunks and a separate f7 file, loads the
 * game classes from that folder through GameHarness, and calls GameData's chunk methods by
 * reflection. Every chunk in the pack holds its own index as a big-endian short, so a returned
 * array names the chunk it came from.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.microemu.MIDletBridge;

// GameData.loadChunk: the pack table, the f<index> files, the 189/190 remaps, unloading.
class ResourceLoaderTest {
    @TempDir
    File dir;
    GameHarness game = new GameHarness();

    @BeforeEach
    void packWithOneChunkInAFile() throws Exception {
        ByteArrayOutputStream pack = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(pack);
        // A leading int comes first, then 321 offsets, so chunk i spans offset i to offset i + 1
        // and chunks 7 and 9 get an empty span.
        out.writeInt(0);
        int offset = 0;
        for (int i = 0; i <= 320; i++) {
            out.writeInt(offset);
            if (i != 7 && i != 9) offset += 2;  // chunks 7 and 9 are not in the pack
        }
        for (int i = 0; i < 320; i++)
            if (i != 7 && i != 9) out.write(new byte[] {(byte) (i >> 8), (byte) i});
        Files.write(new File(dir, "p").toPath(), pack.toByteArray());
        try (DataOutputStream file = new DataOutputStream(new FileOutputStream(new File(dir, "f7")))) {
            // The length prefix is 3, so the trailing 99 must not be returned.
            file.writeShort(3);
            file.write(new byte[] {1, 2, 3, 99});
        }
        game.load(dir);
        // The thread's MIDlet context is cleared and App.instance is filled from the harness's
        // loader before initResources is called.
        MIDletBridge.setThreadMIDletContext(null);
        game.set("App", "instance", game.loader.loadClass("App").getDeclaredConstructor().newInstance());
        game.call("GameData", "initResources");
    }

    byte[] chunk(int index) throws Exception {
        return (byte[]) game.call("GameData", "loadChunk", index);
    }

    @Test
    void chunksComeFromThePackTableOrTheirOwnFile() throws Exception {
        assertArrayEquals(new byte[] {0, 6}, chunk(6));
        assertArrayEquals(new byte[] {0, 8}, chunk(8));
        assertArrayEquals(new byte[] {1, 2, 3}, chunk(7), "read from f7, as long as its length says");
        assertNull(chunk(9), "neither in the pack nor in a file");
    }

    @Test
    void tracks189And190AreRemapped() throws Exception {
        // 190 must read as chunk 184 and 189 as chunk 191, whatever their own pack entries hold.
        assertArrayEquals(chunk(184), chunk(190));
        assertArrayEquals(chunk(191), chunk(189));
        assertArrayEquals(new byte[] {0, (byte) 184}, chunk(190));
    }

    @Test
    void aResourceReadOnceIsUnloadedForGood() throws Exception {
        // 313 is 256 + 57, hence the bytes {1, 57}; once it is loaded as a resource, loadChunk
        // returns null for the same index.
        assertArrayEquals(new byte[] {1, 57}, (byte[]) game.call("GameData", "loadResource", 313));
        assertNull(chunk(313));
        game.call("GameData", "unloadChunk", 7);
        assertNull(chunk(7), "an unloaded chunk is not read from its file again");
    }
}
