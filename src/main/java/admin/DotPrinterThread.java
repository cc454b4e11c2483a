package admin;

/**
 * Prints a dot every second while NxAdmin's dbclean runs.
 */
class DotPrinterThread extends Thread
{
	final NxAdmin app;

	DotPrinterThread(NxAdmin app)
	{
		this.app = app;
		setDaemon(true);
	}

	@Override
	public void run()
	{
		while(true)
		{
			System.out.print(".");
			try
			{
				Thread.sleep(1000);
			}
			catch(InterruptedException ex)
			{
				// An interrupt is the only way this loop ends.
				return;
			}
		}
	}
}
