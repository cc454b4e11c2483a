/*
 * Global classifier settings: timeouts, retention, switches that disable features, and a list of
 * cloud repository URLs. sanitize clamps the numbers and rebuilds repositoryUrl from only those
 * tokens that ParamChecker.isValidRepositoryUrl accepts. It also ties enableAutoUpdate to that
 * list being non-empty.
 */
package nxd.data;

import nxd.dao.ParamChecker;
import app.file.StringUtil;

/**
 * ClassifierSetupData.java
 *
 * Define global classifier settings.
 *
 */
public class ClassifierSetupData extends FirstData {

    public int dnsTestTimeout = 0;
    public int httpConnTimeout = 0;
    public int httpReadTimeout = 0;
    public int classifiedRetentionDays = 0;

    public boolean disableDomainPatternDic = false;

    // DISABLE ALL CLASSIFICATION.
    public boolean disableClassification = false;      // disable classification engine

    // CLOUD CLASSIFIER REPOSITORIES
    public static final int MAX_REPOSITORY_URL = 20;   // maximum number of repository urls
    public String repositoryUrl = "";
    public boolean enableAutoUpdate = false;

    public boolean keepHtmlText = false;

    public boolean disableDefaultRepository = false;
    public boolean disableCloudClassifier = false;

    //----- METHODS ---------------------------------------------------


    @Override
    public void sanitize() {
        // The DNS test and HTTP connect and read timeouts are each kept within 1 to 12, and
        // retention within 1 to 90 days, so a default of 0 cannot pass through.
        dnsTestTimeout = StringUtil.clamp(dnsTestTimeout, 1, 12);
        httpConnTimeout = StringUtil.clamp(httpConnTimeout, 1, 12);
        httpReadTimeout = StringUtil.clamp(httpReadTimeout, 1, 12);

        classifiedRetentionDays = StringUtil.clamp(classifiedRetentionDays, 1, 90);

        // repository urls are whitespace separated
        repositoryUrl = StringUtil.truncate(repositoryUrl, 1000);

        // Invalid tokens are dropped without affecting the count, so "bad http-url-a" keeps only
        // the second token if it is valid.
        String[] arr = repositoryUrl.split("\\s+");

        repositoryUrl = "";
        int cnt = 0;
        for(String s : arr) {
            if(ParamChecker.isValidRepositoryUrl(s)) {
                if(cnt > 0) repositoryUrl += "\n";       // one url per line
                repositoryUrl += s;

                cnt++;
                // The loop stops after the 20th valid URL, and any later tokens are discarded.
                if(cnt >= MAX_REPOSITORY_URL) break;
            }
        }

        // With no valid URL left, auto update is switched off, whatever the submitted value was.
        if(StringUtil.isEmpty(repositoryUrl)) {
            enableAutoUpdate = false;
        }
    }
}
