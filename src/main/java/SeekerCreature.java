public final class SeekerCreature extends PatrolEntity {
  // prevMoveX/Y: velocity seen at the start of the previous update
  // stuckTicks: updates in a row whose velocity matched the previous one or was zero
  public int prevMoveX, prevMoveY;
  public byte stuckTicks;
  public byte retreatTicks = 10;
  // Countdown while stuck; each time it runs out the hero is pushed back.
  public byte pushTicks = 8;
  public byte retreatCount;

  public SeekerCreature(byte anim_index) {
    super(anim_index);
  }

  public final boolean think() {
    if(state == 1
       && super.isAnimDone()) {
      pendingState = 0;
    }

    if(state == 0) {
      // Once it has reached the hero, follow the hero's position directly.
      if((flags & 0x1000000) != 0) {
        pendingDx = GameData.hero.posX - posX;
        pendingDy = GameData.hero.posY - posY;
        pendingDz = GameData.hero.posZ - posZ;
      } else {
        // Chase the hero when condition 7 holds, otherwise head for the start point.
        boolean bHeroKnown = checkCondition((byte)7) == 2;
        super.computePath(((bHeroKnown) ? GameData.hero.posX : startX),
                          ((bHeroKnown) ? GameData.hero.posY : startY),
                          ((bHeroKnown) ? GameData.hero.posZ : startZ),
                          ((bHeroKnown) ? 7 : 3),
                          0,
                          false);
        pendingDx = targetDx;
        pendingDy = targetDy;
        pendingDz = targetDz;
      }
    }

    return true;
  }

  public final void update() {
    boolean bQuit = false;
    int prevVx, prevVy;
    // Velocity is read before super.update changes it.
    prevVx = velX;
    prevVy = velY;
    super.update();
    if(GameData.hero.posX == posX
       && GameData.hero.posY == posY
       && GameData.hero.posZ == posZ) {
      flags |= 0x1000000;
      // An update counts as stuck when the velocity repeats or either sample is zero.
      if((prevVx == prevMoveX && prevVy == prevMoveY)
         || (prevVx == 0 && prevVy == 0)
         || (prevMoveX == 0 && prevMoveY == 0)) {
        ++stuckTicks;
      } else {
        stuckTicks = 0;
      }
      // With fewer than 2 stuck updates in a row, it counts down from 10. At zero it hurts itself
      // through the null-source path.
      if(stuckTicks < 2) {
        --retreatTicks;
        if(retreatTicks == 0) {
          onInteract(null, (byte)3);
        }
      } else {
        retreatTicks = 10;
        --pushTicks;
        if(pushTicks == 0) {
          // The first reload is 6, and later ones are 4.
          pushTicks = (++retreatCount == 1) ? (byte)6 : (byte)4;
          GameData.hero.onInteract(null, (byte)3);
          // After pushing the hero, it also takes a hit if hero level 1 is 0.
          if(GameData.hero.getLevel(1) == 0) {
            onInteract(null, (byte)3);
          }
        }
      }
    }
    prevMoveX = prevVx;
    prevMoveY = prevVy;
  }

  public final void onInteract(Actor this_actor, byte upcall) {
    // Upcall 3 from a real actor is dropped. Only its own null-source hits reach the base.
    if(upcall != 3
       || this_actor == null) {
      super.onInteract(this_actor, upcall);
    }
  }
}
