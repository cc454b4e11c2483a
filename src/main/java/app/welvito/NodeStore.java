/*
 * Counts each user's tickets against a daily quota in memory, under a "yyyyMMdd,uname" key, so the
 * counters start over when the date changes. The singleton loads the user_quota rows at
 * construction. incrementQuota counts at most one ticket per user per minute; non-slave nodes
 * persist the count, and slave nodes adopt the count that usageCounter returns. isWithinQuota
 * compares the count with a limit; a slave answers from a cached counter younger than a minute and
 * otherwise asks usageCounter. All public methods synchronize on the instance.
 */
package app.welvito;

import java.util.HashMap;
import java.util.Map;

import admin.AppConfig;
import admin.DbManager;
import app.file.Database;
import app.file.DateUtil;
import app.file.DbQuery;
import nxd.listener.UdpTalkie;

import org.apache.log4j.Logger;

/**
 * Keeps the daily quota counters of the users.
 */
public class NodeStore
{
    private static  NodeStore    instance   = null;

       private Logger logger     = null;
       private AppConfig config  = null;
       private UdpTalkie usageCounter = null;
       /**
        * Keys are "yyyyMMddHHmm,uname" with null values; only a key's presence matters.
        */
       private Map<String, String>  ticketMap = null;
       private Map<String, QuotaCnt> cntMap   = null;

    private NodeStore()
    {
        logger       = Logger.getLogger( getClass() );
        config       = AppConfig.getInstance();
        usageCounter = UdpTalkie.getInstance();
        ticketMap    = new HashMap<String, String>();
        cntMap       = new HashMap<String, QuotaCnt>();

        loadQuota();
    }

    static public synchronized NodeStore getInstance()
    {
        if ( instance == null ) instance = new NodeStore();
        return instance;
    }

    private synchronized void loadQuota()
    {
        logger.info( "QDi, Reset user_quota." );
        Database db = DbManager.getInstance().getConfigSession();
        // Rows from earlier days are deleted first; all rows loaded next are keyed under today's
        // date, whatever their ctime.
        db.update( "delete from user_quota where ctime < formatdatetime(now(), 'yyyyMMdd')" );

        logger.info( "QDi, Loading user_quota." );
        DbQuery rs = db.query( "select * from user_quota" );
        while( rs.next() )
        {
            String uname = rs.getString( "uname" );
            int cnt      = rs.getInt   ( "cnt" );
            String key   = buildKey( uname );

            cntMap.put( key, new QuotaCnt( this, key, uname, cnt ) );
        }
        rs.close();
        db.close();
    }

    public synchronized void clear()
    {
        // Empties memory only; the user_quota rows stay and are not reloaded, since loadQuota runs
        // only from the constructor.
        ticketMap.clear();
        cntMap.clear();
    }

    private String buildKey( String uname )
    {
        // The date part comes from the current clock, so after the date changes the same user maps
        // to a new key and a fresh counter.
        return java.lang.String.format( "%s,%s", DateUtil.format( "yyyyMMdd" ), uname );
    }

    public synchronized void resetUserQuota( String uname )
    {
        String    key = buildKey( uname );
        QuotaCnt cnt = cntMap.get( key );

        // Only today's counter is zeroed, which also refreshes its timestamp. ticketMap is
        // untouched, so a ticket already counted in the current minute still blocks another.
        if ( cnt != null ) cnt.reset();
        
        try( Database db = DbManager.getInstance().getConfigSession() ) 
        {
        	db.update( "delete from user_quota where ctime = ? and uname = ?", 
        			DateUtil.format( "yyyyMMdd" ), uname );
        }
    }

    // Counts at most one ticket per user and minute
    public synchronized int incrementQuota( String uname )
    {
        String ticketKey = java.lang.String.format( "%s,%s", DateUtil.format( "yyyyMMddHHmm" ), uname );
        int    result    = 0;

        // A second call for the same user in the same clock minute skips everything and returns 0.
        if ( ticketMap.containsKey( ticketKey ) == false )
        {
            ticketMap.put( ticketKey, null );
            
            String key = buildKey( uname );
            QuotaCnt quota = cntMap.get( key );

            if ( quota == null )
            {
                quota = new QuotaCnt( this, key, uname, 1 );
                cntMap.put( key, quota );
            }
            else quota.count += 1;

            // Only non-slave nodes persist the count. The merge on (ctime, uname) inserts the
            // first ticket of the day and overwrites the count afterwards.
            if ( config.isSlaveNode == false )
            {
                try( Database db = DbManager.getInstance().getConfigSession() ) 
                {
                    db.update( "merge into user_quota(ctime, uname, cnt) key(ctime, uname) values(?, ?, ?)",
                        DateUtil.format( "yyyyMMdd" ), uname, quota.count );
                    db.close();
                }
            }
            // On a slave, the master's count returned by usageCounter replaces the local one; a 0
            // reply (already counted this minute, or master down) is ignored. Assigning
            // count directly leaves timestamp unchanged, so the cache age in isWithinQuota still
            // runs from the last updateCount or creation.
            if ( config.isSlaveNode == true )
            {
                int cnt    = usageCounter.addQuotaCnt( uname );
                if (cnt > 0 && cnt != quota.count) quota.count = cnt;
            }

            // A counted ticket always returns at least 1, because the local count is at least 1
            // and a slave only adopts positive replies; 0 therefore means a repeat within the
            // minute.
            result  = quota.count;
        }
        return result;
    }

    public synchronized int getCount( String uname )
    {
        String key = buildKey( uname );
        QuotaCnt usage = cntMap.get( key );

        if ( usage != null ) return usage.count;
        return 0;
    }

    public synchronized boolean isWithinQuota( String uname, int limit )
    {
        String key     = buildKey( uname );
        QuotaCnt quota = cntMap.get( key );
        boolean result = false;

        if ( config.isSlaveNode == true )
        {
            // If there is a cached quota younger than a minute, answer from the map
            if ( quota != null && (DateUtil.now() - quota.timestamp < 60) )
            {
                result = quota.count < limit;
            }
            else
            {
                // The fetched count creates or updates the cached counter with a fresh timestamp,
                // so the next minute of checks on this node is answered locally. For example,
                // limit 10 and a reply of 10 give false.
                int cnt    = usageCounter.getQuotaTicketCnt( uname );
                if ( quota == null ) cntMap.put( key, new QuotaCnt( this, key, uname, cnt ) );
                else                 quota.updateCount( cnt );
                result = cnt < limit;
            }
        }
        else 
        {
            // Non-slave nodes use the local counter that incrementQuota keeps; a user with no
            // counter today reads 0 and is within any positive limit.
            int cnt = getCount( uname );          
            result = cnt < limit;
        }
        return result;
    }

    public synchronized void dump()
    {
        System.out.println( "[QuotaDic, ticketMap]" );
        for( String key:ticketMap.keySet() )
        {
            System.out.printf( "%s\n", key );
        }
        System.out.println( "" );

        System.out.println( "[QuotaDic, cntMap]" );
        for( String key:cntMap.keySet() )
        {
            QuotaCnt quota = cntMap.get( key );
            if ( quota == null ) continue;
            System.out.printf( "%s = %s\n", key, quota.toString() );
        }
        System.out.println( "" );
    }
}
