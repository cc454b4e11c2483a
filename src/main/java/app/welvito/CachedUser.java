/*
 * Holds one IP-to-user binding for UniqIpDic, stamped with DateUtil.now() at creation, while
 * expired marks an entry that has been superseded or has timed out.
 */
package app.welvito;

import app.file.DateUtil;

class CachedUser
{
     public String ip       = null; 
     public String userName = null; 
     public int timestamp   = 0; 
     public boolean expired = false;

     public CachedUser( String ip, String userName )
     {
         this.ip       = ip;
         this.userName = userName;
         this.timestamp= DateUtil.now();
     }
     
     public void dump()
     {
         System.out.printf( "%s, %s, %s, %s\n", ip, userName, timestamp, expired );
     }

     @Override
     public String toString()
     {
         return java.lang.String.format( "UniqIp{ip=%s, uname=%s, timestamp=%s, isExpired=%s}", ip, userName, timestamp, expired );
     }
}
