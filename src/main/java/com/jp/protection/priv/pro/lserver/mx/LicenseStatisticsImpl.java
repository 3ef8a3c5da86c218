/*
 * Serializable holder for one license statistic, built from raw numbers; its setters let each
 * value be changed after construction.
 */
package com.jp.protection.priv.pro.lserver.mx;

import java.util.Date;

public class LicenseStatisticsImpl implements LicenseStatistics
{
    public static final long serialVersionUID = 1L;

    protected long fCurrent;
    protected long fRangeEnd;
    protected long fMax;
    protected long fOverflow;
    protected Date fDate;

    /**
     * @param aDate milliseconds of the last change, 0 for none
     */
    public LicenseStatisticsImpl(long aCurrent, long aRangeEnd, long aMax, long anOverflow, long aDate)
    {
        fCurrent = aCurrent;
        fRangeEnd = aRangeEnd;
        fMax = aMax;
        fOverflow = anOverflow;
        // A value of zero means no change has happened, so getDate then returns null rather than
        // the epoch, and callers must check for null.
        fDate = aDate != 0 ? new Date(aDate) : null;
    }

    public long getCurrent() { return fCurrent; }

    public void setCurrent(long aCurrent) { fCurrent = aCurrent; }

    public long getRangeEnd() { return fRangeEnd; }

    public void setRangeEnd(long aRangeEnd) { fRangeEnd = aRangeEnd; }

    public long getMax() { return fMax; }

    public void setMax(long aMax) { fMax = aMax; }

    public long getOverflow() { return fOverflow; }

    public void setOverflow(long anOverflow) { fOverflow = anOverflow; }

    public Date getDate() { return fDate; }

    public void setDate(Date aDate) { fDate = aDate; }
}
