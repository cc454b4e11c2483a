package admin;

/**
 * Runs on every exit, also when start-up calls System.exit() before the logger exists.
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
	}
}
