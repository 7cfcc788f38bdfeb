/*
 * Wraps a message to the box width, fits as many lines as the given height allows and shows them a
 * page at a time in a framed box. show must run before keyEvent and paint, which do nothing while
 * lines is null; close returns to that state. update only advances the clock that blinks the page
 * arrows, and wrap also breaks MenuList's text items.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A framed text box with an optional title and icon. Text longer than the box is shown a page at a
 * time; up and down turn the pages.
 */
public final class MessageBox {

    // Title and text fonts, set by the MIDlet at start.
    static GameFont titleFont;
    static GameFont textFont;
    private String title;
    private Image icon;
    private Vector lines;
    private int width;
    private int height;
    private int linesPerPage;
    private int page;
    private int time;

    public void show(String title, String text, Image icon, int width, int height) {
        this.title = title;
        this.icon = icon;
        this.width = width;
        int top = 4 + (title != null ? titleFont.getHeight() + 4 : 0)
                + (icon != null ? icon.getHeight() + 4 : 0);
        lines = wrap(text, textFont, width - 12);
        // At height 200, with no title, an icon 20 high and a text font 14 high, top is 28 and
        // (200 - 28 - 4) / 14 = 12 lines fit. The count is never below 1, so pageCount never
        // divides by zero.
        linesPerPage = Math.max(1, (height - top - 4) / textFont.getHeight());
        int shown = Math.min(lines.size(), linesPerPage);
        // The box shrinks to the lines shown, so a short text gives a short box.
        this.height = top + shown * textFont.getHeight() + 4;
        page = 0;
        time = 0;
    }

    // Breaks text into lines no wider than width, at spaces and at line breaks.
    static Vector wrap(String text, GameFont font, int width) {
        Vector out = new Vector();
        int start = 0;
        // Each pass takes the text up to the next line break; because the test is <=, a trailing
        // break or empty text still adds one empty line.
        while(start <= text.length()) {
            int end = text.indexOf('\n', start);
            if(end < 0) {
                end = text.length();
            }
            String rest = text.substring(start, end);
            while(font.stringWidth(rest) > width) {
                int cut = rest.lastIndexOf(' ');
                // Moves the cut back to earlier spaces until the head fits.
                while(cut > 0 && font.stringWidth(rest.substring(0, cut)) > width) {
                    cut = rest.lastIndexOf(' ', cut - 1);
                }
                // When no space gives a head that fits, the rest is kept whole, even if it is
                // wider than width.
                if(cut <= 0) {
                    break;
                }
                out.addElement(rest.substring(0, cut));
                rest = rest.substring(cut + 1);
            }
            out.addElement(rest);
            start = end + 1;
        }
        return out;
    }

    private int pageCount() {
        // Rounds up: 30 lines at 12 per page make 3 pages.
        return (lines.size() + linesPerPage - 1) / linesPerPage;
    }

    public void update(int elapsed) {
        time += elapsed;
    }

    public void keyEvent(int key, int type) {
        if(lines == null || type == 3) {
            return;
        }
        int action = Core.getGameAction(key);
        if(action == 56 && page < pageCount() - 1) {
            page++;
        } else if(action == 50 && page > 0) {
            page--;
        }
    }

    public void paint(Graphics g, int x, int y, int anchor) {
        if(lines == null) {
            return;
        }
        if((anchor & Graphics.HCENTER) != 0) {
            // The anchor flags move x and y from the box's centre to its top left.
            x -= width >> 1;
        }
        if((anchor & Graphics.VCENTER) != 0) {
            y -= height >> 1;
        }
        Draw.fillBox(g, x, y, width, height);
        int lineY = y + 4;
        if(title != null) {
            titleFont.drawString(g, title, x + (width >> 1), lineY, Graphics.TOP | Graphics.HCENTER);
            lineY += titleFont.getHeight() + 4;
        }
        if(icon != null) {
            g.drawImage(icon, x + (width >> 1), lineY, Graphics.TOP | Graphics.HCENTER);
            lineY += icon.getHeight() + 4;
        }
        g.setColor(3740165);
        int first = page * linesPerPage;
        for(int i = first; i < lines.size() && i < first + linesPerPage; i++) {
            // Text sits 6 pixels in from the left, matching the width - 12 that show wrapped it
            // to.
            textFont.drawString(g, (String) lines.elementAt(i), x + 6, lineY, Graphics.TOP | Graphics.LEFT);
            lineY += textFont.getHeight();
        }
        // Arrows, blinking every 300 ms, where there are pages before or after this one.
        if(time / 300 % 2 == 0) {
            if(page > 0) {
                Draw.fillArrow(g, x + width - 8, y + 4, 1, 4);
            }
            if(page < pageCount() - 1) {
                Draw.fillArrow(g, x + width - 8, y + height - 4, 2, 4);
            }
        }
    }

    public void close() {
        lines = null;
        title = null;
        icon = null;
    }
}
