/*
 * Thin wrapper over the shared Translator: one method returns its translation, the other also
 * upper-cases the first character with commons-lang StringUtils.
 */
package nxd.dao;

import app.welvito.Translator;

import org.apache.commons.lang3.StringUtils;

public class LangDao {
    public LangDao() {
    }
    
    public String translate(final String str) {
        return Translator.getInstance().translate(str);
    }
    
    public String translateAndCapitalize(final String str) {
        return StringUtils.capitalize(Translator.getInstance().translate(str));
    }
}
