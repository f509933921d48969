/*
 * Builds a new JniorSyntaxView for every element it is given, with no caching or type check.
 */
package com.lanlarex.jniorconsoleapplication;

import javax.swing.text.Element;
import javax.swing.text.View;
import javax.swing.text.ViewFactory;

public class JniorSyntaxViewFactory implements ViewFactory {

    @Override
    public View create(Element element) {
        return new JniorSyntaxView(element);
    }
}
