/*
 * Holds a discovery packet and converts it to and from bytes. toByteArray writes, through
 * DataOutputStream, the signature, host ID, timestamp, type, attribute count and each key and
 * value. fromByteArray reads that same sequence back into this object, so the two must change
 * together. Reading replaces the attributes rather than merging them.
 */
package dev.net;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * A request (type 0) or responce (type 1) exchanged by NetworkDiscovery.
 */
public class NetworkDiscoveryPacket {

    protected String fSignature;
    protected String fHostID;
    protected long fTimestamp;
    protected byte fType;
    protected Map fAttributes = new HashMap();

    public NetworkDiscoveryPacket() {
    }

    public NetworkDiscoveryPacket(String aSignature, String aHostID, long aTimestamp, byte aType) {

        fSignature = aSignature;
        fHostID = aHostID;
        fTimestamp = aTimestamp;
        fType = aType;

    }

    public String getSignature() {

        return fSignature;

    }

    public String getHostID() {

        return fHostID;

    }

    public long getTimestamp() {

        return fTimestamp;

    }

    public byte getType() {

        return fType;

    }

    public Map getAttributes() {

        return fAttributes;

    }

    public byte[] toByteArray() throws IOException {

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);

        writeString(out, fSignature);
        writeString(out, fHostID);
        out.writeLong(fTimestamp);
        out.writeByte(fType);
        // The count tells the reader how many pairs follow. Keys and values must be Strings or the
        // casts below throw ClassCastException, and pairs appear in HashMap iteration order.
        out.writeInt(fAttributes.size());

        for (Iterator it = fAttributes.entrySet().iterator(); it.hasNext();) {

            Map.Entry entry = (Map.Entry) it.next();
            writeString(out, (String) entry.getKey());
            writeString(out, (String) entry.getValue());

        }

        out.flush();
        return bytes.toByteArray();

    }

    public void fromByteArray(byte[] aData, int anOffset, int aLength) throws IOException {

        // Reads only the slice from anOffset for aLength bytes. Data that ends early throws
        // EOFException, and fields read before that point stay overwritten.
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(aData, anOffset, aLength));

        fSignature = readString(in);
        fHostID = readString(in);
        fTimestamp = in.readLong();
        fType = in.readByte();

        int count = in.readInt();
        fAttributes.clear();

        for (int i = 0; i < count; i++) {

            String key = readString(in);
            fAttributes.put(key, readString(in));

        }

    }

    // a flag tells whether a string follows, so that null survives the trip
    protected static void writeString(DataOutputStream anOut, String aValue) throws IOException {

        anOut.writeBoolean(aValue != null);

        if (aValue != null) {

            // writeUTF throws UTFDataFormatException for a string whose encoding exceeds 65535
            // bytes.
            anOut.writeUTF(aValue);

        }

    }

    protected static String readString(DataInputStream anIn) throws IOException {

        return anIn.readBoolean() ? anIn.readUTF() : null;

    }

}
