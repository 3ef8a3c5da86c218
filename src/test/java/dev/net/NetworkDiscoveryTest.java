/*
 * Tests LAN discovery without real traffic. Packets are serialised, wrapped in datagrams with a
 * chosen sender address and fed straight to processDatagramPacket, while a server's outgoing
 * replies are captured by overriding send. A server must answer only requests carrying its own
 * signature, and a client must pass only responses carrying its signature to its listeners. The
 * last test starts and stops the background runner on loopback and checks that its thread ends.
 */
package dev.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class NetworkDiscoveryTest
{
    /**
     * The datagram looks as if it arrived from aSender on the discovery port, with the packet's
     * own byte encoding as payload.
     */
    static DatagramPacket datagram(NetworkDiscoveryPacket aPacket, InetAddress aSender) throws Exception
    {
        byte[] data = aPacket.toByteArray();
        return new DatagramPacket(data, data.length, aSender, NetworkDiscovery.SOCKET_PORT_NUMBER);
    }

    @Test
    public void serverAnswersRequestsAndClientReportsResponses() throws Exception
    {
        final List sent = new ArrayList();
        // Overriding send keeps the server's replies in memory instead of putting them on the
        // network.
        NetworkDiscovery server = new NetworkDiscovery("server", NetworkDiscovery.MODE_SERVER) {
            protected void send(NetworkDiscoveryPacket aPacket) {
                sent.add(aPacket);
            }
        };
        // getByAddress builds the address from the four bytes without any name lookup.
        InetAddress client = InetAddress.getByAddress(new byte[] {10, 0, 0, 2});
        server.processDatagramPacket(datagram(new NetworkDiscoveryPacket(server.getSignature(), "client", 1L, (byte) 0), client));
        // This is the same request with a foreign signature, which the server must drop, so only
        // one reply is expected below.
        server.processDatagramPacket(datagram(new NetworkDiscoveryPacket("other", "client", 1L, (byte) 0), client));
        assertEquals(1, sent.size());
        NetworkDiscoveryPacket response = (NetworkDiscoveryPacket) sent.get(0);
        // The reply has type 1, while both requests were built with type 0.
        assertEquals(1, response.getType());
        assertEquals("server", response.getHostID());

        final List found = new ArrayList();
        NetworkDiscovery discovery = new NetworkDiscovery("client", NetworkDiscovery.MODE_CLIENT);
        discovery.addNetworkDiscoveryListener(new NetworkDiscoveryListener() {
            public void networkDiscoveryStarted(NetworkDiscovery aSource) {}
            public void networkDiscoveryFinished(NetworkDiscovery aSource) {}
            public void addressDiscovered(NetworkDiscovery aSource, InetAddress anAddress, NetworkDiscoveryPacket aResponse) {
                found.add(anAddress);
            }
        });
        InetAddress serverAddress = InetAddress.getByAddress(new byte[] {10, 0, 0, 1});
        // A response carrying another signature must not reach the listener.
        discovery.processDatagramPacket(datagram(new NetworkDiscoveryPacket("other", "server", 2L, (byte) 1), serverAddress));
        assertTrue(found.isEmpty());
        discovery.processDatagramPacket(datagram(new NetworkDiscoveryPacket(discovery.getSignature(), "server", 2L, (byte) 1), serverAddress));
        // The listener receives the datagram's sender address.
        assertEquals(serverAddress, found.get(0));
    }

    @Test
    public void stopRightAfterStartEndsTheRunner() throws Exception
    {
        NetworkDiscovery discovery = new NetworkDiscovery("server", NetworkDiscovery.MODE_SERVER);
        // Port 0 normally asks the system for any free port, which keeps the test off the fixed
        // discovery port.
        discovery.setSocketGroupName("127.0.0.1");
        discovery.setSocketPortNumber(0);
        discovery.start();
        discovery.stop();
        // This waits at most five seconds, and a stop issued right after start must still let the
        // runner thread end.
        discovery.fRunnerTread.join(5000L);
        assertFalse(discovery.fRunnerTread.isAlive());
    }
}
