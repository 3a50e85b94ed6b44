/*
 * Runs a three-state cycle in think(), which sets pendingState and the pending motion fields
 * rather than changing state itself. In state 0, once the animation ends, it looks for a random
 * direction whose full step, scaled by spawnRate, stays within 64 units of the start point and
 * sweeps a clear box, then requests state 1. In state 1 it stops moving and scans GameData.actors
 * for an overlapping actor of type 54 to 56, marks the first one it finds and requests state 2.
 * State 2 simply returns to 0.
 */
import java.util.Enumeration;

public final class EnemySpawner extends Actor {
    public byte spawnRate;

    public EnemySpawner(byte type) {
        super(type);
    }

    public final void load(DataStream stream) {
        super.load(stream);
        // spawnRate comes from the frame count of the second animation; think() multiplies each
        // one-step pending delta by it to get the full displacement it tests.
        this.spawnRate = this.template.animations[1].frameCount;
    }

    public final boolean think() {
        // Becomes true once think() has made a decision this call; in state 0 it is also what ends
        // the direction search loop.
        boolean blocked = false;
        if (this.state == (byte) 0 && super.isAnimDone()) {
            this.pendingState = (byte) 1;
            // pick random directions until one stays near the start point and is free
            while (!blocked) {
                this.pendingDir = (byte) GameData.randomInt(4);
                // applyMotion leaves its result in the static outX/outY/outZ, which are copied
                // into the pending deltas before anything else overwrites them.
                super.applyMotion(GameData.randomInt(-2) + 3, 0, this.pendingDir);
                this.pendingDx = outX;
                this.pendingDy = outY;
                this.pendingDz = outZ;
                // Example: with startX 100 the allowed range is 36 up to but not including 164, so
                // posX 150 with dx 3 and spawnRate 8 lands at 174, is rejected, and the loop draws
                // again.
                if (this.posX + (this.pendingDx * this.spawnRate) >= this.startX - 64 && this.posX + (this.pendingDx * this.spawnRate) < this.startX + 64 && this.posY + (this.pendingDy * this.spawnRate) >= this.startY - 64 && this.posY + (this.pendingDy * this.spawnRate) < this.startY + 64) {
                    // First probe: the bounds shifted to the destination, with the size unchanged.
                    sweepBox[0] = this.bounds[0] + (this.pendingDx * this.spawnRate);
                    sweepBox[1] = this.bounds[1] + (this.pendingDy * this.spawnRate);
                    sweepBox[2] = this.bounds[2];
                    sweepBox[3] = this.bounds[3];
                    sweepBox[4] = this.bounds[4];
                    sweepBox[5] = this.bounds[5];
                    super.updateClearance(sweepBox);
                    // A destination whose surfaceType equals 96 with the low five bits cleared is
                    // rejected without the second sweep.
                    if ((surfaceType & ~0x1f) != 96) {
                        // Second probe widens the box over the whole travel; for a positive delta
                        // the origin moves back to the current edge. Example: x 100, width 16, dx
                        // 2, spawnRate 8 gives a first probe at 116, then width 32 from x 100.
                        sweepBox[3] = sweepBox[3] + (Math.abs(this.pendingDx) * this.spawnRate);
                        sweepBox[4] = sweepBox[4] + (Math.abs(this.pendingDy) * this.spawnRate);
                        if (this.pendingDx > 0) {
                            sweepBox[0] = sweepBox[0] - (this.pendingDx * this.spawnRate);
                        }
                        if (this.pendingDy > 0) {
                            sweepBox[1] = sweepBox[1] - (this.pendingDy * this.spawnRate);
                        }
                        super.updateClearance(sweepBox);
                        // The direction is accepted only when updateClearance leaves both
                        // clearanceAbove and clearanceBelow at zero.
                        if (clearanceAbove == 0 && clearanceBelow == 0) {
                            blocked = true;
                        }
                    }
                }
            }
        }
        if (this.state == (byte) 1 && super.isAnimDone()) {
            this.pendingState = (byte) 0;
            // Motion is cleared before the scan, so the actor stays put whatever the scan finds.
            this.pendingDx = 0;
            this.pendingDy = 0;
            this.pendingDz = 0;
            Enumeration e = GameData.actors.elements();
            while (e.hasMoreElements()) {
                Actor obj = (Actor) e.nextElement();
                // Overlap is tested on x and y only, with slots 3 and 4 as sizes; boxes that
                // merely touch edges do not count.
                if (obj.template.type >= (byte) 54 && obj.template.type <= (byte) 56 && obj.bounds[0] < this.bounds[0] + this.bounds[3] && obj.bounds[1] < this.bounds[1] + this.bounds[4] && this.bounds[0] < obj.bounds[0] + obj.bounds[3] && this.bounds[1] < obj.bounds[1] + obj.bounds[4]) {
                    this.pendingState = (byte) 2;
                    // Sets the sign bit of the other actor's flags; the break means at most one
                    // actor is marked per call.
                    obj.flags |= Integer.MIN_VALUE;
                    break;
                }
            }
            blocked = true;
        }
        if (this.state == (byte) 2 && super.isAnimDone()) {
            this.pendingState = (byte) 0;
            blocked = true;
        }
        return blocked;
    }
}
