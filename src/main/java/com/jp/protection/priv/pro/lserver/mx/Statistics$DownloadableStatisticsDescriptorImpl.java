/*
 * Immutable holder for one downloadable statistics entry, returning its ID, display name,
 * description and file name exactly as given to the constructor.
 */
package com.jp.protection.priv.pro.lserver.mx;

/**
 * No validation is done, so any of the four values may be null and is returned as null.
 */
public class Statistics$DownloadableStatisticsDescriptorImpl  implements StatisticsMBean$DownloadableStatisticsDescriptor
{
	protected String fID;
	protected String fDisplayName;
	protected String fDescription; 
	protected String fFileName;
	
	public Statistics$DownloadableStatisticsDescriptorImpl( String anID, String aDisplayName, String aDescription, String aFileName )
	{
		fID				= anID;
		fDisplayName	= aDisplayName;
		fDescription	= aDescription;
		fFileName		= aFileName;    
	}
	
	public String getID()
	{
		return fID;
	}

	public String getDisplayName()
	{
		return fDisplayName;
	}
	
	public String getDescription()
	{
		return fDescription;
	}
	
	public String getFileName()
	{
		return fFileName;
	}
}
