/**
 * Reads a sprite id, a flag word and a frame count from a DataStream, then reads that many
 * fixed-size frame records into frameData.
 */
public final class FrameHeader {
    public int spriteId;

    public short flags;

    public byte frameCount;

    public byte frameSize;

    public byte[] frameData;

    public FrameHeader(DataStream data) {
        this.spriteId = data.readByte();

        // -1 marks "no sprite"; any other value is shifted by 12
        if (this.spriteId != -1) {
            this.spriteId += 0x0C;
        }
        this.flags = data.readShort();
        this.frameCount = data.readByte();

        // Flag bit 0 makes each record 4 bytes instead of 1, and bit 2 adds 6 more. For example,
        // flags 5 gives 10 bytes, so 3 frames read 30.
        this.frameSize = (byte) (((flags & 1) != 0 ? 4 : 1) + ((flags & 4) != 0 ? 6 : 0));

        this.frameData = new byte[this.frameCount * this.frameSize];

        data.readBytes(this.frameData);
    }

}
