/*
 * Exercises the telnet console connection end to end through a Recorder listener, which keeps the
 * connection states in the order they arrive and appends all received text. The first test
 * connects to a console on the loopback, logs in, runs one command and exits, waiting for each
 * prompt before it sends the next line. The second connects to a port whose listener was just
 * closed and expects a failure. The third never connects: it calls bytesReceived directly with
 * byte chunks to check which telnet commands are stripped.
 */
import com.lanlarex.janoslib.net.BytesReceivedEvent;
import com.lanlarex.janoslib.net.TcpConnectionListener;
import com.lanlarex.jniorconsoleapplication.connections.ConsoleConnection;
import com.lanlarex.jniorconsoleapplication.connections.TelnetConnection;

import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.EventObject;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;

class TelnetConsoleTest {

    /**
     * Records the events as the window sees them: the state changes in order, the text received.
     */
    static class Recorder implements TcpConnectionListener {

        /**
         * A blocking queue lets the test thread take each state in order, even when the listener
         * calls come from another thread.
         */
        final LinkedBlockingQueue<String> _states = new LinkedBlockingQueue<>();
        /**
         * StringBuffer synchronizes its appends, so the test thread can read the text with
         * toString while events keep arriving.
         */
        final StringBuffer _text = new StringBuffer();
        Object _source;

        public void connectionAttempt(EventObject evt) {
            _states.add("attempt");
        }

        public void connectionEstablished(EventObject evt) {
            // Kept so the login test can check with assertSame that the established event names
            // the ConsoleConnection itself.
            _source = evt.getSource();
            _states.add("established");
        }

        public void connectionClosed(EventObject evt) {
            _states.add("closed");
        }

        public void connectionFailed(EventObject evt) {
            _states.add("failed");
        }

        public void bytesReceived(BytesReceivedEvent evt) {
            _text.append(new String(evt.getBytes(), evt.getOffset(), evt.getLength(), StandardCharsets.ISO_8859_1));
        }
    }

    private void awaitText(Recorder recorder, String text) throws InterruptedException {
        // endsWith requires the expected text to be the latest thing received, not just an earlier
        // copy in the log.
        StandIn.await(text, () -> recorder._text.toString().endsWith(text));
    }

    @Test
    void logsInRunsACommandAndClosesOnExit() throws Exception {
        final Recorder recorder = new Recorder();
        final ConsoleConnection connection = new TelnetConnection("127.0.0.1", StandIn.TELNET_PORT);
        connection.addConnectionListener(recorder);
        connection.connect();
        assertEquals("attempt", StandIn.take(recorder._states));
        assertEquals("established", StandIn.take(recorder._states));
        assertSame(connection, recorder._source);

        awaitText(recorder, "device login: ");
        assertFalse(recorder._text.toString().contains("\u00ff"), "telnet negotiation handed on");
        // Each line ends with a carriage return, which the console takes as the end of the line.
        connection.send("admin\r");
        awaitText(recorder, "device password: ");
        connection.send("admin\r");
        awaitText(recorder, "device /> ");
        connection.send("echo telnet works\r");
        // The command's output is followed by a fresh prompt, so this waits for both.
        awaitText(recorder, "telnet works\r\ndevice /> ");

        connection.send("exit\r");
        // Typing exit makes the console end the session, and the connection reports it as closed.
        assertEquals("closed", StandIn.take(recorder._states));
    }

    @Test
    void failsWhereNothingListens() throws Exception {
        final int port;
        // Port 0 lets the system pick a free port; the socket is closed at once, so connecting to
        // that port should fail.
        try (ServerSocket serverSocket = new ServerSocket(0)) {
            port = serverSocket.getLocalPort();
        }
        final Recorder recorder = new Recorder();
        final ConsoleConnection connection = new TelnetConnection("127.0.0.1", port);
        connection.addConnectionListener(recorder);
        connection.connect();
        assertEquals("attempt", StandIn.take(recorder._states));
        assertEquals("failed", StandIn.take(recorder._states));
    }

    @Test
    void stripsOnlyLeadingTelnetCommands() {
        final Recorder recorder = new Recorder();
        // This connection is never connected; only its bytesReceived handling is used.
        final TelnetConnection connection = new TelnetConnection("127.0.0.1", 23);
        connection.addConnectionListener(recorder);
        // A space, then two telnet IAC WILL commands (0xff 0xfb followed by option byte 1, then
        // 3), then the letters a and b.
        final byte[] bytes = {0x20, (byte) 0xff, (byte) 0xfb, 1, (byte) 0xff, (byte) 0xfb, 3, 'a', 'b'};
        // Offset 1 and length 8 skip the space, so the chunk opens with the six command bytes,
        // which are stripped, and only "ab" is handed on.
        connection.bytesReceived(new BytesReceivedEvent(this, bytes, 1, 8));
        assertEquals("ab", recorder._text.toString());
        // Offset 7 and length 2 give just "ab", with no command before it, so the text passes
        // unchanged and the total becomes "abab".
        connection.bytesReceived(new BytesReceivedEvent(this, bytes, 7, 2));
        assertEquals("abab", recorder._text.toString());
        // A command cut short at the end of the chunk leaves nothing.
        connection.bytesReceived(new BytesReceivedEvent(this, bytes, 1, 4));
        assertEquals("abab", recorder._text.toString());
    }
}
