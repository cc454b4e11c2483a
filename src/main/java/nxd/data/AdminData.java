/*
 * Holds an admin name and three password strings; sanitize only truncates name to 64 and leaves
 * the passwords as given.
 */
package nxd.data;

import app.file.StringUtil;

public class AdminData extends FirstData {
    public String name = "";
    public String adminPw = "";
    public String clientPw = "";
    public String reportPw = "";

    @Override
    public void sanitize() {
        name = StringUtil.truncate(name, 64);
    }
}
