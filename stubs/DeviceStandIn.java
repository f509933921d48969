/*
 * A stand-in for the networked I/O controller that the console window and the websocket library
 * talk to. It is not the device: it serves a small command console over telnet, WebSocket (plain
 * or TLS) and a serial line, eight outputs and file reads, so that the program and its tests have
 * something to reach. It prints every line and message it receives.
 *
 * Start it with --telnet PORT, --ws PORT, --wss PORT, --serial PATH and --files DIR (port 0 picks
 * a free port); tests start it in-process with the start methods below.
 */

import com.lanlarex.websocket.messages.Login;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public class DeviceStandIn {

    private static final String USERNAME = "admin";
    private static final String PASSWORD = "admin";
    private static final String PROMPT = "device /> ";
    private static final String WEBSOCKET_GUID = "258EAFA5-E914-47DA-95CA-C5AB0DC85B11";

    private final Path _files;
    private final int[] _outputs = new int[8];
    private final AtomicInteger _pongs = new AtomicInteger();
    private final ArrayList<ServerSocket> _serverSockets = new ArrayList<>();
    private final SecureRandom _random = new SecureRandom();
    private final ScheduledExecutorService _timer = Executors.newSingleThreadScheduledExecutor(r -> {
        final Thread thread = new Thread(r, "DeviceStandIn timer");
        thread.setDaemon(true);
        return thread;
    });

    public DeviceStandIn(Path files) {
        _files = files;
    }

    public static void main(String[] args) throws Exception {
        String files = ".";
        for (int i = 0; i + 1 < args.length; i += 2) {
            if ("--files".equals(args[i])) {
                files = args[i + 1];
            }
        }
        final DeviceStandIn device = new DeviceStandIn(Paths.get(files));
        for (int i = 0; i + 1 < args.length; i += 2) {
            final String value = args[i + 1];
            switch (args[i]) {
                case "--telnet" -> device.startTelnet(Integer.parseInt(value));
                case "--ws" -> device.startWebSocket(Integer.parseInt(value), false);
                case "--wss" -> device.startWebSocket(Integer.parseInt(value), true);
                case "--serial" -> device.startSerial(value);
                case "--files" -> {
                }
                default -> throw new IllegalArgumentException("unknown option " + args[i]);
            }
        }
        if (0 == args.length) {
            System.out.println("usage: DeviceStandIn [--telnet PORT] [--ws PORT] [--wss PORT] [--serial PATH] [--files DIR]");
            return;
        }
        Thread.currentThread().join();
    }

    /**
     * The number of pong frames received, for the tests.
     */
    public int getPongCount() {
        return _pongs.get();
    }

    public void close() {
        for (ServerSocket serverSocket : _serverSockets) {
            try {
                serverSocket.close();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
    }

    // ---------------------------------------------------------------- telnet

    /**
     * Listens on the port (0 = any free one) on this machine's loopback and returns the port.
     */
    public int startTelnet(int port) throws IOException {
        final ServerSocket serverSocket = listen(new ServerSocket(port, 50, InetAddress.getLoopbackAddress()), "telnet");
        startThread("telnet accept", () -> {
            while (!serverSocket.isClosed()) {
                final Socket socket = serverSocket.accept();
                startThread("telnet session", () -> serveTelnet(socket));
            }
        });
        return serverSocket.getLocalPort();
    }

    private void serveTelnet(Socket socket) throws IOException {
        try (socket) {
            final OutputStream out = socket.getOutputStream();
            // IAC WILL ECHO, IAC WILL SUPPRESS-GO-AHEAD
            out.write(new byte[]{(byte) 0xff, (byte) 0xfb, 1, (byte) 0xff, (byte) 0xfb, 3});
            final Console console = new Console("telnet", text -> write(out, text), () -> close(socket));
            console.start();
            final InputStream in = socket.getInputStream();
            final StringBuilder input = new StringBuilder();
            // The client's telnet commands are skipped: 1 after IAC, 2 before an option byte, 3
            // inside IAC SB, 4 after IAC inside it.
            int command = 0;
            final byte[] buffer = new byte[1024];
            int count;
            while (0 <= (count = in.read(buffer))) {
                input.setLength(0);
                for (int i = 0; i < count; i++) {
                    final int b = buffer[i] & 0xff;
                    if (1 == command) {
                        command = (0xfa == b) ? 3 : (0xfb <= b && b <= 0xfe) ? 2 : 0;
                    } else if (2 == command) {
                        command = 0;
                    } else if (3 <= command) {
                        command = (0xff == b) ? 4 : (4 == command && 0xf0 == b) ? 0 : 3;
                    } else if (0xff == b) {
                        command = 1;
                    } else {
                        input.append((char) b);
                    }
                }
                console.receive(input.toString());
            }
        }
    }

    // ---------------------------------------------------------------- serial

    /**
     * Runs the console on a serial device file, such as one end of a socat pseudo-terminal pair.
     * The console starts with the first key it receives, and again after each exit.
     */
    public void startSerial(String path) throws IOException {
        final InputStream in = new FileInputStream(path);
        final OutputStream out = new FileOutputStream(path);
        System.out.println("serial console on " + path);
        startThread("serial session", () -> {
            final boolean[] started = {false};
            final Console console = new Console("serial", text -> write(out, text), () -> started[0] = false);
            final byte[] buffer = new byte[1024];
            int count;
            while (0 <= (count = in.read(buffer))) {
                if (started[0]) {
                    console.receive(new String(buffer, 0, count, StandardCharsets.ISO_8859_1));
                } else {
                    started[0] = true;
                    console.start();
                }
            }
        });
    }

    // ---------------------------------------------------------------- WebSocket

    /**
     * Listens on the port (0 = any free one) and returns the port. A secure listener uses TLS with
     * a self-signed certificate made now by the JDK's keytool.
     */
    public int startWebSocket(int port, boolean secure) throws Exception {
        final ServerSocket serverSocket = listen(secure
                ? createSslContext().getServerSocketFactory().createServerSocket(port, 50, InetAddress.getLoopbackAddress())
                : new ServerSocket(port, 50, InetAddress.getLoopbackAddress()), secure ? "wss" : "ws");
        startThread("websocket accept", () -> {
            while (!serverSocket.isClosed()) {
                final Socket socket = serverSocket.accept();
                startThread("websocket session", () -> new WebSocketSession(socket).run());
            }
        });
        return serverSocket.getLocalPort();
    }

    private static SSLContext createSslContext() throws Exception {
        final File keystore = File.createTempFile("device-standin", ".p12");
        keystore.delete();
        keystore.deleteOnExit();
        final String keytool = Paths.get(System.getProperty("java.home"), "bin", "keytool").toString();
        final Process process = new ProcessBuilder(keytool, "-genkeypair", "-alias", "device",
                "-keyalg", "RSA", "-keysize", "2048", "-validity", "365", "-dname", "CN=localhost",
                "-storetype", "PKCS12", "-keystore", keystore.getPath(),
                "-storepass", "standin", "-keypass", "standin")
                .redirectErrorStream(true).start();
        process.getInputStream().readAllBytes();
        if (0 != process.waitFor()) {
            throw new IOException("keytool failed");
        }
        final KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) {
            keyStore.load(in, "standin".toCharArray());
        }
        final KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagerFactory.init(keyStore, "standin".toCharArray());
        final SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagerFactory.getKeyManagers(), null, null);
        return context;
    }

    private class WebSocketSession {

        private final Socket _socket;
        private DataInputStream _in;
        private OutputStream _out;
        private String _nonce;
        private boolean _authenticated;
        private Console _console;

        WebSocketSession(Socket socket) {
            _socket = socket;
        }

        void run() throws Exception {
            try (_socket) {
                _in = new DataInputStream(_socket.getInputStream());
                _out = _socket.getOutputStream();
                if (!upgrade()) {
                    return;
                }
                while (true) {
                    final int byte1 = _in.read();
                    if (0 > byte1) {
                        return;
                    }
                    final int byte2 = _in.readUnsignedByte();
                    long length = byte2 & 0x7f;
                    if (126 == length) {
                        length = _in.readUnsignedShort();
                    } else if (127 == length) {
                        length = _in.readLong();
                    }
                    final byte[] mask = new byte[4];
                    // A frame without the mask bit is accepted and read with an all-zero mask,
                    // while RFC 6455 has a server close the connection when a client frame is not
                    // masked.
                    if (0 != (byte2 & 0x80)) {
                        _in.readFully(mask);
                    }
                    final byte[] payload = new byte[(int) length];
                    _in.readFully(payload);
                    for (int i = 0; i < payload.length; i++) {
                        payload[i] ^= mask[i % 4];
                    }
                    final String text = new String(payload, StandardCharsets.UTF_8);
                    // Only the low four bits of the first byte are read and the FIN bit is never
                    // checked, so a fragmented text message is not joined: its first frame is
                    // parsed as JSON on its own and continuation frames (opcode 0) fall to the
                    // default branch, whereas RFC 6455 assembles the fragments into one message.
                    switch (byte1 & 0x0f) {
                        case 0x1 -> {
                            System.out.println("ws< " + text);
                            handle(new JSONObject(text));
                        }
                        // A close frame ends the session at once, without sending the close frame
                        // that RFC 6455 has the receiving endpoint send back.
                        case 0x8 -> {
                            return;
                        }
                        case 0xA -> {
                            System.out.println("ws< pong " + text);
                            _pongs.incrementAndGet();
                        }
                        // A ping (opcode 0x9) is only printed here, where RFC 6455 has the
                        // receiver answer it with a pong that carries the same payload.
                        default -> System.out.println("ws< frame " + (byte1 & 0x0f));
                    }
                }
            }
        }

        /**
         * The request line and every header but Sec-WebSocket-Key are ignored, so the method,
         * Upgrade, Connection and Sec-WebSocket-Version go unchecked, unlike a server following
         * RFC 6455, which rejects a handshake that lacks them.
         */
        private boolean upgrade() throws Exception {
            String key = null;
            final ByteArrayOutputStream line = new ByteArrayOutputStream();
            while (true) {
                final int b = _in.read();
                if (0 > b) {
                    return false;
                }
                if ('\n' != b) {
                    line.write(b);
                    continue;
                }
                final String header = line.toString(StandardCharsets.ISO_8859_1).trim();
                line.reset();
                if (header.isEmpty()) {
                    break;
                }
                if (header.toLowerCase().startsWith("sec-websocket-key:")) {
                    key = header.substring(header.indexOf(':') + 1).trim();
                }
            }
            if (null == key) {
                _out.write("HTTP/1.1 400 Bad Request\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                return false;
            }
            final String accept = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1")
                    .digest((key + WEBSOCKET_GUID).getBytes(StandardCharsets.ISO_8859_1)));
            _out.write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n"
                    + "Sec-WebSocket-Accept: " + accept + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            _out.flush();
            return true;
        }

        private void handle(JSONObject json) throws Exception {
            if (!_authenticated) {
                if (json.has("Auth-Digest")) {
                    if (checkDigest(json.getString("Auth-Digest"))) {
                        _authenticated = true;
                        send(new JSONObject().put("Message", "Authenticated").put("Administrator", true).put("Control", true));
                        sendMonitor();
                        sendFrame(0x9, "device".getBytes(StandardCharsets.UTF_8));
                    } else {
                        sendUnauthorized();
                    }
                } else if ("".equals(json.optString("Message", null))) {
                    sendUnauthorized();
                }
                return;
            }
            switch (json.optString("Message")) {
                case "Console Open" -> {
                    send(new JSONObject().put("Message", "Console Response").put("Status", "Established"));
                    _console = new Console("ws", text -> send(new JSONObject().put("Message", "Console Stdout").put("Data", text)),
                            () -> _console = null);
                    _console.start();
                }
                case "Console Stdin" -> {
                    if (null != _console) {
                        _console.receive(json.optString("Data"));
                    }
                }
                case "Console Close" -> {
                    _console = null;
                    send(new JSONObject().put("Message", "Console Response").put("Status", "Closed"));
                }
                case "Control" -> control(json);
                case "File Read" -> fileRead(json);
                default -> {
                }
            }
        }

        private boolean checkDigest(String digest) throws Exception {
            final String expected = USERNAME + ":" + Login.bytesToHex(MessageDigest.getInstance("MD5")
                    .digest((USERNAME + ":" + _nonce + ":" + PASSWORD).getBytes(StandardCharsets.UTF_8)));
            return null != _nonce && expected.equalsIgnoreCase(digest);
        }

        private void sendUnauthorized() {
            final byte[] bytes = new byte[8];
            _random.nextBytes(bytes);
            _nonce = Login.bytesToHex(bytes);
            send(new JSONObject().put("Message", "Error").put("Text", "401 Unauthorized").put("Nonce", _nonce));
        }

        private void control(JSONObject json) {
            final String command = json.optString("Command");
            final int channel = json.optInt("Channel");
            synchronized (_outputs) {
                if ("Block".equals(command)) {
                    final int mask = json.optInt("Mask");
                    final int states = json.optInt("States");
                    for (int i = 0; i < _outputs.length; i++) {
                        if (0 != (mask & (1 << i))) {
                            _outputs[i] = (states >> i) & 1;
                        }
                    }
                } else if (1 <= channel && channel <= _outputs.length) {
                    if ("Toggle".equals(command)) {
                        _outputs[channel - 1] ^= 1;
                    } else if ("Close".equals(command)) {
                        _outputs[channel - 1] = 1;
                        if (json.has("Duration")) {
                            _timer.schedule(() -> {
                                synchronized (_outputs) {
                                    _outputs[channel - 1] = 0;
                                }
                                sendMonitor();
                            }, json.getLong("Duration"), TimeUnit.MILLISECONDS);
                        }
                    }
                }
            }
            sendMonitor();
        }

        private void sendMonitor() {
            final JSONArray inputs = new JSONArray();
            final JSONArray outputs = new JSONArray();
            synchronized (_outputs) {
                for (int state : _outputs) {
                    inputs.put(new JSONObject().put("State", 0));
                    outputs.put(new JSONObject().put("State", state));
                }
            }
            send(new JSONObject().put("Message", "Monitor").put("Inputs", inputs).put("Outputs", outputs));
        }

        private void fileRead(JSONObject json) throws IOException {
            final String name = json.optString("File");
            final JSONObject response = new JSONObject().put("Message", "File Read Response").put("File", name)
                    .put("Encoding", "base64");
            for (String echoed : new String[]{"Meta", "RequestID"}) {
                if (json.has(echoed)) {
                    response.put(echoed, json.get(echoed));
                }
            }
            try {
                final byte[] bytes = Files.readAllBytes(_files.resolve(name.replaceFirst("^/+", "")));
                final int offset = Math.min(json.optInt("Offset", 0), bytes.length);
                final int limit = json.has("Limit") ? json.getInt("Limit") : bytes.length;
                final int end = Math.min(bytes.length, offset + limit);
                response.put("Data", Base64.getEncoder().encodeToString(Arrays.copyOfRange(bytes, offset, end)));
            } catch (NoSuchFileException ex) {
                response.put("Error", "File not found");
            }
            send(response);
        }

        private void send(JSONObject json) {
            sendFrame(0x1, json.toString().getBytes(StandardCharsets.UTF_8));
        }

        private void sendFrame(int opCode, byte[] payload) {
            synchronized (this) {
                try {
                    final ByteArrayOutputStream frame = new ByteArrayOutputStream();
                    frame.write(0x80 | opCode);
                    if (payload.length <= 125) {
                        frame.write(payload.length);
                    } else if (payload.length < 65536) {
                        frame.write(126);
                        frame.write(payload.length >> 8);
                        frame.write(payload.length & 0xff);
                    } else {
                        frame.write(127);
                        for (int shift = 56; 0 <= shift; shift -= 8) {
                            frame.write((int) ((long) payload.length >> shift) & 0xff);
                        }
                    }
                    frame.write(payload);
                    _out.write(frame.toByteArray());
                    _out.flush();
                } catch (IOException ex) {
                    System.out.println("ws: send failed: " + ex);
                }
            }
        }
    }

    // ---------------------------------------------------------------- console

    private enum State {
        LOGIN, PASSWORD, SHELL
    }

    /**
     * The command console: login, line editing with echo, and the commands. Everything it writes
     * goes to the sink; onExit runs when the user types exit.
     */
    private static class Console {

        private final String _name;
        private final Consumer<String> _sink;
        private final Runnable _onExit;
        private final StringBuilder _line = new StringBuilder();
        private final StringBuilder _output = new StringBuilder();
        private State _state = State.LOGIN;
        private String _username;
        private String _previousLine = "";
        private boolean _lastWasCr;
        private int _escape;

        Console(String name, Consumer<String> sink, Runnable onExit) {
            _name = name;
            _sink = sink;
            _onExit = onExit;
        }

        synchronized void start() {
            _state = State.LOGIN;
            _line.setLength(0);
            _output.append("\r\nDevice stand-in console\r\n");
            flush();
            _output.append("device login: ");
            flush();
        }

        synchronized void receive(String text) {
            for (int i = 0; i < text.length(); i++) {
                receive(text.charAt(i));
            }
            flush();
        }

        private void receive(char c) {
            final boolean afterCr = _lastWasCr;
            _lastWasCr = false;
            if (1 == _escape) {
                _escape = ('[' == c) ? 2 : 0;
            } else if (2 == _escape) {
                // Parameters and intermediates run until a final byte from '@' to '~'.
                if ('@' <= c && c <= '~') {
                    _escape = 0;
                    if ('A' == c && State.SHELL == _state) {
                        _line.setLength(0);
                        _line.append(_previousLine);
                        _output.append("\r" + PROMPT + _line + "\u001b[K");
                    }
                }
            } else if (0x1b == c) {
                _escape = 1;
            } else if ('\r' == c || '\n' == c) {
                _lastWasCr = '\r' == c;
                if (!('\n' == c && afterCr)) {
                    _output.append("\r\n");
                    final String line = _line.toString();
                    _line.setLength(0);
                    endOfLine(line);
                }
            } else if (8 == c || 127 == c) {
                if (0 < _line.length()) {
                    _line.setLength(_line.length() - 1);
                    if (State.PASSWORD != _state) {
                        _output.append("\b \b");
                    }
                }
            } else if (' ' <= c) {
                _line.append(c);
                if (State.PASSWORD != _state) {
                    _output.append(c);
                }
            }
        }

        private void endOfLine(String line) {
            System.out.println(_name + "< " + (State.PASSWORD == _state ? "********" : line));
            switch (_state) {
                case LOGIN -> {
                    _username = line.trim();
                    _state = State.PASSWORD;
                    _output.append("device password: ");
                }
                case PASSWORD -> {
                    if (USERNAME.equals(_username) && PASSWORD.equals(line)) {
                        _state = State.SHELL;
                        _output.append(PROMPT);
                    } else {
                        _state = State.LOGIN;
                        _output.append("login failed\r\n");
                        flush();
                        _output.append("device login: ");
                    }
                }
                case SHELL -> {
                    if (!line.isEmpty()) {
                        _previousLine = line;
                    }
                    if (!command(line.trim())) {
                        flush();
                        _onExit.run();
                        return;
                    }
                    _output.append(PROMPT);
                }
            }
        }

        /**
         * Runs one command line; false when it ends the session.
         */
        private boolean command(String line) {
            final String name = line.split(" ", 2)[0];
            switch (name) {
                case "" -> {
                }
                case "echo" -> _output.append(line.length() > 5 ? line.substring(5) : "").append("\r\n");
                case "date" -> _output.append(LocalDateTime.now().format(DateTimeFormatter.ofPattern("EEE MMM d yyyy HH:mm:ss"))).append("\r\n");
                case "help" -> _output.append("commands: echo TEXT, date, help, exit\r\n");
                case "exit" -> {
                    _output.append("bye\r\n");
                    return false;
                }
                default -> _output.append(name).append(": command not found\r\n");
            }
            return true;
        }

        private void flush() {
            if (0 < _output.length()) {
                _sink.accept(_output.toString());
                _output.setLength(0);
            }
        }
    }

    // ---------------------------------------------------------------- helpers

    private interface Task {
        void run() throws Exception;
    }

    private static void startThread(String name, Task task) {
        final Thread thread = new Thread(() -> {
            try {
                task.run();
            } catch (Exception ex) {
                if (!(ex instanceof java.net.SocketException)) {
                    ex.printStackTrace();
                }
            }
        }, name);
        thread.setDaemon(true);
        thread.start();
    }

    private ServerSocket listen(ServerSocket serverSocket, String name) {
        _serverSockets.add(serverSocket);
        System.out.println(name + " listening on port " + serverSocket.getLocalPort());
        return serverSocket;
    }

    private static void write(OutputStream out, String text) {
        try {
            out.write(text.getBytes(StandardCharsets.ISO_8859_1));
            out.flush();
        } catch (IOException ex) {
            System.out.println("write failed: " + ex);
        }
    }

    private static void close(Socket socket) {
        try {
            socket.close();
        } catch (IOException ex) {
            System.out.println("close failed: " + ex);
        }
    }

}
