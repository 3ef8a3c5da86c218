/*
 * Pairs a base-value provider with a supplemental-value provider to give per-license-number values
 * and totals over the entries the outer storage returns for "/" with true.
 * calculateSupplementalValue clears both caches, then writes into each non-supplemental entry the
 * summed base values of the other valid entries that are supplemental for it. getValue and
 * getTotalValue find the first entry with the matching number and cache the answer, so the
 * recalculation must run to drop stale results. All three methods synchronize on the instance,
 * which guards the caches.
 */
package com.jp.protection.priv.pro.lserver;

import com.jp.protection.pub.pro.ls.LicenseStorage$LicenseEntry;

import dev.util.StringUtils;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

class LicenseStorageModule$SupplementalValueSupport {
    private LicenseStorageModule$PropertyValueProvider valueProvider;
    private LicenseStorageModule$PropertyValueProvider supplementalValueProvider;
    /**
     * Caches base values by license number; getValue fills it lazily and
     * calculateSupplementalValue empties it.
     */
    private HashMap<String, Long> fValueMap;
    /**
     * Caches base-plus-supplement totals by license number; getTotalValue fills it and
     * calculateSupplementalValue empties it.
     */
    private HashMap<String, Long> fTotalValueMap;
    final LicenseStorageModule outer;

    public LicenseStorageModule$SupplementalValueSupport(LicenseStorageModule outer, LicenseStorageModule$PropertyValueProvider valueProvider, LicenseStorageModule$PropertyValueProvider supplementalValueProvider) {
        this.outer = outer;
        this.fValueMap = new HashMap();
        this.fTotalValueMap = new HashMap();
        this.valueProvider = valueProvider;
        this.supplementalValueProvider = supplementalValueProvider;
    }

    public synchronized long getValue(String licenseNo) {
        int n = LicensingServer.z;
        long result = 0L;
        // A cached number returns at once. A number that matches no entry yields 0 and is never
        // cached, so it is searched again on every call.
        if (this.fValueMap.containsKey(licenseNo)) {
            result = this.fValueMap.get(licenseNo);
            if (n == 0) {
                return result;
            }
        }
        // A linear scan in which, with n at 0, the first entry whose license number matches
        // decides the result.
        for (LicenseStorage$LicenseEntry entry : (Collection<LicenseStorage$LicenseEntry>) (Collection) this.outer.getLicenseStorage().getLicenseEntries("/", true)) {
            if (StringUtils.equals(entry.getLicenseNumber(), licenseNo)) {
                result = this.valueProvider.getValue(entry);
                this.fValueMap.put(licenseNo, result);
                if (n == 0) break;
            }
            if (n == 0) continue;
            break;
        }
        return result;
    }

    public synchronized long getTotalValue(String licenseNo) {
        int n = LicensingServer.z;
        long result = 0L;
        if (this.fTotalValueMap.containsKey(licenseNo)) {
            result = this.fTotalValueMap.get(licenseNo);
            if (n == 0) {
                return result;
            }
        }
        for (LicenseStorage$LicenseEntry entry : (Collection<LicenseStorage$LicenseEntry>) (Collection) this.outer.getLicenseStorage().getLicenseEntries("/", true)) {
            if (StringUtils.equals(entry.getLicenseNumber(), licenseNo)) {
                long value = this.valueProvider.getValue(entry);
                // A base of -1 or less is returned without the supplement, so -1 stays -1; a base
                // of 5 with a supplement of 3 gives 8.
                result = value > -1L ? value + this.supplementalValueProvider.getValue(entry) : value;
                this.fTotalValueMap.put(licenseNo, result);
                if (n == 0) break;
            }
            if (n == 0) continue;
            break;
        }
        return result;
    }

    public synchronized void calculateSupplementalValue() {
        int n = LicensingServer.z;
        this.fValueMap.clear();
        this.fTotalValueMap.clear();
        Iterator<LicenseStorage$LicenseEntry> licenseIterator = ((Collection<LicenseStorage$LicenseEntry>) (Collection) this.outer.getLicenseStorage().getLicenseEntries("/", true)).iterator();
        while (licenseIterator.hasNext()) {
            LicenseStorage$LicenseEntry entry = licenseIterator.next();
            // Resetting first keeps a rerun from adding onto an old sum; supplemental entries keep
            // 0 and, with n at 0, are skipped as targets.
            this.supplementalValueProvider.setValue(entry, 0L);
            if (entry.isSupplemental() && n == 0) continue;
            Iterator<LicenseStorage$LicenseEntry> supplementalLicenses = ((Collection<LicenseStorage$LicenseEntry>) (Collection) this.outer.getLicenseStorage().getLicenseEntries("/", true)).iterator();
            while (supplementalLicenses.hasNext()) {
                LicenseStorage$LicenseEntry supplementalEntry = supplementalLicenses.next();
                // The identity check leaves out the entry itself, and only valid supplements
                // count, so two valid supplements with base values 2 and 3 give the entry 5.
                if (entry != supplementalEntry && supplementalEntry.isSupplementalFor(entry) && supplementalEntry.isValid()) {
                    this.supplementalValueProvider.setValue(entry, this.supplementalValueProvider.getValue(entry) + this.valueProvider.getValue(supplementalEntry));
                }
                if (n != 0) break;
            }
            if (n == 0) continue;
            break;
        }
    }
}
