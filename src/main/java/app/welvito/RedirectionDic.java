/*
 * Maps requested domains to redirection targets, split four ways: exact or "*." wildcard pattern,
 * and IPv4 or name target. add files each rule into one map. getIp and getDomain check the exact
 * map first, then the wildcard map for the name and its parents. getDomainTargets lists every name
 * target. Instance creation is lazy, and every other method synchronizes on the instance.
 */
package app.welvito;

import java.util.HashMap;
import java.util.Map;

import app.file.LibNet;
import app.file.StringUtil;

import org.apache.commons.lang3.ArrayUtils;

public class RedirectionDic
{
    private static RedirectionDic instance = null;

    private Map<String, String> domainIpMap      = null;
    private Map<String, String> domainDomainMap  = null;
    /**
     * Wildcard maps are keyed by the pattern with its "*." prefix removed.
     */
    private Map<String, String> wildcardIpMap    = null;
    private Map<String, String> wildcardDomainMap= null;

    private RedirectionDic()
    {
        domainIpMap       = new HashMap<String, String>();
        domainDomainMap   = new HashMap<String, String>();

        wildcardIpMap     = new HashMap<String, String>();
        wildcardDomainMap = new HashMap<String, String>();
    }

    public static RedirectionDic getInstance()
    {
        if ( instance == null ) instance = new RedirectionDic();
        return instance;
    }

    public synchronized void add( String domain, String targetName )
    {
        // For example, "*.example.com" with an IPv4 target is stored in wildcardIpMap under
        // "example.com"; adding the same key to the same map again replaces its target.
        if ( domain.startsWith( "*." ) )
        {
            String wdomain = domain.substring( 2 );
            if ( LibNet.isIpv4( targetName ) ) wildcardIpMap.put( wdomain, targetName );
            else wildcardDomainMap.put( wdomain, targetName );
        }
        else
        {
            if ( LibNet.isIpv4( targetName ) ) domainIpMap.put( domain, targetName );
            else domainDomainMap.put( domain, targetName );
        }
    }

    public synchronized void clear()
    {
        domainIpMap.clear();
        domainDomainMap.clear();
        wildcardIpMap.clear();
        wildcardDomainMap.clear();
    }

    public synchronized String getIp( String domain )
    {
        String targetName = domainIpMap.get( domain );
        // An empty stored target counts as no match and falls through to the wildcard lookup.
        if ( StringUtil.isNotEmpty( targetName ) ) return targetName;

        if ( wildcardIpMap.size() > 0 )
        {
            // Because the stored key has its prefix stripped, "*.example.com" also answers for
            // "example.com" itself.
            targetName = wildcardIpMap.get( domain );
            if ( StringUtil.isNotEmpty( targetName ) ) return targetName;

            String parent = domain;
            // Steps up one LibNet.getDomainParent call at a time while the current name still has
            // a dot, and returns the first wildcard hit.
            while( parent.indexOf( '.' ) > -1 )
            {
                parent = LibNet.getDomainParent( parent );
                targetName = wildcardIpMap.get( parent );
                if ( StringUtil.isNotEmpty( targetName ) ) return targetName;
            }
        }
        // null means neither an exact rule nor a wildcard rule matched.
        return null;
    }

    public synchronized String getDomain( String domain )
    {
        String targetName = domainDomainMap.get( domain );
        if ( StringUtil.isNotEmpty( targetName ) ) return targetName;

        if ( wildcardDomainMap.size() > 0 )
        {
            // Same search order as getIp, over the maps whose targets are names.
            targetName = wildcardDomainMap.get( domain );
            if ( StringUtil.isNotEmpty( targetName ) ) return targetName;

            String parent = domain;
            while( parent.indexOf( '.' ) > -1 )
            {
                parent = LibNet.getDomainParent( parent );
                targetName = wildcardDomainMap.get( parent );
                if ( StringUtil.isNotEmpty( targetName ) ) return targetName;
            }
        }
        return null;
    }

    public synchronized String[] getDomainTargets()
    {
        // Exact targets come first, then wildcard targets; duplicates are kept and IPv4 targets
        // are never included.
        String[] destDom = domainDomainMap  .values().toArray( new String[0] );
        String[] destWDom= wildcardDomainMap.values().toArray( new String[0] );

        return ArrayUtils.addAll( destDom, destWDom );
    }
	
    public synchronized void dump()
    {
        System.out.println( "[RedirectionDic]" );

        // Domains redirected to an IPv4 address.
        for( Map.Entry<String, String> entry : domainIpMap.entrySet() )
        {
            System.out.printf( "domainIpMap, %s = %s\n", entry.getKey(), entry.getValue() );
        }

        // Domains redirected to another domain.
        for( Map.Entry<String, String> entry : domainDomainMap.entrySet() )
        {
            System.out.printf( "domainDomainMap, %s = %s\n", entry.getKey(), entry.getValue() );
        }

        // Sub Domains Redirections
        for( Map.Entry<String, String> entry : wildcardIpMap.entrySet() )
        {
            System.out.printf( "wDomainIpMap, %s = %s\n", entry.getKey(), entry.getValue() );
        }

        for( Map.Entry<String, String> entry : wildcardDomainMap.entrySet() )
        {
            System.out.printf( "wDomainDomainMap, %s = %s\n", entry.getKey(), entry.getValue() );
        }
        System.out.println( "" );
    }
}
