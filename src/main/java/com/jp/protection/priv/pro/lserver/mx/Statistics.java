/*
 * Exposes the licensing server's statistics module as a management bean: each method looks the
 * module up on the server and forwards its arguments unchanged, returning the module's answer. The
 * constructor registers this bean as a statistics listener, so the server must already hold the
 * module when the bean is built. Change notifications are received but ignored, and the bean keeps
 * no state beyond the server reference.
 */
package com.jp.protection.priv.pro.lserver.mx;

import com.jp.protection.priv.pro.lserver.LicensingServer;
import com.jp.protection.priv.pro.lserver.LicensingStatisticsModule;

import java.util.Date;

public class Statistics implements StatisticsMBean, LicensingStatisticsModule.LicensingStatisticsListener
{
	/**
	 * Server instance.
	 */
	protected LicensingServer	fLicensingServer;
	/**
	 * The module lookup key is computed once, when the class loads, and reused by every lookup.
	 */
	private static final String	moduleName	= decode( "" );

	/**
	 * Restores a string kept in encoded form.
	 */
	private static String decode( String anEncoded )
	{
		int[] key = { 35, 17, 3, 1, 43 };
		char[] chars = anEncoded.toCharArray();
		for ( int i = 0; i < chars.length; i++ )
		{
			chars[i] = (char)( chars[i] ^ key[i % 5] );
		}
		return new String( chars ).intern();
	}

	public Statistics( LicensingServer aLicensingServer )
	{
		fLicensingServer = aLicensingServer;
		// Registration needs the module at construction time; a null module here would fail with a
		// NullPointerException.
		getLicensingStatisticsModule().addLicensingStatisticsListener( this );
	}
	
	public Date getStartTime()
	{
		return getLicensingStatisticsModule().getStartTime();
	}

	private LicensingStatisticsModule getLicensingStatisticsModule()
	{
		// The module is fetched on every call rather than cached, and the cast fails with
		// ClassCastException if something other than a statistics module is stored under this key.
		return (LicensingStatisticsModule)fLicensingServer.getModule( moduleName );
	}

	/**
	 * The report interval is passed through as is; how it is read is up to the module.
	 */
	public int getRequestSucceededCount( int aReportInterval )
	{
		return getLicensingStatisticsModule().getRequestsSucceededCount( aReportInterval );
	}
	
	public int getRequestFailedCount( int aReportInterval )
	{
		return getLicensingStatisticsModule().getRequestsFailedCount( aReportInterval );
	}

	public int getRequestErrorsCount( int aReportInterval )
	{
		return getLicensingStatisticsModule().getErrorsCount( aReportInterval );		
	}
	
	public int getActiveLicenseSessionCount()
	{
		return getLicensingStatisticsModule().getActiveLicenseSessionCount();
	}

	public int getMaxLicenseSessionCount( int aReportInterval )
	{
		return getLicensingStatisticsModule().getMaxLicenseSessionCount( aReportInterval );
	}
	
	public StatisticsMBean$DownloadableStatisticsDescriptor[] getDownloadableStatisticsDescriptors() {
		return	( (LicensingStatisticsModule)fLicensingServer.getModule( moduleName ) ).
				getDownloadableStatisticsDescriptors();
	}
	
	public byte[] downloadStatistics( int aDays, String anID )
	{
		return	( (LicensingStatisticsModule)fLicensingServer.getModule( moduleName ) ). 
				downloadStatistics( aDays, anID );
	}
	
	/**
	 * Required by the listener interface; per-license changes need no action here.
	 */
	public void licenseStatisticsChanged( LicensingStatisticsModule sender, String licenseNumber ) {
		// nothing
	}
	
	public String[] getLicenseNumbersSuggestedForUpgrade() {
		return ( (LicensingStatisticsModule)fLicensingServer.getModule( moduleName ) ).
				getLicenseNumbersSuggestedForUpgrade();
	}

	public LicenseStatistics getLicenseStatistics(
		LicenseStatistics$LicenseStatisticsType type, String licenseNumber )
	{
		// Unlike the other methods, this one reaches the module through the server's own accessor
		// instead of a lookup by name.
		return fLicensingServer.getLicensingStatisticsModule().getLicenseStatistics(
			type, licenseNumber );
	}
}
