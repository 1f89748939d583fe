package com.calrito.viualcora.components;

import com.calrito.viualcora.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class GetDateNowTest {

    private static final long KNOWN_TIME = 1893456000000L; // 2030-01-01T00:00:00Z

    /** Answers one SNTP request at serverSNTP (127.0.0.1) with KNOWN_TIME. */
    private Thread respondOnce(final DatagramSocket socket) {
        Thread responder = new Thread(() -> {
            try {
                byte[] request = new byte[48];
                DatagramPacket packet = new DatagramPacket(request, 48);
                socket.receive(packet);
                ByteBuffer reply = ByteBuffer.allocate(48);
                reply.put((byte) 0x24).put((byte) 1); // version 4, server mode; stratum 1
                reply.position(24);
                reply.put(request, 40, 8);           // originate = the client's transmit time
                // Unix to NTP seconds: 1893456000 + 2208988800 = 4102444800, which is above the
                // signed int range but within 32 unsigned bits, so the int cast below still writes
                // the right bytes.
                long seconds = KNOWN_TIME / 1000 + 2208988800L;
                // Receive timestamp at bytes 32 to 39 and transmit timestamp at 40 to 47, both the
                // known time with a zero fraction; the reference timestamp at 16 stays zero.
                reply.putInt((int) seconds).putInt(0).putInt((int) seconds).putInt(0);
                socket.send(new DatagramPacket(reply.array(), 48, packet.getSocketAddress()));
            } catch (Exception ignored) {
            }
        });
        responder.start();
        return responder;
    }

    @Test
    public void nowComesFromTheTimeServerAndElseFromTheDeviceClock() throws Exception {
        Functions functions = new Functions(TestSupport.context(), new NetworkReceiver(TestSupport.context()));
        // The try-with-resources closes the socket before the second call, so nothing answers that
        // call and the device clock is expected.
        try (DatagramSocket socket = new DatagramSocket(123, InetAddress.getByName("127.0.0.1"))) {
            respondOnce(socket);
            long now = functions.getDateNow().getTimeInMillis();
            assertTrue("time server's time, got " + now, Math.abs(now - KNOWN_TIME) < 60000);
        }
        long now = functions.getDateNow().getTimeInMillis();
        assertTrue("device clock, got " + now, Math.abs(now - System.currentTimeMillis()) < 60000);
    }
}
