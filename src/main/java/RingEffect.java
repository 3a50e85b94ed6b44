// Draws eight copies of the current animation at offsets taken from
// ringOffsets; each copy's frame index also comes from that table, and values
// of 5 or more hide the copy.
public final class RingEffect extends Actor {
  public static byte[] ringOffsets;

  public RingEffect(byte anim_index) {
    super(anim_index);
  }

  public final void draw(SpriteSheet gfx) {
    byte frameValue;
    GameData.setCamera(posX, posY, posZ);
    GameData.rawX -= GameData.viewX;
    GameData.rawY -= GameData.viewY;
    for(int i = 0; i < 8; ++i) {
      // The first 16 bytes are eight x,y pairs, followed by five frame values per copy. animTicks
      // must stay within 0..4. Copy 7 at tick 4 reads index 16+35+4=55.
      if((frameValue = ringOffsets[16 + i * 5 + animTicks]) < 5) {
        gfx.drawFrame(GameData.getSprite(template.animations[state].spriteId),
                      GameData.rawX + ringOffsets[i * 2],
                      GameData.rawY + ringOffsets[i * 2 + 1],
                      template.animations[state].frameData[frameValue],
                      0);
      }
    }
  }
}
