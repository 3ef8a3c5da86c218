/*
 * Keeps the live sessions of a licensing server in a list keyed by session ID, creating, looking
 * up and removing them under the manager's lock. Changes to that list reach registered listeners
 * through the adapter set up in the constructor. While garbage collection is switched on, a
 * background thread calls collectGarbage every five seconds; it expires sessions idle longer than
 * the timeout and removes them. Listener registration copies the listener vector on each change,
 * so the fire methods can walk a snapshot without locking.
 */
package com.jp.protection.priv.pro.lserver;

import com.jp.protection.utils.ProtectionLogger;

import dev.util.collections.HashedBoundList;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class SessionManager {

    public long getTimeout() {
        return fTimeout;
    }

    public void setTimeout(long timeout) {
        this.fTimeout = timeout;
    }

    /**
     * Idle timeout in milliseconds, compared by Session.checkAlive against the time since the last
     * access.
     */
    protected long fTimeout = 60000;

    /**
     * Not synchronized as a whole: it takes a snapshot under the lock and then works through it
     * unlocked, so the lock is not held while listeners run.
     */
    public void collectGarbage() {
        try {
            Iterator iterator;
            synchronized(this) {
                // The copy lets removeSession change fSessions while this loop walks the sessions.
                iterator = (new ArrayList(fSessions)).iterator();
            }
            do {
                if(!iterator.hasNext())
                    break;
                SessionManager$Session session = (SessionManager$Session)iterator.next();
                if(session != null && !session.checkAlive()) {
                    // The flag is cleared and listeners get the expired event while the session is
                    // still in the list; removal comes after.
                    session.setAlive(false);
                    fireSessionExpired(session);
                    removeSession(session.getSessionID());
                }
            } while(true);

        }  catch(Throwable t) {
            // Any failure ends only the current pass; sessions not yet checked are looked at again
            // on the next sweep.
            getLogger().error(t);
        }
    }

    protected ProtectionLogger getLogger() {
        // Relies on the server given to the constructor; with a null server this throws
        // NullPointerException.
        return fLicensingServer.getLogger();
    }

    /**
     * The ID is generated and the session added under one lock, so a new ID cannot be used by a
     * concurrent create before its session is stored.
     */
    public synchronized SessionManager$Session createSession(Map attributes) {
        SessionManager$Session session = createSessionImpl(attributes);
        fSessions.add(session);
        return session;
    }

    protected SessionManager$Session createSessionImpl(Map attributes) {
        return new SessionManager$Session(this, getNewSessionID(), attributes, null);
    }

    public synchronized SessionManager$Session getSession(String sessionID) {
        return (SessionManager$Session)fSessions.get(sessionID);
    }

    /**
     * An unknown or null ID is ignored; for a known one, release() is called after the session
     * leaves the list.
     */
    public synchronized void removeSession(String sessionID) {
        SessionManager$Session session = getSession(sessionID);
        if(session != null) {
            fSessions.remove(session);
            session.release();
        }
    }

    /**
     * Iterates a copy because removeSession changes fSessions; the lock is reentrant, so the
     * nested synchronized calls do not block.
     */
    public synchronized void release() {
        for(Iterator iterator = (new ArrayList(fSessions)).iterator(); iterator.hasNext();) {
            SessionManager$Session session = (SessionManager$Session)iterator.next();
            removeSession(session.getSessionID());
        }
    }

    public List getSessions() {
        // Read-only view of the live list, not a copy, so it reflects later additions and
        // removals.
        return Collections.unmodifiableList(fSessions);
    }

    protected synchronized String getNewSessionID() {
        // Appends the running counter to a random non-negative 128-bit number in decimal; for
        // example, random "12345" with counter 1 gives "123451", and the counter moves to 2.
        return new BigInteger(128, fSessionIDRandom).toString() + fSessionIDCounter++;
    }

    public SessionManager(LicensingServer licensingServer) {
        fTimeout = 60000L;
        // The session list keys entries through the ID strategy and passes add and remove
        // callbacks to SessionManager$1.
        fSessions = new HashedBoundList(new ArrayList(), new SessionManager$SessionHashedListStrategy(), new SessionManager$1(this));
        fSessionIDCounter = 1L;
        fSessionIDCounterHash = strings[1].hashCode();
        // No sweep thread exists until setCollectGarbage(true) is called.
        fCollectGarbage = false;
        fLicensingServer = licensingServer;
    }

    public LicensingServer getLicensingServer() {
        return fLicensingServer;
    }

    public boolean isCollectGarbage() {
        return fCollectGarbage;
    }

    public String getThreadName() {
        return strings[0];
    }

    public void setCollectGarbage(boolean collectGarbage) {
        // Repeating the current value does nothing, so a second true call does not start a second
        // thread.
        if(fCollectGarbage != collectGarbage) {
            fCollectGarbage = collectGarbage;
            if(fCollectGarbage) {
                fCollectGarbageThread = new Thread(new SessionManager$2(this), getThreadName());
                // Priority 3 is below Thread.NORM_PRIORITY (5).
                fCollectGarbageThread.setPriority(3);
                fCollectGarbageThread.start();
            } else {
                // The interrupt wakes the sleeping sweeper, and since the flag is already false
                // the loop will not run again.
                fCollectGarbageThread.interrupt();
                fCollectGarbageThread = null;
            }
        }
    }

    protected long fSessionIDCounter;
    protected long fSessionIDCounterHash;
    /**
     * Volatile, so the sweeper thread sees a change made by setCollectGarbage on another thread.
     */
    protected volatile boolean fCollectGarbage;
    protected Thread fCollectGarbageThread;
    protected HashedBoundList fSessions;
    protected LicensingServer fLicensingServer;
    private static final SecureRandom fSessionIDRandom = new SecureRandom();
    /**
     * Index 0 gives the sweeper thread name; index 1 is hashed into fSessionIDCounterHash.
     */
    private static final String strings[];

    static {
        strings = new String[] {
            decode(""),
            decode("")
        };
    }

    // Decodes an XOR-obfuscated string literal.
    private static String decode(String s) {
        // Character i is XORed with the key at position i mod 5, so the sixth character reuses the
        // first key; the result is interned.
        char ac[] = s.toCharArray();
        for(int i = 0; i < ac.length; i++) {
            int key;
            switch(i % 5) {
            case 0:
                key = 60;
                break;
            case 1:
                key = 115;
                break;
            case 2:
                key = 113;
                break;
            case 3:
                key = 108;
                break;
            default:
                key = 49;
                break;
            }
            ac[i] ^= key;
        }
        return (new String(ac)).intern();
    }

    /**
     * Replaced, never changed in place, whenever a listener is added or removed; the fire methods
     * depend on this.
     */
    transient Vector fSessionManagerListeners;

    public synchronized void addSessionManagerListener(SessionManagerListener listener) {
        // A duplicate listener leaves the field untouched, so each listener is notified at most
        // once per event.
        Vector listeners = fSessionManagerListeners == null ? new Vector(2) : (Vector)fSessionManagerListeners.clone();
        if(!listeners.contains(listener)) {
            listeners.addElement(listener);
            fSessionManagerListeners = listeners;
        }
    }

    public synchronized void removeSessionManagerListener(SessionManagerListener listener) {
        if(fSessionManagerListeners != null && fSessionManagerListeners.contains(listener)) {
            Vector listeners = (Vector)fSessionManagerListeners.clone();
            listeners.removeElement(listener);
            fSessionManagerListeners = listeners;
        }
    }

    protected void fireSessionAdded(SessionManager$Session session) {
        if(fSessionManagerListeners != null) {
            // Reads the field once, so listeners added or removed during dispatch do not affect
            // this pass.
            Vector listeners = fSessionManagerListeners;
            int listenerCount = listeners.size();
            for(int i = 0; i < listenerCount; i++)
                try {
                    ((SessionManagerListener)listeners.elementAt(i)).sessionAdded(this, session);
                }  catch(Exception e) {
                    // A listener that throws is logged, and the remaining listeners are still
                    // notified.
                    getLogger().error(e);
                }

        }
    }

    protected void fireSessionRemoved(SessionManager$Session session) {
        if(fSessionManagerListeners != null) {
            Vector listeners = fSessionManagerListeners;
            int listenerCount = listeners.size();
            for(int i = 0; i < listenerCount; i++)
                try {
                    ((SessionManagerListener)listeners.elementAt(i)).sessionRemoved(this, session);
                }  catch(Exception e) {
                    getLogger().error(e);
                }

        }
    }

    protected void fireSessionUpdated(SessionManager$Session session, int mask) {
        if(fSessionManagerListeners != null) {
            Vector listeners = fSessionManagerListeners;
            int listenerCount = listeners.size();
            for(int i = 0; i < listenerCount; i++)
                try {
                    ((SessionManagerListener)listeners.elementAt(i)).sessionUpdated(this, session, mask);
                }  catch(Exception e) {
                    getLogger().error(e);
                }

        }
    }

    protected void fireSessionExpired(SessionManager$Session session) {
        if(fSessionManagerListeners != null) {
            Vector listeners = fSessionManagerListeners;
            int listenerCount = listeners.size();
            for(int i = 0; i < listenerCount; i++)
                try {
                    ((SessionManagerListener)listeners.elementAt(i)).sessionExpired(this, session);
                }  catch(Exception e) {
                    getLogger().error(e);
                }

        }
    }
}
