package com.jp.protection.priv.pro.lserver.mx;

/**
 * User management interface of the Licensing Server.
 */
public interface UserMgrMBean extends dev.kit.appshell.mconsole.UserMgrMBean{
}
