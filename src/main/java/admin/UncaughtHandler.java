/*
 * Logs the dead thread's error and stack trace, then starts a new LdapImporter with this same
 * handler, whichever thread died, so a replacement that dies is replaced in turn.
 */
package admin;

import nxd.adap.LdapImporter;
import app.file.StringUtil;

/**
 * Replaces a dead LDAP import thread with a new one.
 */
class UncaughtHandler implements Thread.UncaughtExceptionHandler
{
	final Main app;

	UncaughtHandler(Main app)
	{
		this.app = app;
	}

	@Override
	public void uncaughtException(Thread t, Throwable e)
	{
		app.logger.error("MLuE, {}, {}", t.getName(), e.toString());
		app.logger.debug(StringUtil.getStackTrace(e));
		app.logger.info("MLuE, Starting a new LDAP importer for replacing a dead one.");

		LdapImporter importer = new LdapImporter();
		importer.setUncaughtExceptionHandler(this);
		importer.start();
	}
}
