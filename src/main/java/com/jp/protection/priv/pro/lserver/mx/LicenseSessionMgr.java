/*
 * Serves license-session management. It turns the server's live sessions into detached
 * LicenseSessionData snapshots for reading, and revokes sessions for callers whose role passes
 * checkUserPermissions. The constructor registers the manager as a listener on the session
 * manager, but the four listener callbacks do nothing. Reads need no role; all three revoke
 * methods check the role first.
 */
package com.jp.protection.priv.pro.lserver.mx;

import com.jp.protection.priv.pro.lserver.LicenseSessionManager$LicenseSession;
import com.jp.protection.priv.pro.lserver.LicensingServer;
import com.jp.protection.priv.pro.lserver.SessionManager;
import com.jp.protection.priv.pro.lserver.SessionManager$Session;
import com.jp.protection.priv.pro.lserver.SessionManagerListener;
import com.jp.protection.pub.pro.lserver.LicenseData;

import dev.kit.appshell.mconsole.User;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class LicenseSessionMgr
  implements LicenseSessionMgrMBean, SessionManagerListener
{
    protected LicensingServer fLicensingServer;
    /**
     * Message used for the SecurityException thrown by checkUserPermissions.
     */
    private static final String errorMessage;

    static
    {
        // decodes the obfuscated message text
        char[] chars = "".toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 77;
                    break;
                case 1:
                    key = 3;
                    break;
                case 2:
                    key = 28;
                    break;
                case 3:
                    key = 108;
                    break;
                default:
                    key = 85;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        errorMessage = new String(chars).intern();
    }

    public LicenseSessionMgr(LicensingServer aLicensingServer)
    {
        this.fLicensingServer = aLicensingServer;
        // Registration makes the session manager hold a reference to this object from construction
        // on.
        this.fLicensingServer.getLicenseSessionManager().addSessionManagerListener(this);
    }

    public Collection getLicenseSessions()
    {
        ArrayList result = new ArrayList();

        Collection lsessions = this.fLicensingServer.getLicenseSessionManager().getSessions();
        Iterator iter = lsessions.iterator();
        while (iter.hasNext()) {
            LicenseSessionManager$LicenseSession session = (LicenseSessionManager$LicenseSession)iter.next();
            result.add(createLicenseSessionData(session));
        }
        return result;
    }

    /**
     * Clones the license data and copies the attributes into a new HashMap, so changes to the
     * snapshot's data or attributes do not reach the live session.
     */
    public static LicenseSessionData createLicenseSessionData(LicenseSessionManager$LicenseSession aSession) {
        return new LicenseSessionData(aSession.getCreationDate(), aSession.isPersistent(), 
          (LicenseData)aSession.getLicenseData().clone(), aSession.isLicenseRevoke(), 
          aSession.getUseCount(), new HashMap(aSession.getAttributes()), aSession.getSessionID(), aSession.getCheckoutDate());
    }

    /**
     * The array is sized from the session collection, so it holds one ID per session in iteration
     * order.
     */
    public String[] getLicenseSessionIDs()
    {
        Collection lsessions = this.fLicensingServer.getLicenseSessionManager().getSessions();
        String[] sids = new String[lsessions.size()];
        int cnt = 0;
        Iterator it = lsessions.iterator();
        while (it.hasNext()) {
            sids[(cnt++)] = ((LicenseSessionManager$LicenseSession)it.next()).getSessionID();
        }
        return sids;
    }

    /**
     * Returns null for an unknown session ID instead of throwing.
     */
    public LicenseSessionData getLicenseSessionData(String aSID)
    {
        LicenseSessionManager$LicenseSession session = (LicenseSessionManager$LicenseSession)this.fLicensingServer.getLicenseSessionManager().getSession(aSID);
        return ((session != null) ? createLicenseSessionData(session) : null);
    }

    /**
     * Only roles 1 and 2 pass; any other role gets a SecurityException. The current user must be
     * non-null.
     */
    protected void checkUserPermissions() {
        User user = UserMgr.getCurrentUserStatic();
        if ((user.getRole() != 1) && (user.getRole() != 2))
            throw new SecurityException(errorMessage);
    }

    public void revokeLicenseSession(String aSessionID, String aRevokeMessage)
      throws LicenseSessionMgrMBeanException
    {
        checkUserPermissions();
        // checkRevokeSession returns null when the session may be revoked; otherwise its message
        // becomes the exception text.
        String msg = this.fLicensingServer.getLicenseSessionManager().checkRevokeSession(aSessionID);
        if (msg == null) {
            this.fLicensingServer.getLicenseSessionManager().revokeLicenseSession(aSessionID, aRevokeMessage, true);
        }
        else
            throw new LicenseSessionMgrMBeanException(msg);
    }

    /**
     * Checks every ID before revoking any. For IDs a, b, c where b fails its check, the exception
     * is thrown and a is left unrevoked. A null array throws; an empty one only checks the role.
     */
    public void revokeLicenseSessions(String[] aSessionIDs, String aRevokeMessage)
      throws LicenseSessionMgrMBeanException
    {
        checkUserPermissions();
        for (int i = 0; i < aSessionIDs.length; i++) {
            String msg = this.fLicensingServer.getLicenseSessionManager().checkRevokeSession(aSessionIDs[i]);
            if (msg != null) {
                throw new LicenseSessionMgrMBeanException(msg);
            }
        }

        for (int i = 0; i < aSessionIDs.length; i++)
            this.fLicensingServer.getLicenseSessionManager().revokeLicenseSession(aSessionIDs[i], aRevokeMessage, true);
    }

    /**
     * Delegates straight after the role check without calling checkRevokeSession, and returns
     * whatever boolean the session manager reports.
     */
    public boolean revokeLicenseSession(String aSessionID, Map<String,String> aAttributes, String aRevokeMessage)
      throws LicenseSessionMgrMBeanException
    {
        checkUserPermissions();
        return this.fLicensingServer.getLicenseSessionManager().revokeLicenseSession(aSessionID, aAttributes, aRevokeMessage);
    }

    /**
     * Left empty: this manager keeps no state of its own about sessions.
     */
    public void sessionAdded(SessionManager aSessionManager, SessionManager$Session aSession)
    {
    }

    public void sessionUpdated(SessionManager aSessionManager, SessionManager$Session aSession, int aMask)
    {
    }

    public void sessionRemoved(SessionManager aSessionManager, SessionManager$Session aSession)
    {
    }

    public void sessionExpired(SessionManager aSessionManager, SessionManager$Session aSession)
    {
    }
}
