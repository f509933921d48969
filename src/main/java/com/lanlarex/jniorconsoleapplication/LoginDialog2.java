package com.lanlarex.jniorconsoleapplication;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Window;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.WindowConstants;

/**
 * Asks for the user name and password when the device refuses a login. getResult() is 1 after OK
 * and 0 after Cancel or closing the box. Enter in the password field is OK.
 */
public class LoginDialog2 extends JDialog {

    private final JTextField _usernameField = new JTextField(16);
    private final JPasswordField _passwordField = new JPasswordField(16);
    private int _result = 0;

    public LoginDialog2(boolean modal) {
        super((java.awt.Frame) null, "Login", modal);
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

        final JPanel fields = new JPanel(new GridLayout(2, 2, 4, 4));
        fields.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        fields.add(new JLabel("User name"));
        fields.add(_usernameField);
        fields.add(new JLabel("Password"));
        fields.add(_passwordField);
        getContentPane().add(fields, BorderLayout.CENTER);

        final JButton okButton = new JButton("OK");
        final JButton cancelButton = new JButton("Cancel");
        okButton.addActionListener(evt -> close(1));
        _passwordField.addActionListener(evt -> close(1));
        cancelButton.addActionListener(evt -> close(0));
        final JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(okButton);
        buttons.add(cancelButton);
        getContentPane().add(buttons, BorderLayout.PAGE_END);
        pack();
    }

    private void close(int result) {
        _result = result;
        dispose();
    }

    /**
     * Centres the box on its parent, or on the screen when the parent is absent or not shown.
     */
    public void centerParent() {
        final Window owner = getOwner();
        setLocationRelativeTo((null != owner && owner.isShowing()) ? owner : null);
    }

    public int getResult() {
        return _result;
    }

    public String getUsername() {
        return _usernameField.getText();
    }

    public String getPassword() {
        return new String(_passwordField.getPassword());
    }
}
