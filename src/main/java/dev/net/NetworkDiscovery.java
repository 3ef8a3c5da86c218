package dev.net;

import com.jp.protection.priv.pro.lserver.BasicLicensingServerModule;

import dev.lang.BitTools;
import dev.util.StringUtils;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;

/**
 * This is a component, used to perform automatic discovery of a resource 
 * (a node) in the local area network by exchanging request and responce
 * packets over a MulticastSocket.
 */
public class NetworkDiscovery {
    
    public static final int SOCKET_PORT_NUMBER = 1972;
    public static final int SOCKET_TIME_TO_LIVE = 2;
    public static final String SOCKET_GROUP_NAME = decode(unmask(""));
    public static final int SOCKET_BUFFER_SIZE = 1024;
    public static final int SOCKET_TIMEOUT = 1000;
    public static String SIGNATURE = decode(unmask(""));

    protected int fSocketPortNumber = SOCKET_PORT_NUMBER;
    protected int fSocketTimeToLive = SOCKET_TIME_TO_LIVE;
    protected String fSocketGroupName = SOCKET_GROUP_NAME;
    protected int fSocketBufferSize = SOCKET_BUFFER_SIZE;
    protected int fSocketTimeout = SOCKET_TIMEOUT;

    protected String fHostID;
    protected long fTimestamp = System.currentTimeMillis ();
    protected String fSignature = SIGNATURE;

    protected MulticastSocket fMulticastSocket;
    protected Thread fRunnerTread;
    protected volatile boolean fRunning = false;

    public static final int MODE_CLIENT = 1;
    public static final int MODE_SERVER = 1 << 1;

    protected int fMode = MODE_CLIENT | MODE_SERVER;
    
    private final Object fLock = new Object ();

    protected Set fDiscoveredAddresses = new HashSet ();
    protected InetAddress fGroup;
    protected boolean fVerbose = false;

    public static final int POLICY_SAME_HOST = 1;
    public static final int POLICY_DIFFERENT_HOST = 1 << 1;
    public static final int POLICY_ANY_HOST = POLICY_SAME_HOST | POLICY_DIFFERENT_HOST;

    protected int fCheckHostPolicy = POLICY_ANY_HOST;
    transient Vector fNetworkDiscoveryListeners;
    protected String fProtocol;

    public NetworkDiscovery () throws UnknownHostException {
        this (null, MODE_CLIENT | MODE_SERVER);
    }

    public NetworkDiscovery (int mode) throws UnknownHostException {
        this (null, mode);
    }

    public NetworkDiscovery (String hostID, int mode) throws UnknownHostException {
        int flag = counter;
        if (hostID == null) {            
            InetAddress inetAddress = InetAddress.getLocalHost ();
            fHostID = inetAddress.getHostName ();
            if (fHostID == null) {   
                fHostID = inetAddress.getHostAddress ();
            }
            if (flag != 0) {
                BasicLicensingServerModule.z++;
                fHostID = hostID;
            }
        }
        else {
            fHostID = hostID;            
        }
        fMode = mode;
    }

    /**
     * Runs a client-side discovery and prints the first address found.
     * The first argument, if given, names the multicast group.
     *
     * @param args
     */
    public static void main(String[] args) {
        try {
            NetworkDiscovery networkDiscovery = new AttributedNetworkDiscovery (MODE_CLIENT);
            networkDiscovery.setSignature (strings[2]);
            if (args.length > 0) networkDiscovery.setSocketGroupName (args[0]);
            System.out.println (networkDiscovery.discover (2000L));
        }
        catch (Exception ex) {
            ex.printStackTrace ();
        }
    }


    public int getSocketTimeout () {
        return fSocketTimeout;
    }
    /**
     * Sets the socket timeout.
     * @param newSocketTimeout int value in milliseconds
     */
    public void setSocketTimeout (int newSocketTimeout) {
        fSocketTimeout = newSocketTimeout;
    }

    public int getSocketBufferSize () {
        return fSocketBufferSize;
    }

    public void setSocketBufferSize (int newSocketBufferSize) {
        fSocketBufferSize = newSocketBufferSize;
    }

    public String getSocketGroupName () {
        return fSocketGroupName;
    }
    /**
     * Sets the multicast group name; the resolved group address is reset.
     * @param newSocketGroupName String
     */
    public void setSocketGroupName (String newSocketGroupName) {
        fSocketGroupName = newSocketGroupName;
        fGroup = null;
    }

    public int getSocketTimeToLive () {
        return fSocketTimeToLive;
    }

    public void setSocketTimeToLive (int newSocketTimeToLive) {
        fSocketTimeToLive = newSocketTimeToLive;
    }

    public int getSocketPortNumber () {
        return fSocketPortNumber;
    }

    public void setSocketPortNumber (int newSocketPortNumber) {
        fSocketPortNumber = newSocketPortNumber;
    }

    public synchronized void start () {
        if (fRunning) return;
        fDiscoveredAddresses.clear ();
        createMulticastSocket ();
        fRunnerTread = new Thread (new Runnable () {
            public void run () {
                int flag = counter;
                try {
                    DatagramPacket datagramPacket = null;
                    int bufferSize = fMulticastSocket.getReceiveBufferSize ();
                    datagramPacket = new DatagramPacket (new byte[bufferSize], bufferSize);
                    try {                        
                        while (fRunning) {
                            try {
                                if (isClient ()) {
                                    send (createRequest ());
                                }
                                fMulticastSocket.receive (datagramPacket);
                                processDatagramPacket (datagramPacket);
                                if (fRunning && isClient ()) {
                                    Thread.sleep (1000L);
                                }
                            }
                            catch (Throwable ex) {
                                // receive timeouts end up here; keep polling while running
                                if (flag != 0) {
                                    break;
                                }
                            }
                        }
                    }
                    catch (Throwable ex) {                        
                    }
                    finally {
                        stop ();
                    }
                }
                catch (Exception ex) {
                    error (ex);
                }
                fireNetworkDiscoveryFinished ();
            }
        });        
        fRunnerTread.setName(strings[1]);
        fRunning = true;
        fRunnerTread.start ();
        fireNetworkDiscoveryStarted ();
    }
    /**
     * Method isClient
     * @return true if the protocol should work in the client mode
     */
    public boolean isClient () {
        return BitTools.checkBit (fMode, MODE_CLIENT);
    }
    /**
     * Method isServer
     * @return true if the protocol should work in the server mode
     */
    public boolean isServer () {
        return BitTools.checkBit (fMode, MODE_SERVER);
    }

    private void error (Throwable ex) {
        if (isVerbose ()) {
            ex.printStackTrace ();
        }
    }

    public synchronized void stop () {
        if (!fRunning) return;
        fRunning = false;
        if (fRunnerTread.isAlive ()) {
        fRunnerTread.interrupt ();
        }
        releaseMulticastSocket ();
    }
    /**
     * Method isRunning
     * @return true if the service is running
     */
    protected boolean isRunning () {
        return fRunning;
    }
    /**
     * Method getDiscoveredAddresses.
     * Returns Set of InetAddress objects
     * @return Set
     */
    public Set getDiscoveredAddresses () {
        return fDiscoveredAddresses;
    }

    /**
     * Sends the packet to the multicast group.
     * @param packet NetworkDiscoveryPacket
     */
    protected void send (NetworkDiscoveryPacket packet) {
        if (fMulticastSocket == null)
            throw new IllegalStateException (strings[3]);
        try {
            byte[] data = packet.toByteArray ();
            packet.fromByteArray (data, 0, data.length);
            DatagramPacket datagramPacket = new DatagramPacket (data, data.length, getGroup(), getSocketPortNumber());
            fMulticastSocket.send (datagramPacket);
        }
        catch (Throwable ex) {
            error (ex);
        }
    }

    protected synchronized void createMulticastSocket () {
        try {
            fMulticastSocket = new MulticastSocket (getSocketPortNumber());
            fMulticastSocket.setTimeToLive (getSocketTimeToLive ());
            fMulticastSocket.setSendBufferSize(getSocketBufferSize());
            fMulticastSocket.setSoTimeout(getSocketTimeout());
            fMulticastSocket.joinGroup (getGroup());
        }
        catch (Throwable ex) {
            error (ex);
        }
    }
    /**
     * Method getGroup.
     * @return InetAddress
     * @throws UnknownHostException
     */
    protected InetAddress getGroup() throws UnknownHostException {
        if (fGroup == null) {
            fGroup = InetAddress.getByName(getSocketGroupName ());
        }
        return fGroup;
    }

    protected synchronized void releaseMulticastSocket () {
        try {
            try {
                fMulticastSocket.leaveGroup (getGroup());
            }
            finally {
                fMulticastSocket.close ();
                fMulticastSocket = null;
            }
        }
        catch (Throwable ex) {
            error (ex);
        }
    }

    public boolean isVerbose () {
        return fVerbose;
    }

    public void setVerbose (boolean newVerbose) {
        fVerbose = newVerbose;
    }

    protected void processDatagramPacket (DatagramPacket datagramPacket) {
        try {            
            NetworkDiscoveryPacket packet = new NetworkDiscoveryPacket ();
            packet.fromByteArray (datagramPacket.getData (), datagramPacket.getOffset (), datagramPacket.getLength ());
            if (packet.getType () == 0) {
                if (!isServer () || 
                    !checkRequest (packet)) {
                    return; // return because you cannot respond to the request (MODE_SERVER is false)or because the packed is not for you
                }
                send (createResponce (packet));
            }
            if (packet.getType () == 1) {
                if (!isClient ()) {
                    return; // return because you cannot accept the responce (MODE_CLIENT is false)
                }
                if (checkResponce (packet)) {
                    InetAddress addr = datagramPacket.getAddress ();
                    fDiscoveredAddresses.add (addr);
                    fireAddressDiscovered (addr, packet);
                }
            }
        }
        catch (Throwable ex) {
            error (ex);
        }
    }

    public int getCheckHostPolicy () {
        return fCheckHostPolicy;
    }

    public void setCheckHostPolicy (int checkHostPolicy) {
        fCheckHostPolicy = checkHostPolicy;
    }

    protected boolean checkResponce (NetworkDiscoveryPacket packet) {
        return acceptsResponce (packet) && 
               checkHost (packet) &&
               packet.getTimestamp () != fTimestamp;
    }

    protected boolean checkRequest (NetworkDiscoveryPacket packet) {
        return acceptsRequest (packet);
    }

    protected boolean checkHost(NetworkDiscoveryPacket packet) {
        boolean result = true;
        switch(fCheckHostPolicy) {
            case POLICY_SAME_HOST : return StringUtils.equals(packet.getHostID(), fHostID);
            case POLICY_DIFFERENT_HOST : return !StringUtils.equals(packet.getHostID(), fHostID);
        }
        return result;
    }

    protected NetworkDiscoveryPacket createResponce(NetworkDiscoveryPacket packet) {
        return new NetworkDiscoveryPacket(fSignature, fHostID, fTimestamp, (byte) 1);
    }
    /**
     * Method acceptsResponce. The default implementation checks if the signature
     * in the packet is equal to the value of the fSignature field. NetworkDiscovery
     * consumers may wichs to override this method to implement a more elegant and
     * secure check
     * @param packet NetworkDiscoveryPacket
     * @return boolean
     */
    protected boolean acceptsResponce(NetworkDiscoveryPacket packet) {
        return fSignature.equals(packet.getSignature());
    }
    /**
     * Method acceptsRequest. The default implementation checks if the signature
     * in the packet is equal to the value of the fSignature field. NetworkDiscovery
     * consumers may wichs to override this method to implement a more elegant and
     * secure check
     * @param packet NetworkDiscoveryPacket
     * @return boolean
     */
    protected boolean acceptsRequest(NetworkDiscoveryPacket packet) {
        return fSignature.equals(packet.getSignature());
    }

    protected NetworkDiscoveryPacket createRequest() {
        NetworkDiscoveryPacket result = new NetworkDiscoveryPacket(fSignature, fHostID, fTimestamp, (byte) 0);
        if (!StringUtils.noValue(fProtocol)) {            
            result.getAttributes().put(strings[0], fProtocol);
        }
        return result;
    }
    /**
     * Method getSignature.
     * The signature is used to identify 
     * request and responce packets that should
     * be processed by the NetworkDiscovery instance
     * @return String
     */
    public String getSignature() {
        return fSignature;
    }

    /**
     * Method setSignature.
     * The signature is used to identify 
     * request and responce packets that should
     * be processed by the NetworkDiscovery instance
     * @param signature String
     */
    public void setSignature(String signature) {
        fSignature = signature;
    }

    public synchronized void addNetworkDiscoveryListener(NetworkDiscoveryListener l) {
        Vector v = fNetworkDiscoveryListeners == null ? new Vector(2) : (Vector) fNetworkDiscoveryListeners.clone();
        if (!v.contains(l)) {
            v.addElement(l);
            fNetworkDiscoveryListeners = v;
        }
    }

    public synchronized void removeNetworkDiscoveryListener(NetworkDiscoveryListener l) {
        Vector v = fNetworkDiscoveryListeners == null ? new Vector(2) : (Vector) fNetworkDiscoveryListeners.clone();
        if (v.contains(l)) {
            v.removeElement(l);
            fNetworkDiscoveryListeners = v;
        }
    }

    protected void fireNetworkDiscoveryStarted() {
        Vector listeners = fNetworkDiscoveryListeners;
        if (listeners == null) {
            return;
        }
        for(int i = 0, count = listeners.size(); i < count; i++) {
            ((NetworkDiscoveryListener)listeners.elementAt(i)).networkDiscoveryStarted(this);
        }
    }

    protected void fireNetworkDiscoveryFinished() {
        Vector listeners = fNetworkDiscoveryListeners;
        if (listeners == null) {
            return;
        }
        for(int i = 0, count = listeners.size(); i < count; i++) {
            ((NetworkDiscoveryListener)listeners.elementAt(i)).networkDiscoveryFinished(this);
        }
    }

    protected void fireAddressDiscovered(InetAddress addr, NetworkDiscoveryPacket responce) {
        Vector listeners = fNetworkDiscoveryListeners;
        if (listeners == null) {
            return;
        }
        for(int i = 0, count = listeners.size(); i < count; i++) {
            ((NetworkDiscoveryListener)listeners.elementAt(i)).addressDiscovered(this, addr, responce);
        }
    }

    public String getProtocol() {
        return fProtocol;
    }

    public void setProtocol(String protocol) {
        fProtocol = protocol;
    }

    /**
     * Runs the discovery in client mode and waits up to the given time
     * for the first responding address.
     * @param timeout long in milliseconds
     * @return the first discovered address or null
     */
    public InetAddress discover(long timeout) {
        if (fMode != NetworkDiscovery.MODE_CLIENT) {
            throw new IllegalStateException(strings[4]);
        }
        final List l = new ArrayList();
        NetworkDiscoveryListener listener = new NetworkDiscoveryListener() {
            public void networkDiscoveryStarted(NetworkDiscovery source) {                
            }
            public void networkDiscoveryFinished(NetworkDiscovery source) {
                synchronized(fLock) {
                    fLock.notify();
                }
            }
            public void addressDiscovered(NetworkDiscovery source,  InetAddress parsedAddress, NetworkDiscoveryPacket responce) {
                l.add(parsedAddress);
                synchronized(fLock) {
                    fLock.notify();
                }                
            }
        };
        addNetworkDiscoveryListener(listener);
        start();
        synchronized (fLock) {
            try {
                if (l.isEmpty()) fLock.wait(timeout);
            }
            catch (InterruptedException ex) {
            }
        }
        stop();
        removeNetworkDiscoveryListener(listener);
        return l.isEmpty() ? null : (InetAddress)l.get(0);
    }
    public static int counter;
    private static final String[] strings = new String[] {
            decode(unmask("")),
            decode(unmask("")),
            decode(unmask("")),
            decode(unmask("")),
            decode(unmask("")),
        };

    // single-character strings get an extra XOR pass
    private static char[] unmask(String s) {
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x5e;
        }
        return chars;
    }

    private static String decode(char[] chars) {
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 89;
                    break;
                case 1:
                    key = 97;
                    break;
                case 2:
                    key = 30;
                    break;
                case 3:
                    key = 114;
                    break;
                default:
                    key = 94;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
    
}
