import java.util.Enumeration;

/**
 * An entity in the scene: position, movement, collision,
 * animation state and drawing, driven by its template data.
 */
public class Actor {
  /**
   * Scratch box shared by all actors; its contents only mean something inside a single update
   * call.
   */
  public static int[] sweepBox = new int[6];
  public GameData template;
  public int spawnOffset;
  public int stateOffset;
  public byte tag;
  public byte energy;
  public byte direction;
  public int flags;
  public int startX;
  public int startY;
  public int startZ;
  public int posX;
  public int posY;
  public int posZ;
  public int velX;
  public int velY;
  public int velZ;
  /**
   * Boxes hold the x, y, z of the minimum corner, then width, depth and height. In bounds, x and y
   * are centred on posX/posY and z starts at posZ.
   */
  public int[] bounds = new int[6];
  /**
   * Attack box of the current frame. All-zero sizes mean no attack, which overlaps never matches.
   */
  public int[] frameBounds = new int[6];
  /**
   * Bounds plus velocity, taken in advance before update runs; updateFlags compares it to where
   * the actor really ended up.
   */
  public int[] nextBounds = new int[6];
  public int cullX;
  public int cullY;
  public int cullW;
  public int cullH;
  public int animTicks;
  public byte state;
  public byte frame;
  public byte flashTimer;
  public byte slowTimer;
  public byte floorType;
  public int headroom;
  public int triggerCount;
  public int[] triggerKeys;
  public byte[] triggerConditions;
  public byte[] triggerStates;
  public byte[] triggerNextStates;
  public int[] triggerSpeeds;
  public int[] triggerLifts;
  /**
   * Static results written by applyMotion, computeStep and computePath. Read them right after the
   * call, because the next call by any actor overwrites them.
   */
  public static int outX;
  public static int outY;
  public static int outZ;
  public static int clearanceAbove;
  public static int clearanceBelow;
  public static byte surfaceType;
  public static int stepX;
  public static int stepY;
  public static int stepZ;
  public static int targetDx;
  public static int targetDy;
  public static int targetDz;
  public static byte facingDir;
  /**
   * Values think may overwrite. tick first fills them with the current ones and applies them only
   * if think returns true.
   */
  public int pendingDx;
  public int pendingDy;
  public int pendingDz;
  public byte pendingDir;
  public byte pendingState;

  /**
     * @param id the template id in game data
     */
  public Actor(byte id) {
    this.template = GameData.getGameData(id);

    this.tag = (byte)-1;
    this.energy = this.template.energy;
    // 0x800000 makes the first tick skip the frame advance, as after setState.
    this.flags = this.template.initialFlags | 0x800000;

    // Sizes are fixed here and updateBounds only moves the corner. A halfWidth of 6 gives a box 12
    // wide.
    this.bounds[3] = 2 * this.template.halfWidth;
    this.bounds[4] = 2 * this.template.halfDepth;
    this.bounds[5] = this.template.height;
  }

  /**
     * Read the actor's start position from the stream
     *
     * @param ms the data source
     */
  public void load(DataStream ms) {
    this.posX = this.startX = ms.readInt();
    this.posY = this.startY = ms.readInt();
    this.posZ = this.startZ = ms.readInt();

    // Projects the start position into GameData.rawX/rawY, which the cull rectangle below is built
    // from.
    GameData.setCamera(this.posX, this.posY, this.posZ);

    this.cullW = 32;
    // One 32-pixel cell per started 40 units of height: a height of 70 gives 32 * (1 + 1) = 64.
    this.cullH = this.cullW * (this.template.height / 40 + 1);

    // Snaps down to the 32 grid. cullY puts the rectangle's bottom on the bottom of rawY's cell,
    // e.g. rawY 100 and cullH 64 give 96 + 32 - 64 = 64.
    this.cullX = GameData.rawX / 32 * 32;
    this.cullY = GameData.rawY / 32 * 32 + 32 - this.cullH;

    updateBounds();
    updateFrameBounds();
    updateHeadroom();
  }

  /**
     * Hook for subclasses; does nothing here.
     *
     * @param stream the data stream
     */
  public void onSpawn(DataStream stream) {}

  /**
     * Hook for subclasses; does nothing here.
     *
     * @param stream the data stream
     */
  public void onUnload(DataStream stream) {}

  /**
     * Utility method to prepare 
     * messages spawned by this actor.
     *
     * @param id the template id of the actor to spawn
     * @param dx x offset from the origin of the actor
     * @param dy y offset from the origin of the actor
     * @param dz z offset from the origin of the actor
     * @param inheritFlag whether to reset the message's flag field to 0
     * @return the prepared message
     */
  public final DataStream buildMessage(byte id, int dx, int dy, int dz, boolean inheritFlag) {
    // Seven bytes: the id, then three 16-bit coordinates that wrap outside the short range.
    DataStream msg = new DataStream(7);
    msg.writeByte(id);
    msg.writeShort((short)(this.posX + dx));
    msg.writeShort((short)(this.posY + dy));
    msg.writeShort((short)(this.posZ + dz));
    // True rewinds so the message reads from its id. False leaves the position after the
    // coordinates, so the caller can append fields and then rewind.
    if (inheritFlag) {
      msg.position = 0;
    }
    return msg;
  }

  /**
     * AABB intersection test (axis aligned bounding box)
     *
     * @param a the first box
     * @param b the second box
     * @return a boolean deciding if both rectangles are intersecting
     */
  public static final boolean overlaps(int[] a, int[] b) {
    // Comparisons are strict, so boxes that only touch on a face do not overlap. A box with any
    // size of 0 or less never overlaps anything.
    if (
    a[0] < b[0] + b[3] 
    && b[0] < a[0] + a[3] 
    && a[1] < b[1] + b[4] 
    && b[1] < a[1] + a[4] 
    && a[2] < b[2] + b[5] 
    && b[2] < a[2] + a[5]
    && a[3] > 0
    && a[4] > 0
    && a[5] > 0
    && b[3] > 0
    && b[4] > 0
    && b[5] > 0) {
      return true;
    }
    return false;
  }

  /**
     * Retrieve the flags of the
     * current animation state
     *
     * @return the state flags, 0 if the state has no entry
     */
  public final short getStateFlags() {
    short weight = 0;
    // States past the end of the animation table report no flags, so every flag test on them
    // fails.
    if (this.state < this.template.animations.length) {
      weight = this.template.animations[this.state].flags;
    }
    return weight;
  }

  /**
     * Update the actor position and its
     * representative "free" area
     *
     * @param x
     * @param y the x and y positions of where to move the actor
     * @param z
     */
  public void setPosition(int x, int y, int z) {
    this.posX = x;
    this.posY = y;
    this.posZ = z;

    updateBounds();
    updateFrameBounds();
    updateHeadroom();
  }

  /**
     * Set the facing direction; 127 leaves it unchanged
     *
     * @param dir the direction encoded
     */
  public final void setDirection(byte dir) {
    // 127 means no change; encodeDirection returns it for keys that are not directions.
    if (dir != (byte)127) {
      this.direction = dir;
      // Only states with frame boxes (4) or the body box as attack box (8) have frame bounds to
      // refresh.
      if ((getStateFlags() & 0xC) != 0) {
        updateFrameBounds();
      }
    }
  }

  /**
     * Set the velocity. With the 0x400000 flag set, 0x10000 clear
     * and no z velocity, x and y only step by one towards the target.
     *
     * @param x
     * @param y the target x and y velocity
     * @param z the z velocity
     */
  public final void moveTowards(int x, int y, int z) {
    // Stepping needs 0x400000 set and 0x10000 clear. Then velX 0 aimed at 3 becomes 1, 2, 3 over
    // three calls. z is always set directly.
    if ((this.flags & 0x410000) == 4194304 && z == 0) {
      int dx = x - this.velX;
      int dy = y - this.velY;
      if (dx < 0) {
        this.velX--;
      }
      if (dx > 0) {
        this.velX++;
      }
      if (dy < 0) {
        this.velY--;
      }
      if (dy > 0) {
        this.velY++;
      }
    } else {
      this.velX = x;
      this.velY = y;
    }
    this.velZ = z;
  }

  /**
     * Set the velocity along the
     * current facing direction
     *
     * @param vel the speed along the direction
     * @param z the z velocity
     */
  public final void moveTo(int vel, int z) {
    // applyMotion leaves outZ unchanged for 32767 and uses the current direction for 127.
    applyMotion(vel, z, (byte)127);
    moveTowards(outX, outY, outZ);
  }

  /**
     * Compute a velocity along a direction
     * into outX, outY and outZ
     *
     * @param vel the speed along the direction, 32767 keeps the current x and y velocity
     * @param z the z velocity, 32767 keeps the current one
     * @param direction the encoded direction, 127 for the current one
     */
  public final void applyMotion(int vel, int z, byte direction) {
    outX = velX;
    outY = velY;
    outZ = velZ;
    // Direction 0 is -y, 1 is +x, 2 is +y and 3 is -x. Any other value leaves x and y at 0.
    if (vel != 32767) {
      outX = 0;
      outY = 0;
      if (direction == (byte)127) {
        direction = this.direction;
      }
      if (direction == (byte)0) {
        outY = -vel;
      }
      if (direction == (byte)1) {
        outX = vel;
      }
      if (direction == (byte)2) {
        outY = vel;
      }
      if (direction == (byte)3) {
        outX = -vel;
      }
    }
    if (z != 32767) {
      outZ = z;
    }
  }

  /**
     * Switch to another animation state
     * and reset its frame counters
     *
     * @param newState the state index
     */
  public void setState(byte newState) {
    if (this.state != newState) {
      // Only the box-mode bits decide whether the frame box must be rebuilt.
      short flagsBefore = (short)((getStateFlags()) & 0xC);
      this.state = newState;
      this.frame = (byte)0;
      this.animTicks = 0;
      // While set, tick holds back the frame advance; advance clears it at its end.
      this.flags |= 0x800000;

      short flagsAfter = (short)((getStateFlags()) & 0xC);
      // Per-frame boxes (4) are rebuilt even without a mode change, because the frame just went
      // back to 0.
      if (flagsBefore != flagsAfter || flagsAfter == 4) {
        updateFrameBounds();
      }
    }
  }

  public final boolean isAnimDone() {
    // A state with no entry counts as done and a looping state (flag 2) never does. Otherwise it
    // is done once animTicks reaches frameCount.
    if ((this.state < this.template.animations.length) 
    && ((getStateFlags() & 2) != 0 || this.animTicks < this.template.animations[this.state].frameCount)) {
      return false;
    }
    return true;
  }

  /**
     * Whether the object can be brought into
     * a transition into another state
     *
     * @param b the next state index to test
     * @return true to indicate a positive reply
     */
  public boolean canAct(byte b) {
    // Base actors accept every transition; subclasses can refuse one.
    return true;
  }

  /**
     * Map a key code to a direction.
     *
     * @param key the key code
     * @return a direction in the range of [0..=3], or 127 if the key is not a direction key
     */
  public static final byte encodeDirection(int key) {
    // Uses the same numbering as applyMotion: 0 is -y, 1 is +x, 2 is +y, 3 is -x.
    if (key == 1) {
      return (byte)0;
    }
    if (key == 5) {
      return (byte)1;
    }
    if (key == 6) {
      return (byte)2;
    }
    if (key == 2) {
      return (byte)3;
    }
    return (byte)127;
    }

  /**
     * Spawn an effect actor at this position and,
     * at random, a second actor whose type depends on the flags.
     */
  public final void spawnEffect() {
    DataStream msg = buildMessage((byte) 47, 0, 0, 0, true);
    GameData.createActor(msg, null, null);
    // The second actor is only tried on the ground (0x40000 clear), with a 1 in 4 chance.
    if ((this.flags & 0x40000) != 0 || GameData.randomInt(4) != 0) {
      return;
    }
    // 59 means none, so without 0x200 or 0x400 nothing more spawns.
    byte effect = 59;
    int rnd = GameData.randomInt(8);

    if ((this.flags & 0x200) != 0) effect = 25;
    // 0x400 takes precedence over 0x200 and picks 25 or 26 from the low bit of the roll.
    if ((this.flags & 0x400 ) != 0) {
        effect = (byte) (25 + (rnd & 0x1));
    }

    if (effect != (byte) 59) {
      // With a non-zero level 25, rolls 6 and 7 give 27 or 28, a chance of 1 in 16 per call
      // overall.
      if (GameData.hero.getLevel(25) != 0) {
        if (rnd == 6) effect = (byte) 27;
        if (rnd == 7) effect = (byte) 28;
      }
      // Reuses the first message with only the id changed, so the second actor spawns at the same
      // point.
      msg.buffer[0] = effect;
      msg.position = 0;
      GameData.createActor(msg, null, null).flags |= 0x80;
    }
  }

  /**
     * Spawn a number of actors stacked
     * 10 units apart above the actor,
     * each moving upwards.
     *
     * @param count the number of pieces to spawn
     */
  public final void spawnDebris(int count) {
    // bounds[5] is the height, so the first piece starts at the actor's top and each next one 10
    // higher.
    int spawnZ = this.bounds[5];
    for (int index = 0; index < count; index++) {
      DataStream msg = buildMessage((byte) 57, 0, 0, spawnZ, true);
      Actor instance = GameData.createActor(msg, null, null);
      instance.velZ = 2;
      spawnZ += 10;
    }
  }

  /**
     * Spawn the death effect and
     * mark the actor as removed
     */
  public final void kill() {
    spawnEffect();
    // 0x80000000 leaves the actor out of contacts and ground checks.
    this.flags |= 0x80000000;
  }

  /**
     * Initializes the actor's
     * bounding box information based
     * on its overall size and current
     * position in the level
     */
  private final void updateBounds() {
    // posX/posY are the centre of the box and posZ its bottom.
    this.bounds[0] = this.posX - this.template.halfWidth;
    this.bounds[1] = this.posY - this.template.halfDepth;
    this.bounds[2] = this.posZ;
  }

  /**
     * Update the current active bounding box
     * used for frame based collision detection
     */
  private final void updateFrameBounds() {
    // With flag 8 the attack box is the body box.
    if ((getStateFlags() & 8) != 0) {
      System.arraycopy(this.bounds, 0, this.frameBounds, 0, 6);
      return;
    } 
    // Sizes default to zero so that overlaps rejects the box.
    this.frameBounds[3] = 0;
    this.frameBounds[4] = 0;
    this.frameBounds[5] = 0;
    if ((getStateFlags() & 4) != 0) {
      // A frame has frameSize entries. The sprite cells come first, 4 for directional states and 1
      // otherwise, as in draw. Then come the box's x, y, z offsets, half width, half depth and
      // height.
      int offset = this.template.animations[this.state].frameSize * this.frame 
               + ((getStateFlags() & 1) != 0 ? 4 : 1);
      for (int k = 0; k < 6; k++) {
        this.frameBounds[k] = this.template.animations[this.state].frameData[k + offset];
      }
      this.frameBounds[3] *= 2;
      this.frameBounds[4] *= 2;
      // A size of 0 or less means no attack this frame. The box is left unplaced, and overlaps
      // rejects it anyway.
      if (this.frameBounds[3] <= 0 || this.frameBounds[4] <= 0 || this.frameBounds[5] <= 0) {
        return;
      }
      // Offsets are stored for direction 1 (+x) and rotated here. (5, 0) becomes (-5, 0) for 3,
      // (0, 5) for 2 and (0, -5) for 0; 2 and 0 also swap width and depth.
      if ((getStateFlags() & 1) != 0) {
        if (this.direction == (byte)3) {
          this.frameBounds[0] = -this.frameBounds[0];
          this.frameBounds[1] = -this.frameBounds[1];
        }
        if (this.direction == (byte)2) {
          int tmp = this.frameBounds[0];
          this.frameBounds[0] = -this.frameBounds[1];
          this.frameBounds[1] = tmp;
          int tmpSize = this.frameBounds[3];
          this.frameBounds[3] = this.frameBounds[4];
          this.frameBounds[4] = tmpSize;
        }
        if (this.direction == (byte)0) {
          int tmp = this.frameBounds[0];
          this.frameBounds[0] = this.frameBounds[1];
          this.frameBounds[1] = -tmp;
          int tmpSize = this.frameBounds[3];
          this.frameBounds[3] = this.frameBounds[4];
          this.frameBounds[4] = tmpSize;
        }
      }
      // The x/y offset is the box centre relative to the actor; subtracting half the size gives
      // the corner.
      this.frameBounds[0] += this.posX - this.frameBounds[3] / 2;
      this.frameBounds[1] += this.posY - this.frameBounds[4] / 2;
      this.frameBounds[2] += this.posZ;
    }
  }

  /**
     * Update the headroom amount of space of
     * the current bounding box to allow correct
     * floor collision detection (marked as "clearance" in class)
     */
  public final void updateHeadroom() {
    // Headroom is the gap from the body box's bottom to the highest surface below it, negative
    // when sunk in.
    updateClearance(this.bounds);
    this.headroom = clearanceAbove;
    this.floorType = surfaceType;
  }

  /**
     * Update the available headroom for
     * a given bounding volume
     *
     * @param box the bounding box to clear
     */
  public final void updateClearance(int[] box) {
    GameData.computeTileBounds(box);
    
    int minHeight = GameData.minHeight;
    int maxHeight = GameData.maxHeight;
    
    // Gap from the bottom of the box to the highest and to the lowest ground under it.
    clearanceAbove = box[2] - maxHeight;
    clearanceBelow = box[2] - minHeight;
    surfaceType = GameData.surfaceType;

    // Removed actors and actors with flag 4 are checked only against the level.
    if ((this.flags & 0x80000004) != 0) {
      return;
    }

    Enumeration es = GameData.actors.elements();
    
    while (es.hasMoreElements()) {
      Actor other;
      // Only live actors with flag 1 and without flag 4 count as surfaces.
      if ((other = (Actor) es.nextElement()) == this
          || (other.flags & 0x80000005) != 1) 
            continue; 
      // Type 51 passes through types 44 and 45.
      if ((other.template.type == 44 || other.template.type == 45)
          && this.template.type == 51) 
            continue;
      
      // An actor counts if it overlaps in x/y and is not wholly above the box; the smallest gap to
      // its top is kept. A box bottom at 50 over an actor top at 48 gives 2.
      if (box[0] >= other.bounds[0] + other.bounds[3] 
          || box[0] + box[3] <= other.bounds[0] 
          || box[1] >= other.bounds[1] + other.bounds[4]
          || box[1] + box[4] <= other.bounds[1] 
          || box[2] + box[5] <= other.bounds[2]
          || clearanceAbove <= box[2] - other.bounds[2] - other.bounds[5])      
            continue;      
      clearanceAbove = box[2] - other.bounds[2] - other.bounds[5];
    }
  }

  /**
     * Compute the given unit step along the
     * line (dx, dy, dz) into stepX, stepY and stepZ
     *
     * @return false once all steps are taken
     */
  private static final boolean computeStep(int dx, int dy, int dz, int step) {
      // Splits (dx, dy, dz) into maxAbs unit steps. Each axis moves by the difference of two
      // rounded-up shares, so the steps always add up to the full delta. For dx 3, dy 1, y moves
      // on step 0 only.
      boolean moved = false;
      int absX = Math.abs(dx);
      int absY = Math.abs(dy);
      int absZ = Math.abs(dz);
      int maxAbs = Math.max(Math.max(absX, absY), absZ);
      // A zero vector makes maxAbs 0, and the method returns false without dividing.
      if (step < maxAbs) {
          stepX = ((absX * (step + 1) + (maxAbs - 1)) / maxAbs - (absX * step + (maxAbs - 1)) / maxAbs) * (dx < 0 ? -1
                  : 1);
          stepY = ((absY * (step + 1) + (maxAbs - 1)) / maxAbs - (absY * step + (maxAbs - 1)) / maxAbs) * (dy < 0 ? -1
                  : 1);
          stepZ = ((absZ * (step + 1) + (maxAbs - 1)) / maxAbs - (absZ * step + (maxAbs - 1)) / maxAbs) * (dz < 0 ? -1
                  : 1);
          moved = true;
      }
      return moved;
  }

  /**
     * Compute the facing direction and a velocity
     * relative to a given point into facingDir,
     * targetDx, targetDy and targetDz
     *
     * @param x
     * @param y a point in the level
     * @param z
     * @param distance the length of the resulting x/y velocity
     * @param speed the resulting z velocity
     * @param away true gives a velocity away from the point, false one towards it
     */
  public final void computePath(int x, int y, int z, int distance, int speed, boolean away) {
    // The vector points from the given point to the actor, i.e. away from the point.
    targetDx = this.posX - x;
    targetDy = this.posY - y;
    
    // Coinciding positions get random offsets until one is non-zero, so there is always a
    // direction.
    while (targetDx == 0 && targetDy == 0) {
      targetDx = GameData.randomInt(3) - 1; 
      targetDy = GameData.randomInt(3) - 1; 
    }

    // facingDir always faces the point, whether the actor moves away from it or towards it.
    facingDir = targetDx > targetDy ? (targetDx > -targetDy ? (byte)3 : (byte)2)
        : (targetDx > -targetDy ? (byte) 0 : (byte) 1);
    
    int absX = Math.abs(targetDx);
    int absY = Math.abs(targetDy);
    int maxAbs = Math.max(absX, absY);
    
    // Towards a point closer than distance, the raw offset is kept so the actor does not
    // overshoot.
    if (!away && maxAbs < distance) 
      maxAbs = 0;
    
    // Scales the larger axis to distance and the other in proportion: (30, -10) with distance 6
    // gives (6, -2).
    if (maxAbs > 0) {
      targetDx = absX * distance / maxAbs * (targetDx < 0 ? -1 : 1);
      targetDy = absY * distance / maxAbs * (targetDy < 0 ? -1 : 1);
    }
    // z is not aimed; it is simply set to speed.
    targetDz = speed;

    if (!away) {
      targetDx = -targetDx;
      targetDy = -targetDy;
    }
  }

  /**
     * Push the actor away from a point and
     * switch to the template's follow-up state
     *
     * @param x
     * @param y the point to move away from
     * @param z
     * @param blink whether to also start the flash timer
     */
  public final void knockBack(int x, int y, int z, boolean blink) {
    // Flag 8 blocks the push and the state change, but the actor may still flash.
    if ((this.flags & 0x8) == 0) {
      computePath(x, y, z, this.template.knockbackSpeed, this.template.knockbackLift, true);
      setDirection(facingDir);
      // Faces the source of the hit while moving away from it.
      moveTowards(targetDx, targetDy, targetDz);
      setState(this.template.hurtState);
    }
    if (blink && this.template.blinkTicks != 0) {
      // While 0x80000 is set, resolveCollisions lowers this actor's reactions to 1, so it takes no
      // damage or push. draw blinks it on odd timer values.
      this.flashTimer = this.template.blinkTicks;
      this.flags |= 0x80000;
    }
  }

  /**
     * Handle a contact with
     * another entity
     *
     * @param other the touched actor, may be null
     * @param reaction 2 pushes this actor away, 3 deals damage to it
     */
  public void onInteract(Actor other, byte reaction) {
    // Reaction 2 needs a non-null other.
    if (reaction == (byte)2) {
      knockBack(other.posX, other.posY, other.posZ, false);
    }
    // An actor with no energy ignores damage.
    if (reaction == (byte)3 && this.energy != 0) {
      byte impulse = other == null ? (byte)1 : other.template.damage;
      if (other != null) {
        if ((other.getStateFlags() & 0x400) != 0 && (this.flags & 0x1000) != 0) {
          impulse = this.energy;
        }
        // The 0x800 checks run after 0x400, so a state with both flags does no damage to 0x1000
        // actors.
        if ((other.getStateFlags() & 0x800) != 0 && (this.flags & 0x1000) != 0) {
          impulse = 0;
        }
        if ((other.getStateFlags() & 0x800) != 0 && (this.flags & 0x1000) == 0) {
          this.slowTimer = 20;
        }
      }

      if (impulse != 0) {
        // Energy is a byte, so the loss stops at 0 instead of going negative.
        if (this.energy < impulse) {
          this.energy = 0;
        } else {
          this.energy -= impulse;
        }
        if (this.energy != 0) {
          // The number of debris pieces equals the damage taken.
          spawnDebris((int)impulse);
          if (other != null) {
            knockBack(other.posX, other.posY, other.posZ, true);
          }
          if (other == GameData.hero) {
            GameData.hero.recoil();
          }
        } else {
          // Same steps as kill.
          spawnEffect();
          this.flags |= 0x80000000;

          GameData.hero.increaseLevel(23);
        }
      }
    }
  }

  /**
     * Process proximity collisions of
     * an entity with other entities in the surrounding area
     */
  public final void resolveCollisions() {
    // Removed actors and flag 4 actors take no part in contacts.
    if ((this.flags & 0x80000004) != 0) {
      return;
    }

    Enumeration e = GameData.actors.elements();
    Actor other;

    while (e.hasMoreElements()) {
      other = (Actor)e.nextElement();
      if (this == other) 
        continue; 
      if ((other.flags & 0x80000004) != 0)
        continue;
      // Only actors on opposite sides of flag 0x2000 interact.
      if ((this.flags & 0x2000) == (other.flags & 0x2000)) 
        continue; 
            
      int reactThis = 0;
      int reactOther = 0;
            
      // This attack box on the other's body comes first: this side gets 1, the other 3 (damage).
      // Body contact alone gives 2 (push) when the opposite state has flag 0x10, else 1, which the
      // base onInteract ignores.
      if (overlaps(this.frameBounds, other.bounds)) {
        reactThis = 1;
        reactOther = 3;
      } else if (overlaps(this.bounds, other.bounds)) {
        reactThis = (other.getStateFlags() & 0x10) != 0 ? 2 : 1;
        reactOther = (getStateFlags() & 0x10) != 0 ? 2 : 1;
      }
      if (reactThis != 0) {
        // A flashing actor (0x80000) is limited to reaction 1.
        if ((this.flags & 0x80000) != 0) {
          reactThis = 1;
        }
        onInteract(other, (byte)reactThis);
      }
      if (reactOther != 0) {
        if ((other.flags & 0x80000) != 0) {
          reactOther = 1;
        }
        other.onInteract(this, (byte)reactOther);
      }
    }
  }
    
  /**
     * Test a transition condition
     * of the current state
     *
     * @param condition the condition index
     * @return 2 if the condition holds, 1 if it does not, 0 for an unknown condition
     */
  public byte checkCondition(byte condition) {
    // 2 means true and 1 false. tryTriggers needs exactly 2, so an unknown condition (0) never
    // fires.
    int result = 0;
    if (condition == 0) {
      result = 2;
    }
    if (condition == 1) {
      result = isAnimDone() ? 2 : 1;
    }
    if (condition == 2) {
      result = (this.flags & 0x40000) != 0 ? 2 : 1;
    }
    if (condition == 3) {
      result = (this.flags & 0x40000) == 0 ? 2 : 1;
    }
    if (condition == 4) {
      // True while falling.
      result = this.velZ < 0 ? 2 : 1;
    }
    if (condition == 5) {
      // True when on the ground and not moving.
      result = (this.flags & 0x40000) == 0 
            && this.velX == 0 
            && this.velY == 0 
            && this.velZ == 0 ? 2 : 1;
    }
    if (condition == 6) {
      // Set when the last x/y move fell short of the velocity.
      result = (this.flags & 0x10000) != 0 ? 2 : 1;
    }
    return (byte)result;
  }

  /**
     * Retrieve the current input
     * and process the actor's trigger table
     *
     * @return true if a trigger fired and set the pending values
     */
  public final boolean tryTriggers() {
    int dir = 127;
    // Later tests override earlier ones, so with several keys held key 2 wins, then 6, 5 and 1.
    if (GameData.isKeyPressed(1) 
    || GameData.isKeyDown(1)) {
      dir = 0;
    }
    if (GameData.isKeyPressed(5) 
    || GameData.isKeyDown(5)) {
      dir = 1;
    }
    if (GameData.isKeyPressed(6) 
    || GameData.isKeyDown(6)) {
      dir = 2;
    }
    if (GameData.isKeyPressed(2) 
    || GameData.isKeyDown(2)) {
      dir = 3;
    }

    for (int k = 0; k < this.triggerCount; k++) {
      if (this.triggerStates[k] != this.state) 
        continue; 
      // A trigger matches when its key is 0, or -70002 with any direction held. It also matches
      // when its key is down or maps to the held direction.
      if (this.triggerKeys[k] != 0
                && (this.triggerKeys[k] != -70002 || dir == 127) 
                && (this.triggerKeys[k] == -70002 || !GameData.isKeyDown(this.triggerKeys[k])) 
                && (dir == 127 || encodeDirection(this.triggerKeys[k]) != dir))
        continue;
      
      int dxIndex = k;
      // Keys that are not directions give 127, which keeps the current direction.
      byte dirIndex = encodeDirection(this.triggerKeys[dxIndex]);

      if (this.triggerKeys[dxIndex] == -70002) {
        dirIndex = (byte)dir;
      }
      // The first matching trigger whose target is allowed and whose condition holds wins, so
      // table order sets priority.
      if (canAct(this.triggerNextStates[dxIndex]) 
      && checkCondition(this.triggerConditions[dxIndex]) == 2) {
        this.pendingDir = dirIndex;
        applyMotion(this.triggerSpeeds[dxIndex], this.triggerLifts[dxIndex], (byte)dirIndex);
        this.pendingDx = outX;
        this.pendingDy = outY;
        this.pendingDz = outZ;
        this.pendingState = this.triggerNextStates[dxIndex];
        return true;
      }
      // With state flag 0x40, a rejected trigger still turns the actor, and scanning goes on.
      if ((getStateFlags() & 0x40) != 0) {
        setDirection((byte)dirIndex);
      }
    }
    return false;
    }

  /**
     * Behaviour hook for subclasses; when it returns true,
     * the pending direction, velocity and state are applied
     *
     * @return true to apply the pending values
     */
  public boolean think() {
    return false;
  }

  /**
     * Advance the current animation by
     * some given number of frames.
     *
     * @param amount the display frame offset to advance by
     */
  public final void shiftFrame(byte amount) {
    byte frameCount;
    if (this.state < this.template.animations.length
    && (frameCount = this.template.animations[this.state].frameCount) != 0) {
      byte delta;
      if (amount > 0) {
        // Keeps the sign: with frameCount 4, +5 gives +1 and -5 gives -1.
        delta = (byte)(amount % frameCount);
      } else {
        delta = (byte)-(-amount % frameCount);
      }
      if (delta > 0) {
        this.frame += delta;
        // Looping states (flag 2) wrap and others stop on the last frame: frame 3 of 4 plus 1
        // becomes 0 or stays 3.
        if (this.frame >= frameCount) {
          if ((getStateFlags() & 0x2) != 0) {
            this.frame -= frameCount;
          } else {
            this.frame = (byte)(frameCount - 1);
          }
        }
      }
      if (delta < 0) {
        if (this.frame < -delta) {
          if ((getStateFlags() & 0x2) != 0) {
            // Frame 1 of 4 minus 3 gives 4 + 1 - 3 = 2.
            this.frame = (byte)(frameCount + this.frame + delta);
          } else {
            this.frame = (byte)0;
          }
        } else {
          this.frame += delta;
        }
      }
      if ((getStateFlags() & 0x4) != 0) {
        updateFrameBounds();
      }
    }
  }
  
  /**
     * Run a logic tick
     */
  public void tick() {
    // Skipped for one tick after a state change, so animTicks counts the ticks after the first.
    if ((this.flags & 0x800000) == 0) {
      this.animTicks++;
      // Flag 0x80 freezes the frame. During a slow timer the frame advances only on odd values, at
      // half speed.
      if ((getStateFlags() & 0x80) == 0 && (this.slowTimer == 0 || (this.slowTimer & 0x1) != 0)) {
        shiftFrame((byte)1);
      }
      // Flag 0x200 removes the actor once its animation is done.
      if ((getStateFlags() & 0x200) != 0 
      && isAnimDone()) {
        this.flags |= 0x80000000;
      }
    }

    if (this.flashTimer != 0) {
      this.flashTimer--;
      if (this.flashTimer == 0) {
        // Ends the flash and the protection that 0x80000 gave since knockBack.
        this.flags &= (0xFFF7FFFF);
      }
    }

    // Defaults, so think only needs to set what it changes.
    this.pendingDir = this.direction;
    this.pendingState = this.state;
    this.pendingDx = this.velX;
    this.pendingDy = this.velY;
    this.pendingDz = this.velZ;

    if (think()) {
      // Direction comes before state, so a frame box rebuilt by setState uses the new direction.
      setDirection((byte)this.pendingDir);
      moveTowards(this.pendingDx, this.pendingDy, this.pendingDz);
      setState((byte)this.pendingState);
    } else {
      // On the ground, with 0x400000 set, no state flag 0x20 and no upward motion, velocity eases
      // to 0. It drops by 1 per tick, or snaps to 0 when 0x10000 is set.
      if ((this.flags & 0x440000) == 4194304 
      && (getStateFlags() & 0x20) == 0 
      && this.velZ <= 0) {
        moveTowards(0, 0, 0);
      }
    }
  }

  /**
     * Update the airborne and moved flags
     * from the headroom and the expected bounds
     */
  public void updateFlags() {
    if (this.headroom > 0) {
      this.flags |= 0x40000;
    } else {
      this.flags &= (0xFFFBFFFF);
    }
    // nextBounds was bounds plus velocity before update, so 0x10000 means the x/y move was cut
    // short (blocked, clamped or slowed). 0x20000 means the same for z.
    if (this.nextBounds[0] == this.bounds[0] 
    && this.nextBounds[1] == this.bounds[1]) {
      this.flags &= (0xFFFEFFFF);
    } else {
      this.flags |= 0x10000;
    }
    if (this.nextBounds[2] != this.bounds[2]) {
      this.flags |= 0x20000;
    } else {
      this.flags &= (0xFFFDFFFF);
    }
  }

  /**
     * Apply movement based on current velocity,
     * then resolve collisions with other actors
     */
  public void update() {
    // Flag 8 stops movement, gravity and friction, but not contacts.
    if ((this.flags & 0x8) == 0) {
      int dx = this.velX;
      int dy = this.velY;
      int dz = this.velZ;

      if (this.slowTimer != 0) {
        // Integer division rounds towards zero, so -3 becomes -1.
        dx /= 2;
        dy /= 2;
        dz /= 2;
      }
      // Keeps the box inside the map: each corner coordinate at 0 or more, the far side at most 32
      // units per column or row. z has no upper limit.
      if (dx < -this.bounds[0]) {
        dx = -this.bounds[0];
      }
      if (dy < -this.bounds[1]) {
        dy = -this.bounds[1];
      }
      if (dz < -this.bounds[2]) {
        dz = -this.bounds[2];
      }
      if (dx > GameData.mapCols * 32 - this.bounds[0] - this.bounds[3]) {
        dx = GameData.mapCols * 32 - this.bounds[0] - this.bounds[3];
      }
      if (dy > GameData.mapRows * 32 - this.bounds[1] - this.bounds[4]) {
        dy = GameData.mapRows * 32 - this.bounds[1] - this.bounds[4];
      }
      // Tests the whole swept volume once; only a hit makes the move go unit by unit.
      if (dx != 0 || dy != 0 || dz != 0) {
        sweepBox[0] = this.bounds[0] + (dx < 0 ? dx : 0);
        sweepBox[1] = this.bounds[1] + (dy < 0 ? dy : 0);
        sweepBox[2] = this.bounds[2] + (dz < 0 ? dz : 0);
        sweepBox[3] = this.bounds[3] + Math.abs(dx);
        sweepBox[4] = this.bounds[4] + Math.abs(dy);
        sweepBox[5] = this.bounds[5] + Math.abs(dz);
        
        updateClearance(sweepBox);
        if (clearanceAbove < 0) {
          int tries = 0;
          // Each unit step tries the full step, then its vertical part alone. A step blocked both
          // ways is dropped, and later steps still try.
          while (computeStep(dx, dy, dz, tries++)) {
            for (byte pass = 0; pass < 2; pass++) {
              this.bounds[0] += stepX;
              this.bounds[1] += stepY;
              this.bounds[2] += stepZ;

              // Tries the step on bounds first and undoes it if the box ends inside something.
              updateClearance(this.bounds);

              if (clearanceAbove >= 0) {
                this.frameBounds[0] += stepX;
                this.frameBounds[1] += stepY;
                this.frameBounds[2] += stepZ;
                this.posX += stepX;
                this.posY += stepY;
                this.posZ += stepZ;

                this.floorType = surfaceType;
                this.headroom = clearanceAbove;
                break;
              }
              this.bounds[0] -= stepX;
              this.bounds[1] -= stepY;
              this.bounds[2] -= stepZ;
              // the second pass retries with the vertical step only
              stepX = 0;
              stepY = 0;
            } 
          } 
        } else {
          this.bounds[0] += dx;
          this.bounds[1] += dy;
          this.bounds[2] += dz;
        
          this.frameBounds[0] += dx;
          this.frameBounds[1] += dy;
          this.frameBounds[2] += dz;
        
          this.posX += dx;
          this.posY += dy;
          this.posZ += dz;
        
          // The stepped path sets headroom as it goes; the direct path recomputes it here once.
          updateHeadroom();
        }
      }
      updateFlags();
      // During a slow timer, gravity and friction apply only on odd values, as the animation does.
      if (this.slowTimer == 0 || (this.slowTimer & 0x1) != 0) {
        if ((this.flags & 0x40000) != 0 && (getStateFlags() & 0x100) == 0) {
          // Gravity takes 4 units per tick while airborne, unless the state has flag 0x100.
          this.velZ -= 4;
        }
        // On the ground, without 0x400000 and without state flag 0x20, velocity drops to 0 at
        // once.
        if ((this.flags & 0x440000) == 0 && (getStateFlags() & 0x20) == 0) {
          moveTowards(0, 0, 0);
        }
      }
    }
    // Contacts use the position after this tick's move.
    resolveCollisions();
    if (this.slowTimer != 0) {
      // Counted down last, so a slowTimer of 20 lasts 20 updates.
      this.slowTimer--;
    }
  }

  /**
     * Perform a global update tick
     */
  public final void advance() {
    tick();

    // Taken after tick, so it includes velocity changes made by think.
    this.nextBounds[0] = this.bounds[0] + this.velX;
    this.nextBounds[1] = this.bounds[1] + this.velY;
    this.nextBounds[2] = this.bounds[2] + this.velZ;
    
    this.nextBounds[3] = this.bounds[3];
    this.nextBounds[4] = this.bounds[4];
    this.nextBounds[5] = this.bounds[5];

    update();

    // Only a state change made outside this actor's advance keeps the hold-back flag for the next
    // tick.
    this.flags &= 0xFF7FFFFF;
  }

  /**
     * Draw the entity's shadow and current frame
     * according to the current level camera
     *
     * @param sheet the drawing context to use
     */
  public void draw(SpriteSheet sheet) {
    FrameHeader header;
    if (this.template.shadowRadius != 0 
    && (this.flags & 0x100000) == 0) {
  
      // When sunk in the ground, the height above the last multiple of 40 is used instead: posZ 95
      // gives 15.
      int realHeadroom = this.headroom < 0 ? this.posZ - this.posZ / 40 * 40 : this.headroom;
      int groundHeight = this.posZ - realHeadroom;
      
      // The shadow is drawn at ground level below the actor.
      GameData.setCamera(this.posX, this.posY, groundHeight);
      GameData.rawX -= GameData.viewX;
      GameData.rawY -= GameData.viewY;

      int radius;      
      // Shrinks by 3 per 40 units of height and stops at 0: radius 8 at height 80 gives 8 - 6 = 2.
      radius = (this.template.shadowRadius < realHeadroom * 3 / 40 ? 0
          : this.template.shadowRadius - realHeadroom * 3 / 40);
      
      if (radius != 0) {
        sheet.g.setColor(4210752);
        // Each rectangle stays centred on the ground point, growing 1 pixel per side as its height
        // loses 1 per side. Drawing ends when the height runs out.
        int error = 0;
        int left = GameData.rawX;
        int top = GameData.rawY - radius;
        int width = 1;
        int span = 2 * radius + 1;
        
        // stacked rectangles that widen to the left while the vertical span shrinks
        while (span > 0) {
          sheet.g.fillRect(left, top, width, span);
          if (span > width) {
            error += width;
            width += 2;
            left--;
            if (2 * error >= span) {
              error -= span;
              span -= 2;
              top++;
            }
            continue;
          }
          span -= 2;
          top++;
          error -= span;
          if (2 * error <= width) {
            error += width;
            width += 2;
            left--;
          }
        }
      }
    }
    if (this.state < this.template.animations.length
    && (header = this.template.animations[this.state]).frameCount != 0
    && (this.flashTimer & 0x1) == 0) {
      GameData.setCamera(this.posX, this.posY, this.posZ);
      GameData.rawX -= GameData.viewX;
      GameData.rawY -= GameData.viewY;

      // Directional states pick one of four cells by direction, others always the first. The low 7
      // bits select the sprite and the high bit selects draw mode 2.
      byte cell = header.frameData[this.frame * header.frameSize 
                  + this.direction % ((getStateFlags() & 1) != 0 ? 4 : 1)];

      sheet.drawFrame(GameData.getOrLoadSprite(header.spriteId, this.template.palette), GameData.rawX, GameData.rawY, cell & 127, (cell & 0x80) != 0 ? 2 : 0);
    }
  }
}
