/*
 * One classifier rule: a keyword, the points it adds, a hit counter, and the page part, coded by
 * one letter in target, that the keyword is matched against. sanitize normalizes the fields,
 * getTarget gives the display label, and the static pair converts commas for the file form.
 */
package nxd.data;

import app.file.StringUtil;

/**
 * ClassifierRulesetData.java
 *
 * Holds classifier keywords/rankings
 */
public class ClassifierRulesetData extends FirstData {

    public int id = 0;
    public String target = String.valueOf('T');          // target page component used in keyword selection

    public String keyword = "";
    public int points = 0;
    public int hits = 0;

    public int categoryId = 0;
    public String categoryName = "";


    //---- METHODS -----------------------------------------------------


    @Override
    public void sanitize() {
        // An empty target becomes "T". Only the first character is then tested, so "Dx" passes and
        // is kept whole, while "Q" is reset to "T".
        if(StringUtil.isEmpty(target)) {
            target = String.valueOf('T');
        }
        switch(target.charAt(0)) {
            case 'D':
            case 'K':
            case 'A':
            case 'T':
            case 'X':
            case 'P':
                break;

            default:
                target = String.valueOf('T');
        }

        // Runs of '|' collapse to one, so "a|||b" becomes "a|b". Angle brackets become spaces.
        // Lowercasing follows the 255 cap.
        keyword = keyword.replaceAll("\\|+", "\\|");

        keyword = keyword.replace('<', ' ');
        keyword = keyword.replace('>', ' ');

        keyword = StringUtil.truncate(keyword, 255);
        keyword = keyword.toLowerCase();

        // Points stay within -1000 to 1000, so a value of 5000 is stored as 1000.
        points = StringUtil.clamp(points, -1000, 1000);
    }

    /**
     * Labels by the first character only; after sanitize the default branch is not reached, but an
     * unsanitized value can still reach it.
     */
    public String getTarget() {
        switch(target.charAt(0)) {
            case 'D': return "DESCRIPTION";
            case 'K': return "KEYWORDS";
            case 'A': return "DOMAIN";
            case 'T': return "TITLE";
            case 'X': return "BODY TEXT";
            case 'P': return "DTDK TEXT";
            default: return "";
        }
    }

    /**
     * Commas are escaped as &#44; for the file form, and toDbKeyword reverses this.
     */
    public static String toFileKeyword(String keyword) {
        return keyword.replaceAll(",", "&#44;");
    }

    public static String toDbKeyword(String keyword) {
        return keyword.replaceAll("&#44;", ",");
    }
}
