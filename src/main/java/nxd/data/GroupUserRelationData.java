package nxd.data;

/**
 * One user_grp row.
 */
public class GroupUserRelationData extends FirstData {
    /**
     * There is no sanitize() override because both fields are ints.
     */
    public int userId = 0;
    public int grpId = 0;
}
