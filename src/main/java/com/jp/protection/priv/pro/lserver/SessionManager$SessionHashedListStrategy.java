/*
 * Tells the hashed session list to key each session by its ID, which is what lets
 * SessionManager.getSession find a session from an ID string.
 */
package com.jp.protection.priv.pro.lserver;

import dev.util.HashedListStrategy;

public class SessionManager$SessionHashedListStrategy implements HashedListStrategy
{

    static final long serialVersionUID = 1320843544600241742L;

    public Object getKeyForObject(Object obj) {
        return ((SessionManager$Session)obj).getSessionID();
    }

    protected SessionManager$SessionHashedListStrategy() {
    	super();
    }
}
