/*
 * Singleton holding one shared BitSet; each setter sets its fixed bit index when passed true and
 * clears it when passed false, leaving the other bits unchanged, while the enabled flag is only
 * stored here.
 */
package app.policy;

import java.util.BitSet;

public class FeatureBits
{
    private static FeatureBits instance = null;

    public BitSet bits = null;
    public boolean enabled = false;

    private FeatureBits()
    {
        bits = new BitSet();
    }

    public static FeatureBits getInstance()
    {
        if (instance == null) {
            instance = new FeatureBits();
        }
        return instance;
    }

    public void setBit1(boolean flag)
    {
        if (flag) {
            bits.set(1);
        } else {
            bits.clear(1);
        }
    }

    public void setBit39(boolean flag)
    {
        if (flag) {
            bits.set(39);
        } else {
            bits.clear(39);
        }
    }

    public void setBit41(boolean flag)
    {
        if (flag) {
            bits.set(41);
        } else {
            bits.clear(41);
        }
    }
}
