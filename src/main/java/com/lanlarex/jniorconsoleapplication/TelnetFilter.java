package com.lanlarex.jniorconsoleapplication;

import com.lanlarex.janoslib.utils.HexUtils;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.DocumentFilter;

/**
 * This is a text filter that understands ANSI escape sequences.
 */
public class TelnetFilter extends DocumentFilter {

    private int _caret = 0;
    private int _textLength = 0;

    public TelnetFilter() {
    }

    /**
     * Returns the current caret position in the document.
     *
     * @return The current caret position (0 based)
     */
    public int getPos() {
        return _caret;
    }

    /**
     * Inserts a string at the internal caret position, processing ANSI escape
     * sequences for cursor movement and line erasing.
     *
     * @param fb The FilterBypass for modifying the document
     * @param offset Ignored; text is written at the internal caret
     * @param in The string to insert
     * @param attr Ignored
     * @throws BadLocationException If the caret moves outside the document
     */
    @Override
    public void insertString(
            final DocumentFilter.FilterBypass fb,
            final int offset,
            final String in,
            final AttributeSet attr)
            throws BadLocationException {
        final Document doc = fb.getDocument();
        // getBytes uses the platform charset. Each byte is then handled as a character from 0 to
        // 255.
        final byte[] bytes = in.getBytes();
        System.out.println(HexUtils.hexDump(bytes));
        // The parser state is local to this call, so a sequence split across two calls is not
        // recognised.
        boolean esc = false;
        boolean seq = false;
        int param = 0;
        for (int i = 0; i < bytes.length; i++) {
            char c = (char) (bytes[i] & 0xff);
            // An escape starts a sequence only when an open bracket follows it at once.
            esc = esc && '[' == c;
            if (0x1b == c) {
                esc = true;
            } // Check for escape and open square bracket
            else if (esc && '[' == c) {
                esc = false;
                seq = true;
            } else if (seq) {
                if ('0' <= c && c <= '9') {
                    // Only one decimal parameter is collected. For example, ESC [ 1 2 C gives
                    // param 12.
                    param = (param * 10) + (c - '0');
                } else {
                    // Check for cursor movement and erase sequences.
                    if ('l' == c) {
                        // Ignore Keypad mode.
                        seq = false;
                        param = 0;
                    }
                    else if ('J' == c) {
                        // Ignore escape sequence.
                        seq = false;
                        param = 0;
                    } else if ('A' == c) {
                        // A missing or zero count means 1, as in ANSI cursor movement.
                        if (0 == param) {
                            param = 1;
                        }
                        // Move to the beginning of the line and then move up 1.
                        System.out.println("_caret was = " + _caret);
                        while (param-- > 0) {
                            // The column is measured from the start of the current line before the
                            // caret leaves it. On the first line there is no line above, and the
                            // caret stays.
                            final int beginningOfLine = getBeginningOfLine(doc);
                            if (0 == beginningOfLine) {
                                break;
                            }
                            int column = (_caret - beginningOfLine);
                            // Move to the previous line.
                            _caret = beginningOfLine - 1;
                            // Go to the beginning of this line.
                            _caret = getBeginningOfLine(doc);
                            // Go to the column we where on the previous line.
                            while (column > 0) {
                                final char nc = doc.getText(_caret, 1).charAt(0);
                                if (nc == '\n') {
                                    break;
                                }
                                _caret++;
                                column--;
                            }
                        }
                        System.out.println("_caret is = " + _caret);
                        seq = false;
                        param = 0;
                    } else if ('B' == c) {
                        if (0 == param) {
                            param = 1;
                        }
                        System.out.println("_caret was = " + _caret);
                        while (param-- > 0) {
                            final int beginningOfLine = getBeginningOfLine(doc);
                            int column = (_caret - beginningOfLine);
                            _caret = getEndOfLine(doc);
                            final int length = doc.getLength();
                            // At the end of the document a newline is appended so there is a line
                            // to move down to.
                            if (_caret == length) {
                                fb.insertString(length, "\n", null);
                            }
                            _caret++;
                            // Go to the column we where on the previous line.
                            while (column > 0) {
                                final char nc = doc.getText(_caret, 1).charAt(0);
                                if (nc == '\n') {
                                    break;
                                }
                                _caret++;
                                column--;
                            }
                        }
                        seq = false;
                        param = 0;
                    } else if ('C' == c) {
                        if (0 == param) {
                            param = 1;
                        }
                        while (param-- > 0) {
                            // The caret stops at a newline, so moving right never wraps onto the
                            // next line.
                            if (doc.getText(_caret, 1).charAt(0) != '\n') {
                                _caret++;
                            }
                        }
                        seq = false;
                        param = 0;
                    } else if ('D' == c) {
                        if (0 == param) {
                            param = 1;
                        }
                        while (param-- > 0) {
                            // The caret stops after a newline or at the document start, so moving
                            // left never wraps onto the previous line.
                            if (_caret > 0 && doc.getText(_caret - 1, 1).charAt(0) != '\n') {
                                _caret--;
                            }
                        }
                        seq = false;
                        param = 0;
                    } else if ('K' == c) {
                        // Erase to the end of the line.
                        final int pos = getEndOfLine(doc);
                        // Removes text up to, but not including, the line's newline.
                        if (pos > _caret) {
                            fb.remove(_caret, pos - _caret);
                        }
                        seq = false;
                        param = 0;
                    } else if ('@' <= c && c <= '~') {
                        // Any other final letter ends a sequence that is not acted on, such as a
                        // colour or cursor-position one; separators such as ';' do not.
                        System.out.println("Ahhh");
                        seq = false;
                        param = 0;
                    }
                }
            } // It was not a cursor movement, so we might be writing something.
            // Deal with backspace.
            else if (0x08 == c) {
                // Backspace only moves the caret, and not before the document start. Nothing is
                // erased.
                if (_caret > 0) {
                    _caret--;
                }
            } // Deal with carriage return.
            else if ('\r' == c) {
                _caret = getBeginningOfLine(doc);
                System.out.println("beginning of line caret pos = " + _caret);
            } // Deal with new line.
            else if ('\n' == c) {
                // Get to the end of the line.
                _caret = getEndOfLine(doc);
                final int length = doc.getLength();
                // insert the character.
                if (_caret == length) {
                    // An existing newline is reused rather than duplicated. A newline is inserted
                    // only at the end of the document.
                    fb.insertString(length, "\n", null);
                }
                // Move off the end of the line.
                _caret++;
                System.out.println("end of line caret pos = " + _caret);
            } else if (0x80 >= c) {
                // Don't overwrite a new line.
                final int length = doc.getLength();
                if (length > _caret) {
                    final char nextChar = doc.getText(_caret, 1).charAt(0);
                    // We'll replace char if not a newline.
                    if (nextChar != '\n') {
                        // Overwrite mode: the character under the caret is replaced, but a newline
                        // is kept so lines are not joined.
                        doc.remove(_caret, 1);
                    }
                }
                // Insert the character.
                final String charStr = Character.toString(c);
                fb.insertString(_caret, charStr, null);
                _caret++;
            }
        }

        System.out.println("_caret after = " + _caret);
        // Recorded for getTextLength after the whole string has been applied.
        _textLength = doc.getLength();

    }

    /**
     * Returns the offset just after the nearest newline before the caret, or 0. The caret itself
     * is not moved.
     */
    int getBeginningOfLine(final Document doc) throws BadLocationException {
        int bolPos = _caret;
        // Go to previous new line and move 1 to the right.
        while (bolPos > 0) {
            final char nc = doc.getText(bolPos - 1, 1).charAt(0);
            if (nc == '\n') {
                break;
            }
            bolPos--;
        }
        return bolPos;
    }

    /**
     * Returns the offset of the next newline at or after the caret, or the document length if
     * there is none.
     */
    int getEndOfLine(final Document doc) throws BadLocationException {
        int eolPos = _caret;
        // Move to the end of the line.
        while (doc.getLength() > eolPos) {
            final char nc = doc.getText(eolPos, 1).charAt(0);
            if (nc == '\n') {
                break;
            }
            eolPos++;
        }
        return eolPos;
    }

    int getTextLength() {
        return _textLength;
    }
}
