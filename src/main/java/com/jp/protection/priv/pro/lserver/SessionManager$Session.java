/*
 * Holds one session's ID, attributes, creation date and liveness, with a back-reference to the
 * manager whose timeout decides expiry. A session counts as alive while its flag is set and its
 * last access falls within that timeout.
 */
package com.jp.protection.priv.pro.lserver;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class SessionManager$Session
{

    /**
     * Called by SessionManager.removeSession after the session has been taken out of the list.
     */
    public void release() {
    }

    public Date getCreationDate() {
        return fCreationDate;
    }

    public SessionManager getSessionManager() {
        return fSessionManager;
    }

    public String getSessionID() {
        return fSessionID;
    }

    public Map getAttributes() {
        return fAttributes;
    }

    public boolean isAlive() {
        return fAlive;
    }

    /**
     * Only setting true refreshes the access time, so this is how a caller keeps a session from
     * expiring; setting false leaves the old time in place.
     */
    public void setAlive(boolean alive) {
        fAlive = alive;
        if(fAlive)
            fLastAccessTime = System.currentTimeMillis();
    }

    /**
     * With the default 60000 ms timeout, a session last touched 61 seconds ago returns false even
     * though its flag is still set.
     */
    public boolean checkAlive() {
        return isAlive() && System.currentTimeMillis() - fLastAccessTime < fSessionManager.getTimeout();
    }

    protected SessionManager fSessionManager;
    protected String fSessionID;
    protected Map fAttributes;
    protected Date fCreationDate;
    protected long fLastAccessTime;
    protected boolean fAlive;

    public SessionManager$Session(SessionManager sessionmanager, String sessionID, Map attributes, Date date) {
        fLastAccessTime = System.currentTimeMillis();
        fAlive = true;
        fSessionManager = sessionmanager;
        fSessionID = sessionID;
        // Copies the caller's map; for null the shared immutable empty map is used, so a put on
        // getAttributes() then throws.
        fAttributes = attributes == null ? Collections.EMPTY_MAP : new HashMap(attributes);
        fCreationDate = date == null ? new Date() : date;
    }
}
