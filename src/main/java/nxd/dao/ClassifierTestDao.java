/*
 * Fetches the site behind a URL through the shared PageClassifier and copies the page text,
 * category, reason and error state into a ClassifiedData for display.
 */
package nxd.dao;

import nxd.classifier.PageClassifier;
import nxd.classifier.HtmlPage;
import nxd.data.ClassifiedData;
import app.file.StringUtil;

public class ClassifierTestDao extends FirstDao {

	public ClassifiedData test(String urlStr) {
		ClassifiedData data = new ClassifiedData();
		// An empty URL returns a blank result without fetching anything.
		if (StringUtil.isEmpty(urlStr)) return data;
		String domain = urlStr.replaceFirst("^.*://", "").replaceFirst("/.*$", "");
		HtmlPage html = PageClassifier.getInstance().fetch(domain);
		data.domain = html.domain;
		data.lastUrl = html.lastUrl;
		data.charset = html.charset;
		data.title = html.title;
		data.description = html.description;
		data.keywords = html.keywords;
		data.bodyText = html.bodyText;
		data.reason = html.getReasonText();
		data.categoryName = html.categoryName;
		data.errFlag = html.hasError;
		data.errString = html.errorMessage;
		return data;
	}

}
