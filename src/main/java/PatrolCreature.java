// A creature that walks its path points in turn and, when condition 7 holds,
// turns to face the hero and attacks.
public final class PatrolCreature extends PatrolEntity {
  public PatrolCreature(byte anim_index) {
    super(anim_index);
  }

  /**
   * A hero touch forces state 0; every other interaction goes to PatrolEntity's handler.
   */
  public final void onInteract(Actor this_actor, byte upcall) {
    if(upcall == 1
       && this_actor == GameData.hero) {
      super.setState((byte)0);
    } else {
      super.onInteract(this_actor, upcall);
    }
  }

  /**
   * Returns true when it has filled the pending fields, and false only while state 3's animation
   * is still running.
   */
  public final boolean think() {
    boolean bSkip = false;
    // In state 3, wait for the animation to finish.
    if(state != 3
       || super.isAnimDone()) {
      boolean bHeroKnown = checkCondition((byte)7) == 2;
      // From state 0, the chase starts only on passes where randomInt(8) returns 0. From any other
      // state it continues every pass.
      if(bHeroKnown
         && (state != 0
             || GameData.randomInt(8) == 0)) {
        if(state == 0
           || state == 3) {
          pendingState = 1;
        }
        // State 2 does not re-aim. It keeps steering along the stored pendingDir at 5 for type 5
        // and 6 for other types.
        if(state != 2) {
          // Turn to face the hero without moving.
          super.computePath(GameData.hero.posX, GameData.hero.posY, GameData.hero.posZ, 0, 0, false);
          pendingDir = facingDir;
          pendingDx = 0;
          pendingDy = 0;
          pendingDz = 0;
        } else {
          super.steerToward(pendingDir, ((template.type == 5) ? 5 : 6));
        }
        if(state == 1
           && super.isAnimDone()) {
          pendingState = 2;
        }
      } else {
        pendingState = 0;
        // The waypoint advances when flag 0x10000 is set or the creature sits exactly on it. It
        // wraps after the last point, so with pointCount 3 the order is 0, 1, 2, 0.
        if((flags & 0x10000) != 0
           || (posX == pathX[currentPoint] && posY == pathY[currentPoint] && posZ == pathZ[currentPoint])) {
          previousPoint = currentPoint;
          if(++currentPoint == pointCount) {
            currentPoint = 0;
          }
        }
        // pendingDir and the step are refreshed every pass, so a move toward the waypoint
        // continues until it is reached.
        super.computePath(pathX[currentPoint], pathY[currentPoint],
                          pathZ[currentPoint], 2, 0, false);
        pendingDir = facingDir;
        pendingDx = targetDx;
        pendingDy = targetDy;
        pendingDz = targetDz;
      }
      bSkip = true;
    }
    return bSkip;
  }
}
