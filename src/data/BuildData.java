/*
 * BuildData: the readable source of all game data. It writes the resource pack
 * "p" that GameData.loadChunk reads from the classpath root (an ignored s32,
 * 321 s32 big-endian chunk offsets, then chunks 0..319 back to back), building
 * every chunk field by field.
 *
 *   java src/data/BuildData.java <outDir>      (JDK 17, no dependencies)
 *
 * The Maven build runs `java src/data/BuildData.java target/classes` in the
 * generate-resources phase, so "p" lands in the jar. When this data changes,
 * wipe the RMS store "c": saved maps hold actor state in spawn-list order.
 *
 * Units: x/y 32 per tile, z 40 per level. All multi-byte values are big-endian
 * (DataStream ints are 16-bit); strings are u16 length + modified UTF-8.
 */
import java.awt.Color;
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.function.IntBinaryOperator;
import java.util.zip.*;

/**
 * Each builder fills its own index range, and main writes all 320 slots.
 */
public class BuildData {
  static final byte[][] chunk = new byte[320][];

  public static void main(String[] args) throws IOException {
    sprites();              //   0..47
    templates();            //  48..106
    maps();                 // 107..182
    strings();              // 183
    music();                // 184..202
    textBoxes();            // 203..307
    tables();               // 308..313
    heroTable();            // 314..319
    // The leading s32 is 0; only the offsets after it are read.
    W pack = new W().i(0);  // s32, ignored by the loader
    int off = 0;
    // Writes 321 offsets for 320 chunks. Offset i is the total length of chunks 0..i-1, counted
    // from the first chunk byte, and the extra last entry is the total size, so chunk i's length
    // is offset i+1 minus offset i. For example, chunks of 10 and 4 bytes give offsets 0, 10, 14.
    // Every slot must be filled by now, since a null slot throws here.
    for (int i = 0; i <= 320; i++) { pack.i(off); if (i < 320) off += chunk[i].length; }
    for (byte[] c : chunk) pack.add(c);
    // Without an argument, the pack is written to the working directory.
    Path out = Paths.get(args.length > 0 ? args[0] : ".");
    Files.createDirectories(out);
    Files.write(out.resolve("p"), pack.toByteArray());
    System.out.println("wrote " + out.resolve("p") + " (" + pack.size() + " bytes)");
  }

  /** Big-endian byte writer: b = s8, s = s16, i = s32. */
  static final class W extends ByteArrayOutputStream {
    /**
     * write(int) keeps the low 8 bits, so -1 becomes 0xFF and values above 255 wrap.
     */
    W b(int... v) { for (int x : v) write(x); return this; }
    /**
     * The high byte comes first, and only the low 16 bits of x are kept.
     */
    W s(int... v) { for (int x : v) { write(x >> 8); write(x); } return this; }
    W i(int... v) { for (int x : v) { s(x >> 16); s(x); } return this; }
    W add(byte[] d) { write(d, 0, d.length); return this; }
    W utf(String t) {
      // writeUTF prefixes the u16 length and fails past 65535 encoded bytes.
      try { DataOutputStream o = new DataOutputStream(this); o.writeUTF(t); o.flush(); }
      catch (IOException e) { throw new UncheckedIOException(e); }
      return this;
    }
  }

  // ===================================================================== sprites
  // PNG: signature, IHDR, PLTE, IDAT, IEND (8-bit indexed), then the layout trailer.

  static byte[] png(int w, int h, int[] pal, IntBinaryOperator px) {
    W raw = new W();
    // Each scanline starts with filter byte 0 (none), then one palette index per pixel. px must
    // return an index below pal.length.
    for (int y = 0; y < h; y++) { raw.b(0); for (int x = 0; x < w; x++) raw.b(px.applyAsInt(x, y)); }
    // Deflater's default zlib wrapper is the stream format IDAT holds.
    Deflater d = new Deflater(9); d.setInput(raw.toByteArray()); d.finish();
    // deflate reports how many bytes it filled (0..4096), and only those are appended until
    // finished.
    W z = new W(); byte[] buf = new byte[4096];
    while (!d.finished()) z.write(buf, 0, d.deflate(buf));
    W plte = new W(); for (int c : pal) plte.b(c >> 16, c >> 8, c);
    W f = new W().b(0x89, 'P', 'N', 'G', 13, 10, 26, 10);
    // IHDR holds s32 width and height, then bit depth 8, colour type 3 (palette), and compression,
    // filter and interlace methods 0.
    pngChunk(f, "IHDR", new W().i(w, h).b(8, 3, 0, 0, 0).toByteArray()); // 8-bit, indexed
    pngChunk(f, "PLTE", plte.toByteArray());
    pngChunk(f, "IDAT", z.toByteArray());
    pngChunk(f, "IEND", new byte[0]);  // the only empty chunk
    return f.toByteArray();
  }

  static void pngChunk(W f, String type, byte[] data) {
    // The PNG CRC covers the type and the data, not the length.
    CRC32 crc = new CRC32(); crc.update(type.getBytes()); crc.update(data);
    // getValue holds the unsigned 32-bit CRC in a long; the int cast keeps the same bits for i().
    f.i(data.length).add(type.getBytes()).add(data).i((int) crc.getValue());
  }

  /** Mode 0: one plain colour, drawn whole. */
  static byte[] plain(int w, int h, int rgb) { return png(w, h, new int[]{rgb}, (x, y) -> 0); }

  /** Mode 1: a grid of tw x th tiles; frame f is tile f in row-major order. */
  static byte[] grid(int w, int h, int tw, int th, int[] pal, IntBinaryOperator px) {
    // The layout trailer follows IEND: mode 1, then tile width and height as single bytes.
    return new W().add(png(w, h, pal, px)).b(1, tw, th).toByteArray();
  }

  /** Mode 2: n frames of fw x fh side by side, each anchored at its bottom centre. */
  static byte[] actorSheet(int fw, int fh, int n, int[] pal, IntBinaryOperator px) {
    W s = new W().add(png(fw * n, fh, pal, px)).b(2).s(n);
    // For example, frame 9 of a 30-wide sheet sits at x = 270, written as 14, 1. w, h and the
    // anchor are single bytes, so frames must be under 256 px.
    for (int f = 0; f < n; f++)                                          // x, y are LE16
      s.b(f * fw & 255, f * fw >> 8, 0, 0).b(fw, fh, fw / 2, fh - 1);  // w, h, ax, ay
    return s.toByteArray();
  }

  static byte[] actor(int w, int h, int rgb) { return actorSheet(w, h, 1, new int[]{rgb}, (x, y) -> 0); }

  /**
   * HSBtoRGB returns opaque ARGB; the mask drops alpha so the value fits a 3-byte PLTE entry.
   */
  static int hue(float h, float s, float b) { return Color.HSBtoRGB(h, s, b) & 0xFFFFFF; }

  static int mix(int a, int b, float t) {  // blend colour a towards b by t (0..1)
    int r = 0;
    // Blends blue, green and red in turn, and the cast truncates. For example, mix(0x808080,
    // 0xFFFFFF, 0.3f) gives 128 * 0.7 + 255 * 0.3 = 166.1 per channel, so 0xA6A6A6.
    for (int sh = 0; sh <= 16; sh += 8) r |= (int) ((a >> sh & 255) * (1 - t) + (b >> sh & 255) * t) << sh;
    return r;
  }

  /** Icons with a black border; tile f of a w-wide sheet uses palette entry f + 1. */
  static IntBinaryOperator icons(int w, int t) {
    // A pixel on the 1-px rim of its t x t tile gets index 0, which iconPalette leaves black.
    // Inside the rim, the index is 1 + the tile number in row-major order. For example, with w 64
    // and t 8, pixel (20, 10) is in tile 2 + 1 * 8 = 10, so its index is 11.
    return (x, y) -> x % t == 0 || y % t == 0 || x % t == t - 1 || y % t == t - 1 ? 0
        : 1 + x / t + y / t * (w / t);
  }

  static int[] iconPalette(int n, int... fixed) {  // fixed = pairs (frame, rgb)
    int[] p = new int[n + 1];
    // Hue steps of 0.13 keep neighbouring frames apart in colour.
    for (int f = 0; f < n; f++) p[f + 1] = hue(f * 0.13f % 1f, 0.7f, 0.95f);
    // fixed must come in whole pairs with frame < n, or the array access fails.
    for (int k = 0; k < fixed.length; k += 2) p[fixed[k] + 1] = fixed[k + 1];
    return p;
  }

  // Actor sheets: template FrameHeader byte b draws sprite 12 + b.
  static final int B_HERO = 0, B_ENEMY = 1, B_ITEM = 2, B_NPC = 4, B_BOSS = 5, B_PORTAL = 6,
      B_SHOT = 7, B_BLOCK = 8, B_COUNTER = 9, B_GUARD = 10, B_STATE = 11, B_FX = 12, B_SEEK = 13,
      B_SLIME = 14, B_SPATROL = 15, B_SPAWNER = 16, B_TPATROL = 17, B_SHIELD = 18, B_AURA = 19;

  static void sprites() {
    chunk[0] = plain(176, 64, 0x30407A);  // title art (bottom-centred at barY)
    chunk[1] = plain(8, 8, 0x808080);     // not drawn
    chunk[2] = plain(64, 32, 0x2050C0);   // logo 1 (on white)
    chunk[3] = plain(64, 32, 0xC05020);   // logo 2 (on black)
    chunk[4] = plain(96, 20, 0x405890);   // menu / story header
    chunk[5] = plain(96, 24, 0x906030);   // score panel header (same height as 6)
    chunk[6] = plain(96, 24, 0x306090);   // high-score header
    chunk[7] = plain(8, 8, 0x808080);     // not drawn
    chunk[8] = plain(128, 40, 0xE0C040);  // logo on the title map, world (64,32)
    chunk[9] = plain(8, 8, 0x808080);     // not drawn
    // 10 HUD, 8x8 tiles, 32 frames: 0 left cap, 1 bottom cap (bar colour), 2 heart, 3 empty pip,
    // 4 full pip, 5..12 bars 1..8, 13..15 ammo, 16 NPC need, 17 deaths, 18 boss, 21 NPC marker
    int[] hud = iconPalette(32, 0, 0x037203, 1, 0x037203, 2, 0xE02020, 3, 0x404040, 4, 0xFF4040, 21, 0xFFFF40);
    IntBinaryOperator framed = icons(64, 8);
    // Frames 0 and 1 (the top row, x < 16) are filled with palette entries 1 and 2 and get no
    // black rim; both entries hold the bar colour.
    chunk[10] = grid(64, 32, 8, 8, hud, (x, y) -> x / 8 + y / 8 * 8 < 2 ? 1 + x / 8 : framed.applyAsInt(x, y));
    // A 64 x 32 sheet of 16 px tiles holds 8 frames, matching iconPalette(8). The 128 x 48 sheet
    // below holds 24.
    chunk[11] = grid(64, 32, 16, 16, iconPalette(8, 0, 0x3070FF, 1, 0x30C050, 2, 0xA040E0, 3, 0xF0F0F0),
        icons(64, 16));  // text box faces: 0 hero, 1 NPC, 2 boss, 3 elder
    chunk[15] = grid(128, 48, 16, 16, iconPalette(24), icons(128, 16)); // score row 7 + rank badges

    // 12 hero: 4 frames of 16x24, one per facing (N, E, S, W) with a dark band on that side
    chunk[12] = actorSheet(16, 24, 4, new int[]{0x3070FF, 0x102060}, (x, y) -> {
      int d = x / 16, lx = x % 16;
      // Index 1 is the dark band: the top 5 rows for N, the right 4 columns for E, the bottom 5
      // rows for S and the left 4 columns for W.
      return d == 0 && y < 5 || d == 1 && lx > 11 || d == 2 && y > 18 || d == 3 && lx < 4 ? 1 : 0;
    });
    chunk[13] = actor(16, 16, 0xE03030);  // PatrolCreature (5-9)
    chunk[14] = actor(12, 12, 0xFFD020);  // items (22-37)
    chunk[16] = actor(16, 24, 0x30C050);  // NPCs (38-42, 58)
    chunk[17] = actor(32, 32, 0xA040E0);  // bosses (19-21)
    // x / 30 is the frame number, so frame 0 uses entry 0 (off) and frame 1 uses entry 1 (on).
    chunk[18] = actorSheet(30, 10, 2, new int[]{0x207080, 0x40F0FF}, (x, y) -> x / 30); // portal off / on
    chunk[19] = actor(8, 8, 0xFF9020);    // projectiles (49-53)
    chunk[20] = actor(24, 40, 0x8A6A40);  // pillar / blocks (1-4, 43-45)
    chunk[21] = actor(10, 10, 0x90FF90);  // ammo pick-ups (54-56)
    chunk[22] = actor(16, 20, 0xFF6040);  // Guardian (10)
    chunk[23] = actor(16, 16, 0xFF70B0);  // StateCreature (11)
    chunk[24] = actor(8, 8, 0xFFFFFF);    // effects: spiral, ring, debris
    chunk[25] = actor(12, 12, 0x7020A0);  // Seeker (12)
    chunk[26] = actor(20, 10, 0x80E020);  // Slime (13-15)
    chunk[27] = actor(16, 16, 0xC02060);  // SeekingPatrol (16)
    chunk[28] = actor(16, 16, 0xE020E0);  // EnemySpawner (17)
    chunk[29] = actor(16, 16, 0xFF4000);  // TriggeredPatrol (18)
    chunk[30] = actor(40, 8, 0xFFFF60);   // boss overlay 10 (invulnerable)
    chunk[31] = actor(36, 6, 0x202020);   // boss overlay 11 (under a jump)
    chunk[32] = actor(8, 8, 0x808080);    // spare
    chunk[33] = actor(8, 8, 0x808080);    // spare

    // 34..46 floor sheets, 32x32 tiles: 0/1 floor checker, 2 step top, 3 high ground,
    // 4 ladder, 5 door, 6 locked door, 7 portal pad. Map m uses sheet 34 + config[122+m].
    int[] base = {0x808080, 0x8A7560, 0x6A7A9A, 0x9A6A6A, 0x404A60};
    for (int s = 0; s < 13; s++) {
      int c = s < base.length ? base[s] : hue(s * 0.07f, 0.2f, 0.5f);
      // The order matters: frames 0..3 go through the default branch below, which returns the
      // frame number as the palette index. So entries 0..3 must be the checker pair, step top and
      // high ground colours; entry 9 is the door rim.
      int[] pal = {c, mix(c, 0, 0.12f), mix(c, 0xFFFFFF, 0.3f), mix(c, 0xFFFFFF, 0.55f), 0x6A4A20, 0xC09040,
          0x402818, 0x802020, 0x40F0FF, 0x101010};
      chunk[34 + s] = grid(128, 64, 32, 32, pal, (x, y) -> {
        int f = x / 32 + y / 32 * 4, lx = x % 32, ly = y % 32;
        // The rim covers the left, right and top; the bottom 3 rows stay open.
        boolean edge = lx < 3 || lx > 28 || ly < 3;
        switch (f) {
          // Rungs are rows 0 and 1 of every 8, giving 4 per tile.
          case 4: return ly % 8 < 2 ? 5 : 4;  // ladder rungs
          case 5: return edge ? 9 : 6;        // door
          case 6: return edge ? 9 : 7;        // locked door
          case 7: return lx > 4 && lx < 27 && ly > 10 && ly < 22 ? 8 : 0; // pad
          default: return f;
        }
      });
    }
    chunk[47] = new W().add(plain(8, 8, 0)).b(2).s(0).toByteArray(); // overlay: mode 2, 0 frames
  }

  // =================================================================== templates
  // FrameHeader: s8 sprite b (drawn from sheet 12+b), s16 state flags, s8 n, n frames.
  // A frame is 1 cell (or 4 cells by facing when flags&1) + 6 box bytes when flags&4.
  // State flags: 1 facing cells, 2 loop, 4 frame hit box, 8 contact damage, 0x20 keep
  // velocity, 0x80 no auto-advance, 0x100 no gravity, 0x200 removed when done.

  static byte[] fh(int b, int flags, int n, int... frameBytes) {
    W w = new W().b(b).s(flags).b(n);
    // frameBytes is copied whole into each of the n frames, so its length must match flags: 1
    // cell, or 4 cells (one per facing) when flags & 1, plus 6 box bytes when flags & 4. The
    // strike state has flags 5 and 10 bytes. n is written as one byte.
    for (int f = 0; f < n; f++) w.b(frameBytes);  // same frame n times
    return w.toByteArray();
  }
  static byte[] one(int b) { return fh(b, 0, 1, 0); }                  // one still frame
  static byte[] fin(int b, int n, int fl) { return fh(b, fl, n, 0); }  // n frames, then hold
  static byte[] loop(int b, int n, int fl) { return fh(b, fl | 2, n, 0); }
  /**
   * The cell byte per facing (0..3) picks hero frames N, E, S, W, and fl | 1 turns on facing
   * cells.
   */
  static byte[] hero(int fl, int n) { return fh(B_HERO, fl | 1, n, 0, 1, 2, 3); } // cell = facing

  /** Template fields, with the defaults used by most actors. */
  static final class T {
    final int id, ver;
    int pal, hw = 8, hd = 8, h = 24, shadow = 6, energy = 1, dmg = 1, hurt, flash = 6, kxy = 6, kz = 8, p1, p2;
    byte[] init = {};
    final List<byte[]> st = new ArrayList<>();
    T(int id, int ver) { this.id = id; this.ver = ver; }
    T size(int hw, int hd, int h, int shadow) {
      this.hw = hw; this.hd = hd; this.h = h; this.shadow = shadow; return this;
    }
    T hp(int energy, int dmg) { this.energy = energy; this.dmg = dmg; return this; }
    T hurt(int state, int flash, int kxy, int kz) {
      hurt = state; this.flash = flash; this.kxy = kxy; this.kz = kz; return this;
    }
    T buff(int slot, int amount) { p1 = slot; p2 = amount; return this; }
    T init(int... b) { init = new W().b(b).toByteArray(); return this; }
    T st(byte[]... s) { st.addAll(Arrays.asList(s)); return this; }
    void put() {
      // Field order is the template layout: an s16 from ver, then 14 single bytes, so each value
      // must fit a byte.
      W w = new W().s(ver).b(id, pal, hw, hd, h, shadow, energy, dmg, hurt, flash, kxy, kz, p1, p2);
      // The init length and the state count are one byte each. The hero's init is 29 * 2 + 25 + 2
      // = 85 bytes.
      w.b(init.length).add(init).b(st.size());
      for (byte[] s : st) w.add(s);
      // Ids 0..58 fill chunks 48..106, and a repeated id overwrites the earlier template.
      chunk[48 + id] = w.toByteArray();
    }
  }

  static void templates() {
    // Actor flags (initialFlags): 1 solid, 2 hidden, 4 inactive, 8 static, 0x20 1 saved state byte,
    // 0x40 no bobbing, 0x80 transient (spawned at run time), 0x100 stays visible when
    // collected, 0x2000 hero's team.

    // 0 hero. Saved state (85 bytes): 29 s16 levels, 25 unlocked flags, s16 tick.
    W hs = new W();
    int[] lv = new int[29];
    // 0x0505 is max 5 in the high byte and hp 5 in the low byte.
    lv[0] = 0x0505; lv[1] = 5; lv[2] = 5;  // packed HP (max<<8 | hp), HP, max HP
    lv[7] = 1;                             // portals enabled (lv[6] = 0: door/portal level)
    lv[13] = 5; lv[14] = 3; lv[15] = 3;    // stones in ammo slots 13..15 (kinds 49..51),
    lv[19] = 1; lv[20] = 1; lv[21] = 1;    // all three enabled
    for (int v : lv) hs.s(v);
    // One flag per hero state; 25 matches the 25 states given to hero.st below.
    for (int k = 0; k < 25; k++) hs.b(1);  // every state may be entered from the table
    hs.s(0);                               // tick
    T hero = new T(0, 0x2000).size(8, 6, 30, 6).hurt(0, 10, 6, 8);
    hero.init = hs.toByteArray();
    byte[] attack = fh(B_HERO, 0x5, 3, 0, 1, 2, 3, 12, 0, 0, 8, 8, 24); // box 12 px ahead, 16x16x24
    hero.st(
        hero(0, 1),      //  0 idle
        hero(2, 2),      //  1 walk
        hero(0, 1),      //  2 in the air
        attack,          //  3 strike
        hero(0x182, 2),  //  4 climb: no auto-advance, no gravity (steps via cond 11/12)
        hero(0, 1),      //  5 bounce after a strike (unused by the table)
        hero(0, 1),      //  6 -
        hero(0, 1),      //  7 take-off (one tick, plays sound 200)
        hero(0, 1),      //  8 -
        hero(0, 1),      //  9 talking (frozen)
        hero(0, 1),      // 10 hover
        hero(0, 1),      // 11 -
        hero(0, 20),     // 12 armed for 2 s: * throws a stone (entered via condition 17)
        hero(0, 1),      // 13..16 armed, unused
        hero(0, 1), hero(0, 1), hero(0, 1),
        hero(0, 1),      // 17 armed and frozen
        hero(0, 1),      // 18, 19 -
        hero(0, 1),
        hero(0, 4),      // 20 dying
        hero(0, 4),      // 21 arriving
        hero(0, 1),      // 22 -
        hero(0, 4),      // 23 cut-scene teleport
        hero(0, 5));     // 24 entering a portal (travel when done)
    hero.put();

    // 0x09 = solid | static.
    new T(1, 0x09).size(12, 12, 40, 0).hp(0, 0).st(one(B_BLOCK)).put(); // pillar: solid, static
    // 0x08 is static but not solid.
    for (int k : new int[]{2, 3, 4, 43}) new T(k, 0x08).hp(0, 0).st(one(B_BLOCK)).put();

    // enemies: contact damage (flag 8) in every state
    // PatrolCreature: patrol, wind-up, charge, hurt; 5 hits hard; 0x400: 1 in 4 drops item 25 or 26
    for (int k = 5; k <= 9; k++)
      new T(k, 0x400).hp(1, k == 5 ? 5 : 1).hurt(3, 6, 6, 8)
          .st(loop(B_ENEMY, 2, 8), fin(B_ENEMY, 3, 8), loop(B_ENEMY, 2, 8), fin(B_ENEMY, 3, 8)).put();
    // Guardian: patrol, aim (fires kind 52 on its last frame), hurt
    new T(10, 0).hurt(2, 6, 6, 8).st(loop(B_GUARD, 2, 8), fin(B_GUARD, 4, 8), fin(B_GUARD, 3, 8)).put();
    // StateCreature: 7 states driven by its built-in table; 3 and 6 finite
    new T(11, 0).st(loop(B_STATE, 2, 8), loop(B_STATE, 2, 8), loop(B_STATE, 2, 8), fin(B_STATE, 3, 8),
        loop(B_STATE, 2, 8), loop(B_STATE, 2, 8), fin(B_STATE, 3, 8)).put();
    // Seeker: chase, stunned. No contact damage: it hurts by sitting on the hero.
    new T(12, 0).size(6, 6, 12, 4).hurt(1, 6, 6, 8).st(loop(B_SEEK, 2, 0), fin(B_SEEK, 4, 0)).put();
    // Flag 0x04 (inactive) is the asleep start.
    for (int k = 13; k <= 15; k++)  // Slime: asleep (inactive) / awake, 16 frames each
      new T(k, 0x04).size(10, 5, 10, 0).hurt(1, 6, 6, 8).st(fin(B_SLIME, 16, 8), fin(B_SLIME, 16, 8)).put();
    new T(16, 0).st(loop(B_SPATROL, 2, 8), loop(B_SPATROL, 2, 8)).put();  // SeekingPatrol
    // EnemySpawner: cannot be hurt or pushed; state 1 (wander) keeps its velocity, 4 frames
    new T(17, 0).hp(0, 1).hurt(0, 0, 0, 0)
        .st(fin(B_SPAWNER, 5, 8), fin(B_SPAWNER, 4, 0x28), fin(B_SPAWNER, 3, 8)).put();
    new T(18, 0).st(fh(B_TPATROL, 8, 1, 0), fin(B_TPATROL, 2, 8)).put();  // TriggeredPatrol: wait, charge

    // 19..21 bosses (ScriptedCreature): persistent (1 state byte, 02 = present), no bobbing.
    // Energy 6, 8, 10: the highest energy with a phase in the boss's ScriptedCreature.stateTable row, so every
    // phase runs as the energy falls. buff(slot, amount) is granted when the boss flies off (BobbingActor.applyBuff):
    // 19 raises max HP, 20 raises the door level (slot 6) so the Keep door opens.
    int[][] bossBuff = {{2, 1}, {6, 1}, {0, 0}};
    for (int t = 0; t < 3; t++) {
      int B = B_BOSS;
      // Flags 0x60 = one saved state byte | no bobbing, and init(2) is that byte. The third boss
      // gets buff(0, 0), which adds nothing. State flags 0x108 = contact damage + no gravity, 0x28
      // = contact damage + keep velocity.
      new T(19 + t, 0x60).size(12, 12, 32, 10).hp(6 + 2 * t, 1).buff(bossBuff[t][0], bossBuff[t][1]).init(2).st(
          fin(B, 10, 8),        //  0 idle (finite); hittable while overlay 10 is off
          fin(B, 1, 0x28),      //  1 dash
          fin(B, 1, 0x108),     //  2 rise
          fin(B, 1, 0x108),     //  3 hover after the hero
          fin(B, 1, 0x108),     //  4 rise
          fin(B, 1, 0x108),     //  5 hover, dropping darts
          fin(B, 1, 0x108),     //  6 drop
          loop(B, 2, 8),        //  7 shoot fast
          loop(B, 2, 8),        //  8 shoot homing
          fin(B, 1, 8),         //  9 hop
          fin(B_SHIELD, 2, 0),  // 10 overlay above (cells only)
          fin(B_AURA, 2, 0),    // 11 overlay beneath
          fin(B, 4, 0x120),     // 12 fly away (finite: the ending waits for it)
          fin(B, 1, 0x28),      // 13 return to start, summon
          fin(B, 1, 8)).put();  // 14 wait for the summons
    }

    // 22..37 items (BobbingActor): touched by the hero -> level[slot] += amount, then hidden.
    for (int k = 22; k <= 37; k++) {
      boolean drop = k >= 25 && k <= 28;  // run-time drops: transient, no saved state
      // 23 is health (slot 1) and 31 stones (slot 13); the first pick-up of a group teaches its skill
      int slot = k == 22 ? 8 : k == 23 ? 1 : k == 24 ? 9 : k <= 26 ? 8 : k <= 28 ? 0 : k == 29 ? 10
          : k == 31 ? 13 : k <= 32 ? 11 : 12;
      T it = new T(k, drop ? 0x80 : 0x20).size(6, 6, 12, 4).st(one(B_ITEM))
          .buff(slot, k == 27 || k == 28 ? 0 : k == 31 ? 3 : 1);  // 27/28 start the HP roulette
      if (!drop) it.init(2);  // saved byte: 2 = present
      it.put();
    }
    // 38..42 PathMover NPCs: solid, static, stay visible after their buff; saved cursor byte
    for (int k = 38; k <= 42; k++)
      new T(k, 0x149).hp(0, 0).init(0)  // states: idle, open (finite), talk, close (finite)
          .st(loop(B_NPC, 1, 0), fin(B_NPC, 2, 0), loop(B_NPC, 1, 0), fin(B_NPC, 2, 0)).put();
    // 0x49 = no bobbing | static | solid.
    for (int k = 44; k <= 45; k++)  // blocks only kind 51 can break
      new T(k, 0x49).size(16, 16, 40, 0).hp(0, 0).st(one(B_BLOCK)).put();
    // 46 Portal: inactive + static pad; state 1 (active, looping) shows the lit frame
    new T(46, 0x0C).size(15, 15, 8, 0).hp(0, 0).st(one(B_PORTAL), fh(B_PORTAL, 2, 1, 1)).put();
    // 47 spiral, 48 ring: drawn from tables 309/310, removed when done
    new T(47, 0x8C).hp(0, 0).st(fin(B_FX, 4, 0x200)).put();
    // 0x8C = transient | inactive | static, and state flag 0x200 removes the effect after its last
    // frame.
    new T(48, 0x8C).hp(0, 0).st(fin(B_FX, 5, 0x200)).put();
    // 49..51 hero's stones (slots 13..15), 52 Guardian shot, 53 boss dart: fly, then vanish
    for (int k = 49; k <= 53; k++)
      new T(k, k <= 51 ? 0x2080 : 0x80).size(4, 4, 8, 3).hp(0, 1)
          .st(fh(B_SHOT, 0x108, 1, 0), fin(B_FX, 3, 0x200)).put();
    for (int k = 54; k <= 56; k++)  // ammo pick-ups (CounterTrigger), transient
      new T(k, 0x80).size(5, 5, 10, 4).hp(0, 0).st(one(B_COUNTER)).put();
    new T(57, 0x84).size(2, 2, 2, 0).hp(0, 0).st(fin(B_FX, 3, 0x200)).put(); // debris
    // 0x84 = transient | inactive.
    T npc = new T(58, 0x84).hp(0, 0);  // cut-scene NPC: states 0..9, all finite
    for (int s = 0; s < 10; s++) npc.st(one(B_NPC));
    npc.put();
  }

  // ======================================================================== maps
  // Visual frame per cell in the floor sheet (see sprites()), and collision cell types.
  static final int FLOOR = -1, STEP = 2, HIGH = 3, LADDER = 4, DOOR = 5, LOCKED = 6, PAD = 7;

  static final class Map {
    final int cols, rows;
    final int[] vis, type, level;
    final W trig = new W(), entry = new W(), spawn = new W();
    int nTrig, nSpawn;

    Map(int cols, int rows) {
      this.cols = cols; this.rows = rows;
      vis = new int[cols * rows]; type = new int[cols * rows]; level = new int[cols * rows];
      // The parity of x + y alternates frames 0 and 1.
      for (int k = 0; k < vis.length; k++) vis[k] = (k % cols + k / cols) & 1; // floor checker
    }
    /** Paint tiles x0..x1, y0..y1: visual frame, collision type byte, height in levels. */
    Map area(int x0, int y0, int x1, int y1, int v, int t, int lvl) {
      // Bounds are inclusive and x is not checked against cols, so x must stay below cols or the
      // paint lands on the next row.
      for (int y = y0; y <= y1; y++) for (int x = x0; x <= x1; x++) {
        int k = x + y * cols;
        // FLOOR keeps the checker frame, while type and level are always written.
        if (v != FLOOR) vis[k] = v;
        type[k] = t; level[k] = lvl;
      }
      return this;
    }
    /** 1x1x1 walk-in trigger at (x,y,z) to (map, entry) when hero level 6 >= need. */
    Map door(int x, int y, int z, int map, int ent, int need, boolean label) {
      // Trigger record: tile x, y, z, size 1 x 1 x 1, target map and entry, need, then the label
      // tile or 0, 0. All are single bytes.
      trig.b(x, y, z, 1, 1, 1, map, ent, need).b(label ? x : 0, label ? y : 0);
      nTrig++;
      // The tile is reset to type 0 at level 0, drawn locked when need > 0, as a door when
      // labelled, and as a pad otherwise.
      return area(x, y, x, y, need > 0 ? LOCKED : label ? DOOR : PAD, 0x00, 0);
    }
    /** Entry point: tile, level, add-offset flags (unused), facing 0 N 1 E 2 S 3 W. */
    Map entry(int tx, int ty, int tz, int dir) { entry.b(tx, ty, tz, 0, 0, dir); return this; }
    /** Spawn record head: kind, then s16 x, y, z at the centre of a tile. */
    W at(int kind, int tx, int ty, int tz) {
      nSpawn++;
      // The tile centre in world units; for example, tile (4, 1, 0) spawns at (144, 48, 0).
      return spawn.b(kind).s(tx * 32 + 16, ty * 32 + 16, tz * 40);
    }
    Map put(int kind, int tx, int ty, int tz) { at(kind, tx, ty, tz); return this; }
    /** PatrolEntity: start tile + path points (tx, ty, tz triples). */
    Map patrol(int kind, int tx, int ty, int tz, int... pts) {
      // The point count is pts.length / 3, so pts must come in whole triples.
      at(kind, tx, ty, tz).b(pts.length / 3).b(pts); return this;
    }
    /** PathMover: segments {msg (text 203+msg), level slot (29 none), need, stop, next, fallback}. */
    Map npc(int kind, int tx, int ty, int tz, int[]... seg) {
      W w = at(kind, tx, ty, tz).b(seg.length);
      // Segment layout: s16 msg, s8 slot, s16 need, s8 stop, s16 extra, s8 next, s8 fallback.
      for (int[] g : seg) w.s(g[0]).b(g[1]).s(g[2]).b(g[3]).s(0).b(g[4], g[5]);  // s16 extra = 0
      return this;
    }
    /** CounterTrigger: resting (velocity 0), adds delta to hero level slot. */
    Map counter(int kind, int tx, int ty, int tz, int slot, int delta) {
      // Three s16 zero velocities, then the slot and delta bytes.
      at(kind, tx, ty, tz).s(0, 0, 0).b(slot, delta); return this;
    }

    void save(int m) {
      // Each map takes four chunks: the header at 107 + 4m, then visuals, collision and spawns.
      // Maps 0..18 fill 107..182.
      chunk[107 + 4 * m] = new W().b(cols, rows, cols, rows, 0)  // mapCols/Rows = world, flat
          .b(nTrig).add(trig.toByteArray()).add(entry.toByteArray()).toByteArray();
      W v = new W(), c = new W();
      for (int k = 0; k < vis.length; k++) {
        v.b(vis[k], 0, 0);          // floor cell, overlay cell (none), sort row 0
        // 0x8421 has bits 0, 5, 10 and 15 set, so the level is copied into four 5-bit fields of a
        // 24-bit value. Levels must stay below 32 or the fields overlap. For example, level 3
        // gives 0x018C63, written as 0x01, 0x8C, 0x63.
        int h = level[k] * 0x8421;  // same level on the N, E, W and S triangles
        // Four bytes per cell: the type byte, then the 24-bit packed heights.
        c.b(type[k], h >> 16, h >> 8, h);
      }
      chunk[108 + 4 * m] = v.toByteArray();
      chunk[109 + 4 * m] = c.toByteArray();
      chunk[110 + 4 * m] = new W().b(nSpawn).add(spawn.toByteArray()).toByteArray();
    }
  }

  static void maps() {
    // ---- map 0 "Meadow", 26 x 8. West: start, NPC, door to the Cave. Middle: one enemy of
    // each class, a step to jump on, a portal. East: doors to the Tower and (locked) Keep,
    // and a 3-level hill with a ladder (the ending scene is played on the hill top).
    // Looping-state actors stay at x <= 16 so the ending cut-scene on the hill can finish.
    Map m = new Map(26, 8)
        .area(6, 0, 7, 1, STEP, 0x00, 1)          // step, 1 level: jump on it
        .area(22, 2, 25, 3, HIGH, 0x00, 3)        // hill, 3 levels
        .area(23, 4, 24, 4, LADDER, 0x20 | 4, 0)  // ladder: climb top = 4 levels
        .door(1, 6, 0, 1, 0, 0, true)             // T0 -> Cave (map 1), entry 0
        .door(18, 6, 0, 2, 0, 0, true)            // T1 -> Tower (map 2), entry 0
        .door(21, 6, 0, 3, 0, 1, true)            // T2 -> Keep (map 3): needs level 6 >= 1
        .door(16, 3, 0, 0, 4, 0, false)           // T3 portal pad -> hill top (entry 4)
        .entry(2, 3, 0, 1)                        // 0 start, intro arrival, ending
        .entry(3, 6, 0, 1)                        // 1 back from the Cave
        .entry(18, 4, 0, 2)                       // 2 back from the Tower
        .entry(21, 4, 0, 2)                       // 3 back from the Keep
        .entry(24, 2, 3, 2);                      // 4 hill top (portal arrival)
    // NPC (kind 38). Segments need no level (slot 29): the first talk shows text 203 and moves
    // on to segment 1, whose text 204 every later talk shows.
    m.npc(38, 4, 1, 0, new int[]{0, 29, 0, 1, 1, 1}, new int[]{1, 29, 0, 1, 1, 1});
    m.put(1, 9, 6, 0)                         // pillar (solid)
        .put(44, 6, 4, 0)                     // block that only kind-51 stones break
        .put(22, 5, 3, 0).put(24, 6, 6, 0)    // items
        .put(23, 7, 1, 1)                     // item on the step
        .counter(54, 4, 5, 0, 13, 2)          // +2 stones
        .put(17, 11, 1, 0)                    // EnemySpawner
        .put(13, 8, 5, 0)                     // Slime
        .patrol(5, 12, 3, 0, 14, 3, 0)        // PatrolCreature
        .patrol(10, 11, 5, 0, 13, 5, 0)       // Guardian
        .patrol(11, 13, 1, 0, 14, 1, 0)       // StateCreature
        .patrol(12, 14, 6, 0)                 // Seeker (no path points)
        .patrol(16, 12, 7, 0, 14, 7, 0)       // SeekingPatrol
        .patrol(18, 16, 5, 0)                 // TriggeredPatrol
        .put(46, 16, 3, 0)                    // Portal on trigger T3
        .put(29, 19, 2, 0).put(31, 19, 5, 0)  // items east
        .put(30, 25, 2, 3)                    // item on the hill
        .save(0);

    // ---- maps 1..3: boss arenas, 10 x 8, with a door back to map 0, health items (kind 23)
    // along the walls: 6 in the Cave and the Tower, 10 in the Keep; and stones items (kind 31):
    // 1 in the Cave, 2 in the Tower, 3 in the Keep
    int[][] health = {{8, 1}, {8, 6}, {4, 6}, {4, 1}, {6, 6}, {6, 1}, {8, 3}, {8, 4}, {3, 6}, {2, 2}};
    int[][] stones = {{2, 4}, {7, 5}, {5, 1}};
    for (int t = 0; t < 3; t++) {
      // Map 0's entries 1..3 are the returns from the Cave, Tower and Keep, so arena t returns to
      // entry 1 + t.
      Map a = new Map(10, 8).door(1, 1, 0, 0, 1 + t, 0, true)  // back to map 0 entry 1/2/3
          .entry(1, 4, 0, 1).entry(2, 6, 0, 1)
          .put(19 + t, t == 1 ? 5 : 6, t == 0 ? 4 : 3, 0);
      // health has 10 rows; the Keep uses all of them, the other arenas the first 6.
      for (int k = 0; k < (t == 2 ? 10 : 6); k++) a.put(23, health[k][0], health[k][1], 0);
      for (int k = 0; k <= t; k++) a.put(31, stones[k][0], stones[k][1], 0);
      a.save(1 + t);
    }

    // ---- maps 4..17 unused, 18 title / intro map: 8 x 8 flat, no triggers or spawns
    for (int k = 4; k <= 18; k++) new Map(8, 8).entry(4, 5, 0, 0).save(k);
  }

  // ===================================================================== strings
  static void strings() {
    String[] t = new String[55];
    // writeUTF fails on null, so every entry starts as "-".
    Arrays.fill(t, "-");
    t[1] = "Continue\nNew game\nHigh scores\nOptions\nExit\n"; // line 0 hidden without a save
    t[2] = "Continue\nStatus\nOptions\nQuit\n";  // pause; game over uses 0 and 3
    t[3] = "Select"; t[4] = "Exit"; t[7] = "OK"; t[9] = "Back"; t[12] = "Menu"; t[14] = "Skip";
    t[15] = "Sound: \nAbout\nCredits\nHelp\n";  // options -> states 10, 11, 12
    t[16] = "On"; t[17] = "Off"; t[18] = "Change";
    // the text pages start with an empty line: the dialog's frame covers the first one
    t[19] = "\nPlaceholder art, maps, music and texts by BuildData.java.\n\nThanks for playing!\n";
    t[20] = "Credits";
    t[21] = "\nVersion ";
    t[22] = "\n\nThree guardians sealed the roads of the valley: one in the Cave, one in the Tower "
        + "and the last in the Keep. Find their doors, beat them one by one and open the way home.\n\n"
        + "The elder on the meadow knows the way.\n";
    t[23] = "About";
    t[24] = "\nArrows: walk\n5 / fire: strike, talk, next line\n0: jump\n*: throw a stone\n"
        + "1 / 7: change stone\nUp at a ladder: climb\nDown on a ladder: climb down\n"
        + "Stand still on a lit pad: teleport\nRight soft key: pause, skip, back\n#: sound on / off\n\n"
        + "Items raise your counters. Doors with stripes need a higher level.\n"
        + "Walk in small circles to shake off what sits on you.\n";
    t[25] = "Help";
    t[26] = "Three guardians sealed the roads of the valley. Find the doors, beat them "
        + "and open the way home.\n";
    t[27] = "Status"; t[28] = "- empty -"; t[29] = "Score: "; t[30] = "Time bonus: ";
    for (int k = 31; k <= 49; k++) t[k] = "";  // map names (banner, door label)
    t[31] = "Meadow"; t[32] = "Cave"; t[33] = "Tower"; t[34] = "Keep";
    t[50] = "Loading..."; t[51] = "Sound on"; t[52] = "Sound off";
    t[53] = "This build runs on placeholder data.\nPress any key.\n";
    t[54] = "Generated by BuildData\n";
    // An s16 count, then each string in index order.
    W w = new W().s(t.length);
    for (String s : t) w.utf(s);
    chunk[183] = w.toByteArray();
  }

  // ======================================================================= music
  /** Format-0 MIDI, one track: the notes in sequence, `len` ticks each (96 per beat). */
  static byte[] midi(int program, int len, int... notes) {
    W trk = new W().b(0, 0xC0, program);  // delta 0: program change
    for (int n : notes) {
      trk.b(0, 0x90, n, 100);                 // delta 0: note on
      // Above 127, a leading byte carries the high 7 bits with the continuation bit set, so 144
      // becomes 0x81, 0x10. Only lengths up to two bytes (16383) are encoded.
      if (len > 127) trk.b(0x80 | len >> 7);  // delta as a variable-length number
      trk.b(len & 127, 0x80, n, 0);           // note off
    }
    // The end-of-track meta event that closes every MTrk.
    trk.b(0, 0xFF, 0x2F, 0);
    // MThd: length 6, format 0, one track, 96 ticks per quarter note.
    return new W().add("MThd".getBytes()).i(6).s(0, 1, 96)
        .add("MTrk".getBytes()).i(trk.size()).add(trk.toByteArray()).toByteArray();
  }

  static void music() {
    for (int k = 184; k <= 202; k++) {
      // r runs from 48 to 71; for example, k 184 gives 920 % 24 = 8, so r = 56. Tunes span r - 5
      // .. r + 12 and effects reach r + 31, all inside MIDI's 0..127.
      int r = 48 + (k * 5) % 24;
      // 24 ticks is a quarter beat, and 144 is one and a half beats.
      chunk[k] = k >= 193 && k <= 200
          ? midi(80, 24, r + 24, r + 31)  // 193..200 effects
          : midi(k % 8, 144, r, r + 4, r + 7, r + 12, r + 7, r + 4, r, r - 5); // tunes
    }
  }

  // =================================================================== text boxes
  /** n entries with text (flags 1, icon in sheet 11 or -1), then action, param. */
  static byte[] box(int action, int param, int icon, String... pages) {
    W w = new W().b(pages.length);
    // An icon of -1 is written as 0xFF.
    for (String p : pages) w.b(1, icon).utf(p);
    return w.b(action).s(param).toByteArray();
  }

  static void textBoxes() {
    // Every slot gets a placeholder first so none is null when the pack is written; the named
    // boxes below replace theirs.
    for (int k = 203; k <= 307; k++) chunk[k] = box(0, 0, -1, "(message " + k + ")");
    int NPC = 1, BOSS = 2, ELDER = 3;
    chunk[203] = box(0, 0, NPC, "Hello! The door to the west leads to the Cave.",
        "Beat the Tower guardian and the Keep door will open.",
        "Press 0 to jump, 5 to strike and * to throw a stone.");
    chunk[204] = box(0, 0, NPC, "Good luck out there!");
    // first pick-up of a group: health (level 25), slot 5 (26), counters (27), stones (28)
    chunk[286] = box(0, 0, -1, "First health found: defeated enemies may now drop a health roulette.");
    chunk[287] = box(0, 0, -1, "First find of this kind: it is noted.");
    chunk[288] = box(0, 0, -1, "First counter found: counters are noted.");
    chunk[289] = box(0, 0, -1, "First stones found: stones are noted.");
    chunk[290] = box(0, 0, BOSS, "I guard the Cave. Turn back!");
    chunk[291] = box(0, 0, BOSS, "Servants, seize this intruder!");
    chunk[292] = box(0, 0, BOSS, "So you reached the Keep. This ends here.");
    chunk[293] = box(0, 0, BOSS, "Enough! You may pass.");
    chunk[294] = box(0, 0, BOSS, "The Keep door is open now...");
    chunk[295] = box(0, 0, BOSS, "No... the roads are free again!");
    String[] intro = {"Wake up! Something happened to the roads.", "The guardians closed every door.",
        "Look, the elders are coming down.", "They will open a way for you.",
        "Take this ring of light with you.", "Now go! Your journey begins."};
    String[] ending = {"The last guardian has fallen.", "Light returns to the valley.",
        "Let us go home.", "Everyone is waiting on the hill.", "Thank you, hero!", "The End"};
    // Intro boxes go to 296..301 and ending boxes to 302..307.
    for (int k = 0; k < 6; k++) {
      chunk[296 + k] = box(0, 0, ELDER, intro[k]);
      chunk[302 + k] = box(0, 0, ELDER, ending[k]);
    }
  }

  // ====================================================================== tables
  /** HUD bar / status row: s8 row, align (0 left, 1 right, 2 centre), kind, icon (sheet 10). */
  static int[] bar(int row, int align, int kind, int icon) { return new int[]{row, align, kind, icon}; }

  static void tables() {
    // ---- 308 config
    W c = new W();
    // 22 HUD bars. Kinds: 0 pips (max<<8|filled), 2 number, 4 value/extra.
    c.b(bar(0, 0, 0, 2));                                    //  0 health pips
    for (int k = 1; k <= 8; k++) c.b(bar(1, 1, 2, 4 + k));   //  1..8 counters (icons 5..12)
    for (int k = 9; k <= 11; k++) c.b(bar(2, 1, 2, 4 + k));  //  9..11 ammo (icons 13..15)
    for (int k = 12; k <= 19; k++) c.b(bar(3, 2, 4, 16));    // 12..19 have/need near an NPC
    c.b(bar(0, 2, 0, 2));                                    // 20 HP roulette (items 27/28)
    c.b(bar(0, 1, 2, 18));                                   // 21 boss energy
    // One level slot per bar, in bar order: 22 entries for bars 0..21 (bar 20 reads level 1, bar
    // 21 level 0).
    c.b(0, 6, 7, 8, 9, 10, 11, 12, 23, 13, 14, 15, 16, 17, 18, 22, 24, 25, 26, 27, 1, 0); // level per bar
    for (int k = 0; k < 12; k++) c.b(-1);                             // 3 save remaps, unused
    // One entry per map (19): maps 0..3 use sheets 34..37, map 18 uses sheet 38, and the rest use
    // 34.
    for (int m = 0; m < 19; m++) c.b(m <= 3 ? m : m == 18 ? 4 : 0);   // floor sheet 34 + v
    // Maps 0..3 play chunks 184..187 and map 18 plays 188; the other maps get -1.
    for (int m = 0; m < 19; m++) c.b(m <= 3 ? m : m == 18 ? 4 : -1);  // music 184 + v
    c.b(0, 2, 4, 8, 16, 24);                                          // camera step thresholds
    for (int f = 0; f < 23; f++) c.b(f >= 8 && f < 16 ? 5 : 0);       // after the intro: walk right
    chunk[308] = c.toByteArray();

    // ---- 309 spiral: 56 (dx, dy); copy i at tick t uses pair 4i + t
    W sp = new W();
    // Per pair, the radius grows by 0.6 px and the angle by 0.7 rad, with y squashed to 0.6; pair
    // 0 is (2, 0). Index 4i + t must stay below 56.
    for (int j = 0; j < 56; j++) {
      double r = 2 + j * 0.6, a = j * 0.7;
      sp.b((int) Math.round(r * Math.cos(a)), (int) Math.round(r * Math.sin(a) * 0.6));
    }
    chunk[309] = sp.toByteArray();
    // ---- 310 ring: 8 (dx, dy) around the centre, then frame [16 + 5i + t] of copy i at tick t
    W ring = new W();
    for (int i = 0; i < 8; i++) {  // an ellipse 36 x 20 around a point 8 px above the feet
      double a = i * Math.PI / 4;
      // For example, i = 0 gives (18, -8) and i = 6 gives (0, -18).
      ring.b((int) Math.round(18 * Math.cos(a)), (int) Math.round(10 * Math.sin(a) - 8));
    }
    // The 40 frame bytes follow the 16 pair bytes, hence index 16 + 5i + t. Copies with odd i + t
    // are hidden on that tick, so neighbours alternate.
    for (int i = 0; i < 8; i++) for (int t = 0; t < 5; t++) ring.b((i + t) % 2 == 0 ? t : 5); // 5 = hidden
    chunk[310] = ring.toByteArray();

    // ---- 311 status screen: 13 x (bar, s8 hero level slot, s16 extra)
    W up = new W().b(bar(0, 0, 0, 2)).b(0).s(0);  // health pips (slot 0 is packed)
    int[][] rows = {{6, 5}, {7, 6}, {8, 7}, {9, 8}, {10, 9}, {11, 10}, {12, 11}, {23, 12},
        {13, 13}, {14, 14}, {15, 15}, {24, 17}};  // {slot, icon}
    // Rows 1..12 are left-aligned numbers read from the given slot, each with its sheet-10 icon.
    for (int k = 0; k < rows.length; k++) up.b(bar(k + 1, 0, 2, rows[k][1])).b(rows[k][0]).s(0);
    chunk[311] = up.toByteArray();

    // ---- 312 high-score badges: s16 threshold[1..17], item sheet[18], frame[18], palette[18]
    W hs = new W();
    // 17 ascending s16 thresholds; each of the three lists after them has 18 entries.
    hs.s(100, 200, 400, 600, 800, 1000, 1300, 1600, 2000, 2500, 3000, 4000, 5000, 6500, 8000, 10000, 13000);
    for (int k = 0; k < 18; k++) hs.b(3);  // sheet 12+3 = 15
    for (int k = 0; k < 18; k++) hs.b(k);  // badge frame
    for (int k = 0; k < 18; k++) hs.b(0);  // palette: the PNG's own
    chunk[312] = hs.toByteArray();

    // ---- 313 score table: 10 x (s8 icon, s8 level slot, s16 points)
    // row 3 counts levels 8..12, row 7 uses sheet 15, row 8 is the time bonus
    chunk[313] = new W().b(7, 8).s(10).b(8, 9).s(20).b(9, 10).s(30).b(10, 11).s(5)
        .b(12, 23).s(25).b(17, 24).s(-100).b(13, 13).s(5).b(0, 6).s(500)
        .b(0, 0).s(0).b(2, 2).s(100).toByteArray();
  }

  // =========================================================== hero trigger table
  // Each row: in state `st`, on key `id` (0 = always, -70002 = any held direction, else a
  // key pressed this frame), if condition `c` holds, go to state `to` with speed X along
  // the direction and vertical speed Y (32767 = keep). First match wins.
  // Conditions: 0 true, 1 anim done, 2 airborne, 3 on ground, 9 facing an NPC (starts the
  // talk itself), 10 at a ladder, 11 / 13 below / at the ladder top, 12 / 14 above / at the
  // ladder bottom, 17 a stone slot is enabled, 18 standing on an active portal.
  static final int KEEP = 32767, DIR = -70002, FIRE = 8, UP = 1, DOWN = 6, JUMP = 48, STAR = 42;

  static void heroTable() {
    // The first matching row wins, so row order is behaviour. The facing-an-NPC FIRE row
    // (condition 9) must come before the plain strike row. In state 1, the airborne row must come
    // before the catch-all stop row.
    int[][] t = {
      // st  id    c  to  X     Y
      {0, 0,     18, 24, 0,    0},     // still on a lit portal pad: teleport
      {0, FIRE,   9,  9, 0,    0},     // fire facing an NPC: talk
      {0, FIRE,   3,  3, 0,    0},     // fire: strike
      {0, JUMP,   3,  7, 0,    20},    // 0: jump up (peak 60 = 1.5 levels)
      {0, STAR,  17, 12, 0,    0},     // *: arm and throw a stone (Hero.update fires it)
      {0, UP,    10,  4, 0,    0},     // up against a ladder: climb
      {0, DIR,    3,  1, 4,    0},     // direction: walk
      {0, 0,      2,  2, KEEP, KEEP},  // knocked into the air
      {1, FIRE,   9,  9, 0,    0},
      {1, FIRE,   3,  3, 0,    0},
      {1, JUMP,   3,  7, 4,    20},    // running jump
      {1, STAR,  17, 12, 0,    0},
      {1, UP,    10,  4, 0,    0},
      {1, DIR,    3,  1, 4,    0},     // keep walking (must fire every tick)
      {1, 0,      2,  2, KEEP, KEEP},  // walked off a ledge
      {1, 0,      0,  0, 0,    0},     // no direction: stop
      {7, 0,      0,  2, KEEP, KEEP},  // take-off lasts one tick
      {2, DIR,    2,  2, 4,    KEEP},  // steer in the air
      {2, 0,      3,  0, 0,    0},     // landed
      {3, 0,      1,  0, 0,    0},     // strike done
      {4, UP,    11,  4, 0,    4},     // climb up while the top is above the head
      {4, UP,    13,  2, 4,    8},     // at the top: hop forward onto the ledge
      {4, DOWN,  12,  4, 0,    -4},    // climb down while above the floor
      {4, DOWN,  14,  0, 0,    0},     // at the bottom: let go
      {4, 0,      0,  4, 0,    0},     // hang still
      {12, FIRE,  3,  3, 0,    0},     // armed: fire strikes
      {12, DIR,   3,  1, 4,    0},     // armed: a direction walks on
      {12, 0,     1,  0, 0,    0},     // armed time over
      {21, 0,     1,  0, 0,    0},     // arrival done
      {23, 0,     1,  0, 0,    0},     // cut-scene teleport done
    };
    W ids = new W(), cond = new W(), st = new W(), to = new W(), x = new W(), y = new W();
    // Rows are split into six parallel chunks in table order. Keys, X and Y are s32 because DIR
    // (-70002) does not fit in 16 bits.
    for (int[] r : t) { st.b(r[0]); ids.i(r[1]); cond.b(r[2]); to.b(r[3]); x.i(r[4]); y.i(r[5]); }
    chunk[314] = st.toByteArray();    // required state
    chunk[315] = to.toByteArray();    // target state
    chunk[316] = ids.toByteArray();   // key (s32); N = length / 4
    chunk[317] = cond.toByteArray();  // condition
    chunk[318] = x.toByteArray();     // speed along the direction (s32)
    chunk[319] = y.toByteArray();     // vertical speed (s32)
  }
}
