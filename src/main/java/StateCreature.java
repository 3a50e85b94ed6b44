// A creature driven by its own trigger tables, with extra
// conditions 20 to 23 and movement for pending states 2 and 4.
public final class StateCreature extends PatrolEntity {
  /**
   * These are parallel arrays of 13 entries, matched by index, and are handed to PatrolEntity in
   * the constructor. triggerCount is taken from triggerKeyTable's length.
   */
  public static final int[] triggerKeyTable = {
      0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0
  };
  public static final byte[] triggerConditionTable = {
      7, 7, 8, 21, 1, 3, 22, 23, 8, 20, 7, 3, 1
  };
  public static final byte[] triggerStateTable = {
      0, 1, 1, 2, 3, 4, 4, 4, 4, 4, 4, 5, 6
  };
  public static final byte[] triggerNextStateTable = {
      3, 3, 2, 0, 4, 1, 4, 5, 4, 4, 4, 6, 2
  };
  public static final int[] triggerSpeedTable = {
      0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0
  };
  public static final int[] triggerLiftTable = {
      8, 8, 0, 0, 8, 0, 0, -10, -8, 0, 8, 0, 0
  };
  // Set to 3 when the hero is touched; condition 23 counts it down.
  public byte cooldownTimer;

  public StateCreature(byte anim_index) {
    super(anim_index);
    triggerCount = triggerKeyTable.length;
    triggerKeys = triggerKeyTable;
    triggerConditions = triggerConditionTable;
    triggerStates = triggerStateTable;
    triggerNextStates = triggerNextStateTable;
    triggerSpeeds = triggerSpeedTable;
    triggerLifts = triggerLiftTable;
  }

  /**
   * The extra conditions are tested only when the base check returns 0. Each returns 2 for true
   * and 1 for false.
   */
  public final byte checkCondition(byte crit) {
    byte dirSt;
    if((dirSt = super.checkCondition(crit)) == 0) {
      if(crit == 20) {
        dirSt = (headroom < 40) ? (byte)1 : (byte)2;
      }
      if(crit == 21) {
        dirSt = (posX == startX && posY == startY && posZ == startZ) ? (byte)2 : (byte)1;
      }
      if(crit == 22) {
        int touchResult;
        // The hero box test is an x/y overlap check only, and it is skipped while the cooldown
        // runs. A hit starts a cooldown of 3.
        touchResult = cooldownTimer == 0
                      && (bounds[0] < GameData.hero.bounds[0] + GameData.hero.bounds[3] && bounds[1] < GameData.hero.bounds[1] + GameData.hero.bounds[4] && GameData.hero.bounds[0] < bounds[0] + bounds[3] && GameData.hero.bounds[1] < bounds[1] + bounds[4]) ? 2 : 1;
        dirSt = (byte)touchResult;
        if(touchResult == 2) {
          cooldownTimer = 3;
        }
      }
      if(crit == 23) {
        // Each call counts the cooldown down and reports true only on the call that reaches 0.
        // After a touch, three calls return 1, 1 and 2.
        dirSt = (cooldownTimer != 0 && --cooldownTimer == 0) ? (byte)2 : (byte)1;
      }
    }
    return dirSt;
  }

  public final boolean think() {
    super.tryTriggers();
    // A pending return to state 2 heads for the start point at speed 2.
    if(pendingState == 2) {
      super.computePath(startX, startY, startZ, 2, 0, false);
      pendingDx = targetDx;
      pendingDy = targetDy;
      pendingDz = targetDz;
    }
    // A chase in state 4 begins only after the cooldown ends and when no trigger has already set a
    // motion, such as a lift.
    if(pendingState == 4
       && cooldownTimer == 0
       && pendingDx == 0
       && pendingDy == 0
       && pendingDz == 0) {
      super.computePath(GameData.hero.posX, GameData.hero.posY, GameData.hero.posZ, 5, 0, false);
      pendingDx = targetDx;
      pendingDy = targetDy;
      pendingDz = targetDz;
    }
    return true;
  }
}
