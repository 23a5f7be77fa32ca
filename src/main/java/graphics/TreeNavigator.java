package graphics;

/**
 * Manages focus among a linked list of child widgets, with key, pointer
 * and mnemonic selection.
 */
public class TreeNavigator extends Widget {

    static int defaultStyle;

    Widget current;

    public TreeNavigator() {
        style = defaultStyle;
    }

    /**
     * Create and attach a label whose mnemonic is its first character.
     */
    public final Label createText(String text) {
        return createText(text, text.charAt(0));
    }

    /**
     * Create and attach a label with an explicit mnemonic tag.
     */
    public final Label createText(String text, int mnemonic) {
        Label label = new Label();
        label.setText(text);
        label.setTag(mnemonic);
        attach(label);
        return label;
    }

    /**
     * Add a child widget; the first one added gets the focus.
     */
    public final void attach(Widget child) {
        if (current == null) {
            current = child;
        } else {
            child.setOpacity(16384); // deselect
        }
        addChild(child);
    }

    /**
     * Deselect the currently focused child.
     */
    private final void deselectCurrent() {
        current.setOpacity(16384);
    }

    /**
     * Process key input and update focus.
     *
     * @param key key code (5 = fire, or pointer press when x/y are given; 3 = previous;
     *            4 = next; 10 = enter; any other non-zero value is a mnemonic)
     * @param x   pointer X position (0 if keyboard)
     * @param y   pointer Y position (0 if keyboard)
     * @return the focused child's mnemonic on fire/enter, 0 after moving focus or after a pointer
     *         press on no child, otherwise the key
     */
    public final char handleInput(char key, int x, int y) {
        // Pointer selection
        if (key == '\u0005' && (x != 0 || y != 0)) {
            for (Widget h = firstChild; h != null; h = h.nextSibling) {
                if (x >= h.left && x < h.right && y >= h.top && y < h.bottom) {
                    deselectCurrent();
                    current = h;
                    activate();
                    return (char) h.tag;
                }
            }
            // a press beside every child chooses nothing
            return '\0';
        }

        // Previous
        if (key == '\u0003') {
            deselectCurrent();
            // Walk forward to find the child before the current one
            Widget prev = firstChild;
            Widget walk = prev.nextSibling;
            while (walk != current && walk != null) {
                prev = walk;
                walk = walk.nextSibling;
            }
            current = prev;
            activate();
            return '\0';
        }

        // Next
        if (key == '\u0004') {
            deselectCurrent();
            current = current.nextSibling;
            if (current == null) {
                current = firstChild;
            }
            activate();
            return '\0';
        }

        // Fire / Enter — return current mnemonic
        if (key == '\u0005' || key == '\n') {
            return (char) current.tag;
        }

        // Mnemonic lookup
        if (key != '\0') {
            for (Widget h = firstChild; h != null; h = h.nextSibling) {
                if (h.tag == key) {
                    deselectCurrent();
                    current = h;
                    activate();
                    return key;
                }
            }
        }

        return key;
    }

    /**
     * Select the current child, falling back to the first child.
     */
    public final void activate() {
        if (current == null) {
            current = firstChild;
        }
        current.setOpacity(32768); // select
    }

    /**
     * Select child by mnemonic value.
     */
    public final void selectByTag(int tag) {
        for (Widget h = firstChild; h != null; h = h.nextSibling) {
            if (h.tag == tag && h != current) {
                if (current != null) {
                    deselectCurrent();
                }
                current = h;
                activate();
            }
        }
    }

    /**
     * Select child by index (0-based).
     */
    public final void selectByIndex(int index) {
        if (current != null) {
            deselectCurrent();
        }
        int i = 0;
        Widget h = firstChild;
        while (h != null) {
            if (i == index) {
                current = h;
                activate();
                return;
            }
            i++;
            h = h.nextSibling;
        }
    }

    /**
     * Get current selected child index (0-based).
     */
    public final int currentIndex() {
        int index = 0;
        Widget h = firstChild;
        while (h != null && h != current) {
            index++;
            h = h.nextSibling;
        }
        return index;
    }

    /**
     * Set default style for newly created navigators.
     */
    public static final void setDefaultStyle(int style) {
        defaultStyle = style;
    }
}
