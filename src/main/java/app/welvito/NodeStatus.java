/*
 * Tracks each slave IP's open connection count and the time it was last seen going down, in a
 * lazily built singleton whose public methods synchronize on the one instance. incrementConnCount
 * and decrementConnCount keep the counts. isSlaveOn reads them and falls back to the
 * cluster_monitor table when the count is zero. A down time is recorded for every configured slave
 * at construction, cleared by isSlaveOn while connections exist, and recorded again only when the
 * count drops to zero with no down time held.
 */
package app.welvito;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import admin.AppConfig;
import admin.DbManager;
import app.file.Database;
import app.file.DateUtil;
import app.file.StringUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NodeStatus
{
    private static NodeStatus instance = null;

    private Logger logger          = null;
    private AppConfig config       = null;

    // Per slave IP address
    private Map<String,Integer> connCounts = null;
    /**
     * Each value is an "MM-dd HH:mm" stamp; a null or missing value means the slave is not marked
     * down, and getDownTime turns that into an empty string.
     */
    private Map<String,String>  downTimes  = null;

    private NodeStatus()
    {
        logger    = LoggerFactory.getLogger( getClass() );
        config    = AppConfig.getInstance();
        connCounts= new HashMap<String,Integer>();
        downTimes = new HashMap<String,String>();

        for( String ipAddr:config.slaveIps ) recordDownTime( ipAddr );
    }

    static public synchronized NodeStatus getInstance()
    {
        if ( instance == null ) instance = new NodeStatus();
        return instance;
    }

    public synchronized String getDownTime( String ipAddr )
    {
        return StringUtil.nullToEmpty( downTimes.get( ipAddr ) );
    }

    private synchronized String recordDownTime( String ipAddr )
    {
        String dTime = DateUtil.format("MM-dd HH:mm");
        downTimes.put( ipAddr, dTime );
        return dTime;
    }

    public synchronized void incrementConnCount( String ipAddr )
    {
        Integer cnt = connCounts.get( ipAddr );
        if ( cnt == null ) cnt = 1;
        else cnt += 1;
        logger.info( "SlaveDic.incSlaveConnCnt, ip = {}, cnt = {}", ipAddr, cnt );

        connCounts.put( ipAddr, cnt );
    }

    public synchronized void decrementConnCount( String ipAddr )
    {
        Integer cnt = connCounts.get( ipAddr );
        // A missing count reads as 0 and the count never goes below 0, so extra decrements leave
        // it at 0.
        if ( cnt == null ) cnt = 0;
        if ( cnt > 0 ) cnt -= 1;
        logger.info( "SlaveDic.decSlaveConnCnt, ip = {}, cnt = {}", ipAddr, cnt );

        connCounts.put( ipAddr, cnt );

        // Only a drop to zero with no held down time records a new one, so the first drop's time
        // is kept until isSlaveOn clears it.
        if ( cnt == 0 && StringUtil.isEmpty( getDownTime( ipAddr ) ) )
        {
            String dTime = recordDownTime( ipAddr );
            logger.info( "SlaveDic.decSlaveConnCnt, New downTime for {},, dtime = {}.", ipAddr, dTime );
        }
    }

    private boolean isSlaveOnByDb( String ipAddr )
    {
        boolean result = false;

        // A slave without open connections still counts as on if it reported within the last 60 seconds
        String sql = "select count(*) from cluster_monitor where node_ip = ? and atime >= ?";
        try( Database db = DbManager.getInstance().getConfigSession() ) {
            int cnt = db.queryInt( sql, ipAddr, DateUtil.formatOffset( "yyyyMMddHHmm", -60 ) );
            result  = cnt > 0;
        }

        if ( result == false ) logger.info( "SlaveDic.isSlaveOnByDb, No contact from {} within the last 60 seconds", ipAddr );
        return result;
    }

    public synchronized boolean isSlaveOn( String ipAddr )
    {
        int cnt = StringUtil.intOrZero( connCounts.get( ipAddr ) );
        logger.info( "SlaveDic.isSlaveOn, ip = {}, cnt = {}", ipAddr, cnt );

        if ( cnt == 0 )
        {
            return this.isSlaveOnByDb( ipAddr );
        }
        else
        {
            // Storing null clears the down time, which lets the next drop to zero record a fresh
            // one.
            downTimes.put( ipAddr, null );
            return true;
        }
    }

    public synchronized List<String> getActiveSlaves()
    {
        List<String> result = new ArrayList<String>();
        for( Map.Entry<String,Integer> entry : connCounts.entrySet() )
        {
            Integer count = entry.getValue();
            // IPs that never connected, or that are back at 0, are left out.
            if ( count != null && count > 0 ) result.add( entry.getKey() );
        }
        return result;
    }
}
