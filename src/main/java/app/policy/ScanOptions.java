/*
 * Turns event filter settings and a rules text into a command argument string. setRules normalizes
 * the rules, buildArgs builds the command, and getArgs returns it per policy with an optional fd:
 * suffix from DomainInfoCache. buildArgs must run after the fields and rules are set, because
 * until then the command is empty.
 */
package app.policy;

import java.util.ArrayList;
import java.util.List;

import admin.AppConfig;
import app.welvito.DomainInfoCache;
import app.file.StringUtil;

public class ScanOptions
{
    private static ScanOptions instance = null;

    private AppConfig config = null;
    private DomainInfoCache fdFormatter = null;

    public boolean eventFilterEnabled = false;
    public int countLimit = 0;
    private String rulesText = "";
    private String command = "";

    private ScanOptions()
    {
        config = AppConfig.getInstance();
        fdFormatter = DomainInfoCache.getInstance();
    }

    public static ScanOptions getInstance()
    {
        if (instance == null) {
            instance = new ScanOptions();
        }
        return instance;
    }

    /**
     * Each line is trimmed and lowercased, and lines starting with "#" or shorter than two
     * characters are dropped. Example: "# note\nFoo.COM\nx" becomes "foo.com".
     */
    public synchronized void setRules(String rules)
    {
        String[] filters = rules.split("\\n");
        StringBuilder sb = new StringBuilder();
        for (String filter : filters) {
            filter = filter.trim().toLowerCase();
            if (!filter.startsWith("#") && filter.length() >= 2) {
                sb.append(filter).append(" ");
            }
        }
        this.rulesText = sb.toString().trim();
    }

    public String defaultArgs()
    {
        return "-df";
    }

    public synchronized void buildArgs()
    {
        if (!this.eventFilterEnabled || !config.fdFilterEnabled) {
            this.command = defaultArgs();
            return;
        }

        List<String> arr = new ArrayList<>();

        if (this.eventFilterEnabled)
            arr.add("-ef");

        if (this.countLimit > 0)
            arr.add("ct:" + this.countLimit);

        // This rewrites rulesText itself, so later calls see the ";" form; the backslash keeps ";"
        // literal in the replacement. Example with countLimit 5 and rules "a.com b.com": "-ef ct:5
        // bk:a.com;b.com".
        this.rulesText = this.rulesText.replaceAll("\\s+", "\\;");

        arr.add("bk:" + this.rulesText);

        this.command = StringUtil.join(arr, " ").trim();
    }

    public synchronized String getArgs(int fdId)
    {
        // When eventFilterEnabled is on but config.fdFilterEnabled is off, command holds "-df" and
        // the fd: suffix is still appended to it.
        if (!this.eventFilterEnabled) {
            return this.defaultArgs();
        }

        String encodedFd = this.fdFormatter.formatFd(fdId);

        StringBuilder sb = new StringBuilder();
        sb.append(this.command);

        if (!StringUtil.isEmpty(encodedFd)) {
            sb.append(" fd:").append(encodedFd);
        }

        return sb.toString();
    }
}
