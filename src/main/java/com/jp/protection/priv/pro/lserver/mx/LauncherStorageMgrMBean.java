/*
 * Declares the management operations on stored launcher configurations. Launchers are addressed by
 * a text key, and the key can be resolved from a license entry's white-list or black-list side.
 * Adding and removing may throw IOException from the storage layer.
 */
package com.jp.protection.priv.pro.lserver.mx;

import com.jp.protection.pub.launch.ProtectionLauncherConfig;
import com.jp.protection.pub.pro.ls.LicenseStorage$LicenseEntry;

import java.io.IOException;
import java.util.Map;

public abstract interface LauncherStorageMgrMBean
{
    public abstract void addLauncher(ProtectionLauncherConfig aLauncher)
      throws IOException;

    public abstract ProtectionLauncherConfig getLauncher(LicenseStorage$LicenseEntry aLE, boolean aWhiteList);

    public abstract String getLauncherKey(LicenseStorage$LicenseEntry aLE, boolean aWhiteList);

    public abstract boolean canRemoveLauncher(String aLauncherKey);

    public abstract void removeLauncher(String aLauncherKey)
      throws IOException;

    public abstract Map<String, String> getLauncherKeyMap();

    public abstract String[] getLauncherNames();
}
