/*
 * Wraps a jSerialComm port as a console connection. It registers itself as the port's data
 * listener at construction, opens and closes the port on request, and writes outgoing text to the
 * port's output stream. Incoming data arrives on the library's callback and is passed on as a
 * bytes-received event through the inherited listener notifier, which also carries the
 * established, failed and closed notices.
 */
package com.lanlarex.jniorconsoleapplication.connections;

import com.fazecast.jSerialComm.SerialPort;
import com.fazecast.jSerialComm.SerialPortDataListener;
import com.fazecast.jSerialComm.SerialPortEvent;
import com.lanlarex.janoslib.net.BytesReceivedEvent;
import com.lanlarex.jniorconsoleapplication.ConsoleDialog;
import com.lanlarex.jniorconsoleapplication.RollingLog;

import java.io.IOException;
import java.util.EventObject;
import java.util.logging.Level;

public class SerialConnection extends ConsoleConnection implements SerialPortDataListener {

    private final SerialPort _serialPort;

    public SerialConnection(SerialPort serialPort) {
        RollingLog.getLogger(String.format("SerialConnection_%s", serialPort.getPortDescription()));
        _serialPort = serialPort;
        // The listener is registered once here; connect and close neither add nor remove it.
        _serialPort.addDataListener(this);
    }

    @Override
    public void connect()
            throws Exception {
        // The result of openPort is not checked. Listeners are told established when the port
        // reports open, and failed otherwise.
        _serialPort.openPort();
        if (_serialPort.isOpen()) {
            _connectionListenerNotifier.notifyConnectionEstablished(new EventObject(this));
        } else {
            _connectionListenerNotifier.notifyConnectionFailed(new EventObject(this));
        }
    }

    @Override
    public void close() {
        _serialPort.closePort();
        // Closed is announced only when the port reports it is no longer open. If closing leaves
        // it open, listeners hear nothing.
        if (!_serialPort.isOpen()) {
            _connectionListenerNotifier.notifyConnectionClosed(new EventObject(this));
        }
    }

    @Override
    public String getConnectionInfo() {
        // Data bits, stop bits and parity are printed as the numbers the library returns, not as
        // names.
        return String.format("%s [%d, %d, %d, %d]",
                _serialPort.getDescriptivePortName(),
                _serialPort.getBaudRate(),
                _serialPort.getNumDataBits(),
                _serialPort.getNumStopBits(),
                _serialPort.getParity());
    }

    @Override
    public void send(String data) {
        try {
            // getBytes uses the platform default charset. A write failure is logged, and the
            // caller is not told.
            _serialPort.getOutputStream().write(data.getBytes());
        }
        catch (IOException ex) {
            ConsoleDialog.LOGGER.log(Level.SEVERE, null, ex);
        }
    }

    @Override
    public int getListeningEvents() {
        // Only data-received events are requested; serialEvent still checks the type before
        // reading.
        return SerialPort.LISTENING_EVENT_DATA_RECEIVED;
    }

    @Override
    public void serialEvent(SerialPortEvent evt) {
        if (SerialPort.LISTENING_EVENT_DATA_RECEIVED == evt.getEventType()) {
            byte[] bytes = evt.getReceivedData();
            ConsoleDialog.LOGGER.info(String.format("read %d bytes", bytes.length));
            // The whole array is forwarded with offset 0 and length bytes.length, so each received
            // chunk becomes one event.
            _connectionListenerNotifier.notifyBytesReceived(new BytesReceivedEvent(this, bytes, 0, bytes.length));
        }
    }

}
