/*
 * Checks that an administrator can log in over JMX, read the license state and disable the server.
 * startServer and connect are shared with the other server tests. startServer picks free ports,
 * copies the users file into the folder's data directory when absent, writes settings and starts
 * the server. connect logs in with a user name and password.
 */
package com.jp.protection.priv.pro.lserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.jp.protection.priv.pro.lserver.mx.LicensingServerMgrMBean;

import java.io.File;
import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import javax.management.JMX;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LicensingServerStartTest
{
    @Rule
    public TemporaryFolder fFolder = new TemporaryFolder();

    protected LicensingServer fServer;

    /** Starts a server in the folder on free ports, with the shipped users file. */
    public static LicensingServer startServer(File aFolder) throws Exception
    {
        // Port 0 lets the system choose a free port; both sockets are closed at once so the server
        // can bind those numbers, though another process may grab one first.
        ServerSocket jmx = new ServerSocket(0);
        DatagramSocket discovery = new DatagramSocket(0);
        jmx.close();
        discovery.close();
        // Copied from conf/users.properties relative to the working directory, and only when not
        // already present, so a restart in the same folder keeps the existing file.
        File users = new File(aFolder, "data/users.properties");
        if (!users.exists()) {
            users.getParentFile().mkdirs();
            Files.copy(new File("conf/users.properties").toPath(), users.toPath());
        }
        LicensingServer server = new LicensingServer(LicensingServerTest.settings(aFolder, "jmx.port=" + jmx.getLocalPort()
            + "\ndiscovery.port=" + discovery.getLocalPort() + "\npassword.validity=30\n"));
        server.start();
        return server;
    }

    public static JMXConnector connect(LicensingServer aServer, String aUser, String aPassword) throws Exception
    {
        Map environment = new HashMap();
        // JMX passes a user name and password as a two-element string array under the standard
        // credentials key.
        environment.put(JMXConnector.CREDENTIALS, new String[] {aUser, aPassword});
        return JMXConnectorFactory.connect(aServer.getServiceURL(), environment);
    }

    @After
    public void tearDown()
    {
        fServer.stop();
    }

    @Test
    public void administratorManagesTheServerOverJmx() throws Exception
    {
        fServer = startServer(fFolder.getRoot());
        JMXConnector connector = connect(fServer, "admin", "admin");
        LicensingServerMgrMBean mgr = JMX.newMBeanProxy(connector.getMBeanServerConnection(),
            new ObjectName("LicensingServer:name=LicensingServerMgr"), LicensingServerMgrMBean.class);

        // A server without its own license says so in its license info.
        assertTrue(mgr.getLicenseInfo().contains("not licensed"));
        assertFalse(mgr.isLicensed());
        // Once disabled with a reason, a new service request answers with that reason as its
        // message.
        mgr.setEnabled(false, "maintenance");
        assertFalse(mgr.isEnabled());
        assertEquals("maintenance", fServer.createService(null).getMessage());
        connector.close();

        try {
            // A wrong password must fail at login with a SecurityException.
            connect(fServer, "admin", "wrong");
            fail("a wrong password connected");
        } catch (SecurityException e) {
            // refused at login
        }
    }
}
