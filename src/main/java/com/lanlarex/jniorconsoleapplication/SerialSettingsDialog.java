/*
 * Shows a dialog with one baud-rate choice and OK and Cancel buttons. The caller makes it visible,
 * then reads getResult() and, after OK, getBaudRate(). OK, Cancel and the window's own close each
 * dispose the dialog, but only OK sets the result to 1.
 */
package com.lanlarex.jniorconsoleapplication;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.WindowConstants;

/**
 * Asks for the baud rate before a serial port is opened. getResult() is 1 after OK and 0 after
 * Cancel or closing the box.
 */
public class SerialSettingsDialog extends JDialog {

    /**
     * These are boxed, so the combo box holds Integer items that getBaudRate() can unbox, and a
     * rate outside this list cannot be chosen.
     */
    private static final Integer[] BAUD_RATES = {1200, 2400, 4800, 9600, 19200, 38400, 57600, 115200, 230400};

    private final JComboBox<Integer> _baudRateComboBox = new JComboBox<>(BAUD_RATES);
    private int _result = 0;

    public SerialSettingsDialog(Frame parent, boolean modal) {
        super(parent, "Serial Settings", modal);
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        // setSelectedItem compares items with equals, so the autoboxed 115200 matches its list
        // entry and becomes the preselected rate. A value missing from the list would leave the
        // first entry selected.
        _baudRateComboBox.setSelectedItem(115200);

        final JPanel fields = new JPanel(new FlowLayout(FlowLayout.LEFT));
        fields.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        fields.add(new JLabel("Baud rate"));
        fields.add(_baudRateComboBox);
        getContentPane().add(fields, BorderLayout.CENTER);

        final JButton okButton = new JButton("OK");
        final JButton cancelButton = new JButton("Cancel");
        okButton.addActionListener(evt -> close(1));
        cancelButton.addActionListener(evt -> close(0));
        final JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(okButton);
        buttons.add(cancelButton);
        getContentPane().add(buttons, BorderLayout.PAGE_END);
        // Enter anywhere in the dialog acts as OK.
        getRootPane().setDefaultButton(okButton);
        pack();
        setLocationRelativeTo(parent);
    }

    /**
     * The result is stored before dispose, so a caller blocked in a modal setVisible(true) already
     * sees it when the call returns.
     */
    private void close(int result) {
        _result = result;
        dispose();
    }

    public int getResult() {
        return _result;
    }

    /**
     * The list is never empty and the constructor selects an entry, so the cast unboxes a selected
     * Integer.
     */
    public int getBaudRate() {
        return (Integer) _baudRateComboBox.getSelectedItem();
    }
}
