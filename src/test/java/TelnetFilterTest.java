import com.lanlarex.jniorconsoleapplication.MultiSyntaxDocument;
import com.lanlarex.jniorconsoleapplication.TelnetFilter;

import java.util.HashMap;

import javax.swing.text.BadLocationException;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * The filter on the document, written to as the window's log() writes: each chunk at the
 * filter's position.
 */
class TelnetFilterTest {

    private static final String UP = "\u001b[A";

    private static String show(String... chunks) throws BadLocationException {
        final MultiSyntaxDocument doc = new MultiSyntaxDocument(new HashMap<>());
        final TelnetFilter filter = new TelnetFilter();
        doc.setDocumentFilter(filter);
        for (String chunk : chunks) {
            doc.insertString(filter.getPos(), chunk, null);
        }
        return doc.getText(0, doc.getLength());
    }

    @Test
    void carriageReturnLineFeedAndOverwrite() throws Exception {
        assertEquals("Xbc", show("abc\r", "X"));
        assertEquals("ab\nX", show("ab\n", "X"));
        // A line feed inside the text moves to the next line without adding one.
        assertEquals("abc\nXef", show("abc\ndef\r", UP, "\nX"));
        // Overwriting stops at a newline: the rest is inserted before it.
        assertEquals("WXYZ\ncd", show("ab\ncd\r", UP, "WXYZ"));
    }

    @Test
    void backspaceMovesBackWithoutErasing() throws Exception {
        assertEquals("abX", show("abc\bX"));
        assertEquals("abc", show("abc\b"));
    }

    @Test
    void eraseToEndOfLineKeepsTheNewline() throws Exception {
        assertEquals("xy", show("abcdef\r", "xy\u001b[K"));
        assertEquals("x\nghi", show("abcdef\nghi\r", UP, "x\u001b[K"));
    }

    @Test
    void rightAndLeftStopAtLineEnds() throws Exception {
        assertEquals("abcX\ndef", show("abc\ndef\r", UP, "\u001b[9CX"));
        assertEquals("aXc", show("abc\r\u001b[C", "X"));
        assertEquals("abc\nXef", show("abc\ndef\u001b[9DX"));
        assertEquals("abcXef", show("abcdef\u001b[3DX"));
    }

    @Test
    void upAndDownKeepTheColumn() throws Exception {
        assertEquals("abcX\ndefgh", show("abc\ndefgh", UP, "X"));
        assertEquals("abZdef\nxy", show("abcdef\nxy", UP, "Z"));
        assertEquals("abcZ\ndef\nghi", show("abc\ndef\nghi\u001b[2AZ"));
        assertEquals("abcd\nefXh", show("abcd\nefgh\r", UP, "\u001b[2C\u001b[BX"));
        // Down from the last line adds one.
        assertEquals("abc\nX", show("abc\u001b[BX"));
        // Up from the first line stays on it.
        assertEquals("abX", show("ab", UP, "X"));
    }

    @Test
    void otherSequencesEndAtTheirFinalLetter() throws Exception {
        assertEquals("ab", show("a\u001b[1;32mb"));
        assertEquals("ab", show("a\u001b[5;1Hb"));
    }
}
