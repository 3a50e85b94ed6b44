// An item that bobs up and down and applies its effect to the hero when the
// hero touches it.
public class BobbingActor extends Actor {
  /**
   * The type byte is passed straight to Actor, which builds the actor from it.
   */
  public BobbingActor(byte type) {
    super(type);
  }

  /**
   * Reads one byte only when flag 0x20 is set, the same condition under which onUnload writes it,
   * so the stream stays aligned. Info bit 2 clear sets flags 6. Info bit 1 restores 0x200000 and
   * sets 6 as applyBuff does.
   */
  public void onSpawn(DataStream in_stream) {
    if((flags & 0x20) != 0) {
      byte info;
      if(((info = in_stream.readByte()) & 2) == 0) {
        flags |= 6;
      }
      if((info & 1) != 0) {
        flags |= 0x200000;
        if((flags & 0x100) == 0
           || template.type == 42) {
          flags |= 6;
        }
      }
    }
  }

  /**
   * Bit 2 is set when 0x100 is set or the 0x200006 bits differ from 6. For example, flags holding
   * 6 and 0x200000 give 0x200006 != 6, so bit 2 is set; bit 1 then records 0x200000.
   */
  public void onUnload(DataStream out_stream) {
    if((flags & 0x20) != 0) {
      byte info = 0;
      if((flags & 0x100) != 0
         || (flags & 0x200006) != 6) {
        info = 2;
      }
      if((flags & 0x200000) != 0) {
        info |= 1;
      }
      out_stream.writeByte(info);
    }
  }

  /**
   * Guarded by 0x200000, which it sets at once, so repeated touches apply the effect only until
   * that flag is cleared.
   */
  public final void applyBuff() {
    if((flags & 0x200000) == 0) {
      flags |= 0x200000;
      if((flags & 0x100) == 0
         || template.type == 42) {
        flags |= 6;
      }

      GameData.hero.unlockSkill(template.counterIndex);
      if(template.type == 27) {
        GameData.startFlash((byte)27);
      } else if(template.type == 28) {
        GameData.startFlash((byte)28);
      } else {
        GameData.hero.setLevel(template.counterIndex,
                               GameData.hero.getLevel(template.counterIndex)
                               + template.counterDelta);
      }
      // Each group of item types plays its own sound.
      if(template.type >= 25
         && template.type <= 28) {
        GameData.playIfPositive(196);
      }
      if(template.type == 29) {
        GameData.playIfPositive(195);
      }
      if(template.type == 22) {
        GameData.playIfPositive(199);
      }
      if(template.type >= 33
         && template.type <= 37) {
        GameData.playIfPositive(198);
      }
      if(template.type >= 23
         && template.type <= 24) {
        GameData.playIfPositive(197);
      }
      if(template.type >= 30
         && template.type <= 32) {
        GameData.playIfPositive(193);
      }
    }
  }

  /**
   * Only upcall 1 from the hero applies the item; other actors and upcalls are ignored.
   */
  public void onInteract(Actor this_actor, byte upcall) {
    if(upcall == 1
       && this_actor == GameData.hero) {
      applyBuff();
    }
  }

  public void update() {
    super.update();
    if((flags & 0x40) == 0) {
      // Bob up and down over a six-tick cycle.
      int dx = 0;
      // Ticks 0 and 1 add 3, ticks 3 and 4 subtract 3, and ticks 2 and 5 add nothing, so the net
      // change over six ticks is 0. posZ, the box top and headroom move together so they stay
      // consistent.
      switch(animTicks % 6) {
        case 0:
        case 1: dx = 3; break;
        case 3:
        case 4: dx = -3; break;
      }
      posZ += dx;
      bounds[2] += dx;
      headroom += dx;
    }
  }
}
