/*
 * Holds one category_domain row; sanitize() caps the domain at 255 characters and lowercases it.
 */
package nxd.data;

import app.file.StringUtil;

public class CategoryDomainData extends FirstData {
    public int id = 0;
    public int categoryId = 0;
    public String domain = "";

    @Override
    public void sanitize() {
        // Truncates before lowercasing.
        domain = StringUtil.truncate(domain, 255).toLowerCase();
    }
}
