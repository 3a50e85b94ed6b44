/**
 * The player actor. It plugs six shared trigger tables into the Actor trigger machinery;
 * loadTables fills them and must run before any Hero is built. It keeps a 29-entry levels array
 * and 25 unlock bytes, which onSpawn reads and onUnload writes in the same order. setLevel is the
 * one write path: it clamps values, keeps slot 0 packed and starts a fade when slot 1 is zero.
 * checkCondition adds hero-only conditions. update clears the listener before calling
 * super.update, so a target offered through setTarget only lasts until the next update; update
 * also fires, cycles ammo slots 13..15 and finishes portal transitions.
 */
public final class Hero extends Actor {
    public static int[] triggerKeyTable;
    public static byte[] triggerConditionTable;
    public static byte[] triggerStateTable;
    public static byte[] triggerNextStateTable;
    public static int[] triggerSpeedTable;
    public static int[] triggerLiftTable;

    public Portal portal;
    public PathMover listener;
    public int priority;
    public int originX;
    public int originY;
    public byte mode;
    public short param;
    public short[] levels;
    public byte[] unlocked;
    public int tick;
    public byte selectedSlot;
    public byte cooldown;

    /**
     * Must run before the constructor, which reads triggerKeyTable.length and would fail on a null
     * table.
     */
    public static void loadTables() {
        triggerKeyTable = readIntTable(316);
        triggerConditionTable = GameData.loadResource(317);
        triggerStateTable = GameData.loadResource(314);
        triggerNextStateTable = GameData.loadResource(315);
        triggerSpeedTable = readIntTable(318);
        triggerLiftTable = readIntTable(319);
    }

    // Decodes a resource as a sequence of big-endian 32-bit integers.
    private static int[] readIntTable(int resourceId) {
        byte[] data = GameData.loadResource(resourceId);
        // Whole 4-byte groups only, so a 10-byte resource yields 2 ints and its last 2 bytes are
        // ignored.
        int count = data.length >> 2;
        int[] result = new int[count];
        int offset = 0;
        for (int i = 0; i < count; i++) {
            // The first byte is left unmasked so its sign carries into the result; the other three
            // are masked to stop sign extension. For example, FF FF FF FE gives -2.
            result[i] = (data[offset] << 24) + ((data[offset + 1] & 0xFF) << 16)
                    + ((data[offset + 2] & 0xFF) << 8) + (data[offset + 3] & 0xFF);
            offset += 4;
        }
        return result;
    }

    /**
     * Every Hero shares the same static table arrays by reference. selectedSlot 29 marks "no ammo
     * slot chosen", and condition 17 later picks a real one.
     */
    public Hero(byte typeId) {
        super(typeId);
        triggerCount = triggerKeyTable.length;
        triggerKeys = triggerKeyTable;
        triggerConditions = triggerConditionTable;
        triggerStates = triggerStateTable;
        triggerNextStates = triggerNextStateTable;
        triggerSpeeds = triggerSpeedTable;
        triggerLifts = triggerLiftTable;
        selectedSlot = 29;
    }

    public void load(DataStream in) {
        super.load(in);
        // Direction comes as one extra byte after the base Actor data.
        direction = in.readByte();
    }

    public void onSpawn(DataStream in) {
        // Reads 29 shorts, 25 bytes and an int tick; onUnload must write them in exactly this
        // order.
        levels = new short[29];
        unlocked = new byte[25];
        for (int i = 0; i < 29; i++) {
            levels[i] = in.readShort();
        }
        for (int i = 0; i < 25; i++) {
            unlocked[i] = in.readByte();
        }
        tick = in.readInt();
        // A saved slot 1 of zero is refilled to slot 2, the cap setLevel enforces on slot 1, so
        // the hero does not load already at zero.
        if (levels[1] == 0) {
            setLevel(1, levels[2]);
        }
    }

    public void onUnload(DataStream out) {
        for (int i = 0; i < 29; i++) {
            out.writeShort(levels[i]);
        }
        for (int i = 0; i < 25; i++) {
            out.writeByte(unlocked[i]);
        }
        out.writeInt(tick);
    }

    public void onInteract(Actor source, byte category) {
        // Only categories 2 and 3 with a known source cause a knock-back; category 3 passes true
        // to knockBack.
        if ((category == 3 || category == 2) && source != null) {
            super.knockBack(source.posX, source.posY, source.posZ, category == 3);

            // Try the current direction and its two perpendiculars, first with a long
            // sweep and then with a short one, until a free direction is found.
            int newVelX = 0;
            int newVelY = 0;
            // Steps 0 to 3 test a sweep five times the velocity and steps 4 to 6 a single-velocity
            // sweep. Step 3 sets no new direction, so it reuses step 2's values. Step 7 restores
            // the original velocity and stops. For example, velX=3 and velY=0 give (0,3) at step 1
            // and (0,-3) at step 2.
            for (byte step = 0; step <= 7; step++) {
                if (step == 0 || step == 4 || step == 7) {
                    newVelX = velX;
                    newVelY = velY;
                }
                if (step == 1 || step == 5) {
                    newVelX = -velY;
                    newVelY = velX;
                }
                if (step == 2 || step == 6) {
                    newVelX = velY;
                    newVelY = -velX;
                }
                if (step == 7) {
                    break;
                }

                int absVelX = Math.abs(newVelX);
                int absVelY = Math.abs(newVelY);
                sweepBox[0] = bounds[0];
                sweepBox[1] = bounds[1];
                sweepBox[2] = bounds[2];
                // The box grows by the swept distance. For a negative velocity the origin also
                // shifts, so the box covers the path. Example: bounds[0]=100, newVelX=-4 at step 0
                // moves the origin to 80 and widens the box by 20.
                sweepBox[3] = bounds[3] + absVelX * (step < 4 ? 5 : 1);
                sweepBox[4] = bounds[4] + absVelY * (step < 4 ? 5 : 1);
                sweepBox[5] = bounds[5];
                if (newVelX < 0) {
                    sweepBox[0] += newVelX * (step < 4 ? 5 : 1);
                }
                if (newVelY < 0) {
                    sweepBox[1] += newVelY * (step < 4 ? 5 : 1);
                }
                // Candidates that would leave the map, which is 32 units per tile, are rejected
                // before any tile lookup.
                if (sweepBox[0] < 0 || sweepBox[1] < 0) {
                    continue;
                }
                if (sweepBox[0] + sweepBox[3] > GameData.mapCols * 32
                        || sweepBox[1] + sweepBox[4] > GameData.mapRows * 32) {
                    continue;
                }
                GameData.computeTileBounds(sweepBox);
                // The direction is free when the highest tile under the swept box is no higher
                // than the hero's base z, bounds[2].
                if (GameData.maxHeight <= sweepBox[2]) {
                    break;
                }
            }
            velY = newVelY;
            velX = newVelX;
        }

        if (category == 3) {
            // Health in slot 1 drops by the source template's damage, or by 1 with no source, and
            // stops at zero. Example: health 5 and damage 7 give 0, and setLevel then starts the
            // fade.
            byte minLevel = source == null ? (byte) 1 : source.template.damage;
            byte heroLevel = (byte) levels[1];
            byte difference = heroLevel < minLevel ? (byte) 0 : (byte) (heroLevel - minLevel);
            setLevel(1, difference);

            // Type-17 sources also knock loose one item stack: the first non-empty slot from 15
            // down to 13. It becomes a dropped actor of type 54..56 that moves mirrored on one
            // random axis, with upward speed 8 and at most 3 units. Those units are taken off the
            // slot, and the method returns after one drop.
            if (source != null && source.template.type == 17) {
                for (byte slot = 15; slot >= 13; slot--) {
                    byte slotAmount = (byte) levels[slot];
                    if (slotAmount != 0) {
                        DataStream spawnData = super.buildMessage((byte) (54 + slot - 13), 0, 0, 0, false);
                        int dropVelX = velX;
                        int dropVelY = velY;
                        int dropVelZ = 0;
                        if (GameData.randomInt(2) == 0) {
                            dropVelX = -dropVelX;
                        } else {
                            dropVelY = -dropVelY;
                        }
                        spawnData.writeShort(dropVelX);
                        spawnData.writeShort(dropVelY);
                        spawnData.writeShort(8);
                        spawnData.writeByte(slot);
                        if (slotAmount > 3) {
                            slotAmount = 3;
                        }
                        spawnData.writeByte(slotAmount);
                        // Rewinds the message so createActor reads it from its start.
                        spawnData.position = 0;
                        GameData.createActor(spawnData, null, null);
                        setLevel(slot, levels[slot] - slotAmount);
                        return;
                    }
                }
            }
        } else {
            super.onInteract(source, category);
        }
    }

    public boolean canAct(byte index) {
        // Any nonzero unlock byte at the index allows the action.
        return unlocked[index] != 0;
    }

    public byte checkCondition(byte condition) {
        // A nonzero base result wins; the hero-specific checks only run when the base class
        // returns 0.
        byte result = super.checkCondition(condition);
        if (result != 0) {
            return result;
        }

        // Condition 9 needs a pending listener with priority below 6, and the offset (originX,
        // originY) must lie in a 90-degree cone ahead of the hero. Direction 0 looks toward
        // negative y, 1 toward positive x, 2 toward positive y and 3 toward negative x. Example:
        // direction 1 with origin (10,4) passes because 4 < 10.
        if (condition == 9 && listener != null && priority < 6) {
            if ((direction == 0 && GameData.abs(originX) < -originY)
                    || (direction == 1 && GameData.abs(originY) < originX)
                    || (direction == 2 && GameData.abs(originX) < originY)
                    || (direction == 3 && GameData.abs(originY) < -originX)) {
                freeze();
                listener.activate();
                return 1;
            }
        }

        if (condition == 10) {
            result = 1;
            // The default result is 1. Only on an exact 32-unit boundary in y is a flat strip
            // along the front edge probed, and the result becomes 2 when the surface category bits
            // above the low five equal 32. For example, surfaceType 37 masks to 32.
            if (bounds[1] % 32 == 0) {
                sweepBox[0] = bounds[0];
                sweepBox[1] = bounds[1];
                sweepBox[2] = bounds[2];
                sweepBox[3] = bounds[3];
                sweepBox[4] = 0;
                sweepBox[5] = 0;
                GameData.computeTileBounds(sweepBox);
                if ((GameData.surfaceType & ~0x1F) == 32) {
                    result = 2;
                }
            }
        }

        if (condition == 11 || condition == 13) {
            sweepBox[0] = posX;
            sweepBox[1] = bounds[1];
            sweepBox[2] = bounds[2];
            sweepBox[3] = 0;
            sweepBox[4] = 0;
            sweepBox[5] = 0;
            GameData.computeTileBounds(sweepBox);
            // The probe is the single point (posX, bounds[1]). The tile's minHeight plus 40 for
            // each unit in the low five surface bits is compared with the hero's top,
            // bounds[2]+bounds[5]. Condition 13 inverts the test. Example: minHeight 0 and low
            // bits 2 give 80, and a top of 96 gives side 1, so result 1 for condition 11.
            int side = (GameData.minHeight + (GameData.surfaceType & 0x1F) * 40 <= bounds[2] + bounds[5] ? 1 : 0)
                    ^ (condition == 13 ? 1 : 0);
            result = side != 0 ? (byte) 1 : (byte) 2;
            if (result == 2 && condition == 11) {
                // Only condition 11 moves the animation frame forward when its result is 2.
                super.shiftFrame((byte) 1);
            }
        }

        if (condition == 12 || condition == 14) {
            sweepBox[0] = posX;
            sweepBox[1] = bounds[1];
            sweepBox[2] = bounds[2];
            sweepBox[3] = 0;
            sweepBox[4] = 0;
            sweepBox[5] = 0;
            GameData.computeTileBounds(sweepBox);
            // Compares the tile's minHeight with the hero's base z; condition 14 inverts this, and
            // condition 12 steps the frame back when its result is 2.
            int side = (GameData.minHeight >= bounds[2] ? 1 : 0)
                    ^ (condition == 14 ? 1 : 0);
            result = side != 0 ? (byte) 1 : (byte) 2;
            if (result == 2 && condition == 12) {
                super.shiftFrame((byte) -1);
            }
        }

        if (condition == 17) {
            // levels entries 19..21 mark whether ammo slots 13..15 are available. With nothing
            // selected, the first available slot is chosen; if none is, the base result, which is
            // 0 here, is returned.
            if (selectedSlot == 29) {
                for (byte slot = 13; slot <= 15; slot++) {
                    if (levels[slot - 13 + 19] != 0) {
                        selectedSlot = slot;
                        return 2;
                    }
                }
            } else {
                return 2;
            }
            return result;
        }

        if (condition == 18) {
            // An open portal (state 1) spawns a type-48 actor and sets 0x80000, the same bit
            // freeze sets.
            if (portal != null && portal.state == 1) {
                DataStream stream = super.buildMessage((byte) 48, 0, 0, 0, true);
                GameData.createActor(stream, null, null);
                flags |= 0x80000;
                return 2;
            }
            return 1;
        }

        if (condition == 19) {
            // Result 2 needs a floor category of 96 and zero headroom.
            return (floorType & ~0x1F) == 96 && headroom == 0 ? (byte) 2 : (byte) 1;
        }

        if (condition == 15) {
            // Records that the hero moved horizontally. Condition 16 reads this bit, and
            // updateFlags clears it outside state 2.
            if (velX != 0 || velY != 0) {
                flags |= 0x1000000;
            }
            return 1;
        }

        if (condition == 16) {
            return (flags & 0x1000000) != 0 && velZ == 0 ? (byte) 2 : (byte) 1;
        }

        return result;
    }

    public boolean think() {
        boolean blocked = super.tryTriggers();
        // A sound cue plays only when triggers block and the pending state is 7.
        if (blocked && pendingState == 7) {
            GameData.playIfPositive(200);
        }
        return blocked;
    }

    public void updateFlags() {
        super.updateFlags();
        if (state != 2) {
            flags &= ~0x1000000;
        }
        // Bit 0x100000 is set in states 10, 20, 21 and 24; state 10 also clears 0x40000.
        if (state == 21 || state == 24 || state == 20) {
            flags |= 0x100000;
        } else if (state == 10) {
            flags &= ~0x40000;
            flags |= 0x100000;
        } else {
            flags &= ~0x100000;
        }
    }

    public void update() {
        // The portal survives only in states 23 and 24, so the state-24 completion below can still
        // read its zone.
        listener = null;
        if (state != 23 && state != 24) {
            portal = null;
        }
        super.update();

        // The countdown runs before the fire check, so after a shot sets it to 3, the next shot
        // can come on the third update after.
        if (cooldown != 0) {
            cooldown--;
        }

        if (state >= 12 && state <= 16) {
            // Key 42 fires when the selected slot still has ammo. It spends one unit, applies
            // motion and spawns a projectile of type 49..51 for slots 13..15 at the output
            // position.
            if (GameData.isKeyDown(42) && cooldown == 0 && levels[selectedSlot] != 0) {
                decreaseLevel(selectedSlot);
                applyMotion(12, 0, direction);
                DataStream stream = super.buildMessage(
                        (byte) (selectedSlot - 13 + 49), outX, outY, 15, false);
                stream.writeShort(outX);
                stream.writeShort(outY);
                stream.writeShort(outZ);
                stream.position = 0;
                GameData.createActor(stream, null, this);
                cooldown = 3;
            }

            // Cycle through slots 13..15, skipping those that are not available.
            if (GameData.isKeyDown(49) || GameData.isKeyDown(55)) {
                // The loop keeps stepping in the held direction, wrapping between 13 and 15, until
                // levels[19..21] marks the slot available. Example: slot 13 with key 49 held goes
                // to 12 and wraps to 15.
                do {
                    if (GameData.isKeyDown(49)) {
                        selectedSlot--;
                    }
                    if (GameData.isKeyDown(55)) {
                        selectedSlot++;
                    }
                    if (selectedSlot < 13) {
                        selectedSlot = 15;
                    }
                    if (selectedSlot > 15) {
                        selectedSlot = 13;
                    }
                } while (levels[selectedSlot - 13 + 19] == 0);
            }
        }

        if (state == 20 && super.isAnimDone()) {
            GameData.startFade();
        }

        // When the portal animation ends, the portal's zone goes into GameData with entry offset 0
        // and the arrive flag set.
        if (state == 24 && super.isAnimDone() && portal != null) {
            GameData.triggerIndex = portal.zoneIndex;
            GameData.entryOffset = 0;
            GameData.arriveFlag = 1;
        }

        // The tick counts updates and is saved with the levels.
        tick++;
    }

    public void recoil() {
        if (state == 5) {
            // In state 5 the knock-back source is placed one velocity step ahead of the hero.
            super.knockBack(posX + velX, posY + velY, posZ + velZ, false);
        }
    }

    public void freeze() {
        // Climbing-range states 12 to 17 freeze into 17 and all others into 9; unfreeze maps 17
        // back to 12 and anything else to 0.
        setState((state >= 12 && state <= 17) ? (byte) 17 : (byte) 9);
        flags |= 0x80000;
    }

    public void unfreeze() {
        setState(state == 17 ? (byte) 12 : (byte) 0);
        flags &= ~0x80000;
    }

    public void setTarget(PathMover listener, int priority, int originX,
            int originY, byte mode, short param) {
        // The first offer since the listener was cleared wins, and a later one replaces it only
        // with a strictly smaller priority value; ties keep the earlier offer.
        if (this.listener == null || this.priority > priority) {
            this.listener = listener;
            this.priority = priority;
            this.originX = originX;
            this.originY = originY;
            this.mode = mode;
            this.param = param;
        }
    }

    public void unlockSkill(byte skillId) {
        // Skill ids map to slots 25..28, and any other id leaves slot 29, which is ignored. The
        // first unlock sets the slot to 1 and opens text 286..289. For example, skill 9 goes to
        // slot 27 and text 288.
        int slot = 29;
        if (skillId == 1) {
            slot = 25;
        }
        if (skillId == 5) {
            slot = 26;
        }
        if (skillId >= 8 && skillId <= 12) {
            slot = 27;
        }
        if (skillId >= 13 && skillId <= 15) {
            slot = 28;
        }
        if (slot < 29 && levels[slot] == 0) {
            levels[slot] = 1;
            GameData.openTextBox(286 + slot - 25, null);
        }
    }

    public int getLevel(int slot) {
        // Slots 29 and above read as 0.
        return slot < 29 ? levels[slot] : 0;
    }

    public void setLevel(int slot, int value) {
        if (slot >= 29) {
            return;
        }
        // Slot 1 is capped at slot 2 and slots 13..15 at 25; values below zero are not clamped
        // here.
        if (slot == 1 && value > levels[2]) {
            value = levels[2];
        }
        if (slot >= 13 && slot <= 15 && value > 25) {
            value = 25;
        }
        if (levels[slot] == value) {
            // Writing the value a slot already holds only flashes that slot, and slot 1 flashes as
            // 0.
            GameData.setFlashTarget(slot == 1 ? 0 : slot);
        } else {
            levels[slot] = (short) value;
            // Slot 0 packs slot 2 in the high byte and slot 1 in the low byte.
            levels[0] = levels[2];
            levels[0] <<= 8;
            levels[0] += levels[1];
        }
        // The fade starts on every call that leaves slot 1 at zero, not only on the change.
        if (levels[1] == 0) {
            GameData.startFade();
        }
    }

    public void increaseLevel(int slot) {
        // Goes through setLevel, so the caps and the slot-0 packing still apply.
        setLevel(slot, levels[slot] + 1);
    }

    public void decreaseLevel(int slot) {
        setLevel(slot, levels[slot] - 1);
    }

    public void setFlag(int index) {
        unlocked[index] = 1;
    }
}
