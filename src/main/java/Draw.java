/*
 * Drawing helpers that keep no state except the line pattern. setDotted and resetLineStyle set
 * that pattern and drawPatternLine reads it, so a pattern stays in force for every later line
 * until it is changed. The bar helpers assume a screen 240 pixels wide. ease works out one frame's
 * share of a move that is still going, for callers that move positions a step at a time.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Drawing helpers: eased moves, header bars, patterned lines, arrows and sprite frames.
 */
public final class Draw {

    // Bits of the line pattern, drawn from bit 0 on and repeated; a set bit is a dot.
    private static int linePattern = -1;
    /**
     * Number of linePattern bits used before the pattern repeats; it is a modulus, so it must be
     * at least 1.
     */
    private static int patternLength = 1;

    private Draw() { }

    /**
     * The step, for a frame of delta ms, of an eased move that covers distance in the duration ms
     * left from time on; the whole distance once the time is up. Steps shrink as the move ends.
     */
    public static int ease(int delta, int duration, int time, int distance) {
        // Example: 100 units to go, 400 ms left and a 40 ms frame give 100 * 2 * 40 / 400 = 20;
        // the next frame, with 80 units and 360 ms left, gives 17.
        int left = duration - time;
        // The last frame, or a move with nothing left, takes all that remains, so the move ends
        // exactly on target.
        if(left <= delta || distance == 0) {
            return distance;
        }
        // Twice the even share eases out; at least one unit, and never past the end.
        int step = distance * 2 * delta / left;
        if(step == 0) {
            step = distance > 0 ? 1 : -1;
        }
        return Math.abs(step) > Math.abs(distance) ? distance : step;
    }

    // A header bar on the right: cap ending at x, then body repeated to the right edge.
    public static void drawRightBar(Graphics g, Image cap, Image body, int x, int y) {
        g.drawImage(cap, x, y, Graphics.TOP | Graphics.RIGHT);
        // Tiling starts at x itself, so the first body tile lies just right of the cap. With no
        // body, only the cap is drawn.
        for(int bx = x; body != null && bx < 240; bx += body.getWidth()) {
            g.drawImage(body, bx, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    // A header bar on the left: body repeated from the left edge to x, then cap starting at x.
    public static void drawLeftBar(Graphics g, Image cap, Image body, int x, int y) {
        // Tiles are anchored by their right edge: the first ends at x, where the cap begins, and
        // tiling goes on while that edge is right of 0.
        for(int bx = x; body != null && bx > 0; bx -= body.getWidth()) {
            g.drawImage(body, bx, y, Graphics.TOP | Graphics.RIGHT);
        }
        g.drawImage(cap, x, y, Graphics.TOP | Graphics.LEFT);
    }

    // A sand box framed by two dark brown lines, as menus and message boxes are drawn.
    public static void fillBox(Graphics g, int x, int y, int width, int height) {
        g.setColor(14596182);
        g.fillRect(x, y, width, height);
        g.setColor(3740165);
        // drawRect covers width + 1 pixels, hence width - 1; the second, inset rectangle makes the
        // frame two pixels thick inside the box's bounds.
        g.drawRect(x, y, width - 1, height - 1);
        g.drawRect(x + 1, y + 1, width - 3, height - 3);
    }

    // Solid lines from now on.
    public static void resetLineStyle() {
        linePattern = -1;
        patternLength = 1;
    }

    // Dotted lines from now on: two pixels on, two off.
    public static void setDotted() {
        // 3 sets bits 0 and 1, so with a length of 4 the pixels go on, on, off, off.
        linePattern = 3;
        patternLength = 4;
    }

    // A line of single pixels in the current pattern; the pattern starts anew at each line.
    public static void drawPatternLine(Graphics g, int x1, int y1, int x2, int y2) {
        int dx = Math.abs(x2 - x1);
        int dy = Math.abs(y2 - y1);
        int sx = x1 < x2 ? 1 : -1;
        int sy = y1 < y2 ? 1 : -1;
        // Integer Bresenham stepping that covers both end points; error tracks how far the current
        // pixel lies from the true line.
        int error = dx - dy;
        int bit = 0;
        while(true) {
            if((linePattern >> bit & 1) != 0) {
                g.fillRect(x1, y1, 1, 1);
            }
            // The bit moves on for every pixel, drawn or not, so gaps keep their place in the
            // pattern.
            bit = (bit + 1) % patternLength;
            if(x1 == x2 && y1 == y2) {
                return;
            }
            // Both axes are tested in the same pass, so a diagonal step moves x and y together.
            int twice = error << 1;
            if(twice > -dy) {
                error -= dy;
                x1 += sx;
            }
            if(twice < dx) {
                error += dx;
                y1 += sy;
            }
        }
    }

    /**
     * Draws image at x, y with anchor; without the image, an arrow pointing in direction (1 up,
     * 2 down, 3 right, 4 left) in the current colour stands in, its tip at the anchor's side.
     */
    public static void drawFrame(Graphics g, int x, int y, int direction, Image image, int anchor) {
        if(image != null) {
            g.drawImage(image, x, y, anchor);
        } else {
            fillArrow(g, x, y, direction, 6);
        }
    }

    // A filled arrow with its tip at x, y pointing in direction (1 up, 2 down, 3 right, 4 left).
    public static void fillArrow(Graphics g, int x, int y, int direction, int size) {
        switch(direction) {
            case 1:
                g.fillTriangle(x, y, x - size, y + size, x + size, y + size);
                break;
            case 2:
                g.fillTriangle(x, y, x - size, y - size, x + size, y - size);
                break;
            case 3:
                g.fillTriangle(x, y, x - size, y - size, x - size, y + size);
                break;
            // Direction 4 and any other value draw the left-pointing arrow.
            default:
                g.fillTriangle(x, y, x + size, y - size, x + size, y + size);
                break;
        }
    }

    // Frame number frame of a strip of frames frameWidth wide, placed with anchor.
    public static void drawSprite(Graphics g, int x, int y, int anchor, Image strip, int frameWidth, int frame) {
        // Frames lie side by side from x 0: frame 2 of 16-pixel frames starts at x 32. Each frame
        // uses the strip's full height and no transform.
        g.drawRegion(strip, frame * frameWidth, 0, frameWidth, strip.getHeight(), 0, x, y, anchor);
    }
}
