/*
 * Measures and draws strings in one fixed colour, either by cutting equal cells out of a glyph
 * strip or through a system Font, adding spacing after every character. drawString turns any
 * anchor into a top-left position itself before drawing. characters must be given whenever a glyph
 * image is, because the cell width and the glyph lookup both depend on it.
 */
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A font for the game's texts: a strip of glyph images when one is named, else a system font.
 */
public final class GameFont {

    private final Image glyphs;
    private final String characters;
    private final Font font;
    private final int spacing;
    private final int color;

    /**
     * glyphImage names a PNG of equal cells, one for each of characters; null uses font. spacing
     * is added between characters; color -1 keeps the colour of the Graphics.
     */
    public GameFont(String glyphImage, String characters, Font font, int spacing, int color)
            throws IOException {
        glyphs = glyphImage == null ? null : Image.createImage(glyphImage);
        this.characters = characters;
        this.font = font;
        this.spacing = spacing;
        this.color = color;
    }

    private int cellWidth() {
        // Cells have equal width: a 160-pixel strip of 16 characters gives 10-pixel cells.
        return glyphs.getWidth() / characters.length();
    }

    public int getHeight() {
        return glyphs != null ? glyphs.getHeight() : font.getHeight();
    }

    public int stringWidth(String s) {
        if(glyphs != null) {
            // Every character counts, including spacing after the last one and characters missing
            // from the strip.
            return s.length() * (cellWidth() + spacing);
        }
        return font.stringWidth(s) + s.length() * spacing;
    }

    public void drawString(Graphics g, String s, int x, int y, int anchor) {
        if(color != -1) {
            g.setColor(color);
        }
        // Anchors are worked out here, so both kinds draw from the top left.
        int width = stringWidth(s);
        if((anchor & Graphics.HCENTER) != 0) {
            x -= width >> 1;
        } else if((anchor & Graphics.RIGHT) != 0) {
            x -= width;
        }
        if((anchor & Graphics.BOTTOM) != 0) {
            y -= getHeight();
        } else if((anchor & Graphics.BASELINE) != 0) {
            // A glyph strip has no separate baseline, so its bottom edge stands in for it.
            y -= glyphs != null ? getHeight() : font.getBaselinePosition();
        } else if((anchor & Graphics.VCENTER) != 0) {
            y -= getHeight() >> 1;
        }
        if(glyphs == null) {
            g.setFont(font);
            // Without spacing the whole string is drawn in one call; otherwise each character is
            // placed by hand.
            if(spacing == 0) {
                g.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
                return;
            }
        }
        for(int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if(glyphs == null) {
                g.drawChar(c, x, y, Graphics.TOP | Graphics.LEFT);
                x += font.charWidth(c) + spacing;
            } else {
                int cell = characters.indexOf(c);
                // A character missing from the strip leaves a blank cell of full width.
                if(cell >= 0) {
                    Draw.drawSprite(g, x, y, Graphics.TOP | Graphics.LEFT, glyphs, cellWidth(), cell);
                }
                x += cellWidth() + spacing;
            }
        }
    }
}
