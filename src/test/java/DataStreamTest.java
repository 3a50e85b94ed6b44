/*
 * Checks DataStream's byte layout by writing through one stream and reading the grown buffer back
 * through another, and by reading bytes that java.io's DataOutputStream produced.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import org.junit.jupiter.api.Test;

// The DataStream rules that actor state, saves and text boxes rest on.
class DataStreamTest {
    @Test
    void intsAreSixteenBitsAndKeepTheirSign() {
        DataStream out = new DataStream(0);
        out.writeByte(7);
        // -300 is 0xFED4 in 16-bit two's complement, so writeInt puts out two bytes, and readInt
        // gets the sign back through readShort's cast to short.
        out.writeInt(-300);
        out.writeShort(1000);
        assertArrayEquals(new byte[] {7, (byte) 0xFE, (byte) 0xD4, 0x03, (byte) 0xE8}, out.buffer);
        DataStream in = new DataStream(out.buffer);
        assertEquals(7, in.readByte());
        assertEquals(-300, in.readInt());
        assertEquals(1000, in.readShort());
    }

    @Test
    void writingPastTheEndGrowsToExactlyTheWrittenLength() {
        DataStream state = new DataStream(new byte[] {1, 2});
        state.position = 1;
        // Three bytes written at position 1 of a 2-byte buffer need 4 bytes, so the buffer grows
        // to 4 and keeps the byte before the cursor.
        state.writeBytes(new byte[] {9, 8, 7});
        assertArrayEquals(new byte[] {1, 9, 8, 7}, state.buffer);
        assertEquals(state.buffer.length, state.position);
        state.writeShort(5);
        assertEquals(6, state.buffer.length);
    }

    @Test
    void readPartialFillsOnlyTheFirstBytes() {
        DataStream in = new DataStream(new byte[] {1, 2, 3, 4});
        byte[] entry = new byte[4];
        in.readPartial(entry, 3);
        assertArrayEquals(new byte[] {1, 2, 3, 0}, entry);
        assertEquals(4, in.readByte());
    }

    @Test
    void readStringReadsTheReadUtfLayout() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // é takes two bytes and € three in modified UTF-8, so both multi-byte branches of
        // readString run; reading 42 afterwards shows the cursor stopped at the string's end.
        out.writeUTF("Héllo \u20ac");
        out.writeByte(42);
        DataStream in = new DataStream(bytes.toByteArray());
        assertEquals("Héllo \u20ac", in.readString());
        assertEquals(42, in.readByte());
    }
}
