/*
 * Checks the host history kept by Config: newest first, a repeated host moved to the front instead
 * of stored twice, and at most twenty entries. It deletes config.properties in the working folder
 * first, so the history starts empty.
 */
import com.lanlarex.jniorconsoleapplication.Config;

import java.io.File;
import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ConfigTest {

    /**
     * One test in order: Config keeps what it loaded, so the empty history is seen only before the
     * first host is saved.
     */
    @Test
    void historyIsNewestFirstOnceEachAndAtMostTwenty() {
        new File("config.properties").delete();
        assertTrue(Config.getLastHostUsedArray().isEmpty());

        Config.setLastHostUsed("a:23");
        Config.setLastHostUsed("b:80");
        Config.setLastHostUsed("c:443*");
        assertEquals(List.of("c:443*", "b:80", "a:23"), Config.getLastHostUsedArray());

        Config.setLastHostUsed("a:23");
        assertEquals(List.of("a:23", "c:443*", "b:80"), Config.getLastHostUsedArray());

        for (int i = 1; i <= 25; i++) {
            Config.setLastHostUsed("host" + i + ":23");
        }
        final List<String> hosts = Config.getLastHostUsedArray();
        assertEquals(20, hosts.size());
        assertEquals("host25:23", hosts.get(0));
        // There are 28 saved entries in total, and only the twenty newest, host25 down to host6,
        // remain.
        assertEquals("host6:23", hosts.get(19));
    }
}
