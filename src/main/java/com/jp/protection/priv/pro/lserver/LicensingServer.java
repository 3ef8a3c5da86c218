/*
 * Runs the licensing server: the constructor reads the settings file over built-in defaults,
 * resolves the data and inbox folders against the file's folder, loads the secret store, rules,
 * authenticator and session managers, then creates and initializes the storage, launcher and
 * statistics modules in list order. start registers the management MBeans, exposes them through a
 * JMX RMI connector bound to the loopback address and starts network discovery; stop releases the
 * modules in two passes and tears these down. The service methods are synchronized on the server
 * and mostly follow one flow: find and keep alive the service session, reject when disabled or
 * unknown, check access lists, act, then run a pre- or post-process rule and count the result.
 */
package com.jp.protection.priv.pro.lserver;

import com.jp.protection.priv.pro.lserver.mx.AccessListMgr;
import com.jp.protection.priv.pro.lserver.mx.AccessListMgrMBean;
import com.jp.protection.priv.pro.lserver.mx.LauncherStorageMgr;
import com.jp.protection.priv.pro.lserver.mx.LicenseSessionMgr;
import com.jp.protection.priv.pro.lserver.mx.LicensingServerMgr;
import com.jp.protection.priv.pro.lserver.mx.ProductsDataMgr;
import com.jp.protection.priv.pro.lserver.mx.Statistics;
import com.jp.protection.priv.pro.lserver.mx.UserMgr;
import com.jp.protection.pub.License;
import com.jp.protection.pub.pro.ls.LicenseStorage$LicenseEntry;
import com.jp.protection.pub.pro.lserver.LicenseData$Request;
import com.jp.protection.pub.pro.lserver.LicenseDataImpl;
import com.jp.protection.pub.pro.lserver.LicensingServiceResult;
import com.jp.protection.pub.pro.lserver.LicensingServiceResultImpl;
import com.jp.protection.utils.ProtectionLogger;

import dev.net.NetworkDiscovery;
import dev.util.rule.RuleContext;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.RMIServerSocketFactory;
import java.rmi.server.UnicastRemoteObject;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;
import javax.management.remote.rmi.RMIConnectorServer;

/**
 * The licensing server: builds and joins its parts from a settings file and offers the licensing service.
 * Paths in the settings are relative to the settings file's folder.
 */
public class LicensingServer
{
    public static int z;

    /**
     * Set by every constructor, so getLicensingServer returns the most recently constructed
     * server.
     */
    protected static LicensingServer fLicensingServer;

    protected Properties fSettings = new Properties();
    protected Date fStartTime = new Date();
    protected ProtectionLogger fLogger;
    protected File fSecretStorageFile;
    protected Properties fSecretStorage = new Properties();
    protected LicenseServerRules fLicenseServerRules;
    protected LicensingServerAuthenticator fLicensingServerAuthenticator;
    protected LicenseSessionManager fLicenseSessionManager;
    protected ServerSessionManager fServerSessionManager;
    protected LicenseStorageModule fLicenseStorageModule;
    protected LauncherStorageModule fLauncherStorageModule;
    /**
     * Modules by id: only the statistics module is put here, while fModuleList holds all three
     * modules in init and release order.
     */
    protected Map fModules = new HashMap();
    protected List fModuleList = new ArrayList();
    /**
     * Starts enabled; while false, checkService fails every service call with fDisabledReason as
     * the message.
     */
    protected boolean fEnabled = true;
    protected String fDisabledReason;
    protected List fMBeanNames = new ArrayList();
    protected Registry fRegistry;
    protected JMXConnectorServer fConnectorServer;
    protected NetworkDiscovery fNetworkDiscovery;

    /**
     * Starts the server from the settings file named by the first argument, default conf/lserver.properties,
     * and runs until it is shut down.
     */
    public static void main(String[] args) throws Exception
    {
        // Without an argument the settings path is taken relative to the working directory.
        final LicensingServer server = new LicensingServer(new File(args.length > 0 ? args[0] : "conf/lserver.properties"));
        // The hook runs stop when the JVM exits, which is the only way main ends, since it joins
        // its own thread.
        Runtime.getRuntime().addShutdownHook(new Thread() {
            public void run() {
                server.stop();
            }
        });
        server.start();
        server.getLogger().info("Licensing server started, JMX service URL " + server.getServiceURL());
        // A thread joining itself waits forever; the process ends only through JVM exit, and the
        // hook then stops the server.
        Thread.currentThread().join();
    }

    public LicensingServer(File aSettingsFile) throws IOException, ClassNotFoundException
    {
        // Set before anything else is built, so code reaching getLicensingServer during
        // construction already sees this instance.
        fLicensingServer = this;
        // Defaults; Properties.load puts file entries over existing keys, so the settings file
        // overrides any of them.
        fSettings.setProperty("data.dir", "data");
        fSettings.setProperty("inbox.dir", "inbox");
        fSettings.setProperty("inbox.interval", "10000");
        fSettings.setProperty("jmx.port", "9999");
        fSettings.setProperty("session.timeout", "60000");
        fSettings.setProperty("password.validity", "0");
        fSettings.setProperty("discovery.group", "");
        fSettings.setProperty("discovery.port", String.valueOf(dev.net.NetworkDiscovery.SOCKET_PORT_NUMBER));
        fSettings.setProperty("restartable", "false");
        InputStream in = new FileInputStream(aSettingsFile);
        try {
            fSettings.load(in);
        } finally {
            in.close();
        }
        // Relative data.dir and inbox.dir are resolved against this folder, not the working
        // directory: settings conf/lserver.properties with data.dir "data" gives conf/data under
        // the working directory.
        File base = aSettingsFile.getAbsoluteFile().getParentFile();
        // resolve writes the resolved path back into fSettings, so modules later reading data.dir
        // and inbox.dir from the settings get the resolved folders.
        File dataDir = resolve(base, "data.dir");
        dataDir.mkdirs();
        resolve(base, "inbox.dir").mkdirs();

        fLogger = new ProtectionLogger(LicensingServer.class.getName());

        // secret.properties is optional; without it the store starts empty and the file is created
        // by the first saveSecretStorageProperty.
        fSecretStorageFile = new File(dataDir, "secret.properties");
        if (fSecretStorageFile.exists()) {
            in = new FileInputStream(fSecretStorageFile);
            try {
                fSecretStorage.load(in);
            } finally {
                in.close();
            }
        }

        // The rules read their acl files from dataDir, which mkdirs above has created if it was
        // missing.
        fLicenseServerRules = new LicenseServerRules(dataDir);
        // Setting values are trimmed before parsing, so stray spaces are tolerated; a non-number
        // still throws NumberFormatException and aborts construction.
        fLicensingServerAuthenticator = new LicensingServerAuthenticator(new File(dataDir, "users.properties"),
            Integer.parseInt(fSettings.getProperty("password.validity").trim()));

        fLicenseSessionManager = new LicenseSessionManager(this);
        fLicenseSessionManager.setTimeout(Long.parseLong(fSettings.getProperty("session.timeout").trim()));
        // Turned on here and off again in stop.
        fLicenseSessionManager.setCollectGarbage(true);
        fServerSessionManager = new ServerSessionManager(this);

        fLicenseStorageModule = new LicenseStorageModule();
        fLauncherStorageModule = new LauncherStorageModule();
        // The statistics file names are set before init, which runs for all modules in the loop
        // below.
        LicensingStatisticsModule statistics = new LicensingStatisticsModule();
        statistics.setFileName(new File(dataDir, "statistics.csv").getPath());
        statistics.setLicenseStatisticsFileName(new File(dataDir, "license-statistics.csv").getPath());
        statistics.setRequestStatisticsFileName(new File(dataDir, "request-statistics.csv").getPath());
        fModules.put(LicensingStatisticsModule.ID, statistics);
        fModuleList.add(fLicenseStorageModule);
        fModuleList.add(fLauncherStorageModule);
        fModuleList.add(statistics);
        // Each module gets the server and the settings, which by now carry the resolved data and
        // inbox paths.
        for (Iterator it = fModuleList.iterator(); it.hasNext();) {
            ((BasicLicensingServerModule) it.next()).init(this, fSettings);
        }
    }

    protected File resolve(File aBase, String aKey)
    {
        File file = new File(fSettings.getProperty(aKey).trim());
        // An absolute path is kept as is; a relative one is appended to aBase, e.g. base conf and
        // "inbox" give conf/inbox.
        if (!file.isAbsolute()) {
            file = new File(aBase, file.getPath());
        }
        fSettings.setProperty(aKey, file.getPath());
        return file;
    }

    public JMXServiceURL getServiceURL() throws IOException
    {
        // With the default port this points at the RMI registry on localhost port 9999 under the
        // name jmxrmi, where the connector server binds itself when started.
        return new JMXServiceURL("service:jmx:rmi:///jndi/rmi://localhost:" + fSettings.getProperty("jmx.port").trim() + "/jmxrmi");
    }

    /**
     * Registers the MBeans, opens the JMX connector on localhost and starts the discovery responder.
     */
    public synchronized void start() throws Exception
    {
        // The platform MBean server is shared by the whole JVM; registerMBean throws
        // InstanceAlreadyExistsException if start runs again without a stop in between.
        MBeanServer mbeanServer = ManagementFactory.getPlatformMBeanServer();
        Object[] mbeans = {new LicensingServerMgr(this), new LicenseSessionMgr(this), new UserMgr(this), new AccessListMgr(this),
            new LauncherStorageMgr(this), new ProductsDataMgr(this), new Statistics(this)};
        for (int i = 0; i < mbeans.length; i++) {
            // Names use the simple class name, e.g. LicensingServer:name=UserMgr.
            ObjectName name = new ObjectName("LicensingServer:name=" + mbeans[i].getClass().getSimpleName());
            mbeanServer.registerMBean(mbeans[i], name);
            // Kept so stop unregisters exactly the MBeans this server registered.
            fMBeanNames.add(name);
        }

        // Set only when unset, so a host name given on the command line is kept; RMI puts this
        // host name into the stubs it exports.
        if (System.getProperty("java.rmi.server.hostname") == null) {
            System.setProperty("java.rmi.server.hostname", "localhost");
        }
        // The registry and the connector both use this factory, so every RMI server socket binds
        // to the loopback address and only local clients can connect.
        RMIServerSocketFactory loopback = new RMIServerSocketFactory() {
            public ServerSocket createServerSocket(int aPort) throws IOException {
                // A backlog of 0 makes ServerSocket use its default backlog.
                return new ServerSocket(aPort, 0, InetAddress.getLoopbackAddress());
            }
        };
        // The registry port equals jmx.port, the port getServiceURL names; the null client socket
        // factory means RMI's default client sockets.
        fRegistry = LocateRegistry.createRegistry(Integer.parseInt(fSettings.getProperty("jmx.port").trim()), null, loopback);
        Map environment = new HashMap();
        // Every JMX connection is checked by the server's authenticator before it can reach the
        // MBeans.
        environment.put(JMXConnectorServer.AUTHENTICATOR, fLicensingServerAuthenticator);
        environment.put(RMIConnectorServer.RMI_SERVER_SOCKET_FACTORY_ATTRIBUTE, loopback);
        fConnectorServer = JMXConnectorServerFactory.newJMXConnectorServer(getServiceURL(), environment, mbeanServer);
        fConnectorServer.start();

        fNetworkDiscovery = new NetworkDiscovery(NetworkDiscovery.MODE_SERVER);
        // A blank group keeps the discovery's own default; only a non-blank value overrides it.
        if (fSettings.getProperty("discovery.group").trim().length() > 0) {
            fNetworkDiscovery.setSocketGroupName(fSettings.getProperty("discovery.group").trim());
        }
        fNetworkDiscovery.setSocketPortNumber(Integer.parseInt(fSettings.getProperty("discovery.port").trim()));
        fNetworkDiscovery.start();
    }

    /**
     * Releases the modules, stops the session collector, the JMX connector and the discovery responder.
     */
    public synchronized void stop()
    {
        // Two separate loops give preRelease its guarantee; merging them into one would let a
        // later module's preRelease meet an already released module.
        for (Iterator it = fModuleList.iterator(); it.hasNext();) {
            ((BasicLicensingServerModule) it.next()).preRelease();
        }
        for (Iterator it = fModuleList.iterator(); it.hasNext();) {
            ((BasicLicensingServerModule) it.next()).release();
        }
        // Turns off the garbage collection the constructor turned on for the license session
        // manager.
        fLicenseSessionManager.setCollectGarbage(false);
        try {
            // The null checks let stop run from the shutdown hook even when start never ran or
            // failed part way.
            if (fNetworkDiscovery != null) {
                fNetworkDiscovery.stop();
            }
            if (fConnectorServer != null) {
                fConnectorServer.stop();
                // The registry was exported by createRegistry; unexporting with force true frees
                // the port even while calls are in progress.
                UnicastRemoteObject.unexportObject(fRegistry, true);
            }
            for (Iterator it = fMBeanNames.iterator(); it.hasNext();) {
                ManagementFactory.getPlatformMBeanServer().unregisterMBean((ObjectName) it.next());
            }
        } catch (Exception e) {
            // The first failing step ends the remaining teardown in this block and is only logged,
            // so stop itself never throws.
            fLogger.error(e);
        }
    }

    public static LicensingServer getLicensingServer() { return fLicensingServer; }

    public Date getStartTime() { return fStartTime; }

    public ProtectionLogger getLogger() { return fLogger; }

    /**
     * Returns a new logger for the category on each call, separate from the shared fLogger.
     */
    public ProtectionLogger getLogger(String aCategory)
    {
        return new ProtectionLogger(aCategory);
    }

    public LicenseServerRules getLicenseServerRules() { return fLicenseServerRules; }

    public LicensingServerAuthenticator getLicensingServerAuthenticator() { return fLicensingServerAuthenticator; }

    public LicenseSessionManager getLicenseSessionManager() { return fLicenseSessionManager; }

    public LicenseStorageModule getLicenseStorageModule() { return fLicenseStorageModule; }

    public LauncherStorageModule getLauncherStorageModule() { return fLauncherStorageModule; }

    public BasicLicensingServerModule getModule(String anID)
    {
        return (BasicLicensingServerModule) fModules.get(anID);
    }

    public LicensingStatisticsModule getLicensingStatisticsModule()
    {
        return LicensingStatisticsModule.getLicensingStatisticsModule(this);
    }

    public synchronized String loadSecretStorageProperty(String aName, String aDefaultValue)
    {
        return fSecretStorage.getProperty(aName, aDefaultValue);
    }

    public synchronized void saveSecretStorageProperty(String aName, String aValue)
    {
        // The whole store is rewritten after each set; if writing fails the error is logged and
        // the value stays in memory only.
        fSecretStorage.setProperty(aName, aValue);
        try {
            OutputStream out = new FileOutputStream(fSecretStorageFile);
            try {
                fSecretStorage.store(out, null);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            fLogger.error(e);
        }
    }

    /**
     * No key and no license file for the server itself exist: it runs as a developer edition.
     */
    public boolean isLicensed() { return false; }

    public boolean isDeveloperEdition() { return !isLicensed(); }

    public String getLicenseInfo()
    {
        return MessageFormat.format("Licensing server {0}{1}: developer edition, not licensed", Version.VERSION, Version.SUB_VERSION);
    }

    public boolean canRestart()
    {
        // parseBoolean is true only for "true" in any letter case; every other value, the default
        // "false" included, means false.
        return Boolean.parseBoolean(fSettings.getProperty("restartable").trim());
    }

    public boolean isEnabled() { return fEnabled; }

    public void setEnabled(boolean anEnabled) { fEnabled = anEnabled; }

    public void setDisabledReason(String aReason) { fDisabledReason = aReason; }

    // LICENSING SERVICE
    // ---------------------------------------------------------------

    /**
     * @return the service session, kept alive with the license sessions of its tickets
     */
    protected ServerSessionManager$ServerSession getServerSession(String aServiceID)
    {
        // Touching the service session also marks each license session it holds a ticket for as
        // alive, so a client using its service keeps its locks from timing out.
        ServerSessionManager$ServerSession session = (ServerSessionManager$ServerSession) fServerSessionManager.getSession(aServiceID);
        if (session != null) {
            session.setAlive(true);
            for (Iterator it = session.getTickets().iterator(); it.hasNext();) {
                SessionManager$Session lock = fLicenseSessionManager.getSession((String) it.next());
                // Tickets whose license session is already gone are skipped here, not removed from
                // the service session.
                if (lock != null) {
                    lock.setAlive(true);
                }
            }
        }
        return session;
    }

    /**
     * @return a failed result if the server is disabled or the service is unknown, else null
     */
    protected LicensingServiceResultImpl checkService(boolean aKnownService)
    {
        // Disabled takes precedence over an unknown service.
        if (!fEnabled) {
            return new LicensingServiceResultImpl(LicensingServiceResult.RESULT_FAILED, fDisabledReason);
        }
        return aKnownService ? null : new LicensingServiceResultImpl(LicensingServiceResult.RESULT_FAILED, "Unknown service");
    }

    protected boolean isAccessAllowed(int aRuleType, Object aParameter, Map anAttributes)
    {
        RuleContext context = LicensingRuleEngineCreator.createRuleContext(aParameter, anAttributes);
        // Both the global list and the operation's own list must allow the call; && skips the
        // operation's list when the global one denies.
        return fLicenseServerRules.getAccessListRule(AccessListMgrMBean.ACL_GLOBAL).execute(context).isTrue()
            && fLicenseServerRules.getAccessListRule(aRuleType).execute(context).isTrue();
    }

    /**
     * Creates a service session; its id is the result's ticket.
     */
    public synchronized LicensingServiceResult createService(Map anAttributes)
    {
        // createService needs no existing session, hence a known service is passed.
        LicensingServiceResultImpl result = checkService(true);
        if (result == null && !isAccessAllowed(AccessListMgrMBean.ACL_CREATE_SERVICE, null, anAttributes)) {
            result = new LicensingServiceResultImpl(LicensingServiceResult.RESULT_FAILED, "Access denied");
        }
        if (result == null) {
            result = new LicensingServiceResultImpl(LicensingServiceResult.RESULT_SUCCEEDED, null,
                fServerSessionManager.createSession(anAttributes).getSessionID());
        }
        // Even a failed result carries license data, here empty.
        result.setLicenseData(new LicenseDataImpl());
        return result;
    }

    /**
     * @return the stored license of the request's license number, which must exist and be valid
     */
    public synchronized LicensingServiceResult getLicense(String aServiceID, LicenseData$Request aRequest, Map anAttributes)
    {
        // A null session makes checkService fail with "Unknown service", unless the server is
        // disabled.
        ServerSessionManager$ServerSession session = getServerSession(aServiceID);
        LicensingServiceResultImpl result = checkService(session != null);
        LicenseDataImpl data = aRequest;
        if (result == null) {
            // The license file is re-read on each request, so validity reflects the file as it is
            // now, not the state of the last hourly check.
            LicenseStorage$LicenseEntry entry = fLicenseStorageModule.getLicenseEntry(aRequest.getLicenseNumber());
            License license = entry != null ? fLicenseStorageModule.getLicense(entry) : null;
            if (license == null || !license.isValid()) {
                result = new LicensingServiceResultImpl(LicensingServiceResult.RESULT_FAILED, "No valid license " + aRequest.getLicenseNumber());
            } else {
                // The response data comes from the stored license, with the caller's user, host
                // and IP address copied from the request; it is also kept on the service session,
                // where releaseService later finds it for its rule context.
                data = new LicenseDataImpl(license);
                data.setUserName(aRequest.getUserName());
                data.setHostName(aRequest.getHostName());
                data.setIpAddress(aRequest.getIpAddress());
                session.setLicenseData(data);
                result = new LicensingServiceResultImpl(LicensingServiceResult.RESULT_SUCCEEDED);
            }
        }
        result.setLicenseData(data);
        // The post-process rule runs on every outcome and before countRequest, so counting sees
        // the result as left after the rule.
        fLicenseServerRules.getPostProcessRule(2).execute(LicensingRuleEngineCreator.createRuleContext(result, anAttributes));
        countRequest(result);
        return result;
    }

    /**
     * Obtains a floating (model 4) or named user (model 5) license lock; the ticket is the license session's id.
     */
    public synchronized LicensingServiceResult obtainLicenseLock(String aServiceID, LicenseData$Request aRequest, Map anAttributes)
    {
        ServerSessionManager$ServerSession session = getServerSession(aServiceID);
        LicensingServiceResultImpl result = checkService(session != null);
        // Model 5 is checked against the named-user access list, every other model against the
        // floating one.
        int ruleType = aRequest.getUserLicensingModel() == 5 ? AccessListMgrMBean.ACL_LOCK_LICENSE_NAMED : AccessListMgrMBean.ACL_LOCK_LICENSE_FLOATING;
        if (result == null && !isAccessAllowed(ruleType, aRequest, anAttributes)) {
            result = new LicensingServiceResultImpl(LicensingServiceResult.RESULT_FAILED, "Access denied");
        }
        if (result == null) {
            // The license session manager decides; only a granted lock's ticket is recorded on the
            // service session, so releaseService can release it later.
            result = (LicensingServiceResultImpl) fLicenseSessionManager.obtainSession(session, aRequest, anAttributes);
            if (result.getResult() == LicensingServiceResult.RESULT_SUCCEEDED) {
                session.getTickets().add(result.getTicket());
            }
            // The request is recorded on the session whether or not the lock was granted.
            session.setLicenseData(aRequest);
        }
        result.setLicenseData(aRequest);
        fLicenseServerRules.getPostProcessRule(3).execute(LicensingRuleEngineCreator.createRuleContext(result, anAttributes));
        countRequest(result);
        return result;
    }

    /**
     * Counts a request's result in the statistics, and the active license sessions after a granted one.
     */
    protected void countRequest(LicensingServiceResult aResult)
    {
        LicensingStatisticsModule statistics = getLicensingStatisticsModule();
        // Result codes other than these three are not counted.
        switch (aResult.getResult()) {
            case LicensingServiceResult.RESULT_SUCCEEDED:
                statistics.incRequestsSucceededCount();
                // The peak is updated only after a success, using the count of active license
                // sessions at that moment.
                statistics.updateMaxLicenseSessionCount(fLicenseSessionManager.getActiveSessionCount());
                break;
            case LicensingServiceResult.RESULT_FAILED:
                statistics.incRequestsFailedCount();
                break;
            case LicensingServiceResult.RESULT_ERROR:
                statistics.incErrorsCount();
                break;
        }
    }

    public synchronized LicensingServiceResult releaseLicenseLock(String aServiceID, String aTicket, Map anAttributes)
    {
        ServerSessionManager$ServerSession session = getServerSession(aServiceID);
        LicensingServiceResultImpl result = checkService(session != null);
        // The lock is looked up even when the check failed, so the rule context still gets the
        // lock's license data if it exists.
        LicenseSessionManager$LicenseSession lock = (LicenseSessionManager$LicenseSession) fLicenseSessionManager.getSession(aTicket);
        // The ticket must exist and belong to this service session; a ticket held by another
        // service is refused as unknown.
        if (result == null && (lock == null || !session.getTickets().contains(aTicket))) {
            result = new LicensingServiceResultImpl(LicensingServiceResult.RESULT_FAILED, "Unknown ticket " + aTicket);
        }
        if (result == null) {
            result = new LicensingServiceResultImpl(LicensingServiceResult.RESULT_SUCCEEDED, null, aTicket);
        }
        result.setLicenseData(lock != null ? lock.getLicenseData() : new LicenseDataImpl());
        // The pre-process rule runs before the release, and the lock is released only if the
        // result still reads succeeded afterwards.
        fLicenseServerRules.getPreProcessRule(5).execute(LicensingRuleEngineCreator.createRuleContext(result, anAttributes));
        if (result.getResult() == LicensingServiceResult.RESULT_SUCCEEDED) {
            releaseLock(session, aTicket);
        }
        return result;
    }

    /**
     * Releases every license lock of the service and removes it.
     */
    public synchronized LicensingServiceResult releaseService(String aServiceID, Map anAttributes)
    {
        ServerSessionManager$ServerSession session = getServerSession(aServiceID);
        LicensingServiceResultImpl result = checkService(session != null);
        if (result == null) {
            result = new LicensingServiceResultImpl(LicensingServiceResult.RESULT_ALL_LICENSES_RELEASED);
        }
        // Falls back to empty data when the session is unknown or has never recorded license data.
        result.setLicenseData(session != null && session.getLicenseData() != null ? session.getLicenseData() : new LicenseDataImpl());
        fLicenseServerRules.getPreProcessRule(1).execute(LicensingRuleEngineCreator.createRuleContext(result, anAttributes));
        if (result.getResult() == LicensingServiceResult.RESULT_ALL_LICENSES_RELEASED) {
            // Iterates a copy because releaseLock removes each ticket from the session's own list.
            for (Iterator it = new ArrayList(session.getTickets()).iterator(); it.hasNext();) {
                releaseLock(session, (String) it.next());
            }
            // The service session is removed only after all its locks have been released.
            fServerSessionManager.removeSession(aServiceID);
        }
        return result;
    }

    /**
     * Counts a use of the license lock down; a session no longer used is removed unless it persists.
     */
    protected void releaseLock(ServerSessionManager$ServerSession aSession, String aTicket)
    {
        // The ticket leaves the service session even when the license session itself stays.
        aSession.getTickets().remove(aTicket);
        LicenseSessionManager$LicenseSession lock = (LicenseSessionManager$LicenseSession) fLicenseSessionManager.getSession(aTicket);
        // A use count of 2 drops to 1 and the lock stays; when it reaches 0 the lock is removed,
        // unless it is persistent and not revoked.
        if (lock != null && lock.decUseCount() <= 0 && (!lock.isPersistent() || lock.isLicenseRevoke())) {
            fLicenseSessionManager.removeSession(aTicket);
        }
    }
}
