/*
 * Tests share one DeviceStandIn, built in the static initializer. The first test that touches
 * StandIn starts a telnet server and two WebSocket servers, and later tests in the same JVM reuse
 * them. Port 0 lets each server take a free port, which is then kept in the constants.
 */
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.fail;

/**
 * The device stand-in that the tests share: started once, in-process, on free loopback ports,
 * serving files from a temporary folder.
 */
final class StandIn {

    static final Path FILES;
    static final DeviceStandIn DEVICE;
    static final int TELNET_PORT;
    static final int WS_PORT;
    static final int WSS_PORT;

    static {
        try {
            FILES = Files.createTempDirectory("standin");
            DEVICE = new DeviceStandIn(FILES);
            TELNET_PORT = DEVICE.startTelnet(0);
            WS_PORT = DEVICE.startWebSocket(0, false);
            WSS_PORT = DEVICE.startWebSocket(0, true);
        } catch (Exception ex) {
            // A startup failure surfaces here, and every later use of the class in the same JVM
            // then throws NoClassDefFoundError.
            throw new ExceptionInInitializerError(ex);
        }
    }

    /**
     * Polls every 20 ms and fails once ten seconds have passed without the condition holding.
     */
    static void await(String what, BooleanSupplier condition) throws InterruptedException {
        final long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    static <T> T take(BlockingQueue<T> queue) throws InterruptedException {
        final T item = queue.poll(10, TimeUnit.SECONDS);
        assertNotNull(item, "timed out");
        return item;
    }

    private StandIn() {
    }
}
