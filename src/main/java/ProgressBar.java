/**
 * One HUD row that shows a value either as icon segments (kinds 0 and 1) or as a framed panel with
 * an icon and optional number text (kinds 2 to 4). initLayout must run first, because the
 * constructor and drawing use the static sizes it takes from sprite sheet 10. setTarget records a
 * goal; each frame, animate moves currentWidth toward targetWidth and then steps currentFill
 * toward targetFill; draw renders from currentWidth, so a width of zero hides the bar.
 * updateLabelWidth computes the layout width for either the current or the target values and keeps
 * maxWidth as the larger of the two.
 */
public final class ProgressBar {
    public int yPos;
    public int alignment;
    public int kind;
    public int iconFrame;
    /**
     * For kinds 0 and 1, bits 8 and up hold the segment count and the low byte holds the lit count
     * or marker index; kinds 2 to 4 treat it as a plain number.
     */
    public int currentFill;
    public int currentExtra;
    public int targetFill;
    public int targetExtra;
    public String label;
    public String targetLabel;
    public int labelWidth;
    public int targetLabelWidth;
    public int maxWidth;
    public int currentWidth;
    public int targetWidth;
    /**
     * Steps counted since the bar reached a non-zero target width; once it reaches animDelay, a
     * settled bar may collapse.
     */
    public int animStep;
    public int animDelay;
    /**
     * While set, animate keeps the bar open and does not extend animDelay; setPosition clears it.
     */
    public boolean locked;
    public boolean redrawNeeded;
    public static int edgeWidth;
    public static int innerTop;
    public static int bottomInset;
    public static int rowHeight;

    public static final void initLayout() {
        SpriteSheet sprites = GameData.getSprite(10);
        edgeWidth = sprites.frameWidth(0);
        innerTop = sprites.frameHeight(0);
        bottomInset = sprites.frameHeight(1);
        // rowHeight is at least the font height plus 2 and at least the two cap frame heights
        // together. Example: font 12 with caps 5 and 5 gives 14.
        rowHeight = SpriteSheet.fontHeight + 2;
        if (rowHeight < innerTop + bottomInset) {
            rowHeight = innerTop + bottomInset;
        }
    }

    public ProgressBar(DataStream stream) {
        // The stream byte is a row index: row n sits at 3 + n*(rowHeight+1). Bit 2 of alignment
        // flips this to count up from GameScreen.barY, and only the low two bits remain (0 left, 1
        // right, 2 centred in draw).
        this.yPos = 3 + (stream.readByte() * (rowHeight + 1));
        this.alignment = stream.readByte();
        if ((this.alignment & 4) == 4) {
            this.yPos = (GameScreen.barY - this.yPos) - rowHeight;
        }
        this.alignment &= 3;
        this.kind = stream.readByte();
        this.iconFrame = stream.readByte();
    }

    public final void setPosition(int fill, int extra) {
        this.locked = false;
        this.redrawNeeded = false;
        this.targetFill = fill;
        this.currentFill = fill;
        this.targetExtra = extra;
        this.currentExtra = extra;
        // Current and target widths both start equal, and width 0 keeps the bar hidden until
        // animate opens it.
        updateLabelWidth(true);
        updateLabelWidth(false);
        this.currentWidth = 0;
        this.targetWidth = 0;
    }

    private final void drawSegment(SpriteSheet canvas, SpriteSheet sprite, int x, int y, int part) {
        canvas.drawFrame(sprite, x, y, 0, part);
        // When the row is taller than the two cap frames, a rectangle edgeWidth wide fills the gap
        // between them; for part 2 it is shifted left by edgeWidth-1.
        if (innerTop + bottomInset < rowHeight) {
            canvas.g.setColor(225795);
            canvas.g.fillRect(x - (part == 2 ? edgeWidth - 1 : 0), y + innerTop, edgeWidth, (rowHeight - innerTop) - bottomInset);
        }
        canvas.drawFrame(sprite, x, (y + rowHeight) - bottomInset, 1, part);
    }

    public final void draw(SpriteSheet canvas) {
        if (this.currentWidth != 0) {
            int mid = 0;
            SpriteSheet bar = GameData.getSprite(10);
            int iconWidth = bar.frameWidth(this.iconFrame);
            if (this.kind == 0 || this.kind == 1) {
                int segmentWidth = bar.frameWidth(4);
                if (this.alignment == 0) {
                    mid = 2;
                }
                if (this.alignment == 2) {
                    mid = 2 + ((GameScreen.screenWidth - this.currentWidth) / 2);
                }
                if (this.alignment == 1) {
                    mid = (GameScreen.screenWidth - 2) - iconWidth;
                }
                canvas.drawFrame(bar, mid, this.yPos, this.iconFrame, 0);
                for (int i = 0; i < this.currentFill >> 8; i++) {
                    mid += this.alignment == 1 ? -segmentWidth : segmentWidth;
                    // Kind 0 lights every segment whose index is below the low byte; kind 1 lights
                    // only index low byte minus 1. Example: 0x0503 draws 5 segments, the first
                    // three lit for kind 0 and only the third for kind 1.
                    int frame = ((this.kind == 0 && (this.currentFill & 255) > i) || (this.kind == 1 && (this.currentFill & 255) == i + 1)) ? 4 : 3;
                    canvas.drawFrame(bar, mid, this.yPos, frame, 0);
                }
            }
            if (this.kind == 2 || this.kind == 3 || this.kind == 4) {
                // Left panels draw only the right cap at currentWidth-1, right panels only the
                // left cap, and centred panels both.
                if (this.alignment == 0) {
                    mid = 0;
                    drawSegment(canvas, bar, this.currentWidth - 1, this.yPos, 2);
                }
                if (this.alignment == 2) {
                    int left = (GameScreen.screenWidth - this.currentWidth) / 2;
                    drawSegment(canvas, bar, left, this.yPos, 0);
                    drawSegment(canvas, bar, (left + this.currentWidth) - 1, this.yPos, 2);
                    mid = left + edgeWidth;
                }
                if (this.alignment == 1) {
                    mid = (GameScreen.screenWidth - this.currentWidth) + edgeWidth;
                    drawSegment(canvas, bar, GameScreen.screenWidth - this.currentWidth, this.yPos, 0);
                }
                if (this.currentWidth > edgeWidth) {
                    // The middle band is a 1-pixel top line, a body rowHeight-2 tall and a 1-pixel
                    // bottom line; a centred panel loses a second edgeWidth for its other cap.
                    int fillWidth = this.currentWidth - edgeWidth;
                    if (this.alignment == 2) {
                        fillWidth -= edgeWidth;
                    }
                    canvas.g.setColor(39680);
                    canvas.g.fillRect(mid, this.yPos, fillWidth, 1);
                    canvas.g.setColor(225795);
                    canvas.g.fillRect(mid, this.yPos + 1, fillWidth, rowHeight - 2);
                    canvas.g.setColor(151554);
                    canvas.g.fillRect(mid, (this.yPos + rowHeight) - 1, fillWidth, 1);
                }
                if (this.alignment == 0) {
                    // The icon is placed from maxWidth, so it slides in with the panel edge.
                    // Example: maxWidth 60 and currentWidth 36 put a left icon at -22.
                    mid = (this.currentWidth - this.maxWidth) + 2;
                }
                if (this.alignment == 2) {
                    mid += 2;
                }
                if (this.alignment == 1) {
                    mid = ((GameScreen.screenWidth - this.currentWidth) + this.maxWidth) - iconWidth;
                    mid -= 2;
                }
                canvas.drawFrame(bar, mid, (this.yPos + (rowHeight / 2)) - (bar.frameHeight(this.iconFrame) / 2), this.iconFrame, 0);
                if (this.kind != 3) {
                    // Kind 3 shows only the icon; the text is centred vertically in the row.
                    int textX = this.alignment == 1 ? (GameScreen.screenWidth - this.currentWidth) + edgeWidth : (mid + iconWidth) + 2;
                    canvas.drawStringColored(this.label, textX, this.yPos + ((rowHeight - SpriteSheet.fontHeight + 1) / 2), 16776960);
                }
            }
        }
    }

    public final void updateLabelWidth(boolean apply) {
        int fill = apply ? this.currentFill : this.targetFill;
        int extra = apply ? this.currentExtra : this.targetExtra;
        int totalWidth = 0;
        String text = null;
        SpriteSheet sprites = GameData.getSprite(10);
        if (this.kind == 0 || this.kind == 1) {
            // Example: icon width 10, segment width 6 and fill 0x0400 give 2 + 10 + 24 = 36.
            totalWidth = 2 + sprites.frameWidth(this.iconFrame) + ((fill >> 8) * sprites.frameWidth(4));
        }
        if (this.kind == 2 || this.kind == 4) {
            text = String.valueOf(fill);
            if (this.kind == 4) {
                // Kind 4 shows "fill/extra", for example "7/10".
                text = new StringBuffer().append(text).append("/").append(extra).toString();
            }
        }
        // Kind 3 with a fill of 0 keeps width 0, which keeps it hidden.
        if (this.kind == 2 || this.kind == 4 || (this.kind == 3 && fill != 0)) {
            totalWidth = 2 + sprites.frameWidth(this.iconFrame) + edgeWidth;
            if (text != null) {
                totalWidth += 2 + SpriteSheet.stringWidth(text);
            }
            if (this.alignment == 2) {
                totalWidth += edgeWidth + 2;
            }
        }
        if (apply) {
            this.labelWidth = totalWidth;
            this.label = text;
        } else {
            this.targetLabelWidth = totalWidth;
            this.targetLabel = text;
        }
        // Sizing to the larger of both labels stops the panel from resizing while the value is
        // stepping.
        this.maxWidth = Math.max(this.labelWidth, this.targetLabelWidth);
    }

    public final void setTarget(int fill, int extra) {
        // Unchanged values leave the target layout untouched.
        if (this.targetFill != fill || this.targetExtra != extra) {
            this.targetFill = fill;
            this.targetExtra = extra;
            updateLabelWidth(false);
        }
    }

    public final void animate() {
        boolean changed;
        if (this.kind == 4 && this.currentWidth == 0) {
            // A hidden kind 4 bar jumps straight to its target, so it opens already showing the
            // new value.
            this.currentFill = this.targetFill;
            this.currentExtra = this.targetExtra;
            this.label = this.targetLabel;
            this.labelWidth = this.targetLabelWidth;
            this.maxWidth = this.targetLabelWidth;
            this.currentFill = this.targetFill;
            this.currentExtra = this.targetExtra;
        }
        // collapse once the shown value is settled and its display time has passed
        if (!this.locked && !this.redrawNeeded && (this.kind == 4 || (this.currentFill == this.targetFill && this.currentExtra == this.targetExtra))) {
            if (this.animStep >= this.animDelay) {
                this.targetWidth = 0;
            }
        } else {
            this.targetWidth = this.maxWidth;
        }
        // Kinds 0 and 1 and centred bars jump to the target width; only left or right panels of
        // kinds 2 to 4 slide in the 8-unit steps below.
        if (!(this.currentWidth == this.targetWidth || (this.kind != 0 && this.kind != 1 && this.alignment != 2))) {
            this.currentWidth = this.targetWidth;
            this.animStep = 0;
        }
        if (this.currentWidth < this.targetWidth) {
            // Example: current 0 and target 20 go 8, 16, then 24, which is clamped to 20, and
            // animStep and animDelay are reset.
            this.currentWidth += 8;
            if (this.currentWidth >= this.targetWidth) {
                this.currentWidth = this.targetWidth;
                this.animStep = 0;
                this.animDelay = 0;
            }
        }
        if (this.currentWidth > this.targetWidth) {
            this.currentWidth -= 8;
            if (this.currentWidth <= this.targetWidth) {
                this.currentWidth = this.targetWidth;
                this.animStep = 0;
                this.animDelay = 0;
            }
        }
        if (this.currentWidth == this.targetWidth && this.targetWidth > 0) {
            this.redrawNeeded = false;
            if (this.animStep == 0 && !this.locked) {
                // On the first step at full width, an unlocked bar gets 9 steps of display time.
                this.animDelay = 9;
            }
            // Kind 0 waits until the third step at full width before changing its value.
            if (this.kind != 0 || this.animStep > 1) {
                changed = false;
                // Mask 65280 selects the segment count: kind 0 steps it by 256 first and moves the
                // low byte by 1 only once the counts match. Example: 0x0302 toward 0x0504 goes
                // 0x0402, 0x0502, 0x0503, 0x0504.
                if (this.kind == 0 && (this.currentFill & 65280) < (this.targetFill & 65280)) {
                    this.currentFill += 256;
                    changed = true;
                } else {
                    if (this.currentFill < this.targetFill) {
                        this.currentFill++;
                        changed = true;
                    }
                }
                if (this.kind == 0 && (this.currentFill & 65280) > (this.targetFill & 65280)) {
                    this.currentFill -= 256;
                    changed = true;
                } else {
                    if (this.currentFill > this.targetFill) {
                        this.currentFill--;
                        changed = true;
                    }
                }
                if (this.currentExtra != this.targetExtra) {
                    this.currentExtra = this.targetExtra;
                    changed = true;
                }
                if (changed) {
                    updateLabelWidth(true);
                    if (!this.locked) {
                        // Each change pushes the collapse point to 9 steps after the current one.
                        this.animDelay = this.animStep + 9;
                    }
                }
            }
            this.animStep++;
        }
    }
}
