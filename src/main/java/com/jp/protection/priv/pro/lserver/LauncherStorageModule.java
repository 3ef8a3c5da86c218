/*
 * Keeps protection launcher configurations in memory and mirrors each one to a properties file in
 * the launchers folder of data.dir. init reads every file found there, addLauncher writes the file
 * before swapping the list entry, and removeLauncher deletes the file before dropping the entry.
 * Lookup for a license entry goes through find, which matches product id, edition and both
 * versions, or, without white-list matching, takes the first configuration with the same product
 * id. The public list operations are synchronized on the module.
 */
package com.jp.protection.priv.pro.lserver;

import com.jp.protection.pub.ProductInfo;
import com.jp.protection.pub.launch.ProtectionLauncherConfig;
import com.jp.protection.pub.pro.ls.LicenseStorage$LicenseEntry;

import dev.util.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Keeps the protection launcher configurations, one properties file each in the launchers folder.
 */
public class LauncherStorageModule extends BasicLicensingServerModule
{
    protected File fFolder;
    /**
     * Configurations in load and add order; without white-list matching, getLauncherConfig returns
     * the earliest one with a matching product id.
     */
    protected List fLauncherConfigs = new ArrayList();

    /**
     * Parameters: data.dir (the configurations are kept in its launchers folder).
     */
    public boolean init(LicensingServer aLicensingServer, Map aParameters)
    {
        boolean result = super.init(aLicensingServer, aParameters);
        fFolder = new File((String) aParameters.get("data.dir"), "launchers");
        fFolder.mkdirs();
        File[] files = fFolder.listFiles();
        // A file that fails to load or parse is reported through error and skipped, so one bad
        // file does not stop the others from loading.
        for (int i = 0; i < files.length; i++) {
            try {
                fLauncherConfigs.add(load(files[i]));
            } catch (Exception e) {
                error(e);
            }
        }
        return result;
    }

    protected static ProtectionLauncherConfig load(File aFile) throws IOException
    {
        Properties p = new Properties();
        InputStream in = new FileInputStream(aFile);
        try {
            p.load(in);
        } finally {
            in.close();
        }
        // majorVersion and minorVersion must be present integers; a missing or malformed one makes
        // Integer.parseInt throw, which init reports for that file.
        ProductInfo info = new ProductInfo(p.getProperty("id"), p.getProperty("name"), p.getProperty("shortName"),
            p.getProperty("edition"), Integer.parseInt(p.getProperty("majorVersion")), Integer.parseInt(p.getProperty("minorVersion")));
        for (Iterator it = p.stringPropertyNames().iterator(); it.hasNext();) {
            String key = (String) it.next();
            // Keys such as edition.pro restore the product edition map with the prefix stripped,
            // matching the keys addLauncher writes.
            if (key.startsWith("edition.")) {
                info.getProductEditionMap().put(key.substring("edition.".length()), p.getProperty(key));
            }
        }
        return new ProtectionLauncherConfig(info);
    }

    protected File getFile(ProtectionLauncherConfig aConfig)
    {
        ProductInfo info = aConfig.getProductInfo();
        // Characters other than letters, digits, dot, underscore and hyphen become '_': id "my
        // app", edition "pro", versions 1 and 2 give my_app-pro-1-2.properties, and a null edition
        // appears as "null" in the name.
        return new File(fFolder, (info.getID() + "-" + info.getEdition() + "-" + info.getMajorVersion() + "-"
            + info.getMinorVersion()).replaceAll("[^A-Za-z0-9._-]", "_") + ".properties");
    }

    public synchronized Collection getLauncherConfigs()
    {
        // Returns a copy, so a caller can iterate it while other threads add or remove
        // configurations.
        return new ArrayList(fLauncherConfigs);
    }

    /**
     * Stores the configuration; one of the same product, edition and versions is replaced.
     */
    public synchronized void addLauncher(ProtectionLauncherConfig aConfig) throws IOException
    {
        ProductInfo info = aConfig.getProductInfo();
        Properties p = new Properties();
        p.setProperty("id", info.getID());
        p.setProperty("name", info.getName());
        p.setProperty("shortName", info.getShortName());
        // Properties rejects null values, so a null edition is left out and reads back as null in
        // load.
        if (info.getEdition() != null) {
            p.setProperty("edition", info.getEdition());
        }
        p.setProperty("majorVersion", String.valueOf(info.getMajorVersion()));
        p.setProperty("minorVersion", String.valueOf(info.getMinorVersion()));
        for (Iterator it = info.getProductEditionMap().keySet().iterator(); it.hasNext();) {
            String edition = (String) it.next();
            p.setProperty("edition." + edition, (String) info.getProductEditionMap().get(edition));
        }
        OutputStream out = new FileOutputStream(getFile(aConfig));
        try {
            p.store(out, null);
        } finally {
            out.close();
        }
        // Drops the stored configuration with the same product, edition and versions, if any;
        // remove(null) leaves the list unchanged when none exists. Its file was already
        // overwritten, since getFile builds the same name from the same key.
        fLauncherConfigs.remove(find(info.getID(), info.getEdition(), info.getMajorVersion(), info.getMinorVersion()));
        fLauncherConfigs.add(aConfig);
    }

    public synchronized void removeLauncher(ProtectionLauncherConfig aConfig) throws IOException
    {
        File file = getFile(aConfig);
        // A missing file is accepted; a present file that cannot be deleted throws before the list
        // is changed.
        if (file.exists() && !file.delete()) {
            throw new IOException("Cannot delete " + file);
        }
        fLauncherConfigs.remove(aConfig);
    }

    protected ProtectionLauncherConfig find(String aProduct, String anEdition, int aMajorVersion, int aMinorVersion)
    {
        for (Iterator it = fLauncherConfigs.iterator(); it.hasNext();) {
            ProtectionLauncherConfig config = (ProtectionLauncherConfig) it.next();
            ProductInfo info = config.getProductInfo();
            if (StringUtils.equals(info.getID(), aProduct) && StringUtils.equals(info.getEdition(), anEdition)
                && info.getMajorVersion() == aMajorVersion && info.getMinorVersion() == aMinorVersion) {
                return config;
            }
        }
        return null;
    }

    /**
     * @param aWhiteList match product, edition and both versions; else the product alone
     * @return the matching configuration, or null
     */
    public synchronized ProtectionLauncherConfig getLauncherConfig(LicenseStorage$LicenseEntry anEntry, boolean aWhiteList)
    {
        if (aWhiteList) {
            return find(anEntry.getProduct(), anEntry.getProductEdition(), anEntry.getMajorVersion(), anEntry.getMinorVersion());
        }
        // The first configuration in list order with the same product id wins, whatever its
        // edition or versions.
        for (Iterator it = fLauncherConfigs.iterator(); it.hasNext();) {
            ProtectionLauncherConfig config = (ProtectionLauncherConfig) it.next();
            if (StringUtils.equals(config.getProductInfo().getID(), anEntry.getProduct())) {
                return config;
            }
        }
        return null;
    }
}
