/*
 * Background thread that forwards queued recategorization requests to a remote service. run waits
 * a minute, then every five minutes refreshes the domain_jahas count on every twelfth pass and
 * runs recategorize when forced or when traffic is high enough. recategorize reads up to 20 rows
 * from the recat table and removes each one. It drops invalid, unconfirmed or nonexistent domains
 * and sends the rest one by one, pausing five seconds before each.
 */
package app.report;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import admin.AppConfig;
import admin.Constants;
import admin.DbManager;
import admin.ReportStats;
import app.welvito.DictionaryReloader;
import app.file.Database;
import app.file.DbQuery;
import app.file.LibNet;
import app.file.StringUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xbill.DNS.Type;

public class RecatMan extends Thread
{
    private Logger log = null;

    private AppConfig config = null;
    private DbManager dbPool = null;
    private DictionaryReloader domainService = null;

    /**
     * This starts at 0 and is filled by countDomains, which run calls on its first pass before any
     * recategorize.
     */
    private int jahasCount = 0;

    public RecatMan()
    {
        this.setName("RecatMan");

        log = LoggerFactory.getLogger(this.getClass());

        config = AppConfig.getInstance();
        dbPool = DbManager.getInstance();
        domainService = DictionaryReloader.getInstance();
    }

    private void countDomains()
    {
        String sql = "select count(*) from domain_jahas";
        try (Database db = DbManager.getInstance().getJahaslistSession()) {
            jahasCount = db.queryInt(sql);
        }
    }

    private void recategorize()
    {
        // Below this count, the queue is emptied instead of processed.
        if (jahasCount < 4000000) {
            try (Database db = dbPool.getConfigSession()) {
                db.update("truncate table recat");
            }
            return;
        }

        // Rows are picked when their ctime, compared as yyyyMMddHHmm text, is over seven days old,
        // or when their score is positive.
        String sql = "select * from recat where ctime <  formatdatetime(dateadd('DAY', -7, now()), 'yyyyMMddHHmm')" +
                " or score > 0 limit 20";

        try (Database db = dbPool.getConfigSession()) {
            try (DbQuery rows = db.query(sql)) {
                while (rows.next()) {
                    int id = rows.getInt("id");
                    String domain = rows.getString("domain");
                    int categoryId = rows.getInt("category_id");
                    String categoryName = rows.getString("category_name");
                    int blacklistType = rows.getInt("blacklist_type");
                    int score = rows.getInt("score");

                    // Skipped rows are deleted, so they don't fill the 20 rows of the next pass.
                    if (categoryId == 0 || categoryId >= 100 || score < 0) {
                        db.update("delete from recat where id = ?", id);
                        continue;
                    }

                    if (!domain.contains(".") || domain.endsWith(".app") || domain.endsWith(".proxy")) {
                        log.info("RMr, Invalid domain! - {}", domain);
                        db.update("delete from recat where id = " + id);
                        continue;
                    }

                    int domainCount = db.queryInt("select count(*) from category_domain where domain = ? and category_id = ?",
                            new Object[]{domain, categoryId});

                    // A zero-score row goes on only when category_domain already holds the domain
                    // under the same category.
                    if (score == 0 && domainCount == 0) {
                        db.update("delete from recat where id = " + id);
                        continue;
                    }

                    // The row is removed before sending, so a failed or interrupted send is not
                    // retried for it.
                    db.update("delete from recat where id = " + id);

                    // sleep in between requests
                    StringUtil.sleep(5000);

                    String dm = domain.replaceAll("^.*://|/.*$", "")
                            .replaceFirst("^\\*\\.", "")
                            .replaceFirst("^www(\\d+)?\\.", "");

                    if (!domainService.domainExists(dm, Type.A, true)) {
                        log.info("RMr, Domain not exists! - {}", dm);
                        db.update("delete from recat where id = " + id);
                        continue;
                    }

                    String url = String.format("%s?dm=%s&ct=%s&bt=%s&sc=%s",
                            Constants.recategorizeUrl, dm, URLEncoder.encode(categoryName, StandardCharsets.UTF_8), blacklistType, score);

                    // A reply starting with "/ERR" ends this batch and leaves the unread rows for
                    // the next pass; an empty or other reply moves on to the next row.
                    String reply = LibNet.fetchUrl(url, 20);

                    if (StringUtil.isNotEmpty(reply) && reply.startsWith("/ERR")) {
                        log.debug("RMr, recat failed!");
                        break;
                    }
                }
            }
        }
    }

    @Override
    public void run()
    {
        StringUtil.sleep(60000);

        // With the five-minute sleep, i % 12 refreshes the count about once an hour, starting on
        // the first pass.
        for (int i = 0;; i++) {
            if (i % 12 == 0) {
                countDomains();
            }

            ReportStats reportStats = ReportStats.getInstance();

            // forceRecat bypasses the traffic condition, which needs more than 10000 requests and
            // more than 10 client IPs.
            if (config.forceRecat || (reportStats.getRequestCount() > 10000 && reportStats.getCltIpCount() > 10)) {
                recategorize();
            }

            // sleep for 5 minutes
            StringUtil.sleep(300000);
        }
    }
}
