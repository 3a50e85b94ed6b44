/**
 * Binds the portal on load to the trigger record at its own cell and marks that record. Each tick
 * it switches between state 1 and 0 based on a boss check and two hero levels. It registers itself
 * as the hero's portal when the hero's box lies entirely inside its own.
 */
public final class Portal extends Actor {
    public int zoneIndex;
    public byte zoneLevel;

    public Portal(byte type) {
        super(type);
    }

    public final void load(DataStream stream) {
        super.load(stream);
        // tile records are 12 bytes each; find the one at this portal's cell
        int numZones = GameData.triggers.length / 12;
        int zoneBase = 0;
        for (int i = 0; i < numZones; i++) {
            // Positions divided by 32 give cells; only the first match is used, and its byte 11 is
            // set to 1. With no match, zoneIndex and zoneLevel stay 0.
            if (GameData.triggers[zoneBase + 0] == this.posX / 32 && GameData.triggers[zoneBase + 1] == this.posY / 32) {
                this.zoneIndex = i;
                this.zoneLevel = (byte) GameData.triggers[zoneBase + 8];
                GameData.triggers[zoneBase + 11] = 1;
                return;
            }
            zoneBase += 12;
        }
    }

    public final void tick() {
        boolean locked = false;
        super.tick();
        // State 1 needs all of these: either no boss or a boss with a bit in flag mask 6 set, a
        // non-zero hero level 7, and hero level 6 at least zoneLevel.
        if (!(GameData.boss != null && (GameData.boss.flags & 6) == 0) && GameData.hero.getLevel(7) != 0 && GameData.hero.getLevel(6) >= this.zoneLevel) {
            locked = true;
        }
        if (locked) {
            setState((byte) 1);
        } else {
            setState((byte) 0);
        }
        // A containment test, not an overlap test: all four hero edges must lie inside this box,
        // with the edges themselves allowed.
        if (this.bounds[0] <= GameData.hero.bounds[0] && this.bounds[0] + this.bounds[3] >= GameData.hero.bounds[0] + GameData.hero.bounds[3] && this.bounds[1] <= GameData.hero.bounds[1] && this.bounds[1] + this.bounds[4] >= GameData.hero.bounds[1] + GameData.hero.bounds[4]) {
            GameData.hero.portal = this;
        }
    }
}
