package com.lanlarex.jniorconsoleapplication;

import java.util.HashMap;
import java.util.Map;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.Element;
import javax.swing.text.MutableAttributeSet;

/**
 * A styled document that gives each keyword its own attributes. After every insert, each whole-word
 * occurrence of a keyword in the paragraphs that the insert touched gets that keyword's
 * attributes. A document filter may write the text elsewhere than the offset asked for, so the
 * touched range is taken from the inserts that really happened.
 */
public class MultiSyntaxDocument extends DefaultStyledDocument {

    private final HashMap<String, MutableAttributeSet> _keywords;
    private int _changeStart;
    private int _changeEnd;

    public MultiSyntaxDocument(HashMap<String, MutableAttributeSet> keywords) {
        _keywords = keywords;
    }

    @Override
    public void insertString(int offset, String str, AttributeSet a) throws BadLocationException {
        _changeStart = Integer.MAX_VALUE;
        _changeEnd = -1;
        super.insertString(offset, str, a);
        if (_changeStart <= _changeEnd) {
            highlightParagraphs(_changeStart, _changeEnd);
        }
    }

    @Override
    protected void insertUpdate(DefaultDocumentEvent chng, AttributeSet attr) {
        super.insertUpdate(chng, attr);
        _changeStart = Math.min(_changeStart, chng.getOffset());
        _changeEnd = Math.max(_changeEnd, chng.getOffset() + chng.getLength());
    }

    private void highlightParagraphs(int start, int end) throws BadLocationException {
        final Element root = getDefaultRootElement();
        final int first = root.getElementIndex(start);
        final int last = root.getElementIndex(Math.min(end, getLength()));
        final int paragraphsStart = root.getElement(first).getStartOffset();
        final int paragraphsEnd = Math.min(root.getElement(last).getEndOffset(), getLength());
        final String text = getText(paragraphsStart, paragraphsEnd - paragraphsStart);
        for (Map.Entry<String, MutableAttributeSet> keyword : _keywords.entrySet()) {
            final String word = keyword.getKey();
            for (int i = text.indexOf(word); 0 <= i; i = text.indexOf(word, i + 1)) {
                final int after = i + word.length();
                if ((0 == i || !isWordChar(text.charAt(i - 1)))
                        && (text.length() == after || !isWordChar(text.charAt(after)))) {
                    setCharacterAttributes(paragraphsStart + i, word.length(), keyword.getValue(), false);
                }
            }
        }
    }

    private static boolean isWordChar(char c) {
        return Character.isLetterOrDigit(c) || '_' == c;
    }
}
