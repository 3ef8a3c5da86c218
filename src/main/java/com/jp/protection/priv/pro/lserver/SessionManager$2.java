/*
 * Runs the background sweep thread that SessionManager.setCollectGarbage(true) starts: while the
 * flag stays set, it expires stale sessions and then waits five seconds.
 */
package com.jp.protection.priv.pro.lserver;

class SessionManager$2
    implements Runnable
{

    final SessionManager sessionManager;
    public void run() {
        while(sessionManager.isCollectGarbage()) {
            sessionManager.collectGarbage();
            try {
                Thread.currentThread();
                Thread.sleep(5000L);
            }
            catch(Exception exception) {
                break;
            }
        }
    }

    SessionManager$2(SessionManager sessionmanager) {
        super();
        this.sessionManager = sessionmanager;

    }
}
