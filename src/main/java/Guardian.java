/**
 * Moves the actor along its patrol points and sometimes stops to face the hero and launch actor 52
 * at it. In state 0, think() steers toward the current point. It switches to state 1 when
 * condition 7 returns 2, more than 3 ticks have passed and a 1-in-8 roll hits. States 1 and 2
 * return to 0 once their animation ends.
 */
public final class Guardian extends PatrolEntity
{
    public Guardian(final byte value) {
        super(value);
    }
    
    // state 0 follows the patrol path, state 1 turns to face the hero
    @Override
    public final boolean think() {
        boolean handled = false;
        if (state != 2 || super.isAnimDone()) {
            boolean triggered = false;
            if (checkCondition((byte) 7) == 2) {
                triggered = true;
            }
            if (state == 2) {
                pendingState = 0;
            }
            if (state == 0 && triggered && GameData.randomInt(8) == 0 && animTicks > 3) {
                pendingState = 1;
            }
            if (state == 1 && super.isAnimDone()) {
                pendingState = 0;
            }
            if (pendingState == 0) {
                // The next point is taken when flag 0x10000 is set or the actor sits exactly on
                // the point. Past the last point, the index wraps to 0.
                if ((flags & 0x10000) != 0x0 || (pathX[currentPoint] == posX && pathY[currentPoint] == posY && pathZ[currentPoint] == posZ)) {
                    previousPoint = currentPoint;
                    if (++currentPoint == pointCount) {
                        currentPoint = 0;
                    }
                }
                // At distance 3, a point nearer than 3 is not scaled. Example: a point 2 units
                // east gives a velocity of 2, landing on it.
                super.computePath(pathX[currentPoint], pathY[currentPoint], pathZ[currentPoint], 3, 0, false);
                pendingDir = facingDir;
                pendingDx = targetDx;
                pendingDy = targetDy;
                pendingDz = targetDz;
            }
            if (pendingState == 1) {
                super.computePath(GameData.hero.posX, GameData.hero.posY, GameData.hero.posZ, 0, 0, false);
                pendingDir = facingDir;
                pendingDx = 0;
                pendingDy = 0;
                pendingDz = 0;
            }
            handled = true;
        }
        return handled;
    }
    
    // on the last frame of state 1, spawn actor 52 aimed at the hero
    @Override
    public final void update() {
        super.update();
        if (state == 1 && animTicks == template.animations[state].frameCount - 1) {
            super.computePath(GameData.hero.posX, GameData.hero.posY, GameData.hero.posZ, 8, 0, false);
            // computePath just gave a velocity of length 8, so the spawn offset is up to 16 in x
            // and y, and 23 up.
            final DataStream message = super.buildMessage((byte)52, targetDx + targetDx, targetDy + targetDy, 23, false);
            message.writeShort(targetDx);
            message.writeShort(targetDy);
            message.writeShort(targetDz);
            // The stream position is rewound only after the velocity is appended, because
            // inheritFlag was false.
            message.position = 0;
            GameData.createActor(message, null, this);
        }
    }
}
