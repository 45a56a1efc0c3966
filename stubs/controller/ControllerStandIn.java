/*
 * Stand-in for the controller device: the Wi-Fi websocket server on port 81 that bridges the app to
 * the motor drive over Modbus RTU. It is not the device, only enough of it for the app to run here:
 * it keeps the registers that the app writes and answers its reads, on a loopback port.
 * Its transport is okhttp's MockWebServer. Start: see README.md.
 */
package controller;

import java.io.IOException;
import java.net.InetAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.ByteString;

public class ControllerStandIn extends WebSocketListener {

    private final MockWebServer server = new MockWebServer();
    private final List<WebSocket> sockets = new CopyOnWriteArrayList<>();

    private boolean motorOn;
    private boolean emergencyStop;
    private int askedSpeed; // raw register value

    /** Listens on the loopback address at port (0: a free one). */
    public ControllerStandIn(int port) throws IOException {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return new MockResponse().withWebSocketUpgrade(ControllerStandIn.this);
            }
        });
        server.start(InetAddress.getLoopbackAddress(), port);
    }

    public String url() {
        return "ws://" + server.getHostName() + ":" + server.getPort();
    }

    /** Closes every connection with a close frame, then stops listening. */
    public void stop() throws IOException, InterruptedException {
        for (WebSocket socket : sockets) {
            socket.close(1001, "controller stopped");
        }
        for (int i = 0; i < 100 && !sockets.isEmpty(); i++) {
            Thread.sleep(20); // until each peer answers the close
        }
        server.shutdown();
    }

    @Override
    public synchronized void onOpen(WebSocket webSocket, Response response) {
        sockets.add(webSocket);
        webSocket.send("motor " + (motorOn ? "on" : "off") + ", speed " + askedSpeed
                + ", noodstop " + (emergencyStop ? "on" : "off"));
    }

    @Override
    public synchronized void onMessage(WebSocket webSocket, ByteString bytes) {
        byte[] frame = bytes.toByteArray();
        if (frame.length != 8 || frame[0] != 1 || crc(frame, 6) != ((frame[6] & 0xFF) | (frame[7] & 0xFF) << 8)) {
            return;
        }
        int register = (frame[2] & 0xFF) << 8 | (frame[3] & 0xFF);
        int value = (frame[4] & 0xFF) << 8 | (frame[5] & 0xFF);
        if (frame[1] == 0x06) {
            if (register == 0x0001 && value == 1) motorOn = true;
            if (register == 0x0000) motorOn = false;
            if (register == 0x000A) askedSpeed = value;
            if (register == 0xBBDD) emergencyStop = true;
            if (register == 0xBB00) emergencyStop = false;
            webSocket.send(bytes);
        } else if (frame[1] == 0x03 && register == 0xD10A) {
            int actual = motorOn && !emergencyStop ? askedSpeed : 0;
            webSocket.send(reply(1, 3, 2, actual >> 8, actual));
        } else if (frame[1] == 0x03 && register == 0xBB00) {
            webSocket.send(reply(1, 3, 1, emergencyStop ? 1 : 0));
        }
    }

    @Override
    public void onClosing(WebSocket webSocket, int code, String reason) {
        webSocket.close(1000, null);
    }

    @Override
    public void onClosed(WebSocket webSocket, int code, String reason) {
        sockets.remove(webSocket);
    }

    @Override
    public void onFailure(WebSocket webSocket, Throwable t, Response response) {
        sockets.remove(webSocket);
    }

    /** The given bytes followed by their CRC, low byte first. */
    private static ByteString reply(int... values) {
        byte[] frame = new byte[values.length + 2];
        for (int i = 0; i < values.length; i++) {
            frame[i] = (byte) values[i];
        }
        int crc = crc(frame, values.length);
        frame[values.length] = (byte) crc;
        frame[values.length + 1] = (byte) (crc >> 8);
        return ByteString.of(frame);
    }

    /** CRC-16/Modbus of the first length bytes. */
    private static int crc(byte[] data, int length) {
        int crc = 0xFFFF;
        for (int i = 0; i < length; i++) {
            crc ^= data[i] & 0xFF;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0xA001 : crc >>> 1;
            }
        }
        return crc;
    }

    /** Arguments: the loopback port. Runs until the process is stopped. */
    public static void main(String[] args) throws Exception {
        ControllerStandIn controller = new ControllerStandIn(Integer.parseInt(args[0]));
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try {
                controller.stop();
            } catch (Exception ignored) {
                // the process ends anyway
            }
        }));
        System.out.println("Controller stand-in at " + controller.url());
        Thread.currentThread().join();
    }
}
