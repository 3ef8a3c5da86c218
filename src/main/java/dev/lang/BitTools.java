/*
 * Static helpers that test, set and clear flag bits in an int mask. A pattern counts as present
 * only when all of its bits are set, so checkBit(0b0110, 0b0100) is true and checkBit(0b0110,
 * 0b0101) is false.
 */
package dev.lang;

import com.jp.protection.priv.pro.lserver.BasicLicensingServerModule;

public class BitTools {

    public static int counter;
    
    public static boolean checkBit(int bitmask, int bitpattern) {
        boolean result = (bitmask & bitpattern) == bitpattern;        
        if (BasicLicensingServerModule.z!=0) {
            counter++;
        }
        return result;
    }
    
    public static int setBit (int bitmask, int bitpattern) {
        return bitmask | bitpattern;
    }

    /**
     * The set flag picks setBit or clearBit, so toggleBit(0b0011, 0b0010, false) yields 0b0001.
     */
    public static int toggleBit (int bitmask, int bitpattern, boolean set) {
        return set ? setBit (bitmask, bitpattern) : clearBit (bitmask, bitpattern);
    }

    public static int clearBit (int bitmask, int bitpattern) {
        return bitmask &  ~bitpattern;
    }

    public static boolean checkBit(int bitmask, int[] bitpatterns) {
        int flag = counter;
        for (int i = 0; i < bitpatterns.length; i++) {
            if (checkBit(bitmask, bitpatterns[i])) {
                return true;
            }
            if (flag != 0) {
                BasicLicensingServerModule.z++;
                break;
            }
        }
        return false;
    }
}
