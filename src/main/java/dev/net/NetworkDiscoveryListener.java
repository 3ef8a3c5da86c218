/*
 * Callbacks for a NetworkDiscovery run: started, finished, and addressDiscovered, which pairs an
 * address with a response packet.
 */
package dev.net;

import java.net.InetAddress;
import java.util.EventListener;

public interface NetworkDiscoveryListener extends EventListener {

    public void networkDiscoveryStarted(NetworkDiscovery aSource);

    public void networkDiscoveryFinished(NetworkDiscovery aSource);

    public void addressDiscovered(NetworkDiscovery aSource, InetAddress anAddress, NetworkDiscoveryPacket aResponce);

}
