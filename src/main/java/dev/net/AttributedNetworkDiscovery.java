/*
 * A package-level NetworkDiscovery variant whose requests carry two fixed key/value attributes
 * from a static table built once at class load. Only createRequest is overridden here; sending,
 * receiving and matching come from the parent class.
 */
package dev.net;

import java.net.UnknownHostException;

/* package */
class AttributedNetworkDiscovery extends NetworkDiscovery {

    private static final String[] strings = new String[]{
        decode(""),
        decode(""),
        decode(""),
        decode("")
    };

    AttributedNetworkDiscovery(int mode) throws UnknownHostException {
        super(mode);
    }
    /**
     * Builds a request packet carrying two fixed attributes.
     * @return NetworkDiscoveryPacket
     */
    @Override
    protected NetworkDiscoveryPacket createRequest() {
        // Type byte 0 marks the packet as a request.
        NetworkDiscoveryPacket result = new NetworkDiscoveryPacket(fSignature, fHostID, fTimestamp, (byte) 0);
        result.getAttributes().put(strings[0], strings[2]);
        result.getAttributes().put(strings[1], strings[3]);
        return result;
    }

    /**
     * Each character is XORed with one of five keys chosen by its position modulo 5, and the
     * result is interned, so applying the same pass twice restores the input.
     */
    private static String decode(String s) {
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 77;
                    break;
                case 1:
                    key = 127;
                    break;
                case 2:
                    key = 21;
                    break;
                case 3:
                    key = 20;
                    break;
                default:
                    key = 1;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
