package admin;

import app.file.StringUtil;
import log.async.StatsSettings;

/**
 * Runs on every exit, also when start-up calls System.exit() before the logger exists. As the
 * shutdown command does, it lets DbWriter write out the current minute's rows first.
 */
class ShutdownHookThread extends Thread
{
	final Main app;

	ShutdownHookThread(Main app)
	{
		this.app = app;
	}

	@Override
	public void run()
	{
		if(app.logger != null) app.logger.info("MSH, Shutting down.");
		StatsSettings.getInstance().shuttingDown = true;
		StringUtil.sleepMillis(2000);
	}
}
