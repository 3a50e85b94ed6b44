/**
 * Patrols its path loop and switches to chasing the hero. In state 0, while condition 7 holds, it
 * requests state 1 whenever GameData.randomInt(4) returns 0, and it drops back to 0 once the
 * condition fails. think always returns true.
 */
public final class SeekingPatrol extends PatrolEntity {
    public SeekingPatrol(byte type) {
        super(type);
    }

    public final boolean think() {
        boolean blocked = false;
        if (checkCondition((byte) 7) == (byte) 2) {
            blocked = true;
        }
        if (this.state == (byte) 1 && !blocked) {
            this.pendingState = (byte) 0;
        }
        if (this.state == (byte) 0 && blocked && GameData.randomInt(4) == 0) {
            this.pendingState = (byte) 1;
            this.pendingDir = (byte) 4;
        }
        if (this.pendingState == (byte) 1) {
            // Direction 4 makes steerToward path toward the hero, moving at distance 3.
            super.steerToward(this.pendingDir, 3);
        } else {
            // move on to the next path point once the current one is reached
            if ((this.flags & 65536) != 0 || (this.posX == this.pathX[this.currentPoint] && this.posY == this.pathY[this.currentPoint] && this.posZ == this.pathZ[this.currentPoint])) {
                this.previousPoint = this.currentPoint;
                this.currentPoint = (byte) (this.currentPoint + 1);
                // Wraps the index, so with 4 points index 3 goes back to 0.
                if (this.currentPoint == this.pointCount) {
                    this.currentPoint = (byte) 0;
                }
            }
            // computePath leaves facingDir and targetDx/Dy/Dz, which are copied into the pending
            // motion.
            super.computePath(this.pathX[this.currentPoint], this.pathY[this.currentPoint], this.pathZ[this.currentPoint], 3, 0, false);
            this.pendingDir = facingDir;
            this.pendingDx = targetDx;
            this.pendingDy = targetDy;
            this.pendingDz = targetDz;
        }
        return true;
    }

    public final void onInteract(Actor actor, byte event) {
        if (actor == GameData.hero && event == (byte) 1) {
            // Event 1 from the hero kills it; every other event goes to the superclass.
            super.kill();
        } else {
            super.onInteract(actor, event);
        }
    }
}
