/*
 * Snapshot of one license file in a storage: where the file is, by folder and file name, plus
 * values copied from a License when the entry is built. A license that carries a main license
 * number is supplemental. The supplemental limits are separate fields that the constructor leaves
 * at zero and that are set only through their setters. Validity is worked out once at construction
 * and can be refreshed with setValid.
 */
package com.jp.protection.pub.pro.ls;

import com.jp.protection.pub.License;

import dev.util.StringUtils;

import java.io.Serializable;
import java.util.Date;

/**
 * One license file of a license storage, with the values read from it.
 */
public class LicenseStorage$LicenseEntry implements Serializable
{
    public static final long serialVersionUID = 1L;

    protected String fFolder;
    protected String fFileName;
    protected String fLicenseNumber;
    protected String fMainLicenseNumber;
    protected String fProduct;
    protected String fProductEdition;
    protected int fMajorVersion;
    protected int fMinorVersion;
    protected Date fLicenseIssueDate;
    /**
     * Taken from the License's expiry check at construction, so it does not change as time passes
     * unless setValid is called.
     */
    protected boolean fValid;
    protected int fNumberCopies;
    protected int fUsageLimit;
    protected int fCPULimit;
    protected long fMemoryLimit;
    /**
     * The constructor leaves all four supplemental limits at zero.
     */
    protected int fSupplementalNumberCopies;
    protected int fSupplementalUsageLimit;
    protected int fSupplementalCPULimit;
    protected long fSupplementalMemoryLimit;

    public LicenseStorage$LicenseEntry(String aFolder, String aFileName, License aLicense)
    {
        fFolder = aFolder;
        fFileName = aFileName;
        fLicenseNumber = aLicense.getLicenseNumber();
        fMainLicenseNumber = aLicense.getMainLicenseNumber();
        fProduct = aLicense.getProduct();
        fProductEdition = aLicense.getProductEdition();
        fMajorVersion = aLicense.getMajorVersion();
        fMinorVersion = aLicense.getMinorVersion();
        // Keeps the License's own Date object rather than a copy.
        fLicenseIssueDate = aLicense.getLicenseIssueDate();
        fValid = aLicense.isValid();
        fNumberCopies = aLicense.getNumberCopies();
        fUsageLimit = aLicense.getUsageLimit();
        fCPULimit = aLicense.getCPULimit();
        fMemoryLimit = aLicense.getMemoryLimit();
    }

    /**
     * @return folder path below the storage root, "" for the root
     */
    public String getFolder() { return fFolder; }

    public String getFileName() { return fFileName; }

    public String getLicenseNumber() { return fLicenseNumber; }

    public String getMainLicenseNumber() { return fMainLicenseNumber; }

    public boolean isSupplemental()
    {
        // An entry is supplemental when it has a main license number; StringUtils.hasValue decides
        // what counts as a value.
        return StringUtils.hasValue(fMainLicenseNumber);
    }

    public boolean isSupplementalFor(LicenseStorage$LicenseEntry aMainEntry)
    {
        // True only when this entry is supplemental and its main number equals the other entry's
        // license number; for example, main number "A-1" matches an entry whose number is "A-1". A
        // null entry gives false.
        return aMainEntry != null && isSupplemental() && fMainLicenseNumber.equals(aMainEntry.getLicenseNumber());
    }

    public boolean isValid() { return fValid; }

    public void setValid(boolean aValid) { fValid = aValid; }

    public Date getLicenseIssueDate() { return fLicenseIssueDate; }

    public String getProduct() { return fProduct; }

    public String getProductEdition() { return fProductEdition; }

    public int getMajorVersion() { return fMajorVersion; }

    public int getMinorVersion() { return fMinorVersion; }

    public int getNumberCopies() { return fNumberCopies; }

    public int getUsageLimit() { return fUsageLimit; }

    public int getCPULimit() { return fCPULimit; }

    public long getMemoryLimit() { return fMemoryLimit; }

    public int getSupplementalNumberCopies() { return fSupplementalNumberCopies; }

    public void setSupplementalNumberCopies(int aValue) { fSupplementalNumberCopies = aValue; }

    public int getSupplementalUsageLimit() { return fSupplementalUsageLimit; }

    public void setSupplementalUsageLimit(int aValue) { fSupplementalUsageLimit = aValue; }

    public int getSupplementalCPULimit() { return fSupplementalCPULimit; }

    public void setSupplementalCPULimit(int aValue) { fSupplementalCPULimit = aValue; }

    public long getSupplementalMemoryLimit() { return fSupplementalMemoryLimit; }

    public void setSupplementalMemoryLimit(long aValue) { fSupplementalMemoryLimit = aValue; }
}
