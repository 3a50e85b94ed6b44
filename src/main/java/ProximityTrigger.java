// A switch that, while active, steers toward the hero whenever the new path
// step is close to its current velocity.
public final class ProximityTrigger extends SwitchEntity {
  public byte active;

  public ProximityTrigger(byte anim_index) {
    super(anim_index);
  }

  public final void load(DataStream in_stream) {
    super.load(in_stream);
    // The extra byte follows the base fields, so the writer must put it last.
    active = in_stream.readByte();
  }

  public final void activate() {
    super.activate();
    super.spawnEffect();
  }

  public final boolean think() {
    boolean bSkip = false;
    if(active != 0) {
      super.computePath(GameData.hero.posX, GameData.hero.posY, GameData.hero.posZ, 7, 0, false);
      // Accepts only a small change, measured as a Manhattan distance. For example, target (4,1)
      // against velocity (3,0) gives 1+1=2 and is taken. Otherwise think returns false.
      if(Math.abs(targetDx - velX)
         + Math.abs(targetDy - velY) < 3) {
        pendingDir = facingDir;
        pendingDx = targetDx;
        pendingDy = targetDy;
        pendingDz = targetDz;
        bSkip = true;
      }
    }
    return bSkip;
  }
}
