/*
 * A boss creature runs attack phases. activate reads the next state and phase length from
 * stateTable for the creature's type and energy. think runs the per-state logic only while flag
 * 0x2000000 is set (onMessage sets it for values 290 to 292) and energy is nonzero; state 12 is
 * the exception and runs regardless. onInteract with upcall 3 takes one energy and sends the
 * creature back to state 0, and update advances the two overlay frame counters that draw layers
 * around the body. The pendingState and pendingD* fields are the hand-off: think and activate fill
 * them and the base update acts on them.
 */
import java.util.Enumeration;

// A boss creature that works through attack phases picked from stateTable by
// its type and remaining energy, and loses one energy for each hit it takes.
public final class ScriptedCreature extends BobbingActor {
  // Indexed by [(type - 19) * 22 + energy * 2 + offset]: offset 0 is the next
  // state, offset 1 the phase length.
  public static final byte[] stateTable = {
      15, 0, 2, 50, 2, 50, 2, 50, 1, 3, 1, 2, 1, 1, 15, 0, 15, 0, 15, 0, 15, 0, 15, 0, 13,
      4, 13, 2, 7, 6, 7, 4, 9, 0, 9, 0, 1, 2, 1, 1, 15, 0, 15, 0, 15, 0, 8, 6, 8, 4, 4, 70, 4, 50, 7, 7, 7, 5, 1,
      3, 1, 2, 2, 0, 2, 0
  };
  // How many times the current action repeats before the phase ends.
  public byte phase_length;
  // Repetitions done so far in the current phase.
  public byte phase_counter;
  // Frame of overlay animation 10, drawn above the creature, or -1 when hidden.
  public byte pelvicFlag = -1;
  // Frame of overlay animation 11, drawn beneath the creature, or -1 when hidden.
  public byte shoulderFlag = -1;

  public ScriptedCreature(byte anim_index) {
    super(anim_index);
  }

  /**
   * For example, type 20 with energy 3 gives index 22 + 6 = 28; stateTable[28] = 7 is the next
   * state and stateTable[29] = 6 is the phase length. The table holds 66 entries: 22 per type for
   * types 19 to 21, which covers energy 0 to 10.
   */
  public final void activate() {
    pendingState = stateTable[(template.type - 19) * 22 + energy * 2 + 0];
    phase_length = stateTable[(template.type - 19) * 22 + energy * 2 + 1];

    if(pendingState == 1) {
      // Move by the overlap needed to step clear of the hero.
      int closehit_delta_minx;
      int closehit_delta_miny;
      int closehit_dx_value;
      int closehit_dy_value;
      // The union of the two x/y boxes is measured, and the creature's own size is subtracted from
      // it. For example, creature x 80 width 30 and hero x 100 width 20: the union runs from 80 to
      // 120, and dx = 40 - 30 = 10. The creature is leftmost, so it moves +10 and its right edge
      // meets the hero's at 120.
      closehit_delta_minx = Math.min(
          GameData.hero.bounds[0],
          bounds[0]
      );
      closehit_delta_miny = Math.min(
          GameData.hero.bounds[1],
          bounds[1]
      );
      closehit_dx_value = Math.max(
          GameData.hero.bounds[0]
          + GameData.hero.bounds[3],
          bounds[0] + bounds[3]
      ) - closehit_delta_minx;
      closehit_dy_value = Math.max(
          GameData.hero.bounds[1]
          + GameData.hero.bounds[4],
          bounds[1] + bounds[4]
      ) - closehit_delta_miny;
      closehit_dx_value -= bounds[3];
      closehit_dy_value -= bounds[4];
      if(bounds[0] != closehit_delta_minx) {
        closehit_dx_value = -closehit_dx_value;
      }
      if(bounds[1] != closehit_delta_miny) {
        closehit_dy_value = -closehit_dy_value;
      }
      super.computePath(posX + closehit_dx_value, posY + closehit_dy_value, posZ, 8, 0, false);
      pendingDir = facingDir;
      pendingDx = targetDx;
      pendingDy = targetDy;
      pendingDz = targetDz;
      // Clears 0x4000000, which state 1 sets once the hero comes within 64. Clearing it means each
      // new dash starts unarmed.
      flags &= 0xfbffffff;
      pelvicFlag = 0;
    }
    // States 2 and 4 rise straight up with dz 16 and show the shoulder overlay under the body.
    if(pendingState == 2 || pendingState == 4) {
      pendingDx = 0;
      pendingDy = 0;
      pendingDz = 16;
      shoulderFlag = 0;
      pelvicFlag = -1;
    }
    if(pendingState == 9) {
      pelvicFlag = 0;
    }
    if(pendingState == 7
       || pendingState == 8) {
      pelvicFlag = -1;
    }
  }

  public final boolean think() {
    boolean bSkip = false;
    // While either flag of 6 is set, think does nothing and also skips the state 12 check.
    if((flags & 6) != 0) {
      return false;
    }
    if((flags & 0x2000000) != 0
       && energy != 0) {
      // Set when the hero is not standing on the floor at the start height.
      boolean bJumpZFine = (GameData.hero.posZ - GameData.hero.headroom == startZ) ? false : true;
      // If the overlay is hidden and the next state is not 7 or 8, this pass shows it and restarts
      // the animation, and activate waits for a later pass. If the hero is off the start floor,
      // the creature heads home. Otherwise the next phase starts.
      if(state == 0
         && super.isAnimDone()) {
        if(pelvicFlag == -1
           && stateTable[(template.type
                         - 19) * 22 + energy * 2 + 0] != 7
           && stateTable[(template.type
                         - 19) * 22 + energy * 2 + 0] != 8) {
          pelvicFlag = 0;
          animTicks = 0;
        } else if(bJumpZFine) {
          super.computePath(startX, startY, startZ, 8, 0, false);
          pendingDir = facingDir;
          pendingDx = targetDx;
          pendingDy = targetDy;
          pendingDz = targetDz;
          bSkip = true;
        } else {
          activate();
          bSkip = true;
        }
      }
      if(state == 1) {
        boolean bStop = bJumpZFine;
        // Coming within 64 on both axes arms 0x4000000. Once armed, moving farther than 64 away
        // ends the dash.
        if(!bStop) {
          if(Math.abs(GameData.hero.posX - posX) > 64
             || Math.abs(GameData.hero.posY - posY) > 64) {
            if((flags & 0x4000000) != 0) {
              bStop = true;
            }
          } else {
            flags |= 0x4000000;
          }
        }
        // Stop if the move would leave the map or run into something.
        if(!bStop) {
          int dx, dy;
          dx = velX;
          dy = velY;
          // dx and dy are clamped so the box stays within 0 and mapCols*32 or mapRows*32. For
          // example, mapCols 10, bounds[0] 300 and width 16 let dx be at most 320 - 316 = 4. If
          // both clamp to 0, the dash stops.
          if(dx < -bounds[0]) {
            dx = -bounds[0];
          }
          if(dy < -bounds[1]) {
            dy = -bounds[1];
          }
          if(dx > GameData.mapCols * 32 - bounds[0] - bounds[3]) {
            dx = GameData.mapCols * 32 - bounds[0] - bounds[3];
          }
          if(dy > GameData.mapRows * 32 - bounds[1] - bounds[4]) {
            dy = GameData.mapRows * 32 - bounds[1] - bounds[4];
          }
          if(dx == 0 && dy == 0) {
            bStop = true;
          } else {
            // sweepBox is the current box stretched over the whole move. If updateClearance leaves
            // either clearance nonzero, the dash stops.
            sweepBox[0] = bounds[0];
            sweepBox[1] = bounds[1];
            sweepBox[2] = bounds[2];
            sweepBox[3] = bounds[3];
            sweepBox[4] = bounds[4];
            sweepBox[5] = bounds[5];
            sweepBox[0] += ((dx < 0) ? dx : 0);
            sweepBox[3] += Math.abs(dx);
            sweepBox[1] += ((dy < 0) ? dy : 0);
            sweepBox[4] += Math.abs(dy);
            super.updateClearance(sweepBox);
            if(clearanceBelow != 0 || clearanceAbove != 0) {
              bStop = true;
            }
          }
        }
        if(bStop) {
          pendingState = 0;
          pendingDx = 0;
          pendingDy = 0;
          pendingDz = 0;
          // Each stopped dash counts toward the phase. When the count reaches phase_length, the
          // overlay is hidden, so the next idle pass pauses before activating again.
          if(++phase_counter == phase_length) {
            pelvicFlag = -1;
            phase_counter = 0;
          }
          bSkip = true;
        }
      }
      // This tests pendingState, so it also catches a rise that activate began this same pass. It
      // uses the current state to choose 3 when that state is 2, and 5 otherwise.
      if(pendingState == 2 || pendingState == 4) {
        if(bJumpZFine) {
          pendingState = 6;
          pendingDx = 0;
          pendingDy = 0;
          pendingDz = 0;
          shoulderFlag = -1;
          bSkip = true;
        } else {
          if(headroom >= 80) {
            pendingState = ((state == 2) ? (byte)3 : (byte)5);
            pendingDx = 0;
            pendingDy = 0;
            pendingDz = 0;
            bSkip = true;
          }
        }
      }
      // animTicks doubles as the phase timer. For example, type 19 with energy 1 reads length 50
      // from stateTable[3], so the phase ends at tick 50.
      if(state == 3 || state == 5) {
        int curFrame = animTicks;
        boolean bStop = curFrame == phase_length;
        if(bJumpZFine) {
          bStop = true;
        } else {
          if(state == 3) {
            // Stop once the hero is well inside the creature's bounds.
            if(GameData.hero.posX >= bounds[0] + 4
               && GameData.hero.posY >= bounds[1] + 4
               && GameData.hero.posX <= bounds[0] + bounds[3] - 4
               && GameData.hero.posY <= bounds[1] + bounds[4] - 4) {
              bStop = true;
            } else {
              bStop = false;
            }
          } else {
            // With phase_length 50, a dart spawns at ticks 5, 10, up to 40, which is eight darts.
            // The last ten ticks have none.
            if(curFrame != 0
               && curFrame % 5 == 0
               && curFrame <= phase_length - 10) {
              // Every fifth tick, spawn a type 53 actor with velocity (0, 0, -7).
              DataStream dartMsg = super.buildMessage((byte)53, 0, 0, -7, false);
              dartMsg.writeInt(0);
              dartMsg.writeInt(0);
              dartMsg.writeInt(-7);
              dartMsg.writeByte(0);
              // The stream is rewound after writing so createActor reads it from the start.
              dartMsg.position = 0;
              GameData.createActor(dartMsg, null, null);
            }
          }
        }
        if(bStop) {
          pendingState = 6;
          pendingDx = 0;
          pendingDy = 0;
          shoulderFlag = -1;
        } else {
          super.computePath(GameData.hero.posX,
                            GameData.hero.posY, GameData.hero.posZ, 9, 0, false);
          // A fresh move takes the path step directly. Otherwise the second computePath aims at
          // the gap between the new step and the current velocity, and that result is added, so
          // the velocity bends toward the hero gradually.
          if(pendingDx == 0
             && pendingDy == 0) {
            pendingDx = targetDx;
            pendingDy = targetDy;
            pendingDz = targetDz;
          } else {
            // Steer the current velocity toward the new path step.
            super.computePath(posX + targetDx - velX,
                              posY + targetDy - velY,
                              0, 2,
                              0, false);
            pendingDx += targetDx;
            pendingDy += targetDy;
          }
        }
        bSkip = true;
      }
      if(state == 6) {
        // At tick 2 the creature drops with dz -30. On landing (headroom 0) it shakes the screen
        // and returns to idle.
        if(animTicks == 2) {
          pendingDx = 0;
          pendingDy = 0;
          pendingDz = -30;
          bSkip = true;
        }
        if(headroom == 0) {
          GameData.shakeX = 8;
          GameData.shakeY = 0;
          pendingState = 0;
          pelvicFlag = -1;
          bSkip = true;
        }
      }
      if(state == 9) {
        findDest: {
          if(velZ == 0
             && headroom == 0) {
            if(animTicks < 30) {
              // Pick random spots around the creature until one lies inside
              // the map at the creature's own height.
              while(true) {
                int dx = GameData.randomInt(130) - 65;
                int dy = GameData.randomInt(130) - 65;
                // Pushing dx and dy away from zero keeps each at least 32 in size. For example, a
                // roll of 10 gives -55 and then -86; a roll of 70 gives 5 and then 37.
                if(dx < 0) {
                  dx -= 31;
                } else {
                  dx += 32;
                }
                if(dy < 0) {
                  dy -= 31;
                } else {
                  dy += 32;
                }
                int destX = posX + dx;
                int destY = posY + dy;
                if(destX >= template.halfWidth
                   && destY >= template.halfDepth
                   && destX < GameData.mapCols * 32 - template.halfWidth
                   && destY < GameData.mapRows * 32 - template.halfDepth) {
                  sweepBox[0] = bounds[0] + dx;
                  sweepBox[1] = bounds[1] + dy;
                  sweepBox[2] = bounds[2];
                  sweepBox[3] = bounds[3];
                  sweepBox[4] = bounds[4];
                  sweepBox[5] = bounds[5];
                  GameData.computeTileBounds(sweepBox);
                  // A spot counts only if its tile floor is at posZ. Otherwise the loop rolls
                  // again, with no limit on attempts.
                  if(GameData.minHeight == posZ) {
                    super.computePath(destX, destY, posZ, 96, 0, false);
                    // Dividing by 7 spreads the step over the hop, and dz 45 launches it upward.
                    pendingDx = targetDx / 7;
                    pendingDy = targetDy / 7;
                    pendingDz = 45;
                    break findDest;
                  }
                }
              }
            }
            // This is reached only on landing with animTicks at 30 or more, because a chosen spot
            // exits the labelled block first.
            pendingState = 0;
            pelvicFlag = -1;
          } else {
            // While airborne, pendingDz falls by 15 each pass: 45, 30, 15, 0, -15.
            pendingDz -= 15;
          }
        }
        bSkip = true;
      }
      if(state == 7 || state == 8) {
        // For example, type 20 with energy 3 gives state 7 with length 6. The phase ends at tick
        // 36, with shots at ticks 1, 7, 13, 19, 25 and 31: six shots.
        int fireInterval = (state == 7) ? 6 : 15;
        if(!bJumpZFine
           && animTicks != phase_length * fireInterval) {
          if((animTicks % fireInterval) == 1) {
            // Fire a type 53 actor at the hero.
            super.computePath(GameData.hero.posX,
                              GameData.hero.posY, GameData.hero.posZ, 7, 0, false);
            DataStream content = super.buildMessage((byte)53, targetDx, targetDy, 10, false);
            content.writeInt(targetDx);
            content.writeInt(targetDy);
            content.writeInt(targetDz);
            content.writeByte((state == 8) ? 1 : 0);
            content.position = 0;
            GameData.createActor(content, null, null);
          }
        } else {
          pendingState = 0;
          bSkip = true;
        }
      }
      if(state == 13) {
        // Once back at the start point, spawn phase_length pairs of type 12
        // and type 48 actors around it.
        if(posX == startX
           && posY == startY
           && posZ == startZ) {
          // For index 0 to 3, the type 12 actors are placed at (startX-64 or startX+64, startY or
          // startY+64), and a type 48 actor is created at each of the same points.
          pendingState = 14;
          DataStream dataStream = new DataStream(8);
          dataStream.position = 5;
          dataStream.writeInt(startZ);
          dataStream.writeByte(0);
          for(byte index = 0; index < phase_length; ++index) {
            dataStream.buffer[0] = (byte)12;
            dataStream.position = 1;
            dataStream.writeInt(startX - 32 + ((index & 1) << 1) * 32);
            dataStream.writeInt(startY + 32 + (index & 2) * 32);
            dataStream.position = 0;
            Actor fireball = GameData.createActor(dataStream, null, null);
            fireball.setPosition(startX - 64 + ((index & 1) << 2)
                                 * 32, startY + (index & 2) * 32, startZ);
            fireball.flags |= 0x80;
            fireball.setState((byte)1);
            dataStream.buffer[0] = (byte)48;
            dataStream.position = 1;
            dataStream.writeInt(startX - 64 + ((index & 1) << 2)
                                * 32);
            dataStream.writeInt(startY + (index & 2) * 32);
            dataStream.position = 0;
            GameData.createActor(dataStream, null, null);
          }
        }
        // This runs every pass in state 13, so the creature keeps homing to its start point.
        super.computePath(startX, startY, startZ, 8, 0, false);
        pendingDir = facingDir;
        pendingDx = targetDx;
        pendingDy = targetDy;
        pendingDz = targetDz;
        bSkip = true;
      }
      if(state == 14) {
        // Wait until no actor of type 12 is left.
        int count = 0;
        Actor fireball;
        Enumeration actorIter = GameData.actors.elements();
        while(actorIter.hasMoreElements()) {
          if((fireball = (Actor)actorIter.nextElement())
              .template.type == 12) {
            count = 1;
          }
        }
        if(count == 0) {
          pendingState = 0;
          pelvicFlag = 0;
          // The null actor bypasses the overlay and headroom check in onInteract, so this costs
          // one energy whenever the hero's energy is nonzero.
          onInteract(null, (byte)3);
        }
      }
    }
    // This sits outside the 0x2000000 and energy block, so state 12 still runs after energy
    // reaches 0.
    if(state == 12) {
      GameData.setCamera(posX, posY, posZ);
      GameData.rawX -= GameData.viewX;
      GameData.rawY -= GameData.viewY;
      // Once it has left the top of the screen, finish the fight.
      if(GameData.rawY < -32) {
        super.applyBuff();
        GameData.hero.unfreeze();
        if(template.type == 21) {
          GameData.startEnding();
        }
      }
    }
    return bSkip;
  }

  public final void update() {
    super.update();
    // Flag 0x10000 ends a dash the same way think's stop does, including the phase count.
    if((flags & 0x10000) != 0
       && state == 1) {
      setState((byte)0);
      super.moveTowards(0, 0, 0);
      if(++phase_counter == phase_length) {
        pelvicFlag = -1;
        phase_counter = 0;
      }
    }
    if(pelvicFlag != -1) {
      ++pelvicFlag;
      // The overlay frame wraps at the animation's frameCount. For example, with frameCount 4 the
      // frames run 0, 1, 2, 3, 0.
      if(pelvicFlag == template.animations[10].frameCount) {
        pelvicFlag = 0;
      }
    }
    if(shoulderFlag != -1) {
      ++shoulderFlag;
      if(shoulderFlag == template.animations[11].frameCount) {
        shoulderFlag = 0;
      }
    }
    // Setting 0x1000000 means the intro box opens only once. Type 19 opens box 290, type 20 opens
    // 291 and type 21 opens 292.
    if((flags & 0x1000006) == 0
       && GameData.hero.state == 0) {
      GameData.openTextBox(template.type - 19 + 290, null);
      flags |= 0x1000000;
    }
  }

  public final void onInteract(Actor this_actor, byte upcall) {
    if(upcall == 3) {
      if(GameData.hero.energy != 0) {
        // A hit counts only while the overlay is hidden and the creature is on the floor, or when
        // the call comes with a null actor.
        if((pelvicFlag == -1
            && headroom == 0)
           || this_actor == null) {
          --energy;
          if(this_actor == GameData.hero) {
            GameData.hero.recoil();
          }
          if(this_actor != null) {
            super.spawnDebris(1);
          }
          if(energy == 0) {
            GameData.openTextBox(template.type - 19 + 293, null);
          }
          // State and counters are reset directly rather than through setState, and the overlay is
          // shown again.
          state = 0;
          animTicks = 0;
          frame = 0;
          super.moveTowards(0, 0, 0);
          pelvicFlag = 0;
        }
      }
    }
    if(upcall == 1
       && this_actor == GameData.hero) {
      // A hero touch during a dash halts it without adding to phase_counter, unlike the stop paths
      // in think and update.
      if(state == 1) {
        setState((byte)0);
        super.moveTowards(0, 0, 0);
        pelvicFlag = -1;
      }
    }
  }

  public final void draw(SpriteSheet gfx) {
    GameData.setCamera(posX, posY, posZ);
    GameData.rawX -= GameData.viewX;
    GameData.rawY -= GameData.viewY;
    // Layer order is shoulder overlay, then body, then pelvic overlay. The frameCount checks keep
    // each index inside frameData.
    if(shoulderFlag != -1
       && shoulderFlag < template.animations[11].frameCount) {
      gfx.drawFrame(GameData.getSprite(template.animations[11].spriteId),
                    GameData.rawX, GameData.rawY,
                    template.animations[11].frameData[shoulderFlag],
                    0);
    }
    super.draw(gfx);
    if(pelvicFlag != -1
       && pelvicFlag < template.animations[10].frameCount) {
      gfx.drawFrame(GameData.getSprite(template.animations[10].spriteId)
          , GameData.rawX, GameData.rawY,
                    template.animations[10].frameData[pelvicFlag],
                    0);
    }
  }

  public final void onMessage(int msgValue) {
    // Values 290 to 292 match the intro box ids opened in update.
    if(msgValue >= 290 && msgValue <= 292) {
      flags |= 0x2000000;
      pelvicFlag = 0;
    }
    // Values 293 to 295 match the defeat box ids. The creature then rises with z 20 in state 12
    // until think sees it leave the screen.
    if(msgValue >= 293 && msgValue <= 295) {
      GameData.hero.freeze();
      setState((byte)12);
      super.moveTowards(0, 0, 20);
    }
  }
}
