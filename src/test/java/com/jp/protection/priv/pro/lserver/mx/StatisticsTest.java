/*
 * Checks the statistics MBean: reading a statistics file at start, counting lock requests while
 * running, and saving per-license utilization on stop. start() boots a server on free ports, logs
 * in over JMX and keeps the connector in fConnector. tearDown closes that connector and stops the
 * server, so every test must call start.
 */
package com.jp.protection.priv.pro.lserver.mx;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.jp.protection.priv.pro.lserver.LicensingServer;
import com.jp.protection.priv.pro.lserver.LicensingServerStartTest;
import com.jp.protection.priv.pro.lserver.LicensingServerTest;
import com.jp.protection.priv.pro.lserver.LicensingStatisticsModule;

import java.io.File;
import java.nio.file.Files;
import java.util.Date;

import javax.management.JMX;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class StatisticsTest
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

    StatisticsMBean start() throws Exception
    {
        fServer = LicensingServerStartTest.startServer(fFolder.getRoot());
        fConnector = LicensingServerStartTest.connect(fServer, "admin", "admin");
        return JMX.newMBeanProxy(fConnector.getMBeanServerConnection(), new ObjectName("LicensingServer:name=Statistics"), StatisticsMBean.class);
    }

    /** A row of the statistics file, in the order StatisticsEntry.toCSVString(true) writes. */
    static String row(long aDate, String aLicenseNumber, int aResult)
    {
        // Only the date, license number and result code vary between rows; the session time is
        // always 0:10:00.
        return "s1,," + aDate + ",,0:10:00,,P,pro,1,0,user,host,10.0.0.1,," + aLicenseNumber + "," + aResult + ",text\n";
    }

    @Test
    public void statisticsFileIsReadIntoCountsAndDownloads() throws Exception
    {
        long now = System.currentTimeMillis();
        // Two days in milliseconds: 2 × 24 × 60 × 60 × 1000 = 172,800,000.
        long twoDaysAgo = now - 2L * 24 * 60 * 60 * 1000;
        LicensingServerTest.settings(fFolder.getRoot(), "", "L1:1");
        // Two rows now with results 2 and 3, and one row two days ago with result 5.
        LicensingServerTest.write(new File(fFolder.getRoot(), "data/statistics.csv"),
            row(now, "L1", 2) + row(now, "L1", 3) + row(twoDaysAgo, "L1", 5));
        StatisticsMBean statistics = start();

        // The earliest row's date becomes the start time.
        assertEquals(new Date(twoDaysAgo), statistics.getStartTime());
        // Of the three rows, the test expects one to count as failed overall, one as an error in
        // scope 0, and none as succeeded.
        assertEquals(1, statistics.getRequestFailedCount(LicensingStatisticsModule.SCOPE_OVERALL));
        assertEquals(1, statistics.getRequestErrorsCount(0));
        assertEquals(0, statistics.getRequestSucceededCount(LicensingStatisticsModule.SCOPE_OVERALL));
        assertEquals(1, statistics.getMaxLicenseSessionCount(LicensingStatisticsModule.SCOPE_OVERALL));
        assertEquals(8, statistics.getDownloadableStatisticsDescriptors().length);
        // The first downloadable report, asked for with -7, must contain the rows' 0:10:00 session
        // time.
        String usagePerUser = new String(statistics.downloadStatistics(-7, statistics.getDownloadableStatisticsDescriptors()[0].getID()));
        assertTrue(usagePerUser, usagePerUser.contains(",0:10:00,"));
        // L1, with its single copy, is expected to be suggested for upgrade.
        assertArrayEquals(new String[] {"L1"}, statistics.getLicenseNumbersSuggestedForUpgrade());
    }

    @Test
    public void anUnreadableStatisticsFileLeavesNoEntries() throws Exception
    {
        LicensingServerTest.settings(fFolder.getRoot(), "", "L1:1");
        // The blank line after a valid row is expected to make the whole file be ignored, so
        // nothing is counted.
        LicensingServerTest.write(new File(fFolder.getRoot(), "data/statistics.csv"), row(System.currentTimeMillis(), "L1", 2) + "\n");
        StatisticsMBean statistics = start();

        assertEquals(0, statistics.getRequestFailedCount(LicensingStatisticsModule.SCOPE_OVERALL));
    }

    @Test
    public void licenseLocksAreCountedWhileRunning() throws Exception
    {
        LicensingServerTest.settings(fFolder.getRoot(), "", "L1:1", "L0:0");
        StatisticsMBean statistics = start();
        // Counts are read before locking and the test compares differences, since start may
        // already have counted something.
        int succeeded = statistics.getRequestSucceededCount(0);
        int failed = statistics.getRequestFailedCount(0);
        String service = fServer.createService(LicensingServerTest.attributes()).getTicket();
        fServer.obtainLicenseLock(service, LicensingServerTest.request("L1", 4), LicensingServerTest.attributes());
        // L0 has no copies, so this lock adds one failed request.
        fServer.obtainLicenseLock(service, LicensingServerTest.request("L0", 4), LicensingServerTest.attributes());

        assertEquals(succeeded + 1, statistics.getRequestSucceededCount(0));
        assertEquals(failed + 1, statistics.getRequestFailedCount(0));
        assertTrue(statistics.getMaxLicenseSessionCount(0) >= 1);
    }

    @Test
    public void licenseStatisticsFollowSessionsAndAreSaved() throws Exception
    {
        LicensingServerTest.settings(fFolder.getRoot(), "", "L1:1", "L0:0");
        StatisticsMBean statistics = start();
        String service = fServer.createService(LicensingServerTest.attributes()).getTicket();
        String ticket = fServer.obtainLicenseLock(service, LicensingServerTest.request("L1", 4), LicensingServerTest.attributes()).getTicket();
        assertEquals(1, statistics.getActiveLicenseSessionCount());
        // Utilization for L1 is 1 while the lock is held and 0 after release.
        assertEquals(1, statistics.getLicenseStatistics(LicenseStatistics$LicenseStatisticsType.UTILIZATION, "L1").getCurrent());
        fServer.releaseLicenseLock(service, ticket, LicensingServerTest.attributes());
        assertEquals(0, statistics.getLicenseStatistics(LicenseStatistics$LicenseStatisticsType.UTILIZATION, "L1").getCurrent());

        // Locking L0, which has zero copies, shows up as an overflow of 1 over a range end of 0.
        fServer.obtainLicenseLock(service, LicensingServerTest.request("L0", 4), LicensingServerTest.attributes());
        LicenseStatistics overflow = statistics.getLicenseStatistics(LicenseStatistics$LicenseStatisticsType.UTILIZATION, "L0");
        assertEquals(1, overflow.getOverflow());
        assertEquals(0, overflow.getRangeEnd());

        // Stopping the server writes the per-license statistics file, which is expected to have 3
        // lines.
        fConnector.close();
        fServer.stop();
        File saved = new File(fFolder.getRoot(), "data/license-statistics.csv");
        assertEquals(3, Files.readAllLines(saved.toPath()).size());
        // The restarted server must read the saved file back; tearDown closes this new connector
        // and stops this server.
        start();
    }
}
