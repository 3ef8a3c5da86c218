package com.jp.protection.priv.pro.lserver.mx;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * Interface that defines MBean for management License Server.
 */

public interface LicensingServerMgrMBean extends Remote {

  boolean isDeveloperEdition() throws RemoteException;
  /**
   * Determines if we are currently in licensed mode
   * @return
   * @throws RemoteException
   */
  boolean isLicensed() throws RemoteException;
  
	/**
	 * Shuts down the License Server
	 * @return Exit code. 0 means normal shutdown
	 * @throws RemoteException
	 */
	int shutdown() throws RemoteException;
	

  /**
   * Returns if the License Server can be restarted by user
   * @return boolean
   * @throws RemoteException
   */
  boolean canRestart() throws RemoteException;

  
  int restart() throws RemoteException;
  
	/**
	 * Obtains information about current status of the server
	 * @return
	 * @throws RemoteException
	 */
	boolean isEnabled() throws RemoteException;
	
	void setEnabled(boolean aFlag, String aReason) throws RemoteException;
	
	/**
	 * Retrieves System.getProperties()
	 * @return
	 * @throws RemoteException
	 */
	String getSystemProperties() throws RemoteException;
	


  String getLicenseInfo() throws RemoteException;
}
