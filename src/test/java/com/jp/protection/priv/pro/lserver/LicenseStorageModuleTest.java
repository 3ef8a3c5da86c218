/*
 * Tests how the license storage module loads license files, imports supplemental licenses from an
 * inbox folder and rechecks validity, and how launchers and products are managed over JMX. Each
 * test writes settings and license files into a temporary folder through the LicensingServerTest
 * helpers. It then starts a server and checks copy counts, files and MBean answers, often again
 * after a restart. tearDown stops whatever server is in fServer, so a test that restarts must
 * store the new server there.
 */
package com.jp.protection.priv.pro.lserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.jp.protection.priv.pro.lserver.mx.LauncherStorageMgrMBean;
import com.jp.protection.priv.pro.lserver.mx.LicenseStatistics$LicenseStatisticsType;
import com.jp.protection.priv.pro.lserver.mx.ProductsData;
import com.jp.protection.priv.pro.lserver.mx.ProductsDataMgrMBean;
import com.jp.protection.pub.ProductInfo;
import com.jp.protection.pub.launch.ProtectionLauncherConfig;
import com.jp.protection.pub.pro.ls.LicenseStorage$LicenseEntry;
import com.jp.protection.pub.pro.lserver.LicensingServiceResult;

import java.io.File;

import javax.management.JMX;
import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LicenseStorageModuleTest
{
    @Rule
    public TemporaryFolder fFolder = new TemporaryFolder();

    protected LicensingServer fServer;

    @After
    public void tearDown()
    {
        fServer.stop();
    }

    @Test
    public void inboxImportAddsSupplementalCopiesToTheMainLicense() throws Exception
    {
        // "M:2" writes main license M with two copies; the short inbox interval makes the inbox
        // scan run while the test polls below.
        File settings = LicensingServerTest.settings(fFolder.getRoot(), "inbox.interval=100\n", "M:2");
        fServer = new LicensingServer(settings);
        File inbox = new File(fFolder.getRoot(), "inbox");
        // S is supplemental: its mainLicenseNumber names M, so its 3 copies are meant to count
        // toward M.
        LicensingServerTest.write(new File(inbox, "sub/S.lic"), "licenseNumber=S\nmainLicenseNumber=M\nnumberCopies=3\n");
        // The asserts below expect this .txt file, and broken.lic with no license number, to stay
        // in the inbox untouched.
        LicensingServerTest.write(new File(inbox, "S.txt"), "licenseNumber=T\nnumberCopies=3\n");
        LicensingServerTest.write(new File(inbox, "broken.lic"), "numberCopies=3\n");

        LicenseStorageModule storage = fServer.getLicenseStorageModule();
        // Polls up to 50 times with a 100 ms sleep, about five seconds, until the import has moved
        // the file away.
        for (int i = 0; i < 50 && new File(inbox, "sub/S.lic").exists(); i++) {
            Thread.sleep(100);
        }
        // M's own 2 copies plus S's 3 give 5; the utilization range end follows the same total.
        assertEquals(5, storage.getTotalNumberOfCopies("M"));
        assertEquals(5, fServer.getLicensingStatisticsModule().getLicenseStatistics(LicenseStatistics$LicenseStatisticsType.UTILIZATION, "M").getRangeEnd());
        assertFalse(new File(inbox, "sub/S.lic").exists());
        assertTrue(new File(inbox, "S.txt").exists());
        assertTrue(new File(inbox, "broken.lic").exists());
        // The inbox subfolder the file came from is recorded as the entry's folder.
        assertEquals("sub", storage.getLicenseEntry("S").getFolder());

        fServer.stop();
        // A fresh server on the same settings must find the imported license outside the inbox and
        // still count 5.
        fServer = new LicensingServer(settings);
        assertEquals(5, fServer.getLicenseStorageModule().getTotalNumberOfCopies("M"));
    }

    @Test
    public void expiredLicensesAreNotValid() throws Exception
    {
        // Two files share license number N; the one with the later issue date is expected to be
        // the entry kept.
        LicensingServerTest.write(new File(fFolder.getRoot(), "data/licenses/N-new.lic"), "licenseNumber=N\nissueDate=2020-02-01\n");
        LicensingServerTest.write(new File(fFolder.getRoot(), "data/licenses/N-old.lic"), "licenseNumber=N\nissueDate=2020-01-01\n");
        // S has 3 copies but an expiry date long past, so it should add nothing to M.
        fServer = createServerWithSupplemental("S:3:mainLicenseNumber=M\nexpiryDate=2000-01-01\n");
        LicenseStorageModule storage = fServer.getLicenseStorageModule();
        assertEquals("N-new.lic", storage.getLicenseEntry("N").getFileName());
        assertEquals(2, storage.getTotalNumberOfCopies("M"));
        String service = fServer.createService(LicensingServerTest.attributes()).getTicket();
        // 4 is the licensing model the floating-lock tests use; the expired S is refused while M
        // is granted.
        assertEquals(LicensingServiceResult.RESULT_FAILED,
            fServer.getLicense(service, LicensingServerTest.request("S", 4), LicensingServerTest.attributes()).getResult());
        assertEquals(LicensingServiceResult.RESULT_SUCCEEDED,
            fServer.getLicense(service, LicensingServerTest.request("M", 4), LicensingServerTest.attributes()).getResult());

        // the validity check notices a license file changed or gone
        LicensingServerTest.write(new File(fFolder.getRoot(), "data/licenses/S.lic"), "licenseNumber=S\nmainLicenseNumber=M\nnumberCopies=3\n");
        // The rewritten S has no expiry date, so after the check it is valid and M counts 2 + 3 =
        // 5.
        storage.scheduledCheckValid();
        assertEquals(5, storage.getTotalNumberOfCopies("M"));
        new File(fFolder.getRoot(), "data/licenses/S.lic").delete();
        // With the file gone, the entry is dropped and M is back to its own 2 copies.
        storage.scheduledCheckValid();
        assertNull(storage.getLicenseEntry("S"));
        assertEquals(2, storage.getTotalNumberOfCopies("M"));
    }

    /**
     * Writes M with two copies, edition pro and version 1.2, plus the given supplemental license
     * spec, then starts the server on free ports with JMX.
     */
    LicensingServer createServerWithSupplemental(String aSupplemental) throws Exception
    {
        LicensingServerTest.settings(fFolder.getRoot(), "", "M:2:productEdition=pro\nmajorVersion=1\nminorVersion=2\n", aSupplemental);
        return LicensingServerStartTest.startServer(fFolder.getRoot());
    }

    @Test
    public void launchersMatchLicensesAndListProducts() throws Exception
    {
        // "S:0" adds a supplemental license with no copies.
        fServer = createServerWithSupplemental("S:0:mainLicenseNumber=M\n");
        JMXConnector connector = LicensingServerStartTest.connect(fServer, "admin", "admin");
        MBeanServerConnection connection = connector.getMBeanServerConnection();
        LauncherStorageMgrMBean launchers = JMX.newMBeanProxy(connection, new ObjectName("LicensingServer:name=LauncherStorageMgr"),
            LauncherStorageMgrMBean.class);
        // Product P with edition pro and version 1.2 matches license M's keys, giving the launcher
        // key "P-pro-1-2".
        ProductInfo info = new ProductInfo("P", "Product", "Prod", "pro", 1, 2);
        info.getProductEditionMap().put("pro", "Professional");
        launchers.addLauncher(new ProtectionLauncherConfig(info));
        // Q has no edition, so its key carries "null" in that place.
        launchers.addLauncher(new ProtectionLauncherConfig(new ProductInfo("Q", "Other", "Q", null, 1, 0)));

        LicenseStorage$LicenseEntry entry = fServer.getLicenseStorageModule().getLicenseEntry("M");
        assertEquals("P-pro-1-2", launchers.getLauncherKey(entry, true));
        assertEquals(2, launchers.getLauncherKeyMap().size());
        // The launcher that license M matches cannot be removed, while Q, matched by no license,
        // can.
        assertFalse(launchers.canRemoveLauncher("P-pro-1-2"));
        assertTrue(launchers.canRemoveLauncher("Q-null-1-0"));
        launchers.removeLauncher("Q-null-1-0");

        ProductsDataMgrMBean products = JMX.newMBeanProxy(connection, new ObjectName("LicensingServer:name=ProductsDataMgr"),
            ProductsDataMgrMBean.class);
        ProductsData.Product product = products.getProductsData().getProduct("P");
        assertEquals("Professional", product.getEditionName("pro"));
        // After Q's removal only product P is listed.
        assertEquals(1, products.getProductsData().getProducts().size());
        connector.close();

        fServer.stop();
        // After a restart, M's launcher is read back and it is the only stored launcher config.
        fServer = LicensingServerStartTest.startServer(fFolder.getRoot());
        assertNotNull(fServer.getLauncherStorageModule().getLauncherConfig(entry, true));
        assertEquals(1, fServer.getLauncherStorageModule().getLauncherConfigs().size());
    }
}
