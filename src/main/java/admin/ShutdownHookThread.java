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
		// The logger is null when exit comes before start-up made it.
		if(app.logger != null) app.logger.info("MSH, Shutting down.");
		// After NxAdmin shutdown the rows are written already.
		StatsSettings settings = StatsSettings.getInstance();
		// Already set when the shutdown command ran and waited.
		if(settings.shuttingDown) return;
		settings.shuttingDown = true;
		// Gives DbWriter two seconds for its rows.
		StringUtil.sleepMillis(2000);
	}
}
