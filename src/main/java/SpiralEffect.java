// Draws fourteen copies of the current frame at offsets taken from
// spiralOffsets, shifting through the table as animTicks advances.
public final class SpiralEffect extends Actor {
  public static byte[] spiralOffsets;

  public SpiralEffect(byte anim_index) {
    super(anim_index);
  }

  public final void draw(SpriteSheet gfx) {
    GameData.setCamera(posX, posY, posZ);
    GameData.rawX -= GameData.viewX;
    GameData.rawY -= GameData.viewY;
    for(int i = 0; i < 14; ++i) {
      // Two bytes per step, with copies four steps apart. For example, i=13 at animTicks 3 reads
      // bytes 110 and 111. The offsets are subtracted.
      int dex = (i * 4 + animTicks) * 2;
      gfx.drawFrame(GameData.getSprite(template.animations[state].spriteId),
                    GameData.rawX - spiralOffsets[dex],
                    GameData.rawY - spiralOffsets[dex + 1],
                    template.animations[state].frameData[frame],
                    0);
    }
  }
}
