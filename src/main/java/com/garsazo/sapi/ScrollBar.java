package com.garsazo.sapi;

import com.garsazo.engine.Rectangle;

/**
 * Keeps a position within minimum and maximum, which default to 0 and 100.
 */
public class ScrollBar extends Control {

    /**
     * Stores the minimum value of the scroll bar
     */
    protected int minimum;
    /**
     * Stores the maximum value of the scroll bar
     */
    protected int maximum;
    /**
     * Stores the scroll bar position
     */
    protected int position;
    public Label attachedLabel = null;

    public ScrollBar() {
        super(null);
        minimum = 0;
        maximum = 100;
        position = 0;
    }

    /**
     * 
     * @param b 
     * @param min 
     * @param max 
     */
    public ScrollBar(final Rectangle b, final int min, final int max) {
        this();

        bounds = b.getClone();

        minimum = min;
        maximum = max;
    }

    /**
     * Gets scroll bar position
     *
     * @return position
     */
    public int getPosition() {
        return position;
    }

    /**
     * Sets scroll bar position
     *
     * @param value clamped to the range between min and max
     */
    public void setPosition(int value) {

        if (value < minimum) {
            value = minimum;
        }

        // Checked last, so if minimum is greater than maximum the position becomes maximum.
        if (value > maximum) {
            value = maximum;
        }
        // scroll receives the old position before the field is updated.
        scroll(position, value);
        position = value;
    }

    private void scroll(final int oldPos, final int newPos) {
    }

    public void dispose() {
        super.dispose();
    }

}
