/*
 * Tests the licensing server's core calls without JMX where possible: creating services, obtaining
 * and releasing locks, usage limits, refusals and session expiry. The static helpers write
 * settings and license files and build requests and session attributes, and the other server tests
 * reuse them. Tests that call lock must first store their server in fServer.
 */
package com.jp.protection.priv.pro.lserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.jp.protection.priv.pro.lserver.mx.LicenseSessionMgrMBean;
import com.jp.protection.priv.pro.lserver.mx.LicenseSessionMgrMBeanException;
import com.jp.protection.pub.pro.lserver.LicenseData$Request;
import com.jp.protection.pub.pro.lserver.LicensingServiceResult;
import com.jp.protection.pub.pro.lserver.LicensingServiceResult$ErrorCode;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.management.JMX;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LicensingServerTest
{
    @Rule
    public TemporaryFolder fFolder = new TemporaryFolder();

    protected LicensingServer fServer;

    public static void write(File aFile, String aText) throws IOException
    {
        aFile.getParentFile().mkdirs();
        FileWriter w = new FileWriter(aFile);
        w.write(aText);
        w.close();
    }

    /** Writes the settings, more settings given as lines, and license files, as "number:copies:more keys" */
    public static File settings(File aFolder, String aSettings, String... aLicenses) throws IOException
    {
        // Data goes to "data" and the inbox to "inbox"; the extra lines come after the defaults,
        // and the inbox test relies on its own inbox.interval taking effect over the default.
        write(new File(aFolder, "lserver.properties"), "data.dir=data\ninbox.dir=inbox\ninbox.interval=600000\n" + aSettings);
        for (String license : aLicenses) {
            // For example, "U1:1:usageLimit=1\n" gives number U1, 1 copy and the extra line
            // usageLimit=1, while "L1:1" has no third part. Anything after a second colon in the
            // extra text would be cut off.
            String[] v = license.split(":");
            // Every license gets product P, matching what request and attributes send.
            write(new File(aFolder, "data/licenses/" + v[0] + ".lic"), "licenseNumber=" + v[0] + "\nproduct=P\nnumberCopies=" + v[1]
                + "\n" + (v.length > 2 ? v[2] : ""));
        }
        return new File(aFolder, "lserver.properties");
    }

    public static LicensingServer createServer(File aFolder, String... aLicenses) throws Exception
    {
        return new LicensingServer(settings(aFolder, "", aLicenses));
    }

    /**
     * In these tests model 4 is used for floating locks, 5 for named-user locks, and 7 as a model
     * the server rejects.
     */
    public static LicenseData$Request request(String aLicenseNumber, int aModel)
    {
        LicenseData$Request request = new LicenseData$Request();
        request.setLicenseNumber(aLicenseNumber);
        request.setProduct("P");
        request.setUserLicensingModel(aModel);
        request.setUserName("user");
        return request;
    }

    public static Map attributes()
    {
        Map attributes = new HashMap();
        // Every call sends session duration "0" and product P, version 1.0.
        attributes.put(LicensingServerSupport.SESSION_DURATION_ATTRIBUTE_NAME, "0");
        attributes.put(LicensingServerSupport.SESSION_PRODUCT_ATTRIBUTE_NAME, "P");
        attributes.put(LicensingServerSupport.SESSION_PRODUCTMAJORVERSION_ATTRIBUTE_NAME, "1");
        attributes.put(LicensingServerSupport.SESSION_PRODUCTMINORVERSION_ATTRIBUTE_NAME, "0");
        return attributes;
    }

    LicensingServiceResult lock(String aService, String aLicenseNumber, int aModel)
    {
        return fServer.obtainLicenseLock(aService, request(aLicenseNumber, aModel), attributes());
    }

    @After
    public void tearDown()
    {
        // Guards against a test that failed before it created a server.
        if (fServer != null) {
            fServer.stop();
        }
    }

    @Test
    public void floatingLockIsGrantedReleasedAndRefusedWithoutCopies() throws Exception
    {
        fServer = createServer(fFolder.getRoot(), "L1:1", "L0:0");
        String service = fServer.createService(attributes()).getTicket();
        assertNotNull(service);

        LicensingServiceResult lock = lock(service, "L1", 4);
        assertEquals(LicensingServiceResult.RESULT_SUCCEEDED, lock.getResult());
        assertNotNull(lock.getTicket());
        // Releasing frees L1's single copy, so the second lock is granted.
        assertEquals(LicensingServiceResult.RESULT_SUCCEEDED, fServer.releaseLicenseLock(service, lock.getTicket(), attributes()).getResult());
        assertEquals(LicensingServiceResult.RESULT_SUCCEEDED, lock(service, "L1", 4).getResult());

        LicensingServiceResult refused = lock(service, "L0", 4);
        // L0 has no copies, so it is refused with NUMBER_OF_COPIES_EXCEEDED.
        assertEquals(LicensingServiceResult.RESULT_FAILED, refused.getResult());
        assertEquals(LicensingServiceResult$ErrorCode.NUMBER_OF_COPIES_EXCEEDED, refused.getErrorCode());
    }

    @Test
    public void namedUserSessionsPersistAndAreRevokedOutsideTheirLockPeriod() throws Exception
    {
        // N30 and N0 are used for named-user locks and F1 for a floating lock, each with one copy.
        settings(fFolder.getRoot(), "", "N30:1", "N0:1", "F1:1");
        fServer = LicensingServerStartTest.startServer(fFolder.getRoot());
        JMXConnector connector = LicensingServerStartTest.connect(fServer, "admin", "admin");
        LicenseSessionMgrMBean sessions = JMX.newMBeanProxy(connector.getMBeanServerConnection(),
            new ObjectName("LicensingServer:name=LicenseSessionMgr"), LicenseSessionMgrMBean.class);
        String service = fServer.createService(attributes()).getTicket();

        LicenseData$Request locked = request("N30", 5);
        // Only this session gets a lock period; N0's has none.
        locked.setLockPeriod(30);
        String inLockPeriod = fServer.obtainLicenseLock(service, locked, attributes()).getTicket();
        String unlocked = lock(service, "N0", 5).getTicket();
        String floating = lock(service, "F1", 4).getTicket();
        // Releasing the named-user locks keeps their sessions: all three remain, and the released
        // N0 session is persistent with a use count of 0.
        fServer.releaseLicenseLock(service, inLockPeriod, attributes());
        fServer.releaseLicenseLock(service, unlocked, attributes());
        assertEquals(3, sessions.getLicenseSessionIDs().length);
        assertEquals(0, sessions.getLicenseSessionData(unlocked).getUseCount());
        assertTrue(sessions.getLicenseSessionData(unlocked).isPersistent());

        try {
            // Revoking a named-user session inside its lock period must throw.
            sessions.revokeLicenseSession(inLockPeriod, "revoked");
            fail("a named user session was revoked inside its lock period");
        } catch (LicenseSessionMgrMBeanException e) {
            // the code's message
        }
        sessions.revokeLicenseSession(unlocked, "revoked");
        // Revoking N0 removes its session, while the floating session stays, marked revoked, until
        // its lock is released. That leaves 2 sessions, and then 1 after the release.
        sessions.revokeLicenseSession(floating, "revoked");
        assertTrue(sessions.getLicenseSessionData(floating).isLicenseRevoke());
        assertEquals(2, sessions.getLicenseSessions().size());
        fServer.releaseLicenseLock(service, floating, attributes());
        assertEquals(1, sessions.getLicenseSessionIDs().length);
        connector.close();
    }

    @Test
    public void usageLimitIsCountedAcrossRestarts() throws Exception
    {
        fServer = createServer(fFolder.getRoot(), "U1:1:usageLimit=1\n");
        String service = fServer.createService(attributes()).getTicket();
        LicenseData$Request request = request("U1", 4);
        // The first lock uses up the usage limit of 1 and the second is refused.
        request.setUsageLimit(1);
        String ticket = fServer.obtainLicenseLock(service, request, attributes()).getTicket();
        fServer.releaseLicenseLock(service, ticket, attributes());
        assertEquals(LicensingServiceResult$ErrorCode.USAGE_LIMIT_EXCEEDED, fServer.obtainLicenseLock(service, request, attributes()).getErrorCode());

        fServer.stop();
        // A new server on the same settings file must remember the count and still refuse.
        fServer = new LicensingServer(new File(fFolder.getRoot(), "lserver.properties"));
        service = fServer.createService(attributes()).getTicket();
        assertEquals(LicensingServiceResult$ErrorCode.USAGE_LIMIT_EXCEEDED, fServer.obtainLicenseLock(service, request, attributes()).getErrorCode());
    }

    @Test
    public void serviceCallsAreRefused() throws Exception
    {
        fServer = createServer(fFolder.getRoot(), "L1:1");
        String service = fServer.createService(attributes()).getTicket();
        // An unknown service ticket gets a failed result.
        assertEquals(LicensingServiceResult.RESULT_FAILED, lock("unknown", "L1", 4).getResult());
        try {
            // An unsupported model throws instead of returning a failed result.
            lock(service, "L1", 7);
            fail("an unsupported licensing model was accepted");
        } catch (UnsupportedOperationException e) {
            // the code's answer
        }

        // The reason is set before disabling, and the refused call carries it as its message.
        fServer.setDisabledReason("maintenance");
        fServer.setEnabled(false);
        assertEquals("maintenance", fServer.getLicense(service, request("L1", 4), attributes()).getMessage());
    }

    @Test
    public void releaseServiceReleasesAllItsLocks() throws Exception
    {
        fServer = createServer(fFolder.getRoot(), "L1:1", "L2:1");
        String service = fServer.createService(attributes()).getTicket();
        lock(service, "L1", 4);
        lock(service, "L2", 4);
        // Releasing the service frees both locks, empties the sessions and invalidates the service
        // ticket.
        assertEquals(LicensingServiceResult.RESULT_ALL_LICENSES_RELEASED, fServer.releaseService(service, attributes()).getResult());
        assertTrue(fServer.getLicenseSessionManager().getSessions().isEmpty());
        assertEquals(LicensingServiceResult.RESULT_FAILED, lock(service, "L1", 4).getResult());
    }

    @Test
    public void collectorRemovesSessionsNobodyKeepsAlive() throws Exception
    {
        // session.timeout=100 lets the session expire quickly.
        fServer = new LicensingServer(settings(fFolder.getRoot(), "session.timeout=100\n", "L1:1"));
        final List expired = new ArrayList();
        fServer.getLicenseSessionManager().addSessionManagerListener(new SessionManagerListener() {
            public void sessionAdded(SessionManager aManager, SessionManager$Session aSession) {}
            public void sessionRemoved(SessionManager aManager, SessionManager$Session aSession) {}
            public void sessionUpdated(SessionManager aManager, SessionManager$Session aSession, int aMask) {}
            public void sessionExpired(SessionManager aManager, SessionManager$Session aSession) {
                expired.add(aSession.getSessionID());
            }
        });
        String ticket = lock(fServer.createService(attributes()).getTicket(), "L1", 4).getTicket();
        // Nothing renews the session, so after three times the timeout the collector treats it as
        // expired and tells the listener.
        Thread.sleep(300);
        fServer.getLicenseSessionManager().collectGarbage();
        assertNull(fServer.getLicenseSessionManager().getSession(ticket));
        assertEquals(ticket, expired.get(0));
    }
}
