/*
 * Gives styled text panes a view factory, created once per kit, that builds a JniorSyntaxView for
 * each element.
 */
package com.lanlarex.jniorconsoleapplication;

import javax.swing.text.StyledEditorKit;
import javax.swing.text.ViewFactory;

public class JniorSyntaxEditorKit extends StyledEditorKit {

    private static final long serialVersionUID = 2969169649596107757L;
    private final ViewFactory viewFactory = new JniorSyntaxViewFactory();

    @Override
    public ViewFactory getViewFactory() {
        return viewFactory;
    }
}
