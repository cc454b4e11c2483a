/*
 * Holds the process-wide DNS server settings as public fields that other code reads and writes
 * directly, plus a few derived checks. setBlockedTypes turns allowed and blocked type lists into a
 * bit set that isBlockedType consults. saveUpstreamState snapshots the upstream servers and
 * timeout so isChanged can report later edits. getUpstreamDnsList filters the configured
 * upstreams, and detectPublicUpstream uses it to set the flag read by needsFailsafe.
 */
package dns.resolver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.List;

import nxd.dao.ParamChecker;

import app.file.LibNet;
import app.file.StringUtil;

import org.xbill.DNS.Type;

public class DnsSetup {

    private static DnsSetup dnsSetup = null;

    public String[] upstreamDnsArr = null;
    public int upstreamTimeout = 0;
    public int respCacheSize = 200000;
    public boolean usePersistentCache = false;
    public boolean useNegativeCache = false;
    public boolean minimalResponses = false;
    
    public String localDns = "";
    public String localDomain = "";
    public int localTimeout = 0;
    public boolean useLocalDns = false;
    public String dynamicDnsDomain = "";
    public int dynamicDnsTtl = 0;
    public boolean enableDynamicDns = false;

    //HTTPS DNS Type to be used
    public static final int TYPE_ONE = 1;
    public static final int TYPE_TWO = 2;
    public static final int TYPE_THREE = 3;
    public int httpsDnsType = TYPE_ONE; 
    public String httpsDnsUrl = "";
    public int httpsDnsTimeout = 0;
    public boolean failsafeWithUdp53 = false;
    public boolean useHttpsDns = false;

    /**
     * Snapshot taken by saveUpstreamState and compared against upstreamDnsArr and upstreamTimeout
     * in isChanged.
     */
    public String[] savedUpstreamDns = null;
    public int savedUpstreamTimeout = 0;
    
    public int maxRespTtl = 0;
    public int minRespTtl = 0;
    public boolean logQueries = false;
    public boolean logBlocked = false;

    public boolean dropAttackRequestByDomain = false;
    public boolean dropAttackRequestByIp = false;
    public boolean dropHostnameWithoutDomain = false;
    public boolean dropPtrForPrivateIp = false;
    public boolean allowPtrForServerIp = false;
    public int minCacheTtl = 0;
    public int blockCacheTtl = 0;
    /**
     * Indexed by DNS record type number, where a set bit means requests of that type are blocked.
     */
    public BitSet blockedRequestType = null;

    /**
     * Set by detectPublicUpstream when any upstream is a private IP, and read by needsFailsafe.
     */
    private boolean dnsSetupChanged = false;

    private final int BITSET_SIZE = 512;


    private DnsSetup() {
        upstreamDnsArr = new String[]{"", "", ""};
        savedUpstreamDns = new String[]{"", "", ""};
        // Starts with no types blocked until setBlockedTypes runs.
        blockedRequestType = new BitSet(BITSET_SIZE);
    }

    public static DnsSetup getInstance() {
        if (dnsSetup == null) {
            dnsSetup = new DnsSetup();
        }
        return dnsSetup;
    }

    /**
     * Builds a fresh bit set and swaps it in with one assignment at the end. Blocked types are set
     * first, and a non-empty allowed list then also blocks every type from 1 to 510 not in it. For
     * example, allowed 28 with blocked 16 blocks 2 to 510 except 28, because A is cleared last.
     */
    public void setBlockedTypes(String allowedTypes, String blockedTypes) {

        final BitSet newBitSet = new BitSet(BITSET_SIZE);

        if (StringUtil.isEmpty(allowedTypes) && StringUtil.isEmpty(blockedTypes)) {
            //Clear all bits if both the fields are empty.
            newBitSet.set(0, BITSET_SIZE - 1, false);
        }

        //Block setup
        String[] blockTypeArr = blockedTypes.split(",");
        for (String s : blockTypeArr) {
            newBitSet.set(StringUtil.toInt(s));
        }

        //Allowed types setup
        if (StringUtil.isNotEmpty(allowedTypes)) {
            String[] allowedTypeArr = allowedTypes.split(",");

            //Block all, except the allowed types
            BitSet allowedBitSet = new BitSet(BITSET_SIZE);
            allowedBitSet.set(0, BITSET_SIZE - 1, false);
            for (String s : allowedTypeArr) {
                allowedBitSet.set(StringUtil.toInt(s));
            }

            //Flip allowedBitSet
            allowedBitSet.flip(0, BITSET_SIZE - 1);

            //Append allowedBitSet to block bit set
            newBitSet.or(allowedBitSet);
            // Keeps type 0 unblocked after the inversion of the allowed list.
            newBitSet.set(0, false);
        }

        // Type A is never blocked, even if it is listed in blockedTypes or left out of
        // allowedTypes.
        newBitSet.set(Type.A, false);//Exclude A record

        this.blockedRequestType = newBitSet;

    }

    public boolean isBlockedType(int requestType) {
        // Throws IndexOutOfBoundsException for a negative type, and types beyond the set's size
        // read as false.
        return this.blockedRequestType.get(requestType);
    }

    public boolean isChanged() {
        
        boolean isUpstreamChanged = false;

        // Compares the first three entries, with TYPE_THREE doubling as the count, which matches
        // the three-element arrays made in the constructor.
        for(int i=0; i<TYPE_THREE; i++) {
            if(!upstreamDnsArr[i].equals(savedUpstreamDns[i])) {
                isUpstreamChanged = true;
                break;
            }
        }
        
        if(this.upstreamTimeout != this.savedUpstreamTimeout) {
            isUpstreamChanged = true;
        }
        return isUpstreamChanged;
    }

    public void saveUpstreamState() {
            // Copies element values, so later edits to upstreamDnsArr show up in isChanged.
            System.arraycopy(this.upstreamDnsArr, 0, this.savedUpstreamDns, 0, TYPE_THREE);
            this.savedUpstreamTimeout = this.upstreamTimeout;
    }
    
    /**
     * Returns the valid upstream DNS servers, or 8.8.8.8 if there are none.
     */
    public List<String> getUpstreamDnsList() {
        
        List<String> dnsServerList = new ArrayList();

        for (String s : this.upstreamDnsArr) {            
            // Drops blank entries and those ParamChecker rejects, keeping the configured order.
            if (StringUtil.isNotEmpty(s) && ParamChecker.isValidUpstreamDnsServer(s)) {
                dnsServerList.add(s);
            }
        }

        if (dnsServerList.isEmpty()) {
            dnsServerList.add("8.8.8.8");
        }
        
        return dnsServerList;
    }

    public void detectPublicUpstream() {

        // Reset before scanning, so the result reflects only the current upstream list, including
        // the fallback.
        dnsSetupChanged = false;
        for (String s : getUpstreamDnsList()) {
            if (LibNet.isPrivateIp(s)) {
                dnsSetupChanged = true;
                break;
            }
        }

    }
    
    public boolean needsFailsafe() {
        // True only when HTTPS DNS is off and detectPublicUpstream last found a private upstream.
        return !this.useHttpsDns && this.dnsSetupChanged;
    }

    @Override
    public String toString() {
        return "DnsSetup{"
                + "upstreamDnsArr=" + Arrays.toString(upstreamDnsArr)
                + ", upstreamTimeout=" + upstreamTimeout
                + ", respCacheSize=" + respCacheSize
                + ", usePersistentCache=" + usePersistentCache
                + ", useNegativeCache=" + useNegativeCache
                + ", minimalResponses=" + minimalResponses
                + ", localDns=" + localDns
                + ", localDomain=" + localDomain
                + ", localTimeout=" + localTimeout
                + ", useLocalDns=" + useLocalDns
                + ", dynamicDnsDomain=" + dynamicDnsDomain
                + ", dynamicDnsTtl=" + dynamicDnsTtl
                + ", enableDynamicDns=" + enableDynamicDns
                + ", dropAttackRequestByDomain=" + dropAttackRequestByDomain
                + ", dropAttackRequestByIp=" + dropAttackRequestByIp
                + ", dropHostnameWithoutDomain=" + dropHostnameWithoutDomain
                + ", dropPtrForPrivateIp=" + dropPtrForPrivateIp
                + ", allowPtrForServerIp=" + allowPtrForServerIp
                + ", httpsDnsType=" + httpsDnsType
                + ", httpsDnsUrl=" + httpsDnsUrl
                + ", httpsDnsTimeout=" + httpsDnsTimeout
                + ", failsafeWithUdp53=" + failsafeWithUdp53
                + ", useHttpsDns=" + useHttpsDns
                + ", minCacheTtl=" + minCacheTtl
                + ", blockCacheTtl=" + blockCacheTtl
                + ", blockedRequestType=" + blockedRequestType
                + '}';
    }
    
    
}
