/*
 * Connects session-list changes to SessionManager listeners: SessionManager's constructor hands
 * this adapter to its session list, and each added or removed element is cast to a session and
 * passed to the matching fire method.
 */
package com.jp.protection.priv.pro.lserver;

import dev.util.collections.ContainerAdapter;

class SessionManager$1 extends ContainerAdapter {

    final SessionManager sessionManager;

    static final long serialVersionUID = 64816778067373187L;

    public void elementAdded(Object element, Object container) {
        sessionManager.fireSessionAdded((SessionManager$Session)element);
    }

    public void elementRemoved(Object element, Object container) {
        sessionManager.fireSessionRemoved((SessionManager$Session)element);
    }

    SessionManager$1(SessionManager sessionmanager) {
        super();
        this.sessionManager = sessionmanager;
     }
}
