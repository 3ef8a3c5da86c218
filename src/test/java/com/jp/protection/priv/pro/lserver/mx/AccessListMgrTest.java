/*
 * Checks that the floating-lock access-list condition, edited over JMX, decides whether locks are
 * granted and is kept across a restart. lock() opens a new service on each call and asks for a
 * floating lock on L1, returning only the result code.
 */
package com.jp.protection.priv.pro.lserver.mx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.jp.protection.priv.pro.lserver.LicensingServer;
import com.jp.protection.priv.pro.lserver.LicensingServerStartTest;
import com.jp.protection.priv.pro.lserver.LicensingServerTest;
import com.jp.protection.pub.pro.lserver.LicensingServiceResult;

import dev.util.rule.ComplexCondition;

import javax.management.JMX;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AccessListMgrTest
{
    @Rule
    public TemporaryFolder fFolder = new TemporaryFolder();

    protected LicensingServer fServer;

    @After
    public void tearDown()
    {
        fServer.stop();
    }

    int lock()
    {
        String service = fServer.createService(LicensingServerTest.attributes()).getTicket();
        return fServer.obtainLicenseLock(service, LicensingServerTest.request("L1", 4), LicensingServerTest.attributes()).getResult();
    }

    @Test
    public void whiteListThatIsFalseRefusesLocksAcrossRestarts() throws Exception
    {
        // L1 has five copies, so a refusal can come only from the access list and not from copies
        // in use.
        LicensingServerTest.settings(fFolder.getRoot(), "", "L1:5");
        fServer = LicensingServerStartTest.startServer(fFolder.getRoot());
        JMXConnector connector = LicensingServerStartTest.connect(fServer, "admin", "admin");
        AccessListMgrMBean acl = JMX.newMBeanProxy(connector.getMBeanServerConnection(), new ObjectName("LicensingServer:name=AccessListMgr"),
            AccessListMgrMBean.class);
        // By default the condition has no sub-conditions and locks are granted.
        assertTrue(acl.getCondition(AccessListMgrMBean.ACL_LOCK_LICENSE_FLOATING, true).getConditions().isEmpty());
        assertEquals(LicensingServiceResult.RESULT_SUCCEEDED, lock());

        // Replacing it with a non-AND condition that has no sub-conditions makes locks fail.
        acl.updateCondition(new ComplexCondition(false), AccessListMgrMBean.ACL_LOCK_LICENSE_FLOATING, true);
        assertEquals(LicensingServiceResult.RESULT_FAILED, lock());
        connector.close();

        fServer.stop();
        fServer = LicensingServerStartTest.startServer(fFolder.getRoot());
        // A new AccessListMgr on the restarted server reads the stored condition back, still not
        // AND, and locks are still refused.
        assertFalse(new AccessListMgr(fServer).getCondition(AccessListMgrMBean.ACL_LOCK_LICENSE_FLOATING, true).isANDOperation());
        assertEquals(LicensingServiceResult.RESULT_FAILED, lock());
    }
}
