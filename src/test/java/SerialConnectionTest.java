/*
 * Checks that SerialConnection reports a failed connect when its port is an ordinary temporary
 * file, which cannot open as a serial port. The recorder from TelnetConsoleTest collects the
 * reported states.
 */
import com.fazecast.jSerialComm.SerialPort;
import com.lanlarex.jniorconsoleapplication.connections.SerialConnection;

import java.io.File;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class SerialConnectionTest {

    @Test
    void aPortThatWillNotOpenFails() throws Exception {
        final File notAPort = File.createTempFile("serial", ".txt");
        notAPort.deleteOnExit();
        final TelnetConsoleTest.Recorder recorder = new TelnetConsoleTest.Recorder();
        final SerialConnection connection = new SerialConnection(SerialPort.getCommPort(notAPort.getPath()));
        connection.addConnectionListener(recorder);
        connection.connect();
        assertEquals("failed", StandIn.take(recorder._states));
    }
}
