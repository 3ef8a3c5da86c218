/*
 * Keeps an in-memory list of license entries that mirrors the license files below a root
 * directory, and tells registered listeners when entries are added, updated or removed. load walks
 * the tree recursively, giving each entry a '/'-joined folder relative to the root and skipping
 * files whose License.load throws IOException. addLicense copies a file in, then replaces the
 * entry with the same folder and file name or appends a new one. Folder arguments pass through
 * normalize, so "a", "/a/" and "\\a" select the same entries.
 */
package com.jp.protection.pub.pro.ls;

import com.jp.protection.pub.License;

import dev.util.StringUtils;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * A folder of license files. Each entry keeps the folder path below the root;
 * "", "/" and "\\" all name the root.
 */
public class LicenseStorage
{
    protected File fRoot;
    protected List fEntries = new ArrayList();
    /**
     * Copy-on-write: adding a listener installs a new Vector, so each fire method iterates the
     * snapshot it read once. Stays null until the first listener is added.
     */
    transient Vector fLicenseStorageListeners;

    public LicenseStorage(File aRoot)
    {
        fRoot = aRoot;
    }

    /**
     * Reads every license file below the root that the filter accepts.
     */
    public synchronized void load(FileFilter aFilter)
    {
        fEntries.clear();
        fRoot.mkdirs();
        load(fRoot, "", aFilter);
    }

    protected void load(File aDir, String aFolder, FileFilter aFilter)
    {
        // The filter also applies to directories, so a filter that rejects a directory hides every
        // file beneath it.
        File[] files = aDir.listFiles(aFilter);
        for (int i = 0; files != null && i < files.length; i++) {
            if (files[i].isDirectory()) {
                // A file at root/a/b/x gets folder "a/b": the first level passes "a", and the next
                // level appends "/b".
                load(files[i], aFolder.length() == 0 ? files[i].getName() : aFolder + "/" + files[i].getName(), aFilter);
            } else {
                try {
                    fEntries.add(new LicenseStorage$LicenseEntry(aFolder, files[i].getName(), License.load(files[i])));
                } catch (IOException e) {
                    // an unreadable file is not a license entry
                }
            }
        }
    }

    /**
     * Copies a license file into a folder of the storage; an entry of the same file is replaced.
     */
    public synchronized LicenseStorage$LicenseEntry addLicense(File aFile, String aFolder) throws IOException
    {
        String folder = normalize(aFolder);
        // The license is parsed before anything is copied, so a file that License.load rejects
        // throws here and leaves both the storage and the folder untouched.
        LicenseStorage$LicenseEntry entry = new LicenseStorage$LicenseEntry(folder, aFile.getName(), License.load(aFile));
        File target = getLicenseFile(entry);
        target.getParentFile().mkdirs();
        Files.copy(aFile.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);

        for (int i = 0; i < fEntries.size(); i++) {
            LicenseStorage$LicenseEntry old = (LicenseStorage$LicenseEntry) fEntries.get(i);
            // Matching is by folder and file name only, so two files holding the same license
            // number stay separate entries.
            if (old.getFolder().equals(folder) && old.getFileName().equals(entry.getFileName())) {
                fEntries.set(i, entry);
                fireLicenseEntryUpdated(entry);
                return entry;
            }
        }
        fEntries.add(entry);
        fireLicenseEntryAdded(entry);
        return entry;
    }

    public File getLicenseFile(LicenseStorage$LicenseEntry anEntry)
    {
        File dir = anEntry.getFolder().length() == 0 ? fRoot : new File(fRoot, anEntry.getFolder());
        return new File(dir, anEntry.getFileName());
    }

    protected static String normalize(String aFolder)
    {
        // Example: "\\a\\b\\" becomes "/a/b/" and then "a/b"; null, "/" and "\\" all become "",
        // the root.
        String folder = aFolder == null ? "" : aFolder.replace('\\', '/');
        while (folder.startsWith("/")) {
            folder = folder.substring(1);
        }
        while (folder.endsWith("/")) {
            folder = folder.substring(0, folder.length() - 1);
        }
        return folder;
    }

    public synchronized Collection getLicenseEntries(String aFolder, boolean aRecursive)
    {
        String folder = normalize(aFolder);
        List result = new ArrayList();
        for (Iterator it = fEntries.iterator(); it.hasNext();) {
            LicenseStorage$LicenseEntry entry = (LicenseStorage$LicenseEntry) it.next();
            // An entry matches its own folder exactly. With aRecursive it also matches subfolders,
            // testing folder + "/" so that "a" takes "a/b" but not "ab"; the root with aRecursive
            // takes every entry. The result is a new list that the caller may change.
            if (entry.getFolder().equals(folder)
                || aRecursive && (folder.length() == 0 || entry.getFolder().startsWith(folder + "/"))) {
                result.add(entry);
            }
        }
        return result;
    }

    public synchronized void removeLicenseEntry(LicenseStorage$LicenseEntry anEntry)
    {
        // Listeners hear only of entries the list actually held; the license file on disk is not
        // deleted here.
        if (fEntries.remove(anEntry)) {
            Vector listeners = fLicenseStorageListeners;
            for (int i = 0; listeners != null && i < listeners.size(); i++) {
                ((LicenseStorageListener) listeners.elementAt(i)).licenseEntryRemoved(this, anEntry);
            }
        }
    }

    public synchronized LicenseStorage$LicenseEntry getLicenseEntryForLicenseNumber(String aLicenseNumber)
    {
        for (Iterator it = fEntries.iterator(); it.hasNext();) {
            LicenseStorage$LicenseEntry entry = (LicenseStorage$LicenseEntry) it.next();
            if (StringUtils.equals(entry.getLicenseNumber(), aLicenseNumber)) {
                return entry;
            }
        }
        return null;
    }

    public synchronized void addLicenseStorageListener(LicenseStorageListener aListener)
    {
        // A listener already registered is not added twice, and the clone leaves unchanged any
        // snapshot a fire method is iterating.
        Vector listeners = fLicenseStorageListeners == null ? new Vector(2) : (Vector) fLicenseStorageListeners.clone();
        if (!listeners.contains(aListener)) {
            listeners.addElement(aListener);
            fLicenseStorageListeners = listeners;
        }
    }

    protected void fireLicenseEntryAdded(LicenseStorage$LicenseEntry anEntry)
    {
        Vector listeners = fLicenseStorageListeners;
        for (int i = 0; listeners != null && i < listeners.size(); i++) {
            ((LicenseStorageListener) listeners.elementAt(i)).licenseEntryAdded(this, anEntry);
        }
    }

    public void fireLicenseEntryUpdated(LicenseStorage$LicenseEntry anEntry)
    {
        Vector listeners = fLicenseStorageListeners;
        for (int i = 0; listeners != null && i < listeners.size(); i++) {
            ((LicenseStorageListener) listeners.elementAt(i)).licenseEntryUpdated(this, anEntry);
        }
    }
}
