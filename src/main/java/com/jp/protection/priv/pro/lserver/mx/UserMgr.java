/*
 * Manages the licensing server's user accounts over the management interface and checks the
 * caller's role. The caller is taken from the JAAS Subject bound to the current access control
 * context: its first licensing-server principal becomes a User, and the password is copied from
 * the authenticator's user list with the same name. Roles are numbered so that lower means more
 * power: 1 is admin, 2 manager, 3 user. Reading, changing and replacing accounts all go through
 * the authenticator's user collection and end with updateUsers on it.
 */
package com.jp.protection.priv.pro.lserver.mx;

import com.jp.protection.priv.pro.lserver.LicensingServer;
import com.jp.protection.priv.pro.lserver.LicensingServerAuthenticator$Principal;
import com.jp.protection.priv.pro.lserver.LicensingServerAuthenticator$User;

import dev.kit.appshell.mconsole.User;
import dev.util.CalendarUtil;
import dev.util.StringUtils;

import java.security.AccessControlContext;
import java.security.AccessController;
import java.security.Principal;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;

import javax.security.auth.Subject;

public class UserMgr implements UserMgrMBean 
{
	/**
	 * Server instance.
	 */
	protected LicensingServer fLicensingServer;
	
	/**
	 * Index 0 is the message for a missing or unrecognised login, index 1 for a role that is too
	 * weak.
	 */
	private static final String[] messages = new String[] {
		decode( "" ),
		decode( "" )
	};

	/**
	 * Restores a string kept in encoded form.
	 */
	private static String decode( String anEncoded )
	{
		int[] key = { 79, 99, 56, 39, 59 };
		char[] chars = anEncoded.toCharArray();
		for ( int i = 0; i < chars.length; i++ )
		{
			chars[i] = (char)( chars[i] ^ key[i % 5] );
		}
		return new String( chars ).intern();
	}

	public UserMgr( LicensingServer aLicensingServer) 
	{
		fLicensingServer	= aLicensingServer;		
	}
	
	/** {@inheritDoc} */
	public User getCurrentUser()
	{
		return getCurrentUserStatic();
	}

	/**
	 * Throws exception by the managment thread if User logged
	 * with the MBeanServer has no Admin permissions.
	 */
	public static void checkAdminPermissions() 
	{
		checkUserPermissions( 1 );	
	}

	/**
	 * Throws exception by the managment thread if User logged
	 * with the MBeanServer has no Admin or Manager permissions.
	 */
	public static void checkManagerPermissions() 
	{
		checkUserPermissions( 2 );			
	}
	
	/**
	 * Throws exception by the managment thread if User logged
	 * with the MBeanServer has no Admin, Manager or User permissions.
	 */
	public static void checkUserPermissions() 
	{
		checkUserPermissions( 3 );		
	}

	/**
	 * Throws exception by the managment thread if User logged
	 * with the MBeanServer has no required permissions.
	 * @param aRequiredRole role required to execute the command.
	 */
	public static void checkUserPermissions( int aRequiredRole )
	{
		User user = getCurrentUserStatic();
		// A higher role number means less power, so e.g. a manager (2) asking for admin (1) fails
		// because 2 > 1, while an admin passes every check.
		if( user.getRole() > aRequiredRole )
		{
			throw new SecurityException( messages[1] );
		}		
	}
	
	/**
	 * Returns User logged with the MBeanServer.
	 * @throws SecurityException if User log on failed
	 * @return User object corresponding to the User logged.
	 */
	public static User getCurrentUserStatic() throws SecurityException
	{
		User user = null;		
		Subject subject = null;
		// The context is captured before doPrivileged, so the Subject looked up is the caller's,
		// not that of the privileged block.
		final AccessControlContext context = AccessController.getContext();
		subject = (Subject)AccessController.doPrivileged(
			new PrivilegedAction() {
				public Object run() {
					return Subject.getSubject( context );
				}	
			}	
		);
		if ( subject == null )
		{
			throw new SecurityException( messages[0] );
		}
					
		// The loop stops at the first matching principal, so any further licensing-server
		// principals are ignored.
		for ( Iterator iter = subject.getPrincipals().iterator(); user == null && iter.hasNext(); )
		{			
			Principal principal = (Principal)iter.next();
			if ( principal instanceof LicensingServerAuthenticator$Principal )
			{
				LicensingServerAuthenticator$Principal	constantPrincipal = (LicensingServerAuthenticator$Principal)principal;
				user = new User( constantPrincipal.getName(), constantPrincipal.getRole() );
				// This goes through the static server accessor, not an instance field, because
				// this method is static.
				Iterator it = LicensingServer.getLicensingServer().getLicensingServerAuthenticator().getUsers().iterator();
				while ( it.hasNext() )
				{
					LicensingServerAuthenticator$User u = (LicensingServerAuthenticator$User)it.next();
					
					if ( u.getName().equals( user.getName() ) ) 
					{
						// If no account has the principal's name, the user is still returned, just
						// without a password.
						user.setPasword( u.getPassword() );
						break;
					}
				}				
			}
		}
		
		if ( user == null )
		{
			throw new SecurityException( messages[0] );
		}
		return user;


	}

	public boolean isCurrentUserNeedsChangePassword()
	{
		boolean result = false;

		int passwordValidityPeriod = fLicensingServer.getLicensingServerAuthenticator().getPasswordValidityPeriod();
		// A period of zero or less turns password expiry off, so the result stays false.
		if ( passwordValidityPeriod > 0 )
		{
			User user = getCurrentUser(); 
			Iterator it = fLicensingServer.getLicensingServerAuthenticator().getUsers().iterator();
			while ( it.hasNext() )
			{
				LicensingServerAuthenticator$User u = (LicensingServerAuthenticator$User)it.next();
				if ( u.getName().equals( user.getName() ) )
				{
					// An account that has never changed its password must change it now.
					if ( u.getPasswordChangeDate() == null )
					{
						result = true;
						break;
					}
					else
					{
						int nDays = CalendarUtil.getDaysDifferenceInt( new Date(), u.getPasswordChangeDate() );
						// The absolute value makes the sign of the day difference irrelevant; e.g.
						// with a 90 day period, a password changed 100 days ago gives 100 >= 90
						// and so true.
						if ( Math.abs( nDays ) >= passwordValidityPeriod )
						{
							result = true;
							break;
						}
					}
				}
			}
		}
		return result;
	}
	
	public void changeCurrentUserPassword( String newPassword )
	{
		// Only the caller's own account is changed, found by name; if none matches, the collection
		// is saved unchanged.
		User user = getCurrentUser(); 
		Collection users = fLicensingServer.getLicensingServerAuthenticator().getUsers();
		for ( Iterator it = users.iterator(); it.hasNext(); )
		{
			LicensingServerAuthenticator$User u = (LicensingServerAuthenticator$User)it.next();
			if ( user.getName().equals( u.getName() ) )
			{
				u.setPassword( newPassword );
				u.setPasswordChangeDate( new Date() );
				break;
			}
		}
		// The whole collection, with the edited account inside it, is handed back to the
		// authenticator to save.
		fLicensingServer.getLicensingServerAuthenticator().updateUsers( users );
	}
	
	/** {@inheritDoc} */
	public Collection getUsers()
	{
		checkUserPermissions();
		// Only admins receive passwords; for all other roles each returned user carries a null
		// password.
		boolean admin = getCurrentUser().getRole() == 1;
		Collection result = new ArrayList();
		for ( Iterator it = fLicensingServer.getLicensingServerAuthenticator().getUsers().iterator(); it.hasNext(); )
		{
			LicensingServerAuthenticator$User user = (LicensingServerAuthenticator$User)it.next();
			result.add( new User( user.getName(), admin ? user.getPassword() : null, user.getRole() ) );
		}
		return result;
	}
	
	protected LicensingServerAuthenticator$User getUser( String name )
	{
		// Returns null when no account has this name; the name must not be null.
		LicensingServerAuthenticator$User result = null;
		for ( Iterator it = fLicensingServer.getLicensingServerAuthenticator().getUsers().iterator(); it.hasNext(); )
		{
			LicensingServerAuthenticator$User user = (LicensingServerAuthenticator$User)it.next();
			if ( name.equals( user.getName() ) )
			{
				result = user;
				break;
			}
		}
		return result;
	}
	
	/** {@inheritDoc} */
	public void updateUsers( Collection users )
	{
		checkAdminPermissions();
		
		// The given collection replaces the whole user list, so accounts left out of it are
		// dropped.
		Collection newusers = new ArrayList();
		for ( Iterator it = users.iterator(); it.hasNext(); )
		{
			User user = (User)it.next();
			LicensingServerAuthenticator$User newuser =
				fLicensingServer.getLicensingServerAuthenticator().createUser( user.getName(), user.getPasword(), user.getRole() );
			LicensingServerAuthenticator$User olduser = getUser( user.getName() );  
			// A new account or a changed password gets today as its change date; otherwise the old
			// date is kept, so resubmitting an unchanged list does not restart expiry.
			if ( olduser == null || ! StringUtils.equals( newuser.getPassword(), olduser.getPassword() ) )
			{
				newuser.setPasswordChangeDate( new Date() );
			}
			else
			{
				newuser.setPasswordChangeDate( olduser.getPasswordChangeDate() );
			}
			newusers.add ( newuser );
		}
		// The new list goes to the authenticator in one call, after every entry has been built.
		fLicensingServer.getLicensingServerAuthenticator().updateUsers( newusers );
	}
	
}
