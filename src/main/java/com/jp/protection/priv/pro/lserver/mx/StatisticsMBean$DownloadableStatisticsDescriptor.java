/*
 * Serializable so that statistics file descriptors can be returned to management clients.
 */
package com.jp.protection.priv.pro.lserver.mx;

import java.io.Serializable;

public interface StatisticsMBean$DownloadableStatisticsDescriptor extends Serializable
{
	String getID();
	String getDisplayName();
	String getDescription();
	String getFileName();
}
