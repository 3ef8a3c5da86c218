/*
 * Represents one license session: it adds to the generic session the license data it was opened
 * for, a persistence flag, revocation state with a reason, a use counter and a checkout date. The
 * session manager creates it, sets its license data, and moves the use counter up and down as the
 * license is checked out and released. The manager reads the revocation and persistence state to
 * decide when the session can be removed. The constructor stamps a creation time into the
 * attribute map, and check matches this session against other license data and attributes.
 */
package com.jp.protection.priv.pro.lserver;

import com.jp.protection.pub.pro.lserver.LicenseData;

import dev.util.StringUtils;

import java.util.Date;
import java.util.Map;

public class LicenseSessionManager$LicenseSession
extends SessionManager$Session
{
    /**
     * Set by the manager for sessions that should outlive a zero use count; revocation reads it to
     * decide whether an unused session may be removed at once.
     */
    protected boolean fPersistent = false;
    protected LicenseData fLicenseData;
    protected boolean fLicenseRevoke = false;
    protected String fLicenseRevokeReason;
    /**
     * Number of current users of this session; the manager counts a session as active only while
     * this is above zero.
     */
    protected int fUseCount = 0;
    protected Date fCheckoutDate;
    /**
     * Key strings used for attribute lookups below, built once in the static block.
     */
    private static final String[] strs;
    
    static {
        String[] encoded = {"", ""};
        String[] ss = new String[2];
        // Each character is XORed with a key picked by its index modulo 5, so index 7 uses the
        // case 2 key and index 10 wraps back to case 0; the result is interned.
        for (int n = 0; n < encoded.length; n++) {
            char[] cs = encoded[n].toCharArray();
            int i = 0;
            while (i < cs.length) {
                int key;
                switch (i % 5) {
                    case 0:
                        key = 20;
                        break;
                    case 1:
                        key = 32;
                        break;
                    case 2:
                        key = 64;
                        break;
                    case 3:
                        key = 105;
                        break;
                    default:
                        key = 59;
                        break;
                }
                cs[i] = (char) (cs[i] ^ key);
                i++;
            }
            ss[n] = new String(cs).intern();
        }
        strs = ss;
    }
    
    public LicenseSessionManager$LicenseSession(SessionManager sessionManager, String id, Map map, Date date) {
        super(sessionManager, id, map, date);
        // Records the moment of construction under key strs[1], overwriting any value already
        // stored under that key in the attribute map.
        getAttributes().put(strs[1], new Date());
    }
    
    public Date getCheckoutDate() {
        return this.fCheckoutDate;
    }
    
    public void setCheckoutDate(Date checkoutDate) {
        this.fCheckoutDate = checkoutDate;
    }
    
    public int getUseCount() {
        return this.fUseCount;
    }
    
    /**
     * Synchronized so concurrent releases and checkouts on one session do not lose updates;
     * returns the new value and has no floor, so it can go below zero.
     */
    public synchronized int decUseCount() {
        return --this.fUseCount;
    }
    
    public synchronized int incUseCount() {
        return ++this.fUseCount;
    }
    
    public boolean isPersistent() {
        return this.fPersistent;
    }
    
    public void setPersistent(boolean persistent) {
        this.fPersistent = persistent;
    }
    
    public LicenseData getLicenseData() {
        return this.fLicenseData;
    }
    
    public void setLicenseData(LicenseData licenseData) {
        this.fLicenseData = licenseData;
    }
    
    /**
     * Requires license data on both sides, because equals is called on this session's product and
     * license number. A null map skips the attribute test, so only product and license number
     * decide; otherwise the attribute strs[0] must also match.
     */
    public boolean check(LicenseData data, Map map) {
        boolean result = this.fLicenseData.getProduct().equals(data.getProduct())
                && this.fLicenseData.getLicenseNumber().equals(data.getLicenseNumber());
        if (map != null) {
            result = result && StringUtils.equals((String) this.fAttributes.get(strs[0]),
                    (String) map.get(strs[0]));
        }
        return result;
    }
    
    public boolean isLicenseRevoke() {
        return this.fLicenseRevoke;
    }
    
    public void setLicenseRevoke(boolean licenseRevoke) {
        this.fLicenseRevoke = licenseRevoke;
    }
    
    public String getLicenseRevokeReason() {
        return this.fLicenseRevokeReason;
    }
    
    public void setLicenseRevokeReason(String licenseRevokeReason) {
        this.fLicenseRevokeReason = licenseRevokeReason;
    }
    
}
