/*
 * A category with a name, a description, flags and a list of domains. The domain getters reload
 * domainList from CategoryCustomDao by id, and getDomainLine builds on them.
 */
package nxd.data;

import java.util.ArrayList;
import java.util.List;

import nxd.dao.CategoryCustomDao;
import app.file.StringUtil;

public class CategoryData extends FirstData {
    public int id = 0;
    public String name = "";
    public String description = "";
    public List<CategoryDomainData> domainList = new ArrayList<>();

    public boolean systemFlag = false;
    public boolean checkFlag = false;

    @Override
    public void sanitize() {
        name = StringUtil.truncate(name, 64);
        // Runs done after truncation, so any run of whitespace, including tabs or newlines,
        // collapses to one space within the first 64 characters.
        name = name.replaceAll("\\s+", " ");

        description = StringUtil.truncate(description, 100);
    }

    /**
     * When id > 0, this queries again on every call and replaces domainList. For id 0 or below it
     * returns the existing list untouched.
     */
    public List<CategoryDomainData> getDomainList() {
        if(id > 0) {
            CategoryCustomDao dao = new CategoryCustomDao();
            domainList = dao.selectDomainList(id);
        }

        return domainList;
    }

    /**
     * Same as getDomainList(), but passes maxDomain to the query; the replaced domainList then
     * holds at most what that query returns.
     */
    public List<CategoryDomainData> getDomainList(int maxDomain) {
        if(id > 0) {
            CategoryCustomDao dao = new CategoryCustomDao();
            domainList = dao.selectDomainList(id, maxDomain);
        }

        return domainList;
    }

    /**
     * Always loads through the unlimited getDomainList, then joins the domains with ", ", for
     * example "a.com, b.com"; with no domains it returns "".
     */
    public String getDomainLine() {
        getDomainList();

        StringBuilder sb = new StringBuilder();
        int cnt = 0;
        for(CategoryDomainData data : domainList) {
            if(cnt++ > 0) sb.append(", ");
            sb.append(data.domain);

        }

        return sb.toString();
    }

    /**
     * Queries the count on every call and, unlike the list getters, does so even when id is 0.
     */
    public int getDomainCount() {
        CategoryCustomDao dao = new CategoryCustomDao();
        return dao.selectDomainCount(id);
    }
}
