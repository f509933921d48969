import com.lanlarex.websocket.WebSocketClient;
import com.lanlarex.websocket.events.WebSocketClientAuthenticationFailedEvent;
import com.lanlarex.websocket.events.WebSocketClientAuthenticationListener;
import com.lanlarex.websocket.events.WebSocketClientAuthenticationSuccessEvent;
import com.lanlarex.websocket.events.WebSocketClientErrorEvent;
import com.lanlarex.websocket.events.WebSocketClientEvent;
import com.lanlarex.websocket.events.WebSocketClientEventListener;
import com.lanlarex.websocket.events.WebSocketClientMessageReceivedEvent;
import com.lanlarex.websocket.messages.BlockSet;
import com.lanlarex.websocket.messages.CloseOutput;
import com.lanlarex.websocket.messages.FileReadWithOffset;
import com.lanlarex.websocket.messages.FileReadWithRequestId;
import com.lanlarex.websocket.messages.Login;
import com.lanlarex.websocket.messages.ToggleOutput;

import java.nio.file.Files;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class OutputsAndFilesTest {

    private WebSocketClient _client;
    /**
     * Blocking queues hand each message from the client's callbacks to the test thread.
     */
    private final LinkedBlockingQueue<JSONObject> _monitors = new LinkedBlockingQueue<>();
    private final LinkedBlockingQueue<JSONObject> _messages = new LinkedBlockingQueue<>();
    private final AtomicInteger _closes = new AtomicInteger();

    @BeforeEach
    void logIn() throws Exception {
        _client = new WebSocketClient("127.0.0.1", StandIn.WS_PORT, false);
        _client.setListener(new WebSocketClientEventListener() {
            public void onOpen(WebSocketClientEvent event) {
            }

            public void onClose(WebSocketClientEvent event) {
                _closes.incrementAndGet();
            }

            public void onError(WebSocketClientErrorEvent event) {
            }

            public void onMonitorUpdate(WebSocketClientMessageReceivedEvent event) {
                _monitors.add(event.getJsonMessage());
            }
        });
        _client.addAuthenticationListener(new WebSocketClientAuthenticationListener() {
            public void onAuthenticationSuccess(WebSocketClientAuthenticationSuccessEvent event) {
            }

            // Answers a refused login with the admin credentials and the nonce carried by the
            // failure event.
            public void onAuthenticationFailed(WebSocketClientAuthenticationFailedEvent event) {
                _client.login(new Login("admin", "admin", event.getNonce()));
            }
        });
        _client.addMessageListener(event -> _messages.add(event.getJsonMessage()));
        _client.open();
        // The Monitor message that follows the login.
        StandIn.take(_monitors);
    }

    @AfterEach
    void close() {
        _client.close();
    }

    /**
     * Joins each output's State from the next Monitor message in array order, so 10100000 means
     * outputs 1 and 3 have State 1.
     */
    private String outputStates() throws InterruptedException {
        final JSONArray outputs = StandIn.take(_monitors).getJSONArray("Outputs");
        final StringBuilder sb = new StringBuilder();
        for (int i = 0; i < outputs.length(); i++) {
            sb.append(outputs.getJSONObject(i).getInt("State"));
        }
        return sb.toString();
    }

    @Test
    void controlCommandsChangeTheOutputs() throws Exception {
        // The first argument is a mask and the second the states: mask 0xff covers all eight
        // outputs, and bits 0 and 2 set outputs 1 and 3.
        _client.send(new BlockSet(0xff, 0b00000101));
        assertEquals("10100000", outputStates());
        // Mask 0b110 touches only outputs 2 and 3: output 2 becomes 1 and output 3 becomes 0,
        // while output 1 keeps its 1, giving 11000000.
        _client.send(new BlockSet(0b00000110, 0b00000010));
        assertEquals("11000000", outputStates());
        // Output numbers start at 1, so toggling output 1 flips the first digit from 1 to 0.
        _client.send(new ToggleOutput(1));
        assertEquals("01000000", outputStates());
        // A 300 ms pulse gives two Monitor messages: one with output 8 at 1, then one with it back
        // at 0.
        _client.send(new CloseOutput(8).setPulseDuration(300));
        assertEquals("01000001", outputStates());
        // The pulse ends: the output opens again.
        assertEquals("01000000", outputStates());
        // A message of 64 KiB or more takes the eight-byte length.
        _client.send(new BlockSet(0xff, 0b10000000).put("Padding", "x".repeat(65536)));
        // Mask 0xff with only bit 7 set leaves output 8 as the only 1. The Padding field only
        // lengthens the message.
        assertEquals("00000001", outputStates());
    }

    @Test
    void closingIsReportedOnceAsGraceful() throws Exception {
        _client.close();
        // The pause gives onClose time to arrive on the client's thread before the count is read.
        // The @AfterEach close runs only after these checks.
        Thread.sleep(500);
        assertEquals(1, _closes.get());
        assertTrue(_client.getGracefulClose());
    }

    @Test
    void fileReadsReturnTheAskedSliceAndTheRequestId() throws Exception {
        // Byte i holds the value i, so any slice can be checked by its values: offset 10 with
        // limit 5 must give 10 to 14.
        final byte[] bytes = new byte[100];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) i;
        }
        Files.write(StandIn.FILES.resolve("data.bin"), bytes);

        _client.send(new FileReadWithOffset("data.bin").setOffset(10).setLimit(5));
        JSONObject response = StandIn.take(_messages);
        assertEquals("File Read Response", response.getString("Message"));
        assertArrayEquals(new byte[]{10, 11, 12, 13, 14}, Base64.getDecoder().decode(response.getString("Data")));

        final FileReadWithRequestId read = new FileReadWithRequestId("data.bin");
        _client.send(read);
        response = StandIn.take(_messages);
        // The response must carry the request's own id.
        assertEquals(read.getRequestId(), response.getLong("RequestID"));
        assertArrayEquals(bytes, Base64.getDecoder().decode(response.getString("Data")));
    }
}
