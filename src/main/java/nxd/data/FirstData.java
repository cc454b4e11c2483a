package nxd.data;

/**
 * Parent class of the data objects. DAOs call sanitize() before every insert or update; classes
 * with nothing to clean keep this no-op.
 */
public class FirstData {

    /**
     * Overrides change the fields in place, once per insert or update.
     */
    public void sanitize() {
    }
}
