/*
 * Tests FTPClient in two ways. An embedded Apache FtpServer has one user whose home is a temporary
 * folder, and it checks login, upload, download, listing, size, renaming, deleting and folder
 * commands. Small scripted servers on a second loopback address then play control replies, to
 * check how store and retrieve treat the data connection and the final reply. Both bind port 21
 * but on different addresses, so they run side by side.
 */
import com.lanlarex.janoslib.net.FTPClient;
import com.lanlarex.janoslib.net.FileEntry;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * FTPClient against an FTP server embedded on 127.0.0.1, port 21 (the port FTPClient always
 * uses), in passive mode, and against scripted replies on 127.0.0.2.
 */
class FTPClientTest {

    /**
     * Started once before all tests and stopped after them.
     */
    private static FtpServer _server;

    /**
     * The field is static, so this is one temporary folder for the whole class. As the user's
     * home, it lets tests check the server's side of each change directly on disk.
     */
    @TempDir
    static Path _home;

    @BeforeAll
    static void startServer() throws Exception {
        final BaseUser user = new BaseUser();
        user.setName("user");
        user.setPassword("secret");
        user.setHomeDirectory(_home.toString());
        // WritePermission lets the user store, rename, delete, and create or remove folders, which
        // the transfer test needs.
        user.setAuthorities(List.<Authority>of(new WritePermission()));
        final FtpServerFactory serverFactory = new FtpServerFactory();
        final PropertiesUserManagerFactory userManagerFactory = new PropertiesUserManagerFactory();
        // The user file goes in the home's parent folder, so it never appears in the home listing,
        // where exactly two entries are expected.
        userManagerFactory.setFile(Files.createTempFile(_home.getParent(), "users", ".properties").toFile());
        serverFactory.setUserManager(userManagerFactory.createUserManager());
        serverFactory.getUserManager().save(user);
        final ListenerFactory listenerFactory = new ListenerFactory();
        listenerFactory.setServerAddress("127.0.0.1");
        listenerFactory.setPort(21);
        serverFactory.addListener("default", listenerFactory.createListener());
        _server = serverFactory.createServer();
        _server.start();
    }

    @AfterAll
    static void stopServer() {
        _server.stop();
    }

    /**
     * Each test opens its own control connection. connect() is asserted true before passive mode
     * is chosen.
     */
    private static FTPClient connect() throws Exception {
        final FTPClient client = new FTPClient("127.0.0.1");
        assertTrue(client.connect());
        client.setPassive(true);
        return client;
    }

    @Test
    void loginChecksThePassword() throws Exception {
        // A wrong password must give false, and that connection is dropped. A fresh connection
        // then logs in through setCredentials, whose return value the login() call is chained on.
        final FTPClient refused = connect();
        assertFalse(refused.login("user", "wrong"));
        refused.close();
        final FTPClient client = connect();
        assertTrue(client.setCredentials("user", "secret").login());
        client.close();
    }

    @Test
    void transfersListsAndManagesFiles(@TempDir Path local) throws Exception {
        final FTPClient client = connect();
        assertTrue(client.login("user", "secret"));
        // Binary type, so the CR LF and lone LF in the bytes arrive unchanged, which the
        // byte-for-byte comparisons below depend on.
        client.type("I");
        final byte[] bytes = "some bytes\r\nfor the server\n".getBytes();
        final Path source = Files.write(local.resolve("source.txt"), bytes);
        assertTrue(client.store(source.toString(), "a.txt"));
        assertTrue(client.mkdir("sub"));
        assertTrue(Files.isDirectory(_home.resolve("sub")));

        // At this point the home holds only a.txt and the folder sub, so any entry not named a.txt
        // must be sub.
        final FileEntry[] entries = client.parseDir(client.dir(false));
        assertEquals(2, entries.length);
        for (FileEntry entry : entries) {
            if ("a.txt".equals(entry.name)) {
                assertEquals(bytes.length, entry.size);
                assertFalse(entry.directory);
            } else {
                assertEquals("sub", entry.name);
                assertTrue(entry.directory);
            }
        }

        final Path copy = local.resolve("copy.txt");
        assertTrue(client.retrieve(copy.toString(), "a.txt"));
        assertArrayEquals(bytes, Files.readAllBytes(copy));
        assertEquals(bytes.length, client.size("a.txt"));
        assertTrue(client.rename("a.txt", "b.txt"));
        assertTrue(Files.exists(_home.resolve("b.txt")));
        assertTrue(client.delete("b.txt"));
        assertFalse(Files.exists(_home.resolve("b.txt")));

        // cwd and cdup return the raw reply, so only the 250 code is checked. pwd gives the path
        // as the server shows it, with the user's home as /.
        assertTrue(client.cwd("sub").startsWith("250"));
        assertEquals("/sub", client.pwd());
        assertTrue(client.cdup().startsWith("250"));
        assertEquals("/", client.pwd());
        assertTrue(client.rmdir("sub"));
        assertFalse(Files.exists(_home.resolve("sub")));
        client.close();
    }

    @Test
    void parsesUnixEntriesThatShowAYear() throws Exception {
        // parseDir needs no connection, so no connect() is made.
        final FTPClient client = new FTPClient("127.0.0.1");
        final FileEntry[] entries = client.parseDir("-rw-r--r-- 1 user group 10 Jan  2  2020 old.txt\r\n");
        assertEquals("old.txt", entries[0].name);
        assertEquals(10, entries[0].size);
        // This is midnight of 2 January 2020 in the default time zone, as GregorianCalendar months
        // start at 0.
        assertEquals(new GregorianCalendar(2020, 0, 2).getTimeInMillis(), entries[0].modified);
    }

    /**
     * The server side of one control connection, played on 127.0.0.2 port 21 beside the embedded
     * server, for replies that the embedded server does not give.
     */
    private interface Script {
        void play(BufferedReader in, PrintWriter out) throws Exception;
    }

    /**
     * The listener is bound before the client is built, so connect() finds it. The listener is
     * closed as soon as a connection is accepted, so each script serves one control connection
     * only.
     */
    private static FTPClient playing(Script script) throws Exception {
        final ServerSocket listener = new ServerSocket(21, 1, InetAddress.getByName("127.0.0.2"));
        new Thread(() -> {
            try (Socket socket = listener.accept()) {
                listener.close();
                script.play(new BufferedReader(new InputStreamReader(socket.getInputStream())),
                        new PrintWriter(socket.getOutputStream(), true));
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }).start();
        final FTPClient client = new FTPClient("127.0.0.2");
        client.setPassive(true);
        // Two seconds, the same as the accept timeout on the scripted data listeners.
        client.setSoTimeout(2000);
        return client;
    }

    /**
     * Greets, answers PASV with a data listener and reads the transfer command.
     */
    private static ServerSocket transfer(BufferedReader in, PrintWriter out) throws Exception {
        out.println("220 ready");
        // Reads the PASV command; the script does not check its text.
        in.readLine();
        // Port 0 takes a free port. The timeout makes accept throw after two seconds if the client
        // never opens the data connection.
        final ServerSocket data = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.2"));
        data.setSoTimeout(2000);
        // The port is sent as two numbers, high byte then low byte: port 50000 becomes 195 and 80,
        // since 195 times 256 plus 80 is 50000.
        out.println("227 Entering Passive Mode (127,0,0,2," + (data.getLocalPort() >> 8) + "," + (data.getLocalPort() & 0xff) + ")");
        in.readLine();
        return data;
    }

    /**
     * The script sends 150 only after it has accepted the data connection. So store must open the
     * data connection before waiting for a reply, or both sides would wait until the accept
     * timeout.
     */
    @Test
    void storeConnectsBeforeAServerThatRepliesOnlyThen(@TempDir Path local) throws Exception {
        final LinkedBlockingQueue<String> received = new LinkedBlockingQueue<>();
        final FTPClient client = playing((in, out) -> {
            // try-with-resources closes the data socket and its listener before 226 is sent, so
            // the client reaches end of data first.
            try (ServerSocket data = transfer(in, out); Socket socket = data.accept()) {
                out.println("150 Opened");
                received.add(new String(socket.getInputStream().readAllBytes()));
            }
            out.println("226 Done");
            // Reads one more command after the transfer and answers it with 213, a reply the test
            // does not inspect.
            in.readLine();
            out.println("213 Modified");
        });
        assertTrue(client.connect());
        assertTrue(client.store(Files.writeString(local.resolve("a.txt"), "payload").toString(), "a.txt"));
        // received is filled on the script thread; take waits up to ten seconds for it.
        assertEquals("payload", StandIn.take(received));
        client.close();
    }

    @Test
    void failedTransfersReportFalse(@TempDir Path local) throws Exception {
        final String source = Files.writeString(local.resolve("a.txt"), "payload").toString();
        final String copy = local.resolve("copy.txt").toString();
        // A final reply that is not 2xx, after the data connection closed.
        FTPClient client = playing((in, out) -> {
            try (ServerSocket data = transfer(in, out); Socket socket = data.accept()) {
                out.println("150 Opened");
                // Some bytes do arrive before the data socket closes, yet the 426 that follows
                // must still make retrieve return false.
                socket.getOutputStream().write("part".getBytes());
            }
            out.println("426 Transfer aborted");
        });
        assertTrue(client.connect());
        assertFalse(client.retrieve(copy, "a.txt"));
        client = playing((in, out) -> {
            try (ServerSocket data = transfer(in, out); Socket socket = data.accept()) {
                out.println("150 Opened");
                // Drains the upload, so the client finishes writing before the 452 arrives.
                socket.getInputStream().readAllBytes();
            }
            out.println("452 No space");
        });
        assertTrue(client.connect());
        assertFalse(client.store(source, "a.txt"));
        // The control connection drops during the transfer.
        final Script drops = (in, out) -> {
            // The data listener is closed before the client can connect, and the script ends after
            // 150, which closes the control socket.
            transfer(in, out).close();
            out.println("150 Opened");
        };
        // A new script for each call, since each one serves a single connection.
        client = playing(drops);
        assertTrue(client.connect());
        assertFalse(client.retrieve(copy, "a.txt"));
        client = playing(drops);
        assertTrue(client.connect());
        assertFalse(client.store(source, "a.txt"));
    }
}
