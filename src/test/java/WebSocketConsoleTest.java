/*
 * Tests the WebSocket client and its console session against a device console on the loopback,
 * then checks the window's WebSocketConnection in two edge cases. In the main test, the client's
 * authentication listener answers each refused login. Once the login succeeds, the listener builds
 * and opens a ConsoleSession and hands it to the test thread through a queue. The test thread then
 * waits for the console login, the prompt event and a pong before it calls exec. A second test
 * runs the same login over TLS. The last test calls send before connecting, and connects to a
 * server that drops the socket at once.
 */
import com.lanlarex.jniorconsoleapplication.connections.WebSocketConnection;
import com.lanlarex.websocket.ConsoleSession;
import com.lanlarex.websocket.WebSocketClient;
import com.lanlarex.websocket.events.ConsoleSessionAuthenticationFailedEvent;
import com.lanlarex.websocket.events.ConsoleSessionAuthenticationListener;
import com.lanlarex.websocket.events.ConsoleSessionAuthenticationSuccessEvent;
import com.lanlarex.websocket.events.ConsoleSessionEvent;
import com.lanlarex.websocket.events.ConsoleSessionPromptListener;
import com.lanlarex.websocket.events.WebSocketClientAuthenticationFailedEvent;
import com.lanlarex.websocket.events.WebSocketClientAuthenticationListener;
import com.lanlarex.websocket.events.WebSocketClientAuthenticationSuccessEvent;
import com.lanlarex.websocket.messages.Login;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class WebSocketConsoleTest {

    /**
     * Answers the refused logins where the window shows its login box: first with a wrong
     * password, then with the right one; after the login it opens a console session, as
     * WebSocketConnection does.
     */
    @Test
    void logsInAndRunsCommandsThroughTheConsoleSession() throws Exception {
        final WebSocketClient client = new WebSocketClient("127.0.0.1", StandIn.WS_PORT, false);
        // Only the authentication listener writes this list. The test reads it after taking the
        // session, which is queued only after both refusals have been recorded.
        final ArrayList<String> nonces = new ArrayList<>();
        // These queues carry results from the listener callbacks to the test thread, which blocks
        // on them in the order the events are expected.
        final LinkedBlockingQueue<ConsoleSession> sessions = new LinkedBlockingQueue<>();
        final LinkedBlockingQueue<String> consoleLogins = new LinkedBlockingQueue<>();
        final LinkedBlockingQueue<String> prompts = new LinkedBlockingQueue<>();
        // Sampled before the client opens, so the later wait can only end on a pong counted after
        // this point.
        final int pongs = StandIn.DEVICE.getPongCount();
        client.addAuthenticationListener(new WebSocketClientAuthenticationListener() {
            @Override
            public void onAuthenticationSuccess(WebSocketClientAuthenticationSuccessEvent event) {
                // The session is built only after the client is authenticated, and open() runs
                // before the session is queued, so the test thread never receives an unopened
                // session.
                final ConsoleSession session = new ConsoleSession(client);
                session.addAuthenticationListener(new ConsoleSessionAuthenticationListener() {
                    @Override
                    public void onAuthenticationSuccess(ConsoleSessionAuthenticationSuccessEvent event) {
                        consoleLogins.add("success");
                    }

                    @Override
                    public void onAuthenticationFailed(ConsoleSessionAuthenticationFailedEvent event) {
                        consoleLogins.add("failed");
                    }
                });
                session.addPromptListener(new ConsoleSessionPromptListener() {
                    @Override
                    public void onPrompt(ConsoleSessionEvent event) {
                        prompts.add("prompt");
                    }
                });
                session.open();
                sessions.add(session);
            }

            @Override
            public void onAuthenticationFailed(WebSocketClientAuthenticationFailedEvent event) {
                nonces.add(event.getNonce());
                // The first refusal is answered with a wrong password, which brings a second
                // refusal. By then nonces holds two entries, so the second answer uses the right
                // password and the login succeeds.
                final String password = (1 == nonces.size()) ? "wrong" : "admin";
                // Each login carries the nonce from the refusal it answers.
                client.login(new Login("admin", password, event.getNonce()));
            }
        });
        client.open();
        final ConsoleSession session = StandIn.take(sessions);
        // The two refusals are the first one and the one that answers the wrong password.
        assertEquals(2, nonces.size(), "a wrong password is refused with a new nonce");
        // Each refusal must bring a fresh nonce, not reuse the earlier one.
        assertNotEquals(nonces.get(0), nonces.get(1));

        assertEquals("success", StandIn.take(consoleLogins));
        // The prompt event comes after the session is done with the login prompt; an exec
        // sent before that could be answered by it.
        StandIn.take(prompts);
        StandIn.await("the pong", () -> StandIn.DEVICE.getPongCount() > pongs);

        // The output ends with a CRLF and the echoed text, and carries no trailing prompt, so the
        // session must strip the prompt from what it returns. 10000 is the limit passed to exec.
        final String output = session.exec("echo websocket works\n", 10000);
        assertTrue(output.endsWith("\r\nwebsocket works"), output);
        assertFalse(output.contains("device />"), output);

        // With 200 characters, the Stdin message is longer than 125 bytes. Its frame therefore
        // needs the extended 16-bit length form, which the short commands never use.
        final String longText = "x".repeat(200);
        assertTrue(session.exec("echo " + longText + "\n", 10000).endsWith("\r\n" + longText));
        client.close();
    }

    @Test
    void aSecureClientTalksTls() throws Exception {
        // The third argument, true, makes the client use TLS, here on the secure port.
        final WebSocketClient client = new WebSocketClient("127.0.0.1", StandIn.WSS_PORT, true);
        final LinkedBlockingQueue<String> events = new LinkedBlockingQueue<>();
        client.addAuthenticationListener(new WebSocketClientAuthenticationListener() {
            @Override
            public void onAuthenticationSuccess(WebSocketClientAuthenticationSuccessEvent event) {
                events.add("authenticated");
            }

            @Override
            public void onAuthenticationFailed(WebSocketClientAuthenticationFailedEvent event) {
                events.add("refused");
                client.login(new Login("admin", "admin", event.getNonce()));
            }
        });
        client.open();
        // The client is refused first, then authenticated after the listener logs in with the
        // refusal's nonce.
        assertEquals("refused", StandIn.take(events));
        assertEquals("authenticated", StandIn.take(events));
        client.close();
    }

    @Test
    void theWindowsConnectionBeforeItOpens() throws Exception {
        // This connection is never connected; the assertion checks only that send does not throw
        // on it.
        final WebSocketConnection early = new WebSocketConnection("127.0.0.1", StandIn.WS_PORT, false);
        assertDoesNotThrow(() -> early.send("x"));

        // A server that closes at once: one failure, not also a close.
        try (ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            new Thread(() -> {
                try {
                    // Accepts one connection and closes it at once, so the client never gets an
                    // upgrade reply.
                    server.accept().close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }).start();
            final TelnetConsoleTest.Recorder recorder = new TelnetConsoleTest.Recorder();
            final WebSocketConnection connection = new WebSocketConnection("127.0.0.1", server.getLocalPort(), false);
            connection.addConnectionListener(recorder);
            connection.connect();
            // The first state recorded is failed, with no attempt before it, unlike the telnet
            // connection.
            assertEquals("failed", StandIn.take(recorder._states));
            // A null poll means that no further state, such as closed, arrived within 500
            // milliseconds after the failure.
            assertNull(recorder._states.poll(500, TimeUnit.MILLISECONDS));
        }
    }
}
