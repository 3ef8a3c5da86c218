/*
 * Mutable serializable bean holding the LicenseData fields, plus options, copy count, usage,
 * memory and CPU limits that only this class exposes. Copies come from the copy constructor, which
 * assigns all thirteen fields, or from clone. Both copies are shallow, which suffices because
 * every field is a String or a primitive. equals compares all thirteen fields, and hashCode uses
 * four of the strings that equals also compares.
 */
package com.jp.protection.pub.pro.lserver;

import dev.util.StringUtils;

public class LicenseDataImpl implements LicenseData
{
    public static final long serialVersionUID = 1L;

    protected String fLicenseNumber;
    protected String fProduct;
    protected int fUserLicensingModel;
    /**
     * These values have no getter in LicenseData, so code that holds only the interface cannot
     * read them.
     */
    protected int fLicenseOptions;
    protected int fNumberCopies;
    protected int fUsageLimit;
    protected long fMemoryLimit;
    protected int fCPULimit;
    protected int fLockPeriod;
    protected int fCheckoutPeriod;
    protected String fUserName;
    protected String fHostName;
    protected String fIpAddress;

    public LicenseDataImpl()
    {
    }

    /**
     * LicenseData$Request uses this to carry over an existing description; a null argument throws
     * NullPointerException at the first field read.
     */
    public LicenseDataImpl(LicenseDataImpl aLicenseData)
    {
        fLicenseNumber = aLicenseData.fLicenseNumber;
        fProduct = aLicenseData.fProduct;
        fUserLicensingModel = aLicenseData.fUserLicensingModel;
        fLicenseOptions = aLicenseData.fLicenseOptions;
        fNumberCopies = aLicenseData.fNumberCopies;
        fUsageLimit = aLicenseData.fUsageLimit;
        fMemoryLimit = aLicenseData.fMemoryLimit;
        fCPULimit = aLicenseData.fCPULimit;
        fLockPeriod = aLicenseData.fLockPeriod;
        fCheckoutPeriod = aLicenseData.fCheckoutPeriod;
        fUserName = aLicenseData.fUserName;
        fHostName = aLicenseData.fHostName;
        fIpAddress = aLicenseData.fIpAddress;
    }

    public String getLicenseNumber() { return fLicenseNumber; }
    public void setLicenseNumber(String aLicenseNumber) { fLicenseNumber = aLicenseNumber; }

    public String getProduct() { return fProduct; }
    public void setProduct(String aProduct) { fProduct = aProduct; }

    public int getUserLicensingModel() { return fUserLicensingModel; }
    public void setUserLicensingModel(int aUserLicensingModel) { fUserLicensingModel = aUserLicensingModel; }

    public int getLicenseOptions() { return fLicenseOptions; }
    public void setLicenseOptions(int aLicenseOptions) { fLicenseOptions = aLicenseOptions; }

    public int getNumberCopies() { return fNumberCopies; }
    public void setNumberCopies(int aNumberCopies) { fNumberCopies = aNumberCopies; }

    public int getUsageLimit() { return fUsageLimit; }
    public void setUsageLimit(int aUsageLimit) { fUsageLimit = aUsageLimit; }

    public long getMemoryLimit() { return fMemoryLimit; }
    public void setMemoryLimit(long aMemoryLimit) { fMemoryLimit = aMemoryLimit; }

    public int getCPULimit() { return fCPULimit; }
    public void setCPULimit(int aCPULimit) { fCPULimit = aCPULimit; }

    public int getLockPeriod() { return fLockPeriod; }
    public void setLockPeriod(int aLockPeriod) { fLockPeriod = aLockPeriod; }

    public int getCheckoutPeriod() { return fCheckoutPeriod; }
    public void setCheckoutPeriod(int aCheckoutPeriod) { fCheckoutPeriod = aCheckoutPeriod; }

    public String getUserName() { return fUserName; }
    public void setUserName(String aUserName) { fUserName = aUserName; }

    public String getHostName() { return fHostName; }
    public void setHostName(String aHostName) { fHostName = aHostName; }

    public String getIpAddress() { return fIpAddress; }
    public void setIpAddress(String anIpAddress) { fIpAddress = anIpAddress; }

    public Object clone()
    {
        try {
            // LicenseData extends Cloneable, so Object.clone succeeds for this class and its
            // subclasses; the catch only turns the checked exception into an unchecked one.
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    public boolean equals(Object anObject)
    {
        // instanceof accepts subclasses, so a LicenseData$Request equals a plain LicenseDataImpl
        // that has the same fields; null gives false.
        if (!(anObject instanceof LicenseDataImpl)) {
            return false;
        }
        LicenseDataImpl d = (LicenseDataImpl) anObject;
        return StringUtils.equals(fLicenseNumber, d.fLicenseNumber) && StringUtils.equals(fProduct, d.fProduct)
            && fUserLicensingModel == d.fUserLicensingModel && fLicenseOptions == d.fLicenseOptions
            && fNumberCopies == d.fNumberCopies && fUsageLimit == d.fUsageLimit && fMemoryLimit == d.fMemoryLimit
            && fCPULimit == d.fCPULimit && fLockPeriod == d.fLockPeriod && fCheckoutPeriod == d.fCheckoutPeriod
            && StringUtils.equals(fUserName, d.fUserName) && StringUtils.equals(fHostName, d.fHostName)
            && StringUtils.equals(fIpAddress, d.fIpAddress);
    }

    public int hashCode()
    {
        // Only license number, product, user name and host name feed the hash, so descriptions
        // that differ only in limits or periods share a hash yet stay unequal.
        return (int) StringUtils.combinedHashCode(new String[] {fLicenseNumber, fProduct, fUserName, fHostName});
    }
}
