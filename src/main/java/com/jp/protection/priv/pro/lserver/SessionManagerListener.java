/*
 * Defines the callbacks SessionManager dispatches: added and removed through the session-list
 * adapter, expired from the sweep just before removal, and updated with a mask supplied by the
 * caller.
 */
package com.jp.protection.priv.pro.lserver;

import java.util.EventListener;

public interface SessionManagerListener
    extends EventListener
{

    public abstract void sessionAdded(SessionManager sessionmanager, SessionManager$Session session);

    public abstract void sessionRemoved(SessionManager sessionmanager, SessionManager$Session session);

    public abstract void sessionUpdated(SessionManager sessionmanager, SessionManager$Session session, int mask);

    public abstract void sessionExpired(SessionManager sessionmanager, SessionManager$Session session);
}
