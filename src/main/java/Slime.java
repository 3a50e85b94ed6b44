/**
 * A resting actor rises into state 1 when the hero is within 32 units across and up to 20 units
 * above it. If hit early in its rise, it jumps ahead to tick 15.
 */
public final class Slime extends Actor
{
    public Slime(final byte value) {
        super(value);
    }
    
    @Override
    public final void onInteract(final Actor actor, final byte reaction) {
        super.onInteract(actor, reaction);
        if (reaction == 3 && energy != 0 && animTicks < 15) {
            frame = 15;
            animTicks = 15;
            // Flag 0x800000 keeps the next tick() from advancing past frame 15.
            flags |= 0x800000;
        }
    }
    
    // wakes when the hero is close by and not below it
    @Override
    public final boolean think() {
        boolean handled = false;
        if (state == 0 && GameData.hero.posX >= posX - 32 && GameData.hero.posX < posX + 32 && GameData.hero.posY >= posY - 32 && GameData.hero.posY < posY + 32 && GameData.hero.posZ >= posZ && GameData.hero.posZ < posZ + 20) {
            pendingState = 1;
            handled = true;
        }
        if (state == 1 && animTicks == 5) {
            // Clearing flag 0x4 at tick 5 lets the collision passes see this actor again.
            flags &= 0xFFFFFFFB;
        }
        if (state == 1 && super.isAnimDone()) {
            pendingState = 0;
            flags |= 0x4;
            handled = true;
        }
        return handled;
    }
}
