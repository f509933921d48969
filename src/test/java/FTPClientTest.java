import com.lanlarex.janoslib.net.FTPClient;
import com.lanlarex.janoslib.net.FileEntry;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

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
 * uses), in passive mode.
 */
class FTPClientTest {

    private static FtpServer _server;

    @TempDir
    static Path _home;

    @BeforeAll
    static void startServer() throws Exception {
        final BaseUser user = new BaseUser();
        user.setName("user");
        user.setPassword("secret");
        user.setHomeDirectory(_home.toString());
        user.setAuthorities(List.<Authority>of(new WritePermission()));
        final FtpServerFactory serverFactory = new FtpServerFactory();
        final PropertiesUserManagerFactory userManagerFactory = new PropertiesUserManagerFactory();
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

    private static FTPClient connect() throws Exception {
        final FTPClient client = new FTPClient("127.0.0.1");
        assertTrue(client.connect());
        client.setPassive(true);
        return client;
    }

    @Test
    void loginChecksThePassword() throws Exception {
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
        client.type("I");
        final byte[] bytes = "some bytes\r\nfor the server\n".getBytes();
        final Path source = Files.write(local.resolve("source.txt"), bytes);
        assertTrue(client.store(source.toString(), "a.txt"));
        client.mkdir("sub");
        assertTrue(Files.isDirectory(_home.resolve("sub")));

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

        assertTrue(client.cwd("sub").startsWith("250"));
        assertEquals("/sub", client.pwd());
        assertTrue(client.cdup().startsWith("250"));
        assertEquals("/", client.pwd());
        assertTrue(client.rmdir("sub"));
        assertFalse(Files.exists(_home.resolve("sub")));
        client.close();
    }
}
