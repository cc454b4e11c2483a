package nxd.data;

/**
 * Who logged in to the admin GUI; the type values are stored in admin_activity.type.
 */
public class AdminLoginData extends FirstData {
    /**
     * These values are stored in rows, so changing one would misread existing rows.
     */
    public static final int TYPE_ADMIN = 1;
    public static final int TYPE_SUB_ADMIN = 2;
}
