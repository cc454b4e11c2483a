package admin;

import java.io.File;

import app.config.EventLogger;
import app.file.Database;
import app.file.StringUtil;
import app.maintenance.DbCleaner;
import app.welvito.AttackDomainDetector;
import app.welvito.ClusterSessionCache;
import app.welvito.DomainStore;
import app.welvito.NodeStore;
import nxd.listener.UdpTalkie;

/**
 * The server's periodic chores that nothing else runs: the stop file, login session expiry, the
 * slave's log buffer, the de-dup and attack counters, and the daily clean-up of old traffic rows.
 */
class HandyManThread extends Thread
{
	final Main app;

	HandyManThread(Main app)
	{
		this.app = app;
		setDaemon(true);
	}

	@Override
	public void run()
	{
		AppConfig config = AppConfig.getInstance();
		long count = 0;

		while(true)
		{
			StringUtil.sleep(1000);
			// count is roughly elapsed seconds: each pass sleeps one second plus its work, so the
			// 60, 3600 and 86400 marks drift later over time.
			count++;

			// Caught inside the loop so one failing chore doesn't end the thread; the next pass
			// runs again.
			try
			{
				if(new File(Paths.stopFile).exists())
				{
					app.logger.info("MHM, Stop file found. Stopping the server.");
					// Deleted before exiting so the next start doesn't stop at once.
					new File(Paths.stopFile).delete();
					System.exit(0);
				}

				if(config.isSlaveNode) UdpTalkie.getInstance().flush();

				if(count % 60 == 0)
				{
					DomainStore.getInstance().expireSessions();
					AttackDomainDetector.getInstance().clearCounts();
				}

				if(count % 3600 == 0)
				{
					EventLogger.getInstance().clearRecent();
					AttackDomainDetector.getInstance().clearBlocked();
					if(config.isSlaveNode)
					{
						ClusterSessionCache.getInstance().clearNotFound();
						ClusterSessionCache.getInstance().clearUsers();
					}
				}

				if(count % 86400 == 0) NodeStore.getInstance().clear();

				// Only a non-slave node deletes old traffic rows.
				if(count % 86400 == 0 && !config.isSlaveNode) deleteOldTrafficRows();
			}
			catch(Exception ex)
			{
				app.logger.error("MHM, {}", ex.toString());
			}
		}
	}

	// Rows past retention only: DbWriter's id caches still hold the names that no row uses any
	// more, so deleting those is NxAdmin dbclean's work, with the server stopped.
	private static void deleteOldTrafficRows()
	{
		try(Database db = DbManager.getInstance().getTrafficDb())
		{
			new DbCleaner(true).deleteOldTrafficData(db);
		}
	}
}
