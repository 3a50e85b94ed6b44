/**
 * Waits in state 0 until condition 7 holds, then requests state 1 with direction 4, which heads
 * toward the hero. While state 1 is pending, think clears motion on frame 0 and steers at distance
 * 5 on frame 1. update kills the actor when animTicks reaches 20 in state 1, and event 1 from the
 * hero kills it at once.
 */
public final class TriggeredPatrol extends PatrolEntity {
    public TriggeredPatrol(byte type) {
        super(type);
    }

    public final boolean think() {
        boolean blocked = false;
        boolean heroNear = checkCondition((byte) 7) == (byte) 2;
        if (this.state == (byte) 0 && heroNear) {
            this.pendingState = (byte) 1;
            this.pendingDir = (byte) 4;
        }
        if (this.pendingState == (byte) 1) {
            if (this.frame == 0) {
                this.pendingDx = 0;
                this.pendingDy = 0;
                this.pendingDz = 0;
            }
            if (this.frame == 1) {
                super.steerToward(this.pendingDir, 5);
            }
            blocked = true;
        }
        return blocked;
    }

    public final void update() {
        super.update();
        if (this.state == (byte) 1 && this.animTicks == 20) {
            super.kill();
        }
    }

    public final void onInteract(Actor actor, byte event) {
        if (actor == GameData.hero && event == (byte) 1) {
            super.kill();
        } else {
            super.onInteract(actor, event);
        }
    }
}
