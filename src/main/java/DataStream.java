/**
 * A byte buffer with one cursor, read and written big-endian. Ints are
 * 16 bits wide, as every producer and consumer of these streams pairs them
 * with shorts. Writing past the end grows the buffer to exactly the written
 * length, so that position == buffer.length marks the end of saved state.
 */
public final class DataStream {
    public byte[] buffer;
    public int position;

    public DataStream(int size) {
        this.buffer = new byte[size];
    }

    public DataStream(byte[] data) {
        this.buffer = data;
    }

    public final byte readByte() {
        return this.buffer[this.position++];
    }

    public final short readShort() {
        return (short) ((readByte() << 8) | (readByte() & 0xFF));
    }

    public final int readInt() {
        return readShort();
    }

    public final void readBytes(byte[] dest) {
        readPartial(dest, dest.length);
    }

    public final void readPartial(byte[] dest, int count) {
        System.arraycopy(this.buffer, this.position, dest, 0, count);
        this.position += count;
    }

    // u16 length followed by modified UTF-8, as DataInputStream.readUTF reads it
    public final String readString() {
        int length = readShort() & 0xFFFF;
        StringBuffer text = new StringBuffer(length);
        int end = this.position + length;
        while (this.position < end) {
            int c = readByte() & 0xFF;
            if (c >= 0xE0) {
                c = ((c & 0x0F) << 12) | ((readByte() & 0x3F) << 6) | (readByte() & 0x3F);
            } else if (c >= 0xC0) {
                c = ((c & 0x1F) << 6) | (readByte() & 0x3F);
            }
            text.append((char) c);
        }
        return text.toString();
    }

    private final void ensureCapacity(int count) {
        if (this.position + count > this.buffer.length) {
            byte[] grown = new byte[this.position + count];
            System.arraycopy(this.buffer, 0, grown, 0, this.buffer.length);
            this.buffer = grown;
        }
    }

    public final void writeByte(int value) {
        ensureCapacity(1);
        this.buffer[this.position++] = (byte) value;
    }

    public final void writeShort(int value) {
        writeByte(value >> 8);
        writeByte(value);
    }

    public final void writeInt(int value) {
        writeShort(value);
    }

    public final void writeBytes(byte[] data) {
        ensureCapacity(data.length);
        System.arraycopy(data, 0, this.buffer, this.position, data.length);
        this.position += data.length;
    }
}
