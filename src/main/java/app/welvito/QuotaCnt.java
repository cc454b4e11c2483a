/*
 * Holds one user's count under NodeStore's date-and-user key, plus the time it was last set from a
 * fresh value. updateCount and reset refresh that time, but NodeStore's direct writes to count
 * leave it unchanged.
 */
package app.welvito;

import app.file.DateUtil;

/**
 * Quota counter of one user for one day.
 */
class QuotaCnt
{
    public String key       = "";
    public String userName  = "";
    public int count        = 0;
    public int timestamp    = 0;
    
    final NodeStore owner;

    public QuotaCnt( NodeStore owner, String key, String userName, int count )
    {
        this.owner = owner;

        this.key       = key;
        this.userName  = userName;
        this.count     = count;
        this.timestamp = DateUtil.now();
    }

    public void updateCount( int cnt )
    {
        this.count     = cnt;
        this.timestamp = DateUtil.now();
    }

    public void reset()
    {
        updateCount( 0 );
    }
    
    @Override
    public String toString()
    {
        return java.lang.String.format( "QuotaCnt{cntKw=%s, uname=%s, cnt=%s, timestamp=%s}", key, userName, count, timestamp );
    }
}
