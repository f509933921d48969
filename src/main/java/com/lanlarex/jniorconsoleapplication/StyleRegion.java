/*
 * Holds one styled span of text: a start and end position with a Swing attribute set, kept in
 * final fields, plus a toString for debug output.
 */
package com.lanlarex.jniorconsoleapplication;

import javax.swing.text.SimpleAttributeSet;

public class StyleRegion {

    private final int _startPos;
    private final int _endPos;
    private final SimpleAttributeSet _attributeSet;

    /**
     * The attribute set is stored as given, not copied, so later changes by the caller show
     * through getAttributeSet.
     */
    public StyleRegion(final int startPos, final int endPos, final SimpleAttributeSet attributeSet) {
        _startPos = startPos;
        _endPos = endPos;
        _attributeSet = attributeSet;
    }

    public int getStartPos() {
        return _startPos;
    }

    public int getEndPos() {
        return _endPos;
    }

    public SimpleAttributeSet getAttributeSet() {
        return _attributeSet;
    }

    @Override
    public String toString() {
        return String.format("StyleRegion: %d:%d %s", _startPos, _endPos, _attributeSet);
    }
}
