/*
 * A Swing terminal window that opens a console session to a host over telnet, WebSocket or a
 * serial port, shows the bytes the host sends, and turns key presses into bytes sent back. A
 * connection starts in one of three ways: from an optional host[:port] argument in main, from the
 * Connect button's popup menu, or from a saved history entry; each way builds a ConsoleConnection
 * and calls connect(). The connection reports progress through the listener callbacks, and each
 * callback runs on a new thread to update the buttons and status label and to print text. When a
 * connection closes or fails, a new attempt starts after five seconds unless the user pressed
 * Abort or Disconnect. All output goes through log(), which inserts text at the position kept by
 * the TelnetFilter installed on the text pane.
 */
package com.lanlarex.jniorconsoleapplication;

import com.fazecast.jSerialComm.SerialPort;
import com.lanlarex.janoslib.net.BytesReceivedEvent;
import com.lanlarex.janoslib.net.TcpConnectionListener;
import com.lanlarex.janoslib.utils.ExceptionUtils;
import com.lanlarex.jniorconsoleapplication.connections.ConsoleConnection;
import com.lanlarex.jniorconsoleapplication.connections.SerialConnection;
import com.lanlarex.jniorconsoleapplication.connections.TelnetConnection;
import com.lanlarex.jniorconsoleapplication.connections.WebSocketConnection;

import java.awt.Component;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.FilenameFilter;
import java.net.InetAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.ImageIcon;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;
import javax.swing.text.AbstractDocument;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.StyledDocument;

public class ConsoleDialog
        extends javax.swing.JFrame
        implements TcpConnectionListener, Thread.UncaughtExceptionHandler {

    /**
     * The log directories are nested under the Documents folder in the user's home; for example, a
     * user.home of "/home/u" gives "/home/u/Documents/INTEG/JavaSupporter/Logs/Console/". Only the
     * first step uses File.separatorChar and the rest use "/", so every path ends with a slash,
     * which removeLckFiles relies on when it joins names.
     */
    private static final String HOME_DIRECTORY
            = System.getProperty("user.home") + File.separatorChar + "Documents";
    private static final String INTEG_DIRECTORY = HOME_DIRECTORY + "/INTEG/";
    public static final String SUPPORTER_DIRECTORY = INTEG_DIRECTORY + "JavaSupporter/";
    public static final String LOGS_DIRECTORY = SUPPORTER_DIRECTORY + "Logs/";
    public static final String CONSOLE_LOGS_DIRECTORY = LOGS_DIRECTORY + "Console/";

    /**
     * The IP address text produced by InetAddress.getHostAddress in connectTelnet or
     * connectWebsocket, or the raw value passed to setHost. A null value makes the Connect button
     * open its popup menu; Disconnect and aborted attempts reset it to null.
     */
    private String _host;
    /**
     * Paired with _host; getHostString joins the two so a reconnect can reuse them, and it is
     * reset to 0 whenever _host is cleared.
     */
    private int _port;
    /**
     * Set only by connectWebsocket from a trailing "*" in the host string, and read back when the
     * history entry is saved.
     */
    private boolean _secure;

    /**
     * The current connection, replaced by each connect path. Retry code checks its class to choose
     * between connectWebsocket and connectTelnet, so serial connections are never retried.
     */
    private ConsoleConnection _consoleConnection;
    /**
     * Cleared by Disconnect and by closing the window so that connectionClosed does not retry;
     * connectionEstablished and aborted attempts set it true again.
     */
    private boolean _reconnect = true;
    /**
     * Set by the Abort button before it closes the connection, so that the closed and failed
     * callbacks stop retrying; connect() sets it back to false for each new attempt.
     */
    private boolean _abort = false;

    /**
     * Installed as the text pane's document filter in the constructor; its getPos() gives the
     * offset where log() inserts text and places the caret.
     */
    private TelnetFilter _telnetFilter = new TelnetFilter();

    public static void main(String args[]) {
        java.awt.EventQueue.invokeLater(new Runnable() {
            public void run() {
                Thread thd = new Thread(new Runnable() {

                    @Override
                    public void run() {
                        ConsoleDialog consoleDialog = new ConsoleDialog();

                        // This is set before the argument is parsed, so a non-numeric port goes to
                        // uncaughtException. The window is still shown, idle.
                        Thread.setDefaultUncaughtExceptionHandler(consoleDialog);

                        try {
                            if (0 < args.length) {
                                String host = args[0];
                                int port = 23;

                                if (host.contains(":")) {
                                    int colonPos = host.indexOf(":");
                                    port = Integer.valueOf(host.substring(colonPos + 1));
                                    host = host.substring(0, colonPos);
                                }

                                consoleDialog.setHost(host, port);

                                // getHostString always contains ':' and never '*', so the
                                // WebSocket path always parses a port here and always sets _secure
                                // to false.
                                if (23 == port) {
                                    consoleDialog.connectTelnet(consoleDialog.getHostString());
                                } else {
                                    consoleDialog.connectWebsocket(consoleDialog.getHostString());
                                }
                            }
                        } finally {
                            consoleDialog.setVisible(true);
                        }
                    }

                });
                thd.start();
            }
        });
    }

    static {
        // Each call to mkdir creates only one level, so the directories are made from the outside
        // in; a call on a directory that already exists returns false and that result is ignored.
        try {
            System.out.println(String.format("CONSOLE_LOGS_DIRECTORY: %s", CONSOLE_LOGS_DIRECTORY));
            new File(INTEG_DIRECTORY).mkdir();
            new File(SUPPORTER_DIRECTORY).mkdir();
            new File(LOGS_DIRECTORY).mkdir();
            new File(CONSOLE_LOGS_DIRECTORY).mkdir();
            // Removes lock files and empty log files left by earlier runs before the logger below
            // opens its file in this directory.
            removeLckFiles(CONSOLE_LOGS_DIRECTORY);
        } catch (SecurityException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Static initializers run in source order, so the static block above has made the log
     * directories and removed stale files before LOGGER opens its file.
     */
    public static final Logger LOGGER = RollingLog.getLogger("ConsoleDialog");

    /**
     * Deletes the files in a directory whose names end in ".lck" or that exist with a length of
     * zero. The directory string must end with a separator, because names are joined by plain
     * concatenation. File.list returns null when the directory cannot be read, and then nothing is
     * removed. The filter rejects a name whose check throws, and a file is removed only when it is
     * a regular file and the delete succeeds.
     */
    private static void removeLckFiles(String directory) {
        System.out.println("remove lock files for " + directory);
        String[] files = new File(directory).list(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                try {
                    String fullFilename = String.format("%s%s", directory, name);
                    boolean accept = name.endsWith(".lck");
                    if (!accept) {
                        File file = new File(fullFilename);
                        if (file.exists() && 0 == file.length()) {
                            accept = true;
                        }
                    }
                    return accept;
                } catch (Exception ex) {
                    LOGGER.severe(ExceptionUtils.getStackTrace(ex));
                    return false;
                }
            }
        });
        if (null != files) {
            for (int i = (files.length - 1); 0 <= i; i--) {
                String filenameString = files[i];
                String fullFilename = String.format("%s%s", directory, filenameString);
                File file = new File(fullFilename);
                if (file.isFile() && file.delete()) {
                    System.out.println(" removed " + fullFilename);
                }
            }
        }
    }

    /**
     * Creates new form ConsoleDialog
     */
    public ConsoleDialog() {
        // The components must exist before anything else here touches them, because every UI field
        // stays null until initComponents runs.
        initComponents();
        setTitle(String.format("Console (%s)", AssemblyInfo.getVersion()));
        // The Abort button stays hidden until connect() shows it for an attempt in progress.
        abortButton.setVisible(false);
        try {
            // If the icon cannot be loaded, the failure is logged and the frame keeps its default
            // icon.
            URL iconURL = getClass().getResource(
                    "/resources/terminal.png");
            ImageIcon icon = new ImageIcon(iconURL);
            super.setIconImage(icon.getImage());
        } catch (Exception ex) {
            LOGGER.severe(ExceptionUtils.getStackTrace(ex));
        }
        HashMap<String, MutableAttributeSet> keywords = new HashMap<String, MutableAttributeSet>();
        txtTerminal.setStyledDocument(new MultiSyntaxDocument(keywords));
        StyledDocument styledDoc = txtTerminal.getStyledDocument();
        // setDocumentFilter exists only on AbstractDocument, so the filter is installed only when
        // the styled document is one.
        if (styledDoc instanceof AbstractDocument) {
            AbstractDocument doc = (AbstractDocument) styledDoc;
            doc.setDocumentFilter(_telnetFilter);
        }

        setSize(1024, 768);

        // Enter sends CR, or CR LF when Send LF is selected. The arrow, Home, End and Insert keys
        // become ESC '[' sequences, for example Up gives ESC [ A, and Delete sends byte 127. Any
        // other key with a character is sent as that character. Page Up and Page Down are the only
        // keys not consumed.
        txtTerminal.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                // The pane becomes editable only in connectionEstablished, so keys typed before
                // the first connection are ignored.
                if (!txtTerminal.isEditable()) {
                    return;
                }
                // Keys without a character, such as Shift, the arrows and the function keys, echo
                // nothing.
                if (echoToggleButton.isSelected() && KeyEvent.CHAR_UNDEFINED != e.getKeyChar()) {
                    log(String.valueOf(e.getKeyChar()));
                }
                // Page Down and Page Up are not sent and not consumed.
                if (((KeyEvent.VK_PAGE_DOWN == e.getKeyCode()) || (KeyEvent.VK_PAGE_UP == e.getKeyCode()))) {
                    // page up / page down are left to the text pane
                } else {
                    char c = e.getKeyChar();
                    // With no connection, the key is still cleared and consumed below, so nothing
                    // is inserted locally.
                    if (null != _consoleConnection) {
                        if (c == '\n') {
                            if (sendLfToggleButton.isSelected()) {
                                _consoleConnection.send("\r\n");
                            } else {
                                _consoleConnection.send("\r");
                            }
                        } else if (e.getKeyCode() == KeyEvent.VK_UP) {
                            _consoleConnection.send(String.format("%c[A", (char) 27));
                        } else if (e.getKeyCode() == KeyEvent.VK_DOWN) {
                            _consoleConnection.send(String.format("%c[B", (char) 27));
                        } else if (e.getKeyCode() == KeyEvent.VK_RIGHT) {
                            _consoleConnection.send(String.format("%c[C", (char) 27));
                        } else if (e.getKeyCode() == KeyEvent.VK_LEFT) {
                            _consoleConnection.send(String.format("%c[D", (char) 27));
                        } else if (e.getKeyCode() == KeyEvent.VK_HOME) {
                            _consoleConnection.send(String.format("%c[1~", (char) 27));
                        } else if (e.getKeyCode() == KeyEvent.VK_END) {
                            _consoleConnection.send(String.format("%c[4~", (char) 27));
                        } else if (e.getKeyCode() == KeyEvent.VK_DELETE) {
                            _consoleConnection.send(String.format("%c", (char) 127));
                        } else if (e.getKeyCode() == KeyEvent.VK_INSERT) {
                            _consoleConnection.send(String.format("%c[2~", (char) 27));
                        } else if (KeyEvent.CHAR_UNDEFINED != e.getKeyChar()) {
                            _consoleConnection.send(Character.toString(c));
                        }
                    }
                    // The key char is set to 0 and the event consumed so the pane does not insert
                    // the key itself; visible text comes only from the echo and from the host
                    // through log().
                    e.setKeyChar((char) 0);
                    e.consume();
                }
            }

            @Override
            public void keyTyped(KeyEvent evt) {
                if (!txtTerminal.isEditable()) {
                    return;
                }
                evt.setKeyChar((char) 0);
            }
        });

        // A startup banner with the application name and version followed by the VM name, vendor
        // and version; setText replaces the "Test Text" set by initComponents.
        String applicationInfoString = String.format("%s %s", AssemblyInfo.getName(), AssemblyInfo.getVersion());
        String vmInfoString = String.format("%s %s %s",
                System.getProperty("java.vm.name"),
                System.getProperty("java.vm.vendor"),
                System.getProperty("java.vm.version"));

        txtTerminal.setText(applicationInfoString + "\r\n"
                + vmInfoString + "\r\n" + "\r\n");
    }

    /**
     * Registered as the default handler in main, so exceptions that escape any thread are printed
     * and also written to the rolling log.
     */
    @Override
    public void uncaughtException(Thread t, Throwable e) {
        e.printStackTrace();
        LOGGER.severe(ExceptionUtils.getStackTrace(e));
    }

    /**
     * The text is encoded as UTF-8 and then decoded again by the byte overload, so both overloads
     * go through the same insert code.
     */
    private void log(String text) {
        log(text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Locks on the text pane because callback threads, the key handler and reconnect threads can
     * all log at once. The text is inserted at the filter's position, not at the end of the
     * document, and the caret follows it. On any exception the stack trace is printed and that
     * text is dropped.
     */
    private void log(final byte[] bytes) {
        synchronized (txtTerminal) {
            try {
                String s = new String(bytes, StandardCharsets.UTF_8);
                Document doc = txtTerminal.getDocument();
                doc.insertString(_telnetFilter.getPos(), s, null);
                txtTerminal.setCaretPosition(_telnetFilter.getPos());
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Runs on a new thread so the connection's own thread returns at once; it shows the target in
     * the pane and the status label and disables Connect while the attempt runs.
     */
    @Override
    public void connectionAttempt(EventObject evt) {
        new Thread() {
            public void run() {
                ConsoleConnection consoleConnection = (ConsoleConnection) evt.getSource();
                log(String.format("connecting to %s\n", consoleConnection.getConnectionInfo()));
                statusLabel.setText(String.format("connecting to %s\n", consoleConnection.getConnectionInfo()));
                connectButton.setEnabled(false);
            }
        }.start();
    }

    /**
     * Saves a history entry for the connection type, sets the title, then enables typing, hides
     * Abort and swaps Connect for Disconnect. Setting _reconnect to true here means a later drop
     * triggers a new attempt.
     */
    @Override
    public void connectionEstablished(EventObject evt) {
        new Thread() {
            public void run() {
                ConsoleConnection consoleConnection = (ConsoleConnection) evt.getSource();
                log(String.format("connected to %s\n", consoleConnection.getConnectionInfo()));
                if (consoleConnection instanceof TelnetConnection) {
                    // The saved entry has the form host:port, never with the secure "*", so a
                    // history entry ending in "23" opens telnet again.
                    Config.setLastHostUsed(_host + ":" + _port);
                    setTitle(String.format("%s - Console (%s)", _host, AssemblyInfo.getVersion()));
                } else if (consoleConnection instanceof WebSocketConnection) {
                    Config.setLastHostUsed(_host + ":" + _port + (_secure ? "*" : ""));
                    setTitle(String.format("ws:\\%s - Console (%s)", _host, AssemblyInfo.getVersion()));
                } else if (consoleConnection instanceof SerialConnection) {
                    setTitle(String.format("%s - Console (%s)", _host, AssemblyInfo.getVersion()));
                    // The modal message blocks this thread until it is dismissed, so the status,
                    // the buttons and editing change only after that.
                    JOptionPane.showMessageDialog(ConsoleDialog.this, "Press any key", "Press any key", JOptionPane.INFORMATION_MESSAGE);
                }
                statusLabel.setText(String.format("connected to %s\n", consoleConnection.getConnectionInfo()));
                txtTerminal.setEditable(true);
                abortButton.setVisible(false);
                connectButton.setEnabled(false);
                disconnectButton.setEnabled(true);
                _reconnect = true;
                txtTerminal.requestFocus();
            }
        }.start();
    }

    /**
     * After a close, the buttons return to the idle state. When neither Abort nor Disconnect
     * caused the close, it waits five seconds and reconnects to the same _host and _port. It
     * chooses the method by the class of the current connection, not by the event source.
     */
    @Override
    public void connectionClosed(EventObject evt) {
        new Thread() {
            public void run() {
                ConsoleConnection consoleConnection = (ConsoleConnection) evt.getSource();
                log(String.format("\ndisconnected from %s\n", consoleConnection.getConnectionInfo()));
                statusLabel.setText(String.format("\ndisconnected from %s\n", consoleConnection.getConnectionInfo()));
                connectButton.setEnabled(true);
                disconnectButton.setEnabled(false);
                // Disconnect sets _reconnect to false and closing the window does the same, so
                // only unexpected drops reach the retry.
                if (!_abort && _reconnect) {
                    try {
                        Thread.sleep(5000);
                        log("reconnecting...\n\n");
                    } catch (InterruptedException ex) {
                        Logger.getLogger(ConsoleDialog.class.getName()).log(Level.SEVERE, null, ex);
                    }
                    if (_consoleConnection instanceof WebSocketConnection) {
                        connectWebsocket(getHostString());
                    } else if (_consoleConnection instanceof TelnetConnection) {
                        connectTelnet(getHostString());
                    }
                } else if (_abort) {
                    // An aborted attempt is cleared as Disconnect does, so the next Connect shows
                    // the menu.
                    _host = null;
                    _port = 0;
                }
            }
        }.start();
    }

    /**
     * When Abort caused the failure, it clears the host and resets the buttons. Otherwise, while
     * _reconnect is true, it tries again after five seconds, so an unreachable host is retried
     * every five seconds until the user aborts. Serial connections fall through both instanceof
     * checks and are not retried.
     */
    @Override
    public void connectionFailed(EventObject evt) {
        new Thread() {
            public void run() {
                ConsoleConnection consoleConnection = (ConsoleConnection) evt.getSource();
                log(String.format("\nfailed to connect to %s\n", consoleConnection.getConnectionInfo()));
                if (_abort) {
                    log(String.format("user aborted the connection to %s...\n\n", consoleConnection.getConnectionInfo()));
                    // Cleared as Disconnect does, so the next Connect shows the menu.
                    _host = null;
                    _port = 0;
                    abortButton.setVisible(false);
                    connectButton.setEnabled(true);
                    disconnectButton.setEnabled(true);
                    _reconnect = true;
                } else if (_reconnect) {
                    try {
                        log(String.format("trying again to connect to %s...\n\n", consoleConnection.getConnectionInfo()));
                        Thread.sleep(5000);
                    } catch (InterruptedException ex) {
                        Logger.getLogger(ConsoleDialog.class.getName()).log(Level.SEVERE, null, ex);
                    }
                    if (_consoleConnection instanceof WebSocketConnection) {
                        connectWebsocket(getHostString());
                    } else if (_consoleConnection instanceof TelnetConnection) {
                        connectTelnet(getHostString());
                    }
                }
            }
        }.start();
    }

    /**
     * The String constructor without a charset decodes the received slice with the platform
     * default charset, and log() then re-encodes it as UTF-8 before decoding it again for display.
     */
    @Override
    public void bytesReceived(BytesReceivedEvent evt) {
        String string = new String(evt.getBytes(), evt.getOffset(), evt.getLength());
        log(string);
    }

    /**
     * This method is called from within the constructor to initialize the form.
     * WARNING: Do NOT modify this code. The content of this method is always
     * regenerated by the Form Editor.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        jLabel2 = new javax.swing.JLabel();
        jLabel4 = new javax.swing.JLabel();
        jPanel1 = new javax.swing.JPanel();
        jPanel2 = new javax.swing.JPanel();
        appendLfToggleButton = new javax.swing.JToggleButton();
        sendLfToggleButton = new javax.swing.JToggleButton();
        echoToggleButton = new javax.swing.JToggleButton();
        jPanel3 = new javax.swing.JPanel();
        connectButton = new javax.swing.JButton();
        disconnectButton = new javax.swing.JButton();
        abortButton = new javax.swing.JButton();
        statusLabel = new javax.swing.JLabel();
        scrollPane = new javax.swing.JScrollPane();
        txtTerminal = new javax.swing.JTextPane();

        jLabel2.setText("jLabel2");

        jLabel4.setText("jLabel4");

        // The frame is disposed on close, and the windowClosing listener below closes the
        // connection first.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setTitle("Console");
        addWindowListener(new java.awt.event.WindowAdapter() {
            public void windowClosing(java.awt.event.WindowEvent evt) {
                formWindowClosing(evt);
            }
        });

        jPanel1.setLayout(new java.awt.BorderLayout());

        // The three toggle buttons are drawn flat; their hover handlers paint the border and their
        // action handlers fill the button while it is selected.
        appendLfToggleButton.setText("Append LF");
        appendLfToggleButton.setBorderPainted(false);
        appendLfToggleButton.setContentAreaFilled(false);
        appendLfToggleButton.setMargin(new java.awt.Insets(2, 4, 2, 4));
        appendLfToggleButton.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseExited(java.awt.event.MouseEvent evt) {
                appendLfToggleButtonMouseExited(evt);
            }

            public void mouseEntered(java.awt.event.MouseEvent evt) {
                appendLfToggleButtonMouseEntered(evt);
            }
        });
        appendLfToggleButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                appendLfToggleButtonActionPerformed(evt);
            }
        });
        jPanel2.add(appendLfToggleButton);

        sendLfToggleButton.setText("Send LF");
        sendLfToggleButton.setBorderPainted(false);
        sendLfToggleButton.setContentAreaFilled(false);
        sendLfToggleButton.setMargin(new java.awt.Insets(2, 4, 2, 4));
        sendLfToggleButton.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseExited(java.awt.event.MouseEvent evt) {
                sendLfToggleButtonMouseExited(evt);
            }

            public void mouseEntered(java.awt.event.MouseEvent evt) {
                sendLfToggleButtonMouseEntered(evt);
            }
        });
        sendLfToggleButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                sendLfToggleButtonActionPerformed(evt);
            }
        });
        jPanel2.add(sendLfToggleButton);

        echoToggleButton.setText("ECHO");
        echoToggleButton.setBorderPainted(false);
        echoToggleButton.setContentAreaFilled(false);
        echoToggleButton.setFocusPainted(false);
        echoToggleButton.setMargin(new java.awt.Insets(2, 4, 2, 4));
        echoToggleButton.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseExited(java.awt.event.MouseEvent evt) {
                echoToggleButtonMouseExited(evt);
            }

            public void mouseEntered(java.awt.event.MouseEvent evt) {
                echoToggleButtonMouseEntered(evt);
            }
        });
        echoToggleButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                echoToggleButtonActionPerformed(evt);
            }
        });
        jPanel2.add(echoToggleButton);

        jPanel1.add(jPanel2, java.awt.BorderLayout.EAST);

        jPanel3.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.LEFT));

        connectButton.setText("Connect");
        connectButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                connectButtonActionPerformed(evt);
            }
        });
        jPanel3.add(connectButton);

        disconnectButton.setText("Disconnect");
        // Disconnect starts disabled; connectionEstablished enables it.
        disconnectButton.setEnabled(false);
        disconnectButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                disconnectButtonActionPerformed(evt);
            }
        });
        jPanel3.add(disconnectButton);

        abortButton.setText("Abort");
        abortButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                abortButtonActionPerformed(evt);
            }
        });
        jPanel3.add(abortButton);

        jPanel1.add(jPanel3, java.awt.BorderLayout.CENTER);

        statusLabel.setText("Disconnected");
        statusLabel.setBorder(javax.swing.BorderFactory.createEmptyBorder(1, 8, 1, 1));
        statusLabel.setMinimumSize(new java.awt.Dimension(300, 16));
        statusLabel.setPreferredSize(new java.awt.Dimension(300, 14));
        jPanel1.add(statusLabel, java.awt.BorderLayout.WEST);

        getContentPane().add(jPanel1, java.awt.BorderLayout.PAGE_END);

        scrollPane.setBackground(new java.awt.Color(51, 51, 51));

        txtTerminal.setBackground(new java.awt.Color(51, 51, 51));
        txtTerminal.setBorder(javax.swing.BorderFactory.createEmptyBorder(4, 4, 4, 4));
        txtTerminal.setFont(new java.awt.Font("Monospaced", 1, 12)); // NOI18N
        txtTerminal.setForeground(new java.awt.Color(240, 240, 240));
        txtTerminal.setText("Test Text");
        txtTerminal.setCaretColor(new java.awt.Color(255, 255, 255));
        txtTerminal.setDoubleBuffered(true);
        // Releasing the mouse copies any selection to the system clipboard, which
        // txtTerminalMouseReleased handles.
        txtTerminal.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseReleased(java.awt.event.MouseEvent evt) {
                txtTerminalMouseReleased(evt);
            }
        });
        scrollPane.setViewportView(txtTerminal);

        getContentPane().add(scrollPane, java.awt.BorderLayout.CENTER);

        pack();
    }// </editor-fold>//GEN-END:initComponents

    private void connectButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_connectButtonActionPerformed
        if (null == _host) {
            ArrayList<String> previouslyUsedList = Config.getLastHostUsedArray();
            String lastHost = 0 < previouslyUsedList.size() ? previouslyUsedList.get(0) : "";
            if (lastHost.contains(":")) {
                lastHost = lastHost.substring(0, lastHost.indexOf(":"));
            }
            final String lastHostString = lastHost;
            JPopupMenu popupMenu = new JPopupMenu();
            JMenuItem newWebSocketMenuItem = new JMenuItem("New WebSocket");
            newWebSocketMenuItem.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    String hostString = JOptionPane.showInputDialog(ConsoleDialog.this,
                            "Please enter a host IP Address", lastHostString);
                    if (null != hostString) {
                        if (!hostString.contains(":")) {
                            hostString += ":80";
                        }
                        if (null != hostString) {
                            connectWebsocket(hostString);
                        }
                    }
                }
            });
            popupMenu.add(newWebSocketMenuItem);
            JMenuItem newTelnetMenuItem = new JMenuItem("New Telnet");
            newTelnetMenuItem.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    String hostString = JOptionPane.showInputDialog(ConsoleDialog.this,
                            "Please enter a host IP Address", lastHostString);
                    if (null != hostString) {
                        if (!hostString.contains(":")) {
                            hostString += ":23";
                        }
                        if (null != hostString) {
                            connectTelnet(hostString);
                        }
                    }
                }
            });
            popupMenu.add(newTelnetMenuItem);
            // The submenu is rebuilt from the ports present each time it opens, so ports plugged
            // in later appear. The "..." item added below is a placeholder that removeAll clears
            // on the first opening.
            final JMenu serialMenu = new JMenu("Serial");
            serialMenu.addMenuListener(new MenuListener() {
                @Override
                public void menuSelected(MenuEvent me) {
                    serialMenu.removeAll();
                    final SerialPort[] serialPorts = SerialPort.getCommPorts();

                    LOGGER.info(String.format("%d serial ports found", serialPorts.length));
                    for (SerialPort serialPort : serialPorts) {
                        LOGGER.info(serialPort.getDescriptivePortName());
                        final JMenuItem menuItem = new JMenuItem(serialPort.getDescriptivePortName());
                        // The item's name keeps the system port name so the action can reopen that
                        // port with getCommPort.
                        menuItem.setName(serialPort.getSystemPortName());
                        menuItem.addActionListener(new ActionListener() {
                            @Override
                            public void actionPerformed(ActionEvent e) {
                                JMenuItem menuItem = (JMenuItem) e.getSource();
                                String name = menuItem.getName();
                                final SerialPort serialPort = SerialPort.getCommPort(name);
                                SerialSettingsDialog dialog = new SerialSettingsDialog(ConsoleDialog.this, true);
                                dialog.setVisible(true);
                                // Only a dialog result of 1 opens the port, configured with the
                                // chosen baud rate, 8 data bits, one stop bit and no parity. This
                                // path does not change _host or _port.
                                if (1 == dialog.getResult()) {
                                    serialPort.setComPortParameters(dialog.getBaudRate(), 8, SerialPort.ONE_STOP_BIT, SerialPort.NO_PARITY);
                                    _consoleConnection = new SerialConnection(serialPort);
                                    connect();
                                }
                            }
                        });
                        serialMenu.add(menuItem);
                    }
                }

                @Override
                public void menuDeselected(MenuEvent me) {
                }

                @Override
                public void menuCanceled(MenuEvent me) {
                }
            });
            popupMenu.add(serialMenu);
            serialMenu.add(new JMenuItem("..."));
            popupMenu.addSeparator();
            for (String host : previouslyUsedList) {
                JMenuItem hostMenuItem = new JMenuItem(host);
                hostMenuItem.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        JMenuItem menuItem = (JMenuItem) e.getSource();
                        String menuText = menuItem.getText();
                        if (menuText.endsWith("23")) {
                            connectTelnet(menuText);
                        } else {
                            connectWebsocket(menuText);
                        }
                    }
                });
                popupMenu.add(hostMenuItem);
            }
            // The pointer's screen position is converted into the button's coordinates, so the
            // popup opens where the user clicked.
            Point mouseLocation = MouseInfo.getPointerInfo().getLocation();
            SwingUtilities.convertPointFromScreen(mouseLocation, connectButton);
            popupMenu.show((Component) evt.getSource(), mouseLocation.x, mouseLocation.y);
        }
    }//GEN-LAST:event_connectButtonActionPerformed

    /**
     * Both flags are cleared before close() so the closed callback does not retry and the next
     * Connect shows the menu again.
     */
    private void disconnectButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_disconnectButtonActionPerformed
        _reconnect = false;
        _host = null;
        _port = 0;
        disconnect();
    }//GEN-LAST:event_disconnectButtonActionPerformed

    private void txtTerminalMouseReleased(java.awt.event.MouseEvent evt) {//GEN-FIRST:event_txtTerminalMouseReleased
        int selectionLength = txtTerminal.getSelectionEnd() - txtTerminal.getSelectionStart();
        if (0 < selectionLength) {
            try {
                String selectedText = txtTerminal.getText(txtTerminal.getSelectionStart(), selectionLength);
                StringSelection stringSelection = new StringSelection(selectedText);
                Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
                clipboard.setContents(stringSelection, null);
            } catch (BadLocationException ex) {
                Logger.getLogger(ConsoleDialog.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }//GEN-LAST:event_txtTerminalMouseReleased

    /**
     * Clears _reconnect before closing so the closed callback does not start a new attempt while
     * the frame is being disposed.
     */
    private void formWindowClosing(java.awt.event.WindowEvent evt) {//GEN-FIRST:event_formWindowClosing
        if (null != _consoleConnection) {
            _reconnect = false;
            _consoleConnection.close();
        }
    }//GEN-LAST:event_formWindowClosing

    /**
     * The selected state is shown by filling the button's content area; the key handler reads
     * isSelected to decide whether to echo.
     */
    private void echoToggleButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_echoToggleButtonActionPerformed
        echoToggleButton.setContentAreaFilled(echoToggleButton.isSelected());
    }//GEN-LAST:event_echoToggleButtonActionPerformed

    private void echoToggleButtonMouseEntered(java.awt.event.MouseEvent evt) {//GEN-FIRST:event_echoToggleButtonMouseEntered
        echoToggleButton.setBorderPainted(true);
    }//GEN-LAST:event_echoToggleButtonMouseEntered

    private void echoToggleButtonMouseExited(java.awt.event.MouseEvent evt) {//GEN-FIRST:event_echoToggleButtonMouseExited
        echoToggleButton.setBorderPainted(false);
    }//GEN-LAST:event_echoToggleButtonMouseExited

    private void sendLfToggleButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_sendLfToggleButtonActionPerformed
        sendLfToggleButton.setContentAreaFilled(sendLfToggleButton.isSelected());
    }//GEN-LAST:event_sendLfToggleButtonActionPerformed

    private void sendLfToggleButtonMouseEntered(java.awt.event.MouseEvent evt) {//GEN-FIRST:event_sendLfToggleButtonMouseEntered
        sendLfToggleButton.setBorderPainted(true);
    }//GEN-LAST:event_sendLfToggleButtonMouseEntered

    private void sendLfToggleButtonMouseExited(java.awt.event.MouseEvent evt) {//GEN-FIRST:event_sendLfToggleButtonMouseExited
        sendLfToggleButton.setBorderPainted(false);
    }//GEN-LAST:event_sendLfToggleButtonMouseExited

    private void appendLfToggleButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_appendLfToggleButtonActionPerformed
        appendLfToggleButton.setContentAreaFilled(appendLfToggleButton.isSelected());
    }//GEN-LAST:event_appendLfToggleButtonActionPerformed

    private void appendLfToggleButtonMouseEntered(java.awt.event.MouseEvent evt) {//GEN-FIRST:event_appendLfToggleButtonMouseEntered
        appendLfToggleButton.setBorderPainted(true);
    }//GEN-LAST:event_appendLfToggleButtonMouseEntered

    private void appendLfToggleButtonMouseExited(java.awt.event.MouseEvent evt) {//GEN-FIRST:event_appendLfToggleButtonMouseExited
        appendLfToggleButton.setBorderPainted(false);
    }//GEN-LAST:event_appendLfToggleButtonMouseExited

    /**
     * _abort must be set before close() so the failed or closed callback sees it. The button is
     * visible only after connect(), which needs _consoleConnection set.
     */
    private void abortButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_abortButtonActionPerformed
        _abort = true;
        abortButton.setEnabled(false);
        _consoleConnection.close();
    }//GEN-LAST:event_abortButtonActionPerformed

    /**
     * Stores the target without connecting; main then calls connectTelnet or connectWebsocket with
     * getHostString().
     */
    public void setHost(String host, int port) {
        log(String.format("Setting host to %s:%d\n", host, port));
        _host = host;
        _port = port;
    }

    private String getHostString() {
        return String.format("%s:%d", _host, _port);
    }

    /**
     * A string with a colon is split at the first ':' into a port and a name, and the name is
     * resolved to an IP address, which may need a DNS lookup. A string without a colon connects to
     * the _host and _port already set. A bad port or an unknown host is logged, and no connection
     * is made.
     */
    public void connectTelnet(String hostString) {
        if (null != hostString) {
            try {
                if (hostString.contains(":")) {
                    _port = Integer.valueOf(hostString.substring(hostString.indexOf(":") + 1));
                    String host = hostString.substring(0, hostString.indexOf(":"));
                    InetAddress hostAddress = InetAddress.getByName(host);
                    _host = hostAddress.getHostAddress();
                }
                _consoleConnection = new TelnetConnection(_host, _port);
                connect();
            } catch (Exception ex) {
                LOGGER.severe(ExceptionUtils.getStackTrace(ex));
            }
        }
    }

    public void connectWebsocket(String hostString) {
        if (null != hostString) {
            try {
                System.out.printf("connectWebSocket(%s)", hostString);
                if (hostString.contains(":")) {
                    _secure = hostString.endsWith("*");
                    hostString = hostString.replaceAll("\\*", "");   // wildcard must be escaped
                    _port = Integer.valueOf(hostString.substring(hostString.indexOf(":") + 1));
                    String host = hostString.substring(0, hostString.indexOf(":"));
                    InetAddress hostAddress = InetAddress.getByName(host);
                    _host = hostAddress.getHostAddress();
                    _consoleConnection = new WebSocketConnection(_host, _port, _secure);
                    connect();
                }
            } catch (Exception ex) {
                LOGGER.severe(ExceptionUtils.getStackTrace(ex));
            }
        }
    }

    /**
     * Runs on a new thread, so the caller, often the event thread or a callback thread, is not
     * blocked while the connection is made. _abort is reset and the listener is added before
     * connect() is called, so no callback is missed. _consoleConnection must already be set.
     */
    public void connect() {
        LOGGER.info("add connection listener");
        new Thread(() -> {
            try {
                abortButton.setEnabled(true);
                abortButton.setVisible(true);
                _abort = false;
                _consoleConnection.addConnectionListener(this);
                _consoleConnection.connect();
            } catch (Exception ex) {
                LOGGER.severe(ExceptionUtils.getStackTrace(ex));
            }
        }).start();
    }

    /**
     * Closes the current connection, if there is one; whether a new attempt follows depends on the
     * flags checked by the callbacks.
     */
    private void disconnect() {
        if (null != _consoleConnection) {
            log(String.format("\ndiconnecting from %s\n\n\n", _consoleConnection.getConnectionInfo()));
            _consoleConnection.close();
        }
    }

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JButton abortButton;
    private javax.swing.JButton connectButton;
    private javax.swing.JButton disconnectButton;
    private javax.swing.JLabel jLabel2;
    private javax.swing.JLabel jLabel4;
    private javax.swing.JPanel jPanel1;
    private javax.swing.JPanel jPanel2;
    private javax.swing.JPanel jPanel3;
    private javax.swing.JToggleButton echoToggleButton;
    private javax.swing.JToggleButton sendLfToggleButton;
    private javax.swing.JToggleButton appendLfToggleButton;
    private javax.swing.JScrollPane scrollPane;
    private javax.swing.JLabel statusLabel;
    /**
     * Besides showing the session, this pane is the lock log() holds while inserting text.
     */
    private javax.swing.JTextPane txtTerminal;
    // End of variables declaration//GEN-END:variables
}
