/*
 * Tests the licensing server's user management over JMX. Each test prepares a temporary folder,
 * starts a server on it, logs in through a remote connector and drives the UserMgr and
 * LicensingServerMgr MBeans through typed proxies. login keeps the connector in a shared field so
 * tearDown can close it and then stop the server, so every test must set both fields. The tests
 * cover role checks, the password-age flag and whether user updates survive a restart.
 */
package com.jp.protection.priv.pro.lserver.mx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.jp.protection.priv.pro.lserver.LicensingServer;
import com.jp.protection.priv.pro.lserver.LicensingServerStartTest;
import com.jp.protection.priv.pro.lserver.LicensingServerTest;

import dev.kit.appshell.mconsole.User;

import java.io.File;
import java.util.Collection;

import javax.management.JMX;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class UserMgrTest
{
    @Rule
    public TemporaryFolder fFolder = new TemporaryFolder();

    protected LicensingServer fServer;
    protected JMXConnector fConnector;

    @After
    public void tearDown() throws Exception
    {
        fConnector.close();
        fServer.stop();
    }

    <T> T login(String aUser, String aPassword, String aName, Class<T> anInterface) throws Exception
    {
        // This replaces the shared connector, so a test that logs in again must close the previous
        // one first, as both tests do.
        fConnector = LicensingServerStartTest.connect(fServer, aUser, aPassword);
        return JMX.newMBeanProxy(fConnector.getMBeanServerConnection(), new ObjectName("LicensingServer:name=" + aName), anInterface);
    }

    @Test
    public void rolesGateTheManagersOperations() throws Exception
    {
        long now = System.currentTimeMillis();
        // mgr's change date is the current time, while usr's is 40 days back: 40 × 86,400,000 =
        // 3,456,000,000 ms. That is above the int range, which is why the literal is 40L.
        LicensingServerTest.write(new File(fFolder.getRoot(), "data/users.properties"), "mgr.password=m\nmgr.role=2\nmgr.passwordChangeDate=" + now
            + "\nusr.password=u\nusr.role=3\nusr.passwordChangeDate=" + (now - 40L * 24 * 60 * 60 * 1000) + "\n");
        fServer = LicensingServerStartTest.startServer(fFolder.getRoot());

        UserMgrMBean users = login("usr", "u", "UserMgr", UserMgrMBean.class);
        assertEquals(3, users.getCurrentUser().getRole());
        assertEquals(2, users.getUsers().size());
        // Users are listed without their passwords.
        assertNull(((User) users.getUsers().iterator().next()).getPasword());
        // This follows from the 40-day-old change date written above.
        assertTrue(users.isCurrentUserNeedsChangePassword());
        try {
            // A role-3 caller is refused the server-wide switch with a SecurityException.
            JMX.newMBeanProxy(fConnector.getMBeanServerConnection(), new ObjectName("LicensingServer:name=LicensingServerMgr"),
                LicensingServerMgrMBean.class).setEnabled(false, "x");
            fail("a user disabled the server");
        } catch (SecurityException e) {
            // managers only
        }
        fConnector.close();

        users = login("mgr", "m", "UserMgr", UserMgrMBean.class);
        // mgr's password was set just now, so no change is required.
        assertFalse(users.isCurrentUserNeedsChangePassword());
        JMX.newMBeanProxy(fConnector.getMBeanServerConnection(), new ObjectName("LicensingServer:name=LicensingServerMgr"),
            LicensingServerMgrMBean.class).setEnabled(false, "x");
        // This confirms the role-2 call reached the server itself.
        assertFalse(fServer.isEnabled());
        try {
            // Writing back even the unchanged list is refused for role 2.
            users.updateUsers(users.getUsers());
            fail("a manager updated the users");
        } catch (SecurityException e) {
            // administrators only
        }
    }

    @Test
    public void updatedUsersLogInAfterRestart() throws Exception
    {
        // No users file is written here, so the test relies on the server's own admin/admin
        // account, which is expected to need a new password.
        fServer = LicensingServerStartTest.startServer(fFolder.getRoot());
        UserMgrMBean users = login("admin", "admin", "UserMgr", UserMgrMBean.class);
        assertEquals("admin", users.getCurrentUser().getName());
        assertTrue(users.isCurrentUserNeedsChangePassword());
        Collection all = users.getUsers();
        all.add(new User("new", "pw", 3));
        users.updateUsers(all);
        // Saving the list leaves the admin's change flag set; only changeCurrentUserPassword
        // clears it.
        assertTrue(users.isCurrentUserNeedsChangePassword());
        users.changeCurrentUserPassword("secret");
        assertFalse(users.isCurrentUserNeedsChangePassword());
        fConnector.close();

        // Restarting on the same folder proves the added user and the admin's new password were
        // stored there.
        fServer.stop();
        fServer = LicensingServerStartTest.startServer(fFolder.getRoot());
        users = login("new", "pw", "UserMgr", UserMgrMBean.class);
        assertEquals("new", users.getCurrentUser().getName());
        assertFalse(users.isCurrentUserNeedsChangePassword());
        fConnector.close();
        // This succeeds only if the new password was stored, and the connector it opens is left
        // for tearDown to close.
        login("admin", "secret", "UserMgr", UserMgrMBean.class);
    }
}
