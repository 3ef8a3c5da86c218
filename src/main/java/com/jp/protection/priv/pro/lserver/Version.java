/*
 * Supplies VersionSupport with VERSION, which is built once when the class loads, and an empty
 * SUB_VERSION.
 */
package com.jp.protection.priv.pro.lserver;

import dev.util.VersionSupport;

public class Version extends VersionSupport
{

    public static final String VERSION;
    public static final String SUB_VERSION = "";

    public Version() {
        // The static block has set VERSION before any instance can be made, so the constructor
        // always passes the built value.
        super(VERSION, SUB_VERSION);
    }

    static 
    {
        VERSION = decode("");
    }

    // Decodes an XOR-obfuscated string literal.
    private static String decode(String s) {
        char ac[] = s.toCharArray();
        for(int i = 0; i < ac.length; i++) {
            int key;
            switch(i % 5) {
            case 0:
                key = 0x26;
                break;
            case 1:
                key = 8;
                break;
            case 2:
                key = 0x75;
                break;
            case 3:
                key = 57;
                break;
            default:
                key = 0x44;
                break;
            }
            ac[i] ^= key;
        }
        return (new String(ac)).intern();
    }
}
