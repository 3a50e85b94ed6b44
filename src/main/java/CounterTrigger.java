// A trigger that adjusts a counter value of the hero when the hero touches it
// while it stands still, then sets flag 0x80000000 on itself.
public final class CounterTrigger extends Actor {
  public byte counterIndex;
  public byte counterDelta;

  public CounterTrigger(byte type) {
    super(type);
  }

  public final void load(DataStream in_stream) {
    super.load(in_stream);
    velX = in_stream.readInt();
    velY = in_stream.readInt();
    velZ = in_stream.readInt();
    counterIndex = in_stream.readByte();
    counterDelta = in_stream.readByte();
  }

  public final void onInteract(Actor this_actor, byte upcall) {
    if(upcall == 1
       && this_actor == GameData.hero
       && velX == 0
       && velY == 0
       && velZ == 0) {
      GameData.hero.setLevel(counterIndex,
                             GameData.hero.getLevel((int)counterIndex)
                             + counterDelta);
      flags |= 0x80000000;
    }
  }
}
