/*
 * A mutable text span: start and end positions, its text, selected and visible flags, and an
 * optional parent Segment, so segments can be linked upward into a chain.
 */
package com.lanvatia.cube.xml;

public class Segment {

    private int start;
    private int end;
    private String text;

    public int getStart() {
        return start;
    }

    public void setStart(int start) {
        this.start = start;
    }

    public int getEnd() {
        return end;
    }

    public void setEnd(int end) {
        this.end = end;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setParent(Segment parent) {
        this.parent = parent;
    }

    public Segment getParent() {
        return parent;
    }

    private boolean selected;

    private boolean visible;

    private Segment parent;

    /**
     * The visible flag stays false and parent stays null until their setters are called.
     */
    public Segment(int start, int end, String text, boolean selected) {
        setStart(start);
        setEnd(end);
        setText(text);
        setSelected(selected);
    }

    @Override
    public String toString() {
        // Example: text "ab", start 0, end 2, selected true and visible false gives "ab[0,2] true
        // false"; a null text prints as "null".
        return text + "[" + start + "," + end + "] " + selected + " " + visible;
    }

}
