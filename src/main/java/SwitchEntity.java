/**
 * Reads three velocity shorts after the base data. On interaction events 1 or 3, or when update
 * finds a bit in flag mask 196608 set, it enters state 1, sets flag bit 4 and calls moveTowards(0,
 * 0, 0). For template types other than 52, an interaction also calls GameData.playIfPositive(194).
 */
public class SwitchEntity extends Actor {
    public SwitchEntity(byte type) {
        super(type);
    }

    public void load(DataStream stream) {
        super.load(stream);
        this.velX = stream.readShort();
        this.velY = stream.readShort();
        this.velZ = stream.readShort();
    }

    public void activate() {
        setState((byte) 1);
        this.flags |= 4;
        super.moveTowards(0, 0, 0);
    }

    public final void onInteract(Actor actor, byte event) {
        if (event == (byte) 3 || event == (byte) 1) {
            activate();
            if (this.template.type != (byte) 52) {
                GameData.playIfPositive(194);
            }
        }
    }

    public final void update() {
        super.update();
        if ((this.flags & 196608) != 0) {
            activate();
        }
    }
}
