/*
 * Label that scrolls its text back and forth on a timer when the text overflows its bounds, either
 * sideways or vertically. setText decides whether scrolling is needed and computes the end pause
 * and the step. processEvent moves the position on each tick and reverses at each end. A start
 * request is remembered across text changes.
 */
package com.garsazo.sapi;

import com.garsazo.engine.EventArgs;
import com.garsazo.engine.Rectangle;
import com.garsazo.engine.Timer;
import com.garsazo.lcdui.Font;
import com.garsazo.utils.AString;

public class AutoScrollableText extends Label {
    /**
     * Non-null only while the current text overflows; startScrolling and stopScrolling do nothing
     * while it is null.
     */
    Timer scroll;
    /**
     * Static, so this tick period in milliseconds is shared by every instance, and setTimers
     * changes it for all of them.
     */
    static int scrollTime = 100;
    int startTime;
    int scrollSpeed; //pixels
    static final int TIME_CONSTANT = 70;
    int scrollOffset;
    boolean toStart;
    boolean isVerticalScroll;

    public AutoScrollableText(Rectangle rect, AString text, Font font, int vAlign, boolean isVerticalScroll) {
        super(rect, text, font, vAlign);
        this.isVerticalScroll = isVerticalScroll;
    }

    public void setText(AString text) {
        super.setText(text);
        // The old timer is killed first, so text that now fits leaves scroll null.
        disposeTimer();
        if (isVerticalScroll) {
            int scrollRange = getScrollRange();
            if (scrollRange > 0) {
                scroll = new Timer();
                scroll.tickEvent.addProcessor(this);
                // The end pause scales with box width measured in 'm' characters and with visible
                // lines; width 120, 'm' width 6 and one line give 120*70/6 = 1400.
                startTime = bounds.width * TIME_CONSTANT * visibleLines / getFont().getCharWidth((byte) 'm');
                scrollSpeed = getFont().getHeight() / 4;
                scrollOffset = -scrollSpeed;
            }
        }
        else {
            int t = getFont().getStringWidth(text);
            if (t > bounds.width) {
                scroll = new Timer();
                scroll.tickEvent.addProcessor(this);
                startTime = bounds.width * TIME_CONSTANT / getFont().getCharWidth((byte) 'm');
                scrollSpeed = getFont().getCharWidth((byte) 'm') / 2;
                scrollOffset = -scrollSpeed;
            }
        }
        // Restarts scrolling if it was requested before the text changed or before any timer
        // existed.
        if (toStart) startScrolling();
    }

    public void processEvent(EventArgs e) {
        if (scroll != null && scroll.tickEvent.equals(e.event)) {
            boolean reachEnd = setScrollPosition(getScrollPosition() + scrollOffset);
            // Reaching an end flips the step sign, and the next tick waits startTime.
            if (reachEnd) {
                scrollOffset = -scrollOffset;
                scroll.delay(startTime);
            }
            this.invalidate();
        }
    }

    public void startScrolling() {
        toStart = true;
        if (scroll == null) return;
        scroll.start(scrollTime, true);
        scroll.delay(startTime);
    }

    public void stopScrolling() {
        toStart = false;
        if (scroll == null) return;
        scroll.stop();
    }

    public boolean isScrolling() {
        return (scroll != null && scroll.isActive());
    }

    public void setTimers(int scrollTime, int startTime) {
        if (scrollTime > 0) AutoScrollableText.scrollTime = scrollTime;
        // The next setText that needs scrolling recomputes this value.
        if (startTime > 0) this.startTime = startTime;
    }

    public void disposeTimer() {
        if (scroll != null) scroll.kill();
        scroll = null;
    }

    public void dispose() {
        super.dispose();
        disposeTimer();
    }

}
