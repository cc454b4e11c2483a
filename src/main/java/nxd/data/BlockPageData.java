package nxd.data;

import java.nio.charset.StandardCharsets;

import org.apache.commons.codec.binary.Base64;

/**
 * The four block-related pages. The block_page table keeps them Base64 encoded: sanitize() encodes
 * them for storing, decode() turns the stored form back into HTML.
 */
public class BlockPageData extends FirstData {
    public String blockPage = "";
    public String loginPage = "";
    public String welcomePage = "";
    public String passwordPage = "";

    @Override
    public void sanitize() {
        blockPage = encode(blockPage);
        loginPage = encode(loginPage);
        welcomePage = encode(welcomePage);
        passwordPage = encode(passwordPage);
    }

    /**
     * Only for the stored form. Calling it on raw HTML, or calling sanitize() twice, gives the
     * wrong text.
     */
    public void decode() {
        blockPage = decode(blockPage);
        loginPage = decode(loginPage);
        welcomePage = decode(welcomePage);
        passwordPage = decode(passwordPage);
    }

    static String encode(String s) {
        // A null page is stored as "" rather than failing.
        if (s == null) return "";
        // The text is encoded as UTF-8 bytes first so non-ASCII HTML survives. The output is plain
        // ASCII, e.g. "é" (bytes C3 A9) becomes "w6k=".
        return new String(Base64.encodeBase64(s.getBytes(StandardCharsets.UTF_8)), StandardCharsets.US_ASCII);
    }

    static String decode(String s) {
        if (s == null) return "";
        return new String(Base64.decodeBase64(s), StandardCharsets.UTF_8);
    }
}
