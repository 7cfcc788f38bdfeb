/*
 * Builds, lays out, draws and drives a menu of slots. The caller runs setup first, then fills
 * slots with setItem, setChoiceItem or setRangeItem and sets the title, style and fonts. Last
 * comes setBounds, which runs measure to compute itemBounds and reset to select the first
 * selectable slot; items changed after that need another measure. keyEvent turns keys into a
 * pending {slot, command} pair kept in result, and update hands that pair out once and clears it,
 * so the owner polls update every frame. paint uses measure's bounds and scrolls so the selected
 * slot stays within maxListHeight.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The menu widget: a title and a list of items in slots. Items are plain (chosen with FIRE), text
 * (wrapped, not chosen), choice (left and right go through the choices) or range (left and right
 * change a value). Styles 4 and 5 are framed popups; the others fill their bounds.
 */
public final class MenuList {

    /**
     * Item kinds kept in kinds[]; a slot left at -1 by setup is empty, and measure, paint and
     * selection all skip it.
     */
    static final int PLAIN = 0;
    static final int TEXT = 1;
    static final int CHOICE = 2;
    static final int RANGE = 3;
    // Space left and right of the items, and above and below the list.
    private static final int MARGIN = 8;
    // Default title, item and selected item fonts, set by the MIDlet at start.
    static GameFont[] fonts;
    /**
     * Per-menu overrides, indexed like fonts: 0 title, 1 item, 2 selected; font() falls back to
     * the static array entry by entry.
     */
    private final GameFont[] ownFonts = new GameFont[3];
    /**
     * Slot under the cursor, -1 when no slot can be selected.
     */
    public int selectedIndex;
    public int itemCount;
    public int style;
    public int layoutType;
    public boolean framed;
    /**
     * Stays true until a title text, renderer or image is set; while true, measure gives the title
     * no height and paintAt draws none.
     */
    public boolean hideTitle = true;
    /**
     * These sizes are outputs of measure; lineHeight and rowHeight are the item font height plus 2
     * and plus 4.
     */
    public int titleX;
    public int titleWidth;
    public int contentWidth;
    public int itemAreaWidth;
    public int listHeight;
    public int maxListHeight;
    public int totalHeight;
    public int rowHeight;
    public int lineHeight;
    // For each slot: the value of a choice or range item, flags (1 special, 2 locked), width.
    public int[] values;
    public int[] itemFlags;
    public int[] itemWidths;
    // x, y, width and height of each slot's item, from the menu's top left.
    public int[] itemBounds;
    public ItemRenderer[] itemRenderers;
    public ItemRenderer[] valueRenderers;
    private int[] kinds;
    private String[] labels;
    private int[] commands;
    private Image[][] images;
    private String[][] choices;
    private Image[][] choiceIcons;
    private int[] minimum;
    private int[] maximum;
    private Vector[] lines;
    private String title;
    private Image titleImage;
    private int titleAlign;
    private int align;
    private int x;
    private int y;
    private int width;
    private int height;
    private int listTop;
    /**
     * Pixels the list is shifted up inside its clip; paintAt adjusts it and reset returns it to 0.
     */
    private int scroll;
    /**
     * Pending {slot, command} from keyEvent, handed out and cleared by update.
     */
    private int[] result;

    // layoutType 0 spaces items by lines, 1 by rows; align Graphics.HCENTER centres the items.
    public void setup(int layoutType, int count, int align) {
        this.layoutType = layoutType;
        this.align = align;
        itemCount = count;
        // Every array is replaced at the new count, so items from an earlier setup are lost and
        // all slots start empty.
        kinds = new int[count];
        for(int i = 0; i < count; i++) {
            kinds[i] = -1;
        }
        labels = new String[count];
        commands = new int[count];
        images = new Image[count][];
        choices = new String[count][];
        choiceIcons = new Image[count][];
        minimum = new int[count];
        maximum = new int[count];
        lines = new Vector[count];
        values = new int[count];
        itemFlags = new int[count];
        itemWidths = new int[count];
        // Four ints per slot, so slot i starts at i << 2; slot 3 uses entries 12 to 15.
        itemBounds = new int[count << 2];
        itemRenderers = new ItemRenderer[count];
        valueRenderers = new ItemRenderer[count];
        result = null;
    }

    // kind PLAIN or TEXT; images[0], when given, is drawn before the label.
    public void setItem(int slot, int kind, String label, Image[] images, int command) {
        kinds[slot] = kind;
        labels[slot] = label;
        this.images[slot] = images;
        commands[slot] = command;
    }

    /**
     * values starts at 0 from setup, so the first choice shows; when icons is given it is indexed
     * by the same value and needs an entry per choice.
     */
    public void setChoiceItem(int slot, String label, Image[] images, String[] choices, Image[] icons, int command) {
        setItem(slot, CHOICE, label, images, command);
        this.choices[slot] = choices;
        choiceIcons[slot] = icons;
    }

    /**
     * The value is not clamped here; it starts at 0 and keyEvent keeps it between minimum and
     * maximum after each change.
     */
    public void setRangeItem(int slot, String label, Image[] images, int minimum, int maximum, int command) {
        setItem(slot, RANGE, label, images, command);
        this.minimum[slot] = minimum;
        this.maximum[slot] = maximum;
    }

    /**
     * Only the renderer's width is kept, as a floor for titleWidth in measure.
     */
    public void setTitle(String text, ItemRenderer renderer, int align) {
        title = text;
        titleAlign = align;
        hideTitle = text == null && renderer == null;
        titleWidth = renderer != null ? renderer.getWidth() : 0;
    }

    public void setTitleImage(String text, Image image, int align) {
        title = text;
        titleImage = image;
        titleAlign = align;
        hideTitle = text == null && image == null;
    }

    /**
     * Styles 4 and 5 give measure a 4-pixel frame and make paintAt draw the box behind the menu.
     */
    public void setStyle(int style) {
        this.style = style;
        framed = style == 4 || style == 5;
    }

    // Title, item and selected item fonts; null keeps the default.
    public void setFonts(GameFont titleFont, GameFont itemFont, GameFont selectedFont) {
        ownFonts[0] = titleFont;
        ownFonts[1] = itemFont;
        ownFonts[2] = selectedFont;
    }

    private GameFont font(int kind) {
        return ownFonts[kind] != null ? ownFonts[kind] : fonts[kind];
    }

    /**
     * Lays the menu out with wrapped text and selects the first selectable slot, so items must be
     * set before this call.
     */
    public void setBounds(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        measure(width, height, true);
        reset();
    }

    /**
     * Lays the menu out for a width and height: title, item sizes and places, the list's height
     * and the height there is for it. wrapText breaks text items at the width.
     */
    public void measure(int width, int height, boolean wrapText) {
        GameFont itemFont = font(1);
        // A framed menu loses 4 pixels on each side: at width 200, contentWidth is 192 and
        // itemAreaWidth 176; unframed at 240, they are 240 and 224.
        int frame = framed ? 4 : 0;
        contentWidth = width - 2 * frame;
        itemAreaWidth = contentWidth - 2 * MARGIN;
        lineHeight = itemFont.getHeight() + 2;
        rowHeight = itemFont.getHeight() + 4;
        int titleHeight = 0;
        if(!hideTitle) {
            titleX = MARGIN;
            titleWidth = Math.max(titleWidth, (titleImage != null ? titleImage.getWidth()
                    : font(0).stringWidth(title)) + MARGIN);
            // Title height is the font or image height plus 6; paintAt takes that same sum back
            // out of listTop to place the title 3 pixels below top.
            titleHeight = (titleImage != null ? titleImage.getHeight() : font(0).getHeight()) + 6;
        }
        // Full screen menus start below the header and end above the soft key bar.
        int top = framed ? frame : GameScreen.contentTop;
        int bottom = framed ? height - frame : 320 - Core.getSoftkeyHeight();
        listTop = top + titleHeight + MARGIN;
        listHeight = 0;
        for(int i = 0; i < itemCount; i++) {
            if(kinds[i] == -1) {
                continue;
            }
            // Width is at least what itemWidths already holds and at least the label measured in
            // the selected font.
            int itemWidth = Math.max(itemWidths[i], labelWidth(i));
            // Row layout gives the font height plus 9, line layout the font height plus 2.
            int itemHeight = layoutType == 1 ? rowHeight + 5 : lineHeight;
            if(kinds[i] == TEXT) {
                // Text is rewrapped at every measure; with wrapText false, each line break in the
                // label gives exactly one line.
                lines[i] = MessageBox.wrap(labels[i], itemFont, wrapText ? itemAreaWidth : Integer.MAX_VALUE);
                itemWidth = 0;
                for(int n = 0; n < lines[i].size(); n++) {
                    itemWidth = Math.max(itemWidth, itemFont.stringWidth((String) lines[i].elementAt(n)));
                }
                // Each extra line adds one font height: three lines at font height 16 in line
                // layout give 18 + 32 = 50.
                itemHeight += (lines[i].size() - 1) * itemFont.getHeight();
            }
            itemWidth = Math.min(itemWidth, itemAreaWidth);
            // Clamping first keeps the centring offset non-negative; with HCENTER, an unframed
            // item 100 wide in a 224 area starts at 0 + 8 + 62 = 70.
            itemBounds[i << 2] = frame + MARGIN + ((align & Graphics.HCENTER) != 0 ? itemAreaWidth - itemWidth >> 1 : 0);
            // Items stack with no gap, so each y is listTop plus the heights of the items above.
            itemBounds[(i << 2) + 1] = listTop + listHeight;
            itemBounds[(i << 2) + 2] = itemWidth;
            itemBounds[(i << 2) + 3] = itemHeight;
            listHeight += itemHeight;
        }
        // Room between listTop and the bottom, less a margin and never negative; paintAt scrolls
        // only when listHeight exceeds it.
        maxListHeight = Math.max(0, bottom - listTop - MARGIN);
        // Full height the menu needs; RouteMap sizes its result box from this.
        totalHeight = listTop + listHeight + MARGIN + frame;
    }

    private int labelWidth(int slot) {
        // Measured in the selected font, so the widest rendering fits. A range adds 4 plus 6 per
        // step, matching the boxes paintItem draws: 0 to 5 adds 34.
        int labelWidth = font(2).stringWidth(labels[slot]);
        if(images[slot] != null) {
            labelWidth += images[slot][0].getWidth() + 4;
        }
        if(kinds[slot] == CHOICE) {
            for(int i = 0; i < choices[slot].length; i++) {
                labelWidth = Math.max(labelWidth, font(2).stringWidth(labels[slot] + ": < " + choices[slot][i] + " >"));
            }
        } else if(kinds[slot] == RANGE) {
            labelWidth += 4 + 6 * (maximum[slot] - minimum[slot]);
        }
        return labelWidth;
    }

    public void paint(Graphics g) {
        paintAt(g, x + GameScreen.slideOffset, y);
    }

    public void paintAt(Graphics g, int px, int py) {
        if(framed) {
            Draw.fillBox(g, px, py, width, height);
        }
        if(!hideTitle) {
            int titleY = listTop - MARGIN - (titleImage != null ? titleImage.getHeight() : font(0).getHeight()) - 3;
            // Centred titles anchor at the middle of the menu width, others at titleX.
            int titleLeft = (titleAlign & Graphics.HCENTER) != 0 ? px + (width >> 1) : px + titleX;
            int anchor = Graphics.TOP | ((titleAlign & Graphics.HCENTER) != 0 ? Graphics.HCENTER : Graphics.LEFT);
            if(titleImage != null) {
                g.drawImage(titleImage, titleLeft, py + titleY, anchor);
            } else {
                g.setColor(3740165);
                font(0).drawString(g, title, titleLeft, py + titleY, anchor);
            }
        }
        // The selected item is kept in sight when the list is taller than its room.
        if(selectedIndex >= 0 && listHeight > maxListHeight) {
            int itemTop = itemBounds[(selectedIndex << 2) + 1] - listTop;
            int itemBottom = itemTop + itemBounds[(selectedIndex << 2) + 3];
            // Scrolls only as far as needed: with maxListHeight 100 and an item from 120 to 140,
            // scroll becomes 40 and the item shows from 80 to 100. Scroll never passes the item's
            // top.
            scroll = Math.min(Math.max(scroll, itemBottom - maxListHeight), itemTop);
        }
        // Items are clipped to the list area and then to the 240 by 320 screen; the full-screen
        // clip is restored afterwards.
        g.setClip(px, py + listTop, width, maxListHeight);
        g.clipRect(0, 0, 240, 320);
        for(int i = 0; i < itemCount; i++) {
            if(kinds[i] != -1) {
                paintItem(g, i, px + itemBounds[i << 2], py + itemBounds[(i << 2) + 1] - scroll);
            }
        }
        g.setClip(0, 0, 240, 320);
    }

    private void paintItem(Graphics g, int slot, int ix, int iy) {
        // An empty label is never highlighted, even under the cursor.
        boolean selected = slot == selectedIndex && labels[slot].length() > 0;
        // Special items stand out in the title font.
        GameFont itemFont = font(selected ? 2 : itemFlags[slot] == 1 ? 0 : 1);
        int textY = iy + (layoutType == 1 ? 3 : 1);
        g.setColor(3740165);
        if(selected) {
            // The highlight reaches 4 pixels past each side of the item at its full height; the
            // label is then drawn in the second colour.
            g.fillRect(ix - 4, iy, itemBounds[(slot << 2) + 2] + 8, itemBounds[(slot << 2) + 3]);
            g.setColor(14596182);
        }
        if(kinds[slot] == TEXT) {
            for(int n = 0; n < lines[slot].size(); n++) {
                // Each wrapped line is centred on the item's width, one font height below the
                // last.
                itemFont.drawString(g, (String) lines[slot].elementAt(n), ix + (itemBounds[(slot << 2) + 2] >> 1),
                        textY + n * itemFont.getHeight(), Graphics.TOP | Graphics.HCENTER);
            }
            return;
        }
        if(images[slot] != null) {
            g.drawImage(images[slot][0], ix, iy, Graphics.TOP | Graphics.LEFT);
            ix += images[slot][0].getWidth() + 4;
        }
        String text = labels[slot];
        if(kinds[slot] == CHOICE) {
            if(choiceIcons[slot] != null) {
                // With icons, the chosen icon follows the label and no choice text is appended.
                g.drawImage(choiceIcons[slot][values[slot]], ix + itemFont.stringWidth(text) + 4, iy, Graphics.TOP | Graphics.LEFT);
            } else {
                text = text + ": < " + choices[slot][values[slot]] + " >";
            }
        }
        itemFont.drawString(g, text, ix, textY, Graphics.TOP | Graphics.LEFT);
        // Locked items are struck through.
        if(itemFlags[slot] == 2) {
            // Strike line at half the item height, across the item width.
            g.drawLine(ix, iy + (itemBounds[(slot << 2) + 3] >> 1), ix + itemBounds[(slot << 2) + 2], iy + (itemBounds[(slot << 2) + 3] >> 1));
        }
        if(kinds[slot] == RANGE) {
            // One box per step, filled up to the value.
            int boxX = ix + itemFont.stringWidth(text) + 4;
            // For minimum 0, maximum 5 and value 3, steps 1 to 3 are filled and 4 and 5 outlined,
            // 6 pixels apart. drawRect covers one pixel more than its size, so both kinds are 5
            // wide and the font height minus 4 tall.
            for(int step = minimum[slot] + 1; step <= maximum[slot]; step++) {
                if(step <= values[slot]) {
                    g.fillRect(boxX, textY + 2, 5, itemFont.getHeight() - 4);
                } else {
                    g.drawRect(boxX, textY + 2, 4, itemFont.getHeight() - 5);
                }
                boxX += 6;
            }
        }
    }

    /** The chosen item as {slot, command}, or {-1, command} for a soft key; null when none. */
    public int[] update(int elapsed) {
        int[] chosen = result;
        // Handed out once; polling again returns null until keyEvent sets a new result.
        result = null;
        return chosen;
    }

    public void keyEvent(int key, int type) {
        // A key bound to a soft key command never reaches the game-action handling below.
        int softkey = Core.getSoftkeyCommand(key);
        if(softkey != -1) {
            // Soft keys act when they are let go; soft key 0 chooses like FIRE.
            if(type == 3) {
                result = softkey == 0 ? choose() : new int[] {-1, softkey};
            }
            return;
        }
        // Other keys act on any event type except 3; FIRE below also needs type 0.
        if(type == 3) {
            return;
        }
        int action = Core.getGameAction(key);
        if(action == 50 || action == 56) {
            // Action 50 steps backwards, since adding itemCount - 1 modulo itemCount subtracts 1;
            // 56 steps forwards. At most itemCount - 1 slots are tried, and the selection stays
            // put when no other slot is selectable.
            int step = action == 50 ? itemCount - 1 : 1;
            for(int i = 1; i < itemCount; i++) {
                int slot = (selectedIndex + i * step) % itemCount;
                if(isSelectable(slot)) {
                    selectedIndex = slot;
                    return;
                }
            }
        } else if((action == 52 || action == 54) && selectedIndex >= 0 && kinds[selectedIndex] >= CHOICE) {
            int change = action == 52 ? -1 : 1;
            int slot = selectedIndex;
            if(kinds[slot] == CHOICE) {
                // Choices wrap: with 3 choices, going left on 0 gives (0 - 1 + 3) % 3 = 2.
                values[slot] = (values[slot] + change + choices[slot].length) % choices[slot].length;
            } else {
                // At a bound the value stays the same, but the command is still reported.
                values[slot] = Math.max(minimum[slot], Math.min(maximum[slot], values[slot] + change));
            }
            // A change is reported at once, unlike plain items, which wait for FIRE.
            result = new int[] {slot, commands[slot]};
        } else if(action == 53 && type == 0) {
            result = choose();
        }
    }

    // The selected plain item, or {-1, 0} when no plain item is selected.
    private int[] choose() {
        // Choice, range and text slots give {-1, 0}, the same as no selection.
        if(selectedIndex >= 0 && kinds[selectedIndex] == PLAIN) {
            return new int[] {selectedIndex, commands[selectedIndex]};
        }
        return new int[] {-1, 0};
    }

    private boolean isSelectable(int slot) {
        return kinds[slot] != -1 && kinds[slot] != TEXT;
    }

    // Selects the first item that can be selected, scrolls to the top and forgets a choice.
    public void reset() {
        selectedIndex = -1;
        // Walking down from the end leaves the lowest selectable slot; it stays -1 when there is
        // none.
        for(int i = itemCount - 1; i >= 0; i--) {
            if(isSelectable(i)) {
                selectedIndex = i;
            }
        }
        scroll = 0;
        result = null;
    }

    public void close() {
        // With no items, paint draws nothing and the cursor loops do not run; setup must run again
        // before the menu is reused.
        itemCount = 0;
        selectedIndex = -1;
        result = null;
    }
}
