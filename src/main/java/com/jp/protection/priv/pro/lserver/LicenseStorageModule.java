/*
 * Opens the license storage in the licenses folder of data.dir, keeps four running totals (copies,
 * usage, CPU and memory limits) through SupplementalValueSupport helpers, and runs timer tasks.
 * The module listens to its own storage, so each added, updated or removed entry triggers a
 * recalculation of all four totals. scheduledCheckValid re-reads each entry's license file and
 * updates or removes the entry, and scheduleCheckInbox queues a single inbox task, doing nothing
 * once release has cleared the server. Lookups by license number pick one entry among those with
 * that number after sorting them.
 */
package com.jp.protection.priv.pro.lserver;

import com.jp.protection.pub.License;
import com.jp.protection.pub.pro.ls.LicenseStorage;
import com.jp.protection.pub.pro.ls.LicenseStorage$LicenseEntry;
import com.jp.protection.pub.pro.ls.LicenseStorageListener;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;

/**
 * Owns the license storage: imports license files from the inbox, re-checks their validity
 * and adds the values of supplemental licenses to their main license.
 */
public class LicenseStorageModule extends BasicLicensingServerModule implements LicenseStorageListener
{
    /**
     * One hour: 60 * 60 * 1000 = 3600000 ms, used as both the first delay and the period of the
     * validity task.
     */
    public static final long CHECK_VALID_INTERVAL = 60 * 60 * 1000L;

    String fInboxPath;
    long fInboxInterval;
    /**
     * By default only the .lic extension is in the set.
     */
    Set fLicenseFileExtensionSet = new HashSet(Collections.singleton(".lic"));
    protected LicenseStorage fLicenseStorage;
    protected Timer fTimer;
    protected LicenseStorageModule$SupplementalValueSupport fNumberOfCopies;
    protected LicenseStorageModule$SupplementalValueSupport fUsageLimit;
    protected LicenseStorageModule$SupplementalValueSupport fCPULimit;
    protected LicenseStorageModule$SupplementalValueSupport fMemoryLimit;

    /**
     * Parameters: data.dir (the storage is its licenses folder), inbox.dir and inbox.interval (ms).
     */
    public boolean init(LicensingServer aLicensingServer, Map aParameters)
    {
        boolean result = super.init(aLicensingServer, aParameters);
        fInboxPath = (String) aParameters.get("inbox.dir");
        // inbox.interval must be a numeric string; Long.parseLong throws NumberFormatException on
        // a missing or malformed value, which aborts init.
        fInboxInterval = Long.parseLong((String) aParameters.get("inbox.interval"));
        fLicenseStorage = new LicenseStorage(new File((String) aParameters.get("data.dir"), "licenses"));
        fLicenseStorage.load(new LicenseStorageModule$12(this));
        fNumberOfCopies = new LicenseStorageModule$SupplementalValueSupport(this, new LicenseStorageModule$4(this), new LicenseStorageModule$5(this));
        fUsageLimit = new LicenseStorageModule$SupplementalValueSupport(this, new LicenseStorageModule$6(this), new LicenseStorageModule$7(this));
        fCPULimit = new LicenseStorageModule$SupplementalValueSupport(this, new LicenseStorageModule$8(this), new LicenseStorageModule$9(this));
        fMemoryLimit = new LicenseStorageModule$SupplementalValueSupport(this, new LicenseStorageModule$10(this), new LicenseStorageModule$11(this));
        // Totals are computed once before the listener is added; from then on the listener
        // callbacks recompute them on every change.
        calculateSupplementalValues();
        fLicenseStorage.addLicenseStorageListener(this);
        // A daemon timer, so its thread does not keep the JVM alive; a Timer runs all its tasks on
        // one thread, so the validity and inbox tasks never overlap.
        fTimer = new Timer(true);
        fTimer.schedule(new LicenseStorageModule$2(this), CHECK_VALID_INTERVAL, CHECK_VALID_INTERVAL);
        scheduleCheckInbox();
        return result;
    }

    public void release()
    {
        // Cancelling drops pending tasks; super.release then clears the server, which makes
        // scheduleCheckInbox do nothing afterwards.
        fTimer.cancel();
        super.release();
    }

    public LicenseStorage getLicenseStorage()
    {
        return fLicenseStorage;
    }

    synchronized void scheduleCheckInbox()
    {
        // Null after release; skipping here keeps a task off the cancelled timer, where
        // Timer.schedule would throw IllegalStateException.
        if (fLicensingServer != null) {
            fTimer.schedule(new LicenseStorageModule$1(this), fInboxInterval);
        }
    }

    boolean canImportLicenseFile(File aFile)
    {
        try {
            // A full successful load is the only test; any exception, not only an I/O one, counts
            // as not importable.
            License.load(aFile);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Imports the license files of a folder and its subfolders into the same folders of the storage.
     *
     * @param aMove remove each imported file from the inbox
     * @return false if the inbox is missing or a file could not be imported
     */
    public boolean importLicensesFromInbox(File aDir, boolean aMove)
    {
        File[] files = aDir.listFiles(new LicenseStorageModule$12(this));
        // listFiles returns null when aDir is missing or not a folder, which makes the result
        // false and skips the loop.
        boolean result = files != null;
        for (int i = 0; files != null && i < files.length; i++) {
            if (files[i].isDirectory()) {
                // The recursive call comes before && result, so every subfolder is still visited
                // after an earlier failure.
                result = importLicensesFromInbox(files[i], aMove) && result;
            } else {
                try {
                    // Path of this folder relative to the inbox root: inbox/a/b gives a/b and the
                    // root itself gives an empty string, so each file lands in the same subfolder
                    // of the storage.
                    String folder = new File(fInboxPath).getAbsoluteFile().toPath().relativize(aDir.getAbsoluteFile().toPath()).toString();
                    fLicenseStorage.addLicense(files[i], folder);
                    if (aMove) {
                        // Deletion happens only after addLicense returned; a file whose import
                        // threw stays in the inbox.
                        files[i].delete();
                    }
                } catch (IOException e) {
                    error(e);
                    result = false;
                }
            }
        }
        return result;
    }

    /**
     * Re-checks the validity of every entry; an entry whose file is gone is removed.
     */
    void scheduledCheckValid()
    {
        for (Iterator it = fLicenseStorage.getLicenseEntries("", true).iterator(); it.hasNext();) {
            LicenseStorage$LicenseEntry entry = (LicenseStorage$LicenseEntry) it.next();
            License license = getLicense(entry);
            // getLicense returns null on any I/O error, so an unreadable file is treated like a
            // missing one and its entry is removed.
            if (license == null) {
                fLicenseStorage.removeLicenseEntry(entry);
            } else if (license.isValid() != entry.isValid()) {
                entry.setValid(license.isValid());
                fLicenseStorage.fireLicenseEntryUpdated(entry);
            }
        }
    }

    /**
     * @return the license of the entry's file, null if it cannot be read
     */
    public License getLicense(LicenseStorage$LicenseEntry anEntry)
    {
        try {
            // Only IOException is mapped to null; other exceptions from License.load reach the
            // caller, unlike in canImportLicenseFile.
            return License.load(fLicenseStorage.getLicenseFile(anEntry));
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * @return the newest entry of the license number, or null
     */
    public LicenseStorage$LicenseEntry getLicenseEntry(String aLicenseNumber)
    {
        List entries = new ArrayList();
        for (Iterator it = fLicenseStorage.getLicenseEntries("", true).iterator(); it.hasNext();) {
            LicenseStorage$LicenseEntry entry = (LicenseStorage$LicenseEntry) it.next();
            if (entry.getLicenseNumber().equals(aLicenseNumber)) {
                entries.add(entry);
            }
        }
        // Sorted with this module's comparator; index 0 of the sorted list is the entry returned,
        // and an empty list gives null.
        Collections.sort(entries, new LicenseStorageModule$3(this));
        return entries.isEmpty() ? null : (LicenseStorage$LicenseEntry) entries.get(0);
    }

    public int getTotalNumberOfCopies(String aLicenseNumber)
    {
        // The total is a long; the int cast keeps only the low 32 bits when it is outside int
        // range.
        return (int) fNumberOfCopies.getTotalValue(aLicenseNumber);
    }

    public int getTotalUsageLimit(String aLicenseNumber)
    {
        return (int) fUsageLimit.getTotalValue(aLicenseNumber);
    }

    public long getTotalMemoryLimit(String aLicenseNumber)
    {
        return fMemoryLimit.getTotalValue(aLicenseNumber);
    }

    public int getTotalCPULimit(String aLicenseNumber)
    {
        return (int) fCPULimit.getTotalValue(aLicenseNumber);
    }

    protected void calculateSupplementalValues()
    {
        // All four totals are recomputed together, whichever license changed.
        fNumberOfCopies.calculateSupplementalValue();
        fUsageLimit.calculateSupplementalValue();
        fCPULimit.calculateSupplementalValue();
        fMemoryLimit.calculateSupplementalValue();
    }

    public void licenseEntryAdded(LicenseStorage aLicenseStorage, LicenseStorage$LicenseEntry aChangedEntry)
    {
        // Adding, updating and removing an entry all lead to the same full recalculation.
        calculateSupplementalValues();
    }

    public void licenseEntryUpdated(LicenseStorage aLicenseStorage, LicenseStorage$LicenseEntry aChangedEntry)
    {
        calculateSupplementalValues();
    }

    public void licenseEntryRemoved(LicenseStorage aLicenseStorage, LicenseStorage$LicenseEntry aChangedEntry)
    {
        calculateSupplementalValues();
    }
}
