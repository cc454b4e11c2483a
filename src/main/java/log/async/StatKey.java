package log.async;

import java.util.Objects;

/**
 * A request counter of one minute (ctime yyyyMMddHHmm); blocked requests are counted under
 * their own key.
 */
class StatKey {

    final String ctime;
    final boolean blocked;
    public int count;

    StatKey(String ctime, boolean blocked, int count) {
        this.ctime = ctime;
        this.blocked = blocked;
        this.count = count;
    }

    /**
     * count is left out of equals and hashCode, so a key stays findable in a hash set or map while
     * its count changes.
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof StatKey)) return false;
        StatKey k = (StatKey) o;
        return blocked == k.blocked && ctime.equals(k.ctime);
    }

    @Override
    public int hashCode() {
        return Objects.hash(ctime, blocked);
    }
}
