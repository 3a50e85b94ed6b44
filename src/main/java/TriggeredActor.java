// An item that only reacts to actors of type 51: it then spawns its effect
// and sets flags 6 on itself.
public final class TriggeredActor extends BobbingActor {
  public TriggeredActor(byte anim_index) {
    super(anim_index);
  }

  public final void onInteract(Actor this_actor, byte upcall) {
    // this_actor must not be null, since its template is read. The upcall value is ignored.
    if(this_actor.template.type == 51) {
      super.spawnEffect();
      flags |= 6;
    }
  }
}
