/*
 * Downloads a domain's home page and reduces it to title, meta description, meta keywords and body
 * text for the classifier rules, with fields for the category, reason and error results. fetch
 * follows redirects by hand, reads a capped number of bytes and picks the charset; parse then
 * extracts the parts. Any exception along the way sets hasError and errorMessage instead of being
 * thrown.
 */
package nxd.classifier;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.file.StringUtil;

/**
 * A web page fetched for classification: the page parts the rules are matched against, and the
 * result (category, reason, error).
 */
public class HtmlPage {

	private static final int MAX_BYTES = 512 * 1024;
	private static final int MAX_REDIRECTS = 5;
	private static final String USER_AGENT = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) Gecko/20100101 Firefox/115.0";

	public String domain = "";
	public String lastUrl = "";
	public String charset = "";
	public String title = "";
	public String description = "";
	public String keywords = "";
	public String bodyText = "";

	public int categoryId = 0;
	public String categoryName = "";
	public String reason = "";

	public boolean hasError = false;
	public String errorMessage = "";

	// ids of the rules that matched, counted as hits when the result is stored
	List<Integer> hitIds = new ArrayList<>();

	public HtmlPage(String domain) {
		this.domain = domain;
	}

	/**
	 * An error message takes precedence over the reason.
	 */
	public String getReasonText() {
		return hasError ? errorMessage : reason;
	}

	/**
	 * Downloads http://domain/, following up to 5 redirects, and extracts the page parts.
	 */
	public void fetch(int connTimeout, int readTimeout) {
		try {
			String url = "http://" + domain + "/";
			HttpURLConnection conn = null;
			for (int i = 0; ; i++) {
				conn = (HttpURLConnection) new URL(url).openConnection();
				// The timeouts are given in seconds and converted to milliseconds.
				conn.setConnectTimeout(connTimeout * 1000);
				conn.setReadTimeout(readTimeout * 1000);
				// Redirects are followed by the loop, so each hop can be counted and lastUrl
				// records the final address.
				conn.setInstanceFollowRedirects(false);
				conn.setRequestProperty("User-Agent", USER_AGENT);
				int status = conn.getResponseCode();
				String location = conn.getHeaderField("Location");
				// Stops on a non-3xx status, on a 3xx without Location, or after five hops; in the
				// last case the sixth response is read as it is.
				if (status / 100 != 3 || location == null || i >= MAX_REDIRECTS) {
					break;
				}
				// A relative Location is resolved against the current URL.
				url = new URL(new URL(url), location).toString();
				conn.disconnect();
			}
			lastUrl = url;
			byte[] bytes;
			try (InputStream is = conn.getInputStream()) {
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				byte[] buf = new byte[8192];
				int n;
				// The size check runs before each write, so the body can exceed MAX_BYTES by up to
				// one buffer: at 520000 bytes one more 8192-byte read is kept, giving 528192.
				while ((n = is.read(buf)) != -1 && bos.size() < MAX_BYTES) {
					bos.write(buf, 0, n);
				}
				bytes = bos.toByteArray();
			} finally {
				conn.disconnect();
			}
			// ISO-8859-1 maps every byte to one char, so meta tags can be searched before the real
			// charset is known.
			charset = findCharset(conn.getContentType(), new String(bytes, "ISO-8859-1"));
			parse(new String(bytes, charset));
		} catch (Exception e) {
			hasError = true;
			errorMessage = e.toString();
		}
	}

	/**
	 * The Content-Type header wins over a meta tag; no match or an unknown charset name gives
	 * UTF-8, and a known one is returned under its canonical name.
	 */
	private static String findCharset(String contentType, String html) {
		Matcher m = Pattern.compile("charset=[\"']?([\\w\\-]+)", Pattern.CASE_INSENSITIVE)
				.matcher(StringUtil.nullToEmpty(contentType));
		if (!m.find()) {
			m = Pattern.compile("<meta[^>]+charset=[\"']?([\\w\\-]+)", Pattern.CASE_INSENSITIVE).matcher(html);
			if (!m.find()) {
				return "UTF-8";
			}
		}
		try {
			return java.nio.charset.Charset.forName(m.group(1)).name();
		} catch (Exception e) {
			return "UTF-8";
		}
	}

	private static String firstGroup(String regex, String html) {
		Matcher m = Pattern.compile(regex, Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(html);
		return m.find() ? clean(m.group(1)) : "";
	}

	private static String clean(String s) {
		// Tags and &nbsp; become spaces, and runs of whitespace collapse to one.
		return s.replaceAll("<[^>]*>", " ").replaceAll("&nbsp;", " ").replaceAll("\\s+", " ").trim();
	}

	private void parse(String html) {
		title = firstGroup("<title[^>]*>(.*?)</title>", html);
		// Matches only when name comes before content in the tag, and the value stops at the first
		// quote.
		description = firstGroup("<meta\\s+name=[\"']description[\"']\\s+content=[\"']([^\"']*)", html);
		keywords = firstGroup("<meta\\s+name=[\"']keywords[\"']\\s+content=[\"']([^\"']*)", html);
		// Head, scripts, styles and comments are dropped before the tags are stripped, so their
		// text does not reach bodyText.
		String body = html.replaceAll("(?is)<head.*?</head>|<script.*?</script>|<style.*?</style>|<!--.*?-->", " ");
		bodyText = StringUtil.truncate(clean(body), 4000);
	}
}
