/**
 * Base for actors that follow a closed loop of path points. load makes the spawn position point 0,
 * reads the rest as cells, and widens the screen culling box to cover them all. checkCondition
 * adds conditions 7 and 8: 7 holds when the hero is near the current or previous path point and
 * near the actor, and the box spanning both is free; 8 is its negation. steerToward and update are
 * motion helpers for subclasses, which advance currentPoint and previousPoint themselves.
 */
public class PatrolEntity extends Actor {
    public byte pointCount;
    public byte currentPoint;
    public byte previousPoint;
    public int[] pathX;
    public int[] pathY;
    public int[] pathZ;

    public PatrolEntity(byte type) {
        super(type);
    }

    public final void setPosition(int x, int y, int z) {
        super.setPosition(x, y, z);
    }

    public final void setState(byte state) {
        super.setState(state);
    }

    public final void load(DataStream stream) {
        super.load(stream);
        // The stream stores the number of extra points, and one is added for the start position.
        // Example: a stored 3 gives four points, with index 0 at posX, posY, posZ.
        this.pointCount = (byte) (stream.readByte() + 1);
        this.pathX = new int[this.pointCount];
        this.pathY = new int[this.pointCount];
        this.pathZ = new int[this.pointCount];
        for (byte b = (byte) 0; b < this.pointCount; b = (byte) (b + 1)) {
            // Later points are cells: x and y map to the cell centre at cell*32+16, and z to
            // cell*40. Example: a stored x of 5 gives 176.
            this.pathX[b] = b > (byte) 0 ? (stream.readByte() * 32) + 16 : this.posX;
            this.pathY[b] = b > (byte) 0 ? (stream.readByte() * 32) + 16 : this.posY;
            this.pathZ[b] = b > (byte) 0 ? stream.readByte() * 40 : this.posZ;
            // setCamera projects the point into GameData.rawX and rawY, which the culling box is
            // built from.
            GameData.setCamera(this.pathX[b], this.pathY[b], this.pathZ[b]);
            // grow the on-screen bounding box to cover every path point
            if (b == (byte) 0) {
                this.cullX = GameData.rawX;
                this.cullY = GameData.rawY;
                this.cullW = 0;
                this.cullH = 0;
            } else {
                if (GameData.rawX < this.cullX) {
                    // Growing left or up keeps the far edge fixed by adding the distance moved to
                    // the size.
                    this.cullW += this.cullX - GameData.rawX;
                    this.cullX = GameData.rawX;
                }
                if (GameData.rawY < this.cullY) {
                    this.cullH += this.cullY - GameData.rawY;
                    this.cullY = GameData.rawY;
                }
                if (GameData.rawX > this.cullX + this.cullW) {
                    this.cullW = GameData.rawX - this.cullX;
                }
                if (GameData.rawY > this.cullY + this.cullH) {
                    this.cullH = GameData.rawY - this.cullY;
                }
            }
        }
        this.cullX -= 64;
        this.cullY -= 64;
        // 129 is the two 64-unit margins plus one.
        this.cullW += 129;
        this.cullH += 129;
    }

    public byte checkCondition(byte condition) {
        byte result = super.checkCondition(condition);
        // Only conditions 7 and 8 are handled here, and only when the superclass returned 0.
        if (result == (byte) 0 && (condition == 7 || condition == 8)) {
            int inRange = 0;
            // With no path points, or with any hero flag bit in mask 524292 set, inRange stays 0.
            boolean canCheck = this.pointCount != (byte) 0 && (GameData.hero.flags & 524292) == 0;
            if (canCheck) {
                boolean nearPath;
                int heroHeadroom = GameData.hero.headroom;
                int heroX = GameData.hero.posX;
                int heroY = GameData.hero.posY;
                int heroZ = GameData.hero.posZ;
                // While the hero is in state 10 with headroom above this actor's bounds[5], the
                // hero's headroom is dropped from the height check.
                if (GameData.hero.state == (byte) 10 && heroHeadroom > this.bounds[5]) {
                    heroHeadroom = 0;
                }
                // Near a point means inside a 128-unit square centred on it (-64 inclusive, +64
                // exclusive) and at its height, unless this actor's headroom is non-zero.
                if (heroX < this.pathX[this.currentPoint] + -64 || heroX >= this.pathX[this.currentPoint] + 64 || heroY < this.pathY[this.currentPoint] + -64 || heroY >= this.pathY[this.currentPoint] + 64 || (heroZ - heroHeadroom != this.pathZ[this.currentPoint] && this.headroom == 0)) {
                    nearPath = false;
                } else {
                    nearPath = true;
                }
                if (!nearPath) {
                    if (heroX < this.pathX[this.previousPoint] + -64 || heroX >= this.pathX[this.previousPoint] + 64 || heroY < this.pathY[this.previousPoint] + -64 || heroY >= this.pathY[this.previousPoint] + 64 || (heroZ - heroHeadroom != this.pathZ[this.previousPoint] && this.headroom == 0)) {
                        nearPath = false;
                    } else {
                        nearPath = true;
                    }
                }
                // The hero must also be within a 192-unit square around the actor's own position.
                if (nearPath && (heroX < this.posX + -96 || heroX >= this.posX + 96 || heroY < this.posY + -96 || heroY >= this.posY + 96 || (heroZ - heroHeadroom != this.posZ && this.headroom == 0))) {
                    nearPath = false;
                }
                if (nearPath) {
                    inRange = 1;
                    // box spanning both the hero and this entity must be free of obstacles
                    sweepBox[0] = Math.min(GameData.hero.bounds[0], this.bounds[0]);
                    sweepBox[1] = Math.min(GameData.hero.bounds[1], this.bounds[1]);
                    // Zero-depth box at this actor's base height minus its headroom.
                    sweepBox[2] = this.bounds[2] - this.headroom;
                    sweepBox[3] = Math.max(GameData.hero.bounds[0] + GameData.hero.bounds[3], this.bounds[0] + this.bounds[3]) - sweepBox[0];
                    sweepBox[4] = Math.max(GameData.hero.bounds[1] + GameData.hero.bounds[4], this.bounds[1] + this.bounds[4]) - sweepBox[1];
                    sweepBox[5] = 0;
                    super.updateClearance(sweepBox);
                    if (clearanceAbove != 0 || clearanceBelow != 0) {
                        inRange = 0;
                    }
                }
            }
            // The XOR flips the result for condition 8: inRange 1 gives 2 for condition 7 and 1
            // for condition 8.
            result = (inRange ^ (condition == 8 ? 1 : 0)) != 0 ? (byte) 2 : (byte) 1;
        }
        return result;
    }

    public final void steerToward(byte dir, int distance) {
        // Direction 4, or a fixed direction whose box-edge test holds (for example dir 0 when the
        // hero's bounds[1] is at least this actor's), computes a path to the hero and uses the
        // facing it yields instead.
        if (dir == 4 || ((dir == 0 && GameData.hero.bounds[1] >= this.bounds[1]) || ((dir == 1 && GameData.hero.bounds[0] + GameData.hero.bounds[3] <= this.bounds[0] + this.bounds[3]) || ((dir == 2 && GameData.hero.bounds[1] + GameData.hero.bounds[4] <= this.bounds[1] + this.bounds[4]) || (dir == 3 && GameData.hero.bounds[0] >= this.bounds[0]))))) {
            super.computePath(GameData.hero.posX, GameData.hero.posY, GameData.hero.posZ, 0, 0, false);
            dir = facingDir;
        }
        // applyMotion's output in outX/outY/outZ becomes the pending motion.
        super.applyMotion(distance, 0, dir);
        this.pendingDx = outX;
        this.pendingDy = outY;
        this.pendingDz = outZ;
        this.pendingDir = dir;
    }

    public void update() {
        // Only when velZ and headroom are zero and the template type is not 12 are the next bounds
        // probed; a positive clearanceAbove then triggers moveTowards(0, 0, 0).
        if (!(this.velZ != 0 || this.headroom != 0 || this.template.type == (byte) 12)) {
            super.updateClearance(this.nextBounds);
            if (Actor.clearanceAbove > 0) {
                super.moveTowards(0, 0, 0);
            }
        }
        super.update();
    }
}
