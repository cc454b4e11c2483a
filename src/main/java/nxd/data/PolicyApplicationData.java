/*
 * Holds application-control policy settings: the enable flag, execution interval, Ultrasurf and
 * Tor blocking, and text lists of process names, window titles and exclusions. sanitize bounds the
 * interval to 15 to 300 and caps each text at 1000 characters.
 */
package nxd.data;

import app.file.StringUtil;

public class PolicyApplicationData extends FirstData {

    public boolean enableControl = false;
    public int executionInterval = 0;
    public boolean blockUltrasurf = false;
    public boolean blockTor = false;
    public String pname = "";
    public String title = "";
    public String exclude = "";

    @Override
    public void sanitize() {
        executionInterval = StringUtil.clamp(executionInterval, 15, 300);
        pname = StringUtil.truncate(pname, 1000);
        title = StringUtil.truncate(title, 1000);
        exclude = StringUtil.truncate(exclude, 1000);
    }
}
