/**
 * Draws a menu item or its value in place of a label; a menu item widens to its width.
 */
public interface ItemRenderer {

    /**
     * Read to size the item; how the width is measured is up to each implementation.
     */
    int getWidth();
}
