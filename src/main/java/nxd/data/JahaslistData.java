package nxd.data;

import app.file.StringUtil;

/**
 * One domain_jahas row. On insert, domain may hold several domains separated by whitespace.
 */
public class JahaslistData extends FirstData {
    public int id = 0;
    public String domain = "";
    public int categoryId = 0;
    public String categoryName = "";

    @Override
    public void sanitize() {
        // Only the ends are trimmed, so the whitespace between several domains stays.
        domain = domain.trim().toLowerCase();
    }
}
