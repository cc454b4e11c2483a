/*
 * Static facade that lets pages and servlets reach string, network and date helpers through one
 * class. Most members forward directly to StringUtil, LibNet, DateUtil or DateFormats with the
 * same arguments. Only the picker date format and the header printer contain logic of their own.
 */
package nxd.www;

import java.util.Date;
import java.util.Enumeration;

import javax.servlet.http.HttpServletRequest;

import admin.AppConfig;
import app.maintenance.DateFormats;
import app.file.DateUtil;
import app.file.LibNet;
import app.file.StringUtil;

public class WebLib {

    public static boolean isEmpty(final String s) {
        return StringUtil.isEmpty(s);
    }

    public static boolean isNotEmpty(final String s) {
        return StringUtil.isNotEmpty(s);
    }

    /**
     * Accepts IPv4 only; isValidIpv6 handles IPv6.
     */
    public static boolean isValidIp(final String ip) {
        return LibNet.isIpv4(ip);
    }

    public static boolean isValidIpv6(final String ip) {
        return LibNet.isIpv6(ip);
    }

    /**
     * Validity here is whatever LibNet.isWildcardDomain accepts.
     */
    public static boolean isValidDomain(final String domain) {
        return LibNet.isWildcardDomain(domain);
    }

    /**
     * Delegates to LibNet.isPlainDomain.
     */
    public static boolean isUnicodeDomain(final String domain) {
        return LibNet.isPlainDomain(domain);
    }

    public static boolean isValidEmail(final String email) {
        return LibNet.isEmail(email);
    }

    public static String null2str(final Object val) {
        return StringUtil.null2str(val);
    }

    public static String strftime(final String fmt, final int offset) {
        return DateUtil.strftime(fmt, offset);
    }

    public static String strftime(final String fmt, final Date d) {
        return DateUtil.strftime(fmt, d);
    }

    public static String strftime(final String fmt) {
        return DateUtil.strftime(fmt);
    }

    public static String strftimeAdd(final String fmt, final String unit, final int val) {
        return DateUtil.strftimeAdd(fmt, unit, val);
    }

    public static String strftimeAdd(final String fmt, final int val) {
        return DateUtil.strftimeAdd(fmt, val);
    }

    public static String[] strftimeArr(final String fmt1, final String unit, final int value, final int size) {
        return DateUtil.strftimeArr(fmt1, unit, value, size);
    }

    public static String strftimeNewFmt(final String depTime, final String depFmt, final String newFmt) {
        return DateUtil.strftimeNewFmt(depTime, depFmt, newFmt);
    }

    public static String escapeHtml(final String s) {
        return StringUtil.escapeHtml(s);
    }

    public static String safeSubstring(final String s, final int startIndex, final int endIndex) {
        return StringUtil.safeSubstring(s, startIndex, endIndex);
    }

    public static String safeSubstring(final String s, final int startIndex) {
        return StringUtil.safeSubstring(s, startIndex);
    }
    
    public static String safeSubStringWithPostfix(final String str, final int len,
                                                  final String postfix) {
        return StringUtil.safeSubStringWithPostfix(str, len, postfix);
    }

    public static int safeParseInt(final String s) {
        return StringUtil.safeParseInt(s);
    }

    public static boolean isSha1Hex(final String sha1) {
        return StringUtil.isSha1Hex(sha1);
    }

    public static boolean isPrivateIp(final String ipv4) {
        return LibNet.isPrivateIp(ipv4);
    }

    /**
     * Passing true asks DateFormats for the day pattern that includes the year; the next method
     * does the same at minute precision.
     */
    public static String getGuiDateFormatWithYear() {
        return DateFormats.getDayPattern(true);
    }
    
    public static String getGuiTimeFormatWithYear() {
        return DateFormats.getMinutePattern(true);
    }

    /**
     * Upper-cases every 'y' in the configured GUI format and leaves all other letters alone; for
     * example, "yyyy-MM-dd" becomes "YYYY-MM-dd".
     */
    public static String getGuiDateFormatForPicker() {
        return AppConfig.getInstance().guiDateFormat.replace('y','Y');
    }

    public static String breakLines(final String str, final String sep, final int width) {
        return StringUtil.breakLines(str, sep, width);
    }

    /**
     * Prints each header as "name: value" to stdout; getHeader returns only the first value of a
     * repeated header.
     */
    public static void printRequestHeader(final HttpServletRequest req) {
        Enumeration<String> list = req.getHeaderNames();
        while (list.hasMoreElements()) {
            String name = list.nextElement();
            String value = req.getHeader(name);
            System.out.println(name + ": " + value);
        }
    }
}
