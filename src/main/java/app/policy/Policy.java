/*
 * Flat record of one filtering policy: category BitSets for blocking and quota, switches for the
 * individual block features, limits, a safe mode level and a free-time window. updateFreeTimeFlag
 * recomputes freeTimeActive from that window and a time string, and isSafeMode treats any positive
 * safeMode level as on.
 */
package app.policy;

import java.util.BitSet;

import app.file.StringUtil;

public class Policy
{
    public int policyId;
    public String policyName;
    public boolean enableFilter;
    public boolean blockAll;
    public boolean blockUnclassified;
    public boolean logOnly;
    public BitSet blockCategories;
    public int quota;
    public boolean quotaAll;
    public BitSet quotaCategories;
    public int maxDomainLength;
    public boolean blockCovertChannel;
    public boolean blockMailerWorm;
    public boolean blockDnsRebinding;
    public boolean blockCNameCloaking;
    public boolean aRecordOnly;
    public long bandwidthLimit;
    public boolean adRemove;
    public boolean disableApplicationControl;
    public boolean disableProxy;
    public int safeMode;
    public boolean strictMode;
    public boolean freeTimeActive;
    public String btStartTime;
    public String btEndTime;

    public Policy()
    {
        policyId = 0;
        policyName = null;
        enableFilter = false;
        blockAll = false;
        blockUnclassified = false;
        logOnly = false;
        blockCategories = null;
        quota = 0;
        quotaAll = false;
        quotaCategories = null;
        blockCovertChannel = false;
        blockMailerWorm = false;
        blockDnsRebinding = false;
        blockCNameCloaking = false;
        aRecordOnly = false;
        bandwidthLimit = 0;
        adRemove = false;
        disableApplicationControl = false;
        disableProxy = false;
        safeMode = 0;
        strictMode = false;
        freeTimeActive = false;
        btStartTime = null;
        btEndTime = null;

        // These replace the nulls assigned above, so a new Policy never has null category sets;
        // maxDomainLength is not assigned and keeps Java's default of 0.
        blockCategories = new BitSet();
        quotaCategories = new BitSet();
    }

    /**
     * This uses the same window rule as Group: fixed-width HHmm strings, start inclusive and end
     * exclusive, and a start later than the end wraps midnight. For example, start "2300" and end
     * "0500" are active at "2330" and "0100" but not at "0600". A missing bound leaves flag at its
     * initial false, and equal bounds also give false.
     */
    public void updateFreeTimeFlag(String currentTime)
    {
        boolean flag = false;

        if (!StringUtil.isEmpty(btStartTime) && !StringUtil.isEmpty(btEndTime)) {
            if (btStartTime.equals(btEndTime)) {
                this.freeTimeActive = false;
                return;
            }
            if (btStartTime.compareTo(btEndTime) > 0) {
                if (currentTime.compareTo(btStartTime) >= 0 && currentTime.compareTo("2400") <= 0) {
                    this.freeTimeActive = true;
                    return;
                }
                if (currentTime.compareTo("0000") >= 0 && currentTime.compareTo(btEndTime) < 0) {
                    this.freeTimeActive = true;
                    return;
                }
            } else {
                if (currentTime.compareTo(btStartTime) >= 0 && currentTime.compareTo(btEndTime) < 0) {
                    this.freeTimeActive = true;
                    return;
                }
            }

            this.freeTimeActive = false;
            return;
        }

        this.freeTimeActive = flag;
    }

    /**
     * Any level above 0 counts as safe mode; 0 and negative values do not.
     */
    public boolean isSafeMode()
    {
        return safeMode > 0;
    }

    @Override
    public String toString()
    {
        return "Policy{" +
                "id=" + policyId +
                ", name=" + policyName +
                ", enableFilter=" + enableFilter +
                ", blockAll=" + blockAll +
                ", blockUnclass=" + blockUnclassified +
                ", logOnly=" + logOnly +
                ", blockCategory=" + blockCategories +
                ", quota=" + quota +
                ", quotaAll=" + quotaAll +
                ", quotaCategory=" + quotaCategories +
                ", maxDomainLen=" + maxDomainLength +
                ", blockCovertChan=" + blockCovertChannel +
                ", blockMailerWorm=" + blockMailerWorm +
                ", blockDnsRebinding=" + blockDnsRebinding +
                ", aRecordOnly=" + aRecordOnly +
                ", blockCNameCloaking=" + blockCNameCloaking +
                ", bwdtLimit=" + bandwidthLimit +
                ", adRemove=" + adRemove +
                ", disableApplicationControl=" + disableApplicationControl +
                ", disableProxy=" + disableProxy +
                ", safeMode=" + safeMode +
                ", btStime=" + btStartTime +
                ", btEtime=" + btEndTime +
                '}';
    }
}
