/*
 * Remembers which user is bound to each client IP within a time window, indexed both by IP and by
 * user name. register creates or refreshes a binding and the getters read it. expireIp, expireUser
 * and expireStale mark entries expired instead of removing them, and only clear removes anything.
 * ipMap holds the latest entry per IP, while unameMultimap holds every entry created for a user,
 * expired ones included. Both point at the same CachedUser objects, so a flag set through one
 * index is seen through the other.
 */
package app.welvito;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;
import com.google.common.collect.Multimaps;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import admin.AppConfig;
import app.file.DateUtil;

class UniqIpDic
{
        private Map<String, CachedUser> ipMap = null;
        private Multimap<String, CachedUser> unameMultimap = null;
        /**
         * Stays 0 until setWindowMinutes is called; for example, 30 minutes gives 1800.
         */
        private int windowSeconds = 0;

        public static final int NEW = 1;
        public static final int EXISTING = 2;

        public UniqIpDic()
        {
            ipMap = new ConcurrentHashMap<String, CachedUser>();
            unameMultimap = Multimaps.synchronizedListMultimap( ArrayListMultimap.<String, CachedUser>create() );
        }

        public void setWindowMinutes( int minutes )
        {
            this.windowSeconds = minutes * 60;
        }

        private void put( String ip, String uname )
        {
            CachedUser cachedUser = new CachedUser( ip, uname );
            ipMap.put( ip, cachedUser );

            unameMultimap.put( uname, cachedUser );
        }

        public int register( String ip, String uname )
        {
            CachedUser user = ipMap.get( ip );

            // A different user on the same IP gets a fresh entry. The replaced entry stays in
            // unameMultimap under the previous user name, expired.
            if ( user == null || user.expired == true || user.userName.equals( uname ) == false )
            {
                if ( user != null ) user.expired = true;
                put( ip, uname );
                return NEW;
            }
            else
            {
                // The same user on a live entry keeps the object and restarts its window.
                user.userName = uname;
                user.timestamp = DateUtil.now();
                return EXISTING;
            }
        }

        public void clear()
        {
            ipMap.clear();
            unameMultimap.clear();
        }

        public String getUnameAndRefresh( String ip, boolean mustRefresh )
        {
            CachedUser user = ipMap.get( ip );
            // A missing binding and an expired one both read as null.
            if ( user == null || user.expired == true ) return null;
            if ( mustRefresh ) user.timestamp = DateUtil.now();
            return user.userName;
        }

        public String getUname( String ip )
        {
            return getUnameAndRefresh( ip, true );
        }

        public int getRemainingTime( String uname )
        {
            int result = 0;

            Collection<CachedUser> users = unameMultimap.get( uname );
            // The emptiness check runs before locking; iterating a view of a Guava synchronized
            // multimap needs the lock on the multimap, as below.
            if ( users.isEmpty() ) return 0;

            synchronized( unameMultimap )
            {
                for( CachedUser user : users )
                {
                    if ( user.expired == true ) continue;
                    // Uses the first live entry in insertion order. For example, timestamp 1000,
                    // window 1800 and now 2000 give 800, and a negative result is floored to 0.
                    result = user.timestamp + windowSeconds - DateUtil.now();
                    if ( result <= 0 ) result = 0; 
                    break;
                }
            }
            return result;
        }

        public void dump()
        {
            System.out.println( "[UniqIpDic]" );
            for( CachedUser user : ipMap.values() )
            {
                if ( user != null ) user.dump();
            }
        }

        public String expireIp( String ip )
        {
            CachedUser user = ipMap.get( ip );
            if ( user != null && user.expired == false )
            {
                user.expired = true;
                return user.userName;
            }
            return null;
        }

        public String expireUser( String uname )
        {
            // Returns "" when the user has no entries and the user name otherwise, since every
            // entry under a key carries that name.
            String result = "";
            Collection<CachedUser> users = unameMultimap.get( uname );

            synchronized( unameMultimap )
            {
                for( CachedUser user : users )
                {
                    user.expired = true;
                    result       = user.userName;
                }
            }
            return result;
        }

        public int countActiveIps( String uname )
        {
            int result = 0;
            Collection<CachedUser> users = unameMultimap.get( uname );

            synchronized( unameMultimap )
            {
                // register expires the previous ipMap entry before adding another, so each IP has
                // at most one live entry and this counts the user's live IPs.
                for( CachedUser user : users ) if ( user.expired == false ) result += 1;
            }
            return result;
        }

        /**
         * Example: window 1800 and now 5000 expire entries with timestamp below 3200. Only
         * non-slave nodes also remove the IP from domainStore.
         */
        public void expireStale( DomainStore domainStore )
        {
            AppConfig config = AppConfig.getInstance();

            // Iterates the ConcurrentHashMap view without a lock; entries added during the loop
            // may or may not be seen.
            for( CachedUser user : ipMap.values() )
            {
                if ( user == null || user.expired == true ) continue;
                if ( user.timestamp < ( DateUtil.now() - windowSeconds ) )
                {
                    user.expired = true;
                    if ( config.isSlaveNode == false ) domainStore.removeIp( user.ip );
                }
            }
        }
}
