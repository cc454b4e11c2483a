/*
 * Holds a filtering policy: limits, blocking switches, quota, bandwidth, safe-mode and block-time
 * window, and the block and quota category selections. Form input arrives in the two category
 * arrays, and sanitize joins each into a comma string. The category getters parse that string into
 * a bit set and return every system and custom category, with checkFlag set on the selected ones.
 */
package nxd.data;

import java.util.BitSet;
import java.util.List;

import nxd.dao.CategoryCustomDao;
import nxd.dao.CategorySystemDao;
import app.file.StringUtil;

public class PolicyData extends FirstData {

    public int id = 0;
    public String name = "";
    public int points = 0;
    public String description = "";
    public boolean enableFilter = true;
    public boolean blockAll = false;
    public boolean blockUnclass = false;
    public boolean adRemove = false;
    public int maxDomainLen = 0;
    public boolean blockCovertChan = false;
    public boolean blockMailerWorm = false;
    public boolean blockDnsRebinding = false;
    public boolean blockCNameCloaking = false;
    public boolean aRecordOnly = false;
    public int quota = 120;
    public boolean quotaAll = false;
    public long bwdtLimit = 0;

    public boolean logOnly = false;
    public String blockCategory = "";
    public String quotaCategory = "";
    /**
     * Each cache is filled on the first call to its getter and then returned as it is. Later
     * changes to blockCategory or quotaCategory on the same object are therefore not reflected.
     */
    private List<CategoryData> blockCategoryCache = null;
    private List<CategoryData> quotaCategoryCache = null;
    public String[] blockCategoryArr = new String[0];
    public String[] quotaCategoryArr = new String[0];
    public int copyId = 0;
    public boolean systemFlag = false;
    public boolean disableApplicationControl = false;
    public boolean disableProxy = false;
    public int safeMode = 0;
    public boolean safeModeWithoutYoutube = false;
    public String btStime = "";
    public String btEtime = "";

    public List<CategoryData> getBlockCategoryList() {
        if (this.blockCategoryCache != null) {
            return this.blockCategoryCache;
        }

        // The category ids set in this bit set decide which entries get checkFlag; entries that
        // are not selected keep whatever checkFlag they already had.
        BitSet categorySet = StringUtil.parseBitSet(this.blockCategory);
        this.blockCategoryCache = new CategorySystemDao().selectList();
        // addAll needs the list returned by CategorySystemDao to be modifiable; custom categories
        // are appended after the system ones.
        this.blockCategoryCache.addAll(new CategoryCustomDao().selectList());

        for (CategoryData c : this.blockCategoryCache) {
            if (categorySet.get(c.id)) {
                c.checkFlag = true;
            }
        }

        return this.blockCategoryCache;
    }

    public List<CategoryData> getQuotaCategoryList() {
        if (this.quotaCategoryCache != null) {
            return this.quotaCategoryCache;
        }

        // This works like getBlockCategoryList but uses quotaCategory and its own cache, and it
        // runs two DAO queries on its first call.
        BitSet categorySet = StringUtil.parseBitSet(this.quotaCategory);
        this.quotaCategoryCache = new CategorySystemDao().selectList();
        this.quotaCategoryCache.addAll(new CategoryCustomDao().selectList());

        for (CategoryData c : this.quotaCategoryCache) {
            if (categorySet.get(c.id)) {
                c.checkFlag = true;
            }
        }

        return this.quotaCategoryCache;
    }

    @Override
    public void sanitize() {
        name = StringUtil.truncate(name, 64);
        description = StringUtil.truncate(description, 100);
        points = StringUtil.clamp(points, 0, 1000);
        maxDomainLen = StringUtil.clamp(maxDomainLen, 0, 1000);
        quota = StringUtil.clamp(quota, 0, 1440);
        bwdtLimit = StringUtil.clamp(bwdtLimit, 0L, 100_000_000L);

        // Times are normalised as in GroupData: a value read as 0 becomes "0000", and string
        // comparison caps four-digit values at "2400".
        if (StringUtil.toInt(btStime) == 0) {
            btStime = "0000";
        }

        if (StringUtil.toInt(btEtime) == 0) {
            btEtime = "0000";
        }

        if (btStime.compareTo("2400") > 0) {
            btStime = "2400";
        }

        if (btEtime.compareTo("2400") > 0) {
            btEtime = "2400";
        }

        // The arrays default to empty, not null, so unless a caller sets one to null its joined
        // contents always overwrite the stored category string.
        if (this.blockCategoryArr != null) {
            this.blockCategory = StringUtil.join(blockCategoryArr, ",");
        }

        if (this.quotaCategoryArr != null) {
            this.quotaCategory = StringUtil.join(quotaCategoryArr, ",");
        }

        // safeModeWithoutYoutube only has meaning when safe mode is on, so it is forced false when
        // safeMode is 0.
        if (this.safeMode == 0) {
            this.safeModeWithoutYoutube = false;
        }
    }

}
