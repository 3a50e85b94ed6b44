/**
 * Walks a table of segments loaded as parallel arrays, each holding a message id, a type checked
 * against the hero's level of that kind, a required value, a stop flag, and next and fallback
 * links; cursor is the saved position. activate moves state 0 to 1. tick moves state 1 to 2 when
 * the animation ends and calls advanceSegment, which opens a text box and moves the cursor. resume
 * leaves state 2 for 3 only when advanceSegment opens no text box, and tick returns state 3 to 0.
 * tick also reports a target segment and the hero's distance through setTarget, and draw shows a
 * bobbing marker in state 0.
 */
public final class PathMover extends BobbingActor {
    /**
     * Index into the segment arrays, all sized segmentCount; every link value read into it must
     * stay below that count.
     */
    public byte cursor;
    public byte segmentCount;
    public short[] messageIds;
    public byte[] segmentTypes;
    public short[] requiredValues;
    public byte[] stopFlags;
    public short[] extraValues;
    public byte[] nextSegments;
    public byte[] fallbackSegments;

    public PathMover(byte type) {
        super(type);
    }

    public final void load(DataStream stream) {
        super.load(stream);
        // Each record is read in the order short, byte, short, byte, short, byte, byte, filling
        // index n of all seven arrays.
        this.segmentCount = stream.readByte();
        messageIds = new short[this.segmentCount];
        segmentTypes = new byte[this.segmentCount];
        requiredValues = new short[this.segmentCount];
        stopFlags = new byte[this.segmentCount];
        extraValues = new short[this.segmentCount];
        nextSegments = new byte[this.segmentCount];
        fallbackSegments = new byte[this.segmentCount];
        for (byte index = (byte) 0; index < this.segmentCount; index++) {
            messageIds[index] = stream.readShort();
            segmentTypes[index] = stream.readByte();
            requiredValues[index] = stream.readShort();
            stopFlags[index] = stream.readByte();
            extraValues[index] = stream.readShort();
            nextSegments[index] = stream.readByte();
            fallbackSegments[index] = stream.readByte();
        }
    }

    public final void onSpawn(DataStream stream) {
        super.onSpawn(stream);
        // Read after the superclass fields, in step with onUnload, which writes it after
        // super.onUnload.
        this.cursor = stream.readByte();
    }

    public final void onUnload(DataStream stream) {
        super.onUnload(stream);
        stream.writeByte(cursor);
    }

    private final boolean advanceSegment(boolean forceMessage) {
        boolean z2 = false;
        // A segment counts as unmet when its type is 29 or the hero's level for that type is below
        // the required value; the cursor then takes the fallback link, and a text box opens only
        // when forceMessage is set.
        if (this.segmentTypes[this.cursor] == (byte) 29 || GameData.hero.getLevel(this.segmentTypes[this.cursor]) < this.requiredValues[this.cursor]) {
            if (forceMessage) {
                GameData.openTextBox(203 + this.messageIds[this.cursor], this);
                z2 = true;
            }
            this.cursor = this.fallbackSegments[this.cursor];
        } else {
            // skip over every following segment whose requirement is already met
            do {
                this.cursor = this.nextSegments[this.cursor];
            } while (this.segmentTypes[this.cursor] < (byte) 29 && GameData.hero.getLevel(this.segmentTypes[this.cursor]) >= this.requiredValues[this.cursor] && this.stopFlags[this.cursor] == (byte) 0);
            // The first next link is always taken; the walk stops at a type 29 segment, an unmet
            // one, or one with a stop flag, and that segment's message is shown. Example: 0 to 1
            // to 2 with 1 met and 2 stopped leaves cursor at 2.
            GameData.openTextBox(203 + this.messageIds[this.cursor], this);
            z2 = true;
        }
        // Landing on the last index applies the buff, whichever branch moved the cursor there.
        if (this.cursor == this.segmentCount - 1) {
            super.applyBuff();
        }
        return z2;
    }

    public final void activate() {
        if (this.state == (byte) 0) {
            setState((byte) 1);
        }
    }

    public final void resume() {
        if (this.state == (byte) 2 && !advanceSegment(false)) {
            // For template type 41, leaving state 2 copies the hero's level 2 into level 1.
            if (this.template.type == (byte) 41) {
                GameData.hero.setLevel(1, GameData.hero.getLevel(2));
            }
            setState((byte) 3);
        }
    }

    public final void update() {
        super.update();
        if (this.template.type == (byte) 41) {
            // Alternates +2 and -2 on even and odd frames, so posZ, bounds[2] and headroom come
            // back to the same values every two frames.
            int delta = (GameData.frame & 1) == 0 ? 2 : -2;
            this.posZ += delta;
            this.bounds[2] = this.bounds[2] + delta;
            this.headroom = delta + this.headroom;
        }
    }

    public final void tick() {
        super.tick();
        if (this.state == (byte) 1 && super.isAnimDone()) {
            setState((byte) 2);
            advanceSegment(true);
        }
        if (this.state == (byte) 3 && super.isAnimDone()) {
            setState((byte) 0);
        }
        int[] heroBounds = GameData.hero.bounds;
        // Each gap is the distance from the hero's box to this box on one side, clamped at 0, so
        // max is 0 when the boxes overlap. Example: this x 200 and hero x 150 width 20 give
        // gapRight 30 and gapLeft 0.
        int gapRight = this.bounds[0] - heroBounds[0] - heroBounds[3];
        if (gapRight < 0) {
            gapRight = 0;
        }
        int gapLeft = heroBounds[0] - this.bounds[0] - this.bounds[3];
        if (gapLeft < 0) {
            gapLeft = 0;
        }
        int gapBelow = this.bounds[1] - heroBounds[1] - heroBounds[4];
        if (gapBelow < 0) {
            gapBelow = 0;
        }
        int gapAbove = heroBounds[1] - this.bounds[1] - this.bounds[4];
        if (gapAbove < 0) {
            gapAbove = 0;
        }
        int max = Math.max(Math.max(gapRight, gapLeft), Math.max(gapBelow, gapAbove));
        // Starting from cursor, follows next links while the next segment is below type 29 and has
        // no stop flag, so target ends on the last such segment before a type 29 or stopped one.
        byte target = this.cursor;
        if (this.segmentTypes[target] < (byte) 29) {
            for (byte next = this.nextSegments[target]; this.segmentTypes[next] < (byte) 29 && this.stopFlags[next] == (byte) 0; next = this.nextSegments[next]) {
                target = next;
            }
        }
        byte type = this.segmentTypes[target];
        short s = this.requiredValues[target];
        // The hero is told about this actor when the current segment has a message or the target's
        // requirement is met; beyond 32 units the type is reported as 29, and outside state 0 the
        // distance is reported as 6.
        if (this.messageIds[this.cursor] != -1 || type != (byte) 29 && GameData.hero.getLevel(type) >= s) {
            if (max > 32) {
                type = 29;
            }
            if (this.state != (byte) 0) {
                max = 6;
            }
            GameData.hero.setTarget(this, max, this.posX - GameData.hero.posX, this.posY - GameData.hero.posY, type, s);
        }
    }

    public final void draw(SpriteSheet canvas) {
        super.draw(canvas);
        // The marker shows only in state 0: when the current segment's requirement is met, or at
        // cursor 0 for template type 41, or for type 39 while GameData.cutscene is 0.
        if (this.state == (byte) 0 && ((this.segmentTypes[this.cursor] < (byte) 29 && GameData.hero.getLevel(this.segmentTypes[this.cursor]) >= this.requiredValues[this.cursor]) || (this.cursor == (byte) 0 && (this.template.type == (byte) 41 || (this.template.type == (byte) 39 && GameData.cutscene == (byte) 0))))) {
            FrameHeader frameHeader = this.template.animations[this.state];
            GameData.setCamera(this.posX, this.posY, this.posZ);
            GameData.rawX -= GameData.viewX;
            // Lifts the marker by the current frame's Y offset, or by 16 when the animation has no
            // frames; when state flag bit 0 is set, the direction modulo 4 is added to the frame
            // index.
            GameData.rawY -= GameData.viewY + (frameHeader.frameCount == (byte) 0 ? 16 : GameData.getSprite(frameHeader.spriteId).frameOffsetY(frameHeader.frameData[(this.state * frameHeader.frameSize) + (this.direction % ((super.getStateFlags() & 1) != 0 ? 4 : 1))]));
            // bob the marker up and down
            if ((this.animTicks & 3) == 0) {
                GameData.rawY--;
            }
            if ((this.animTicks & 3) == 2) {
                GameData.rawY++;
            }
            // Draws frame 21 of sprite sheet 10 at the adjusted screen position.
            canvas.drawFrame(GameData.getSprite(10), GameData.rawX, GameData.rawY, 21, 0);
        }
    }
}
