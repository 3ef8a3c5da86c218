/*
 * Manages the launcher configurations kept by the server's launcher storage module, and names each
 * one by a text key built from its ProductInfo. Adding and removing go through
 * UserMgr.checkManagerPermissions first, while the read methods do not. canRemoveLauncher compares
 * that key with the launchers tied to the root license entries, so callers can check it before
 * calling removeLauncher, which does not check it itself.
 */
package com.jp.protection.priv.pro.lserver.mx;

import com.jp.protection.priv.pro.lserver.LicensingServer;
import com.jp.protection.pub.ProductInfo;
import com.jp.protection.pub.launch.ProtectionLauncherConfig;
import com.jp.protection.pub.pro.ls.LicenseStorage$LicenseEntry;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class LauncherStorageMgr implements LauncherStorageMgrMBean
{
    protected LicensingServer fLicensingServer;

    public LauncherStorageMgr(LicensingServer aLicensingServer)
    {
        this.fLicensingServer = aLicensingServer;
    }

    public void addLauncher(ProtectionLauncherConfig aLauncher)
      throws IOException
    {
        UserMgr.checkManagerPermissions();
        this.fLicensingServer.getLauncherStorageModule().addLauncher(aLauncher);
    }

    public ProtectionLauncherConfig getLauncher(LicenseStorage$LicenseEntry aLE, boolean aWhiteList)
    {
        return this.fLicensingServer.getLauncherStorageModule().getLauncherConfig(aLE, aWhiteList);
    }

    /**
     * Returns null when the entry has no launcher on the chosen side (white list when aWhiteList
     * is true).
     */
    public String getLauncherKey(LicenseStorage$LicenseEntry aLE, boolean aWhiteList)
    {
        ProtectionLauncherConfig plc = getLauncher(aLE, aWhiteList);
        return ((plc != null) ? getLauncherKey(plc) : null);
    }

    /**
     * Joins ID, edition, major and minor version with dashes. For example ID 7, edition 1 and
     * version 2.0 give "7-1-2-0".
     */
    protected String getLauncherKey(ProtectionLauncherConfig aLauncher) {
        ProductInfo pi = aLauncher.getProductInfo();
        return pi.getID() + "-" + pi.getEdition() + "-" + pi.getMajorVersion() + "-" + 
        pi.getMinorVersion();
    }

    /**
     * The array is sized from the collection before the loop, so it holds one name per launcher in
     * iteration order, and duplicate names are kept.
     */
    public String[] getLauncherNames()
    {
        Collection launchers = this.fLicensingServer.getLauncherStorageModule().getLauncherConfigs();
        String[] rez = new String[launchers.size()];
        int cnt = 0;
        Iterator iter = launchers.iterator();
        while (iter.hasNext()) {
            ProductInfo pi = ((ProtectionLauncherConfig)iter.next()).getProductInfo();
            rez[(cnt++)] = pi.getName();
        }
        return rez;
    }

    /**
     * Walks the entries returned for the root path "\\" and answers false as soon as any entry's
     * white-list or black-list launcher has the given key. It returns true when there are no
     * entries or no match.
     */
    public boolean canRemoveLauncher(String aLauncherKey)
    {
        Collection rootEntries = this.fLicensingServer.getLicenseStorageModule().getLicenseStorage()
            .getLicenseEntries("\\", true);
        // Iterates over a copy of the entries, so the loop never walks the storage's own
        // collection.
        Iterator iter = new ArrayList(rootEntries).iterator();

        while (iter.hasNext()) {
            LicenseStorage$LicenseEntry le = (LicenseStorage$LicenseEntry)iter.next();

            ProtectionLauncherConfig plc = getLauncher(le, true);
            if ((plc != null) && (getLauncherKey(plc).equals(aLauncherKey))) {
                return false;
            }
            plc = getLauncher(le, false);
            if ((plc != null) && (getLauncherKey(plc).equals(aLauncherKey))) {
                return false;
            }
        }

        return true;
    }

    /**
     * Removes only the first launcher whose key matches and returns at once, so iteration does not
     * go on after the removal. An unknown key is a silent no-op.
     */
    public void removeLauncher(String aLauncherKey)
      throws IOException
    {
        UserMgr.checkManagerPermissions();
        Collection launchers = this.fLicensingServer.getLauncherStorageModule().getLauncherConfigs();
        Iterator iter = launchers.iterator();
        while (iter.hasNext()) {
            ProtectionLauncherConfig plc = (ProtectionLauncherConfig)iter.next();
            if (getLauncherKey(plc).equals(aLauncherKey)) {
                this.fLicensingServer.getLauncherStorageModule().removeLauncher(plc);
                return;
            }
        }
    }

    /**
     * Maps each launcher key to its product name. If two launchers build the same key, the later
     * one in iteration order overwrites the earlier one.
     */
    public Map<String, String> getLauncherKeyMap()
    {
        Map map = new HashMap();
        Collection launchers = this.fLicensingServer.getLauncherStorageModule().getLauncherConfigs();
        Iterator iter = launchers.iterator();
        while (iter.hasNext()) {
            ProtectionLauncherConfig plc = (ProtectionLauncherConfig)iter.next();
            map.put(getLauncherKey(plc), plc.getProductInfo().getName());
        }
        return map;
    }
}
