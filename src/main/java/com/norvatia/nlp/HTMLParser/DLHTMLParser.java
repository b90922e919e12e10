package com.norvatia.nlp.HTMLParser;

import com.norvatia.ml.nlp.emailfeatureextractor.Html2Text.Html2TextJsoupImpl;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.parser.Parser;
import org.jsoup.safety.Safelist;

/**
 * Turns HTML into plain text, keeping line breaks from <br> and <p>.
 */
public class DLHTMLParser extends Html2TextJsoupImpl {

	// Returns clean text
	public String getPrettyPrintedText(String html) {
		// Escaped markup is turned back into real tags first, so the clean steps below strip it
		// instead of leaving it as text.
		html = parseHTML(html);

		// Retain <p> and <br> for prettyPrinting.
		String prettyPrintedBodyFragment = Jsoup.clean(html, "",
				Safelist.none().addTags("br", "p"), new Document.OutputSettings().prettyPrint(true));

		// Replace <br> with line-breaks.
		String sampleText = prettyPrintedBodyFragment.replace("<br>", "\n");

		// All html tags are now stripped.
		String htmlText = Jsoup.clean(sampleText, "", Safelist.none(), new Document.OutputSettings().prettyPrint(false));

		// Unescape html entities like &lt;, &gt;, etc.
		htmlText = Parser.unescapeEntities(htmlText, false);
		// Remove characters outside the Latin-1 range.
		htmlText = htmlText.replaceAll("[^\\x00-\\xff]", "");
		// Replace non-breaking space unicode character with whitespace.
		htmlText = htmlText.replace("\u00a0", " ");
		return htmlText;
	}

	/**
	 * Null comes back as null.
	 */
	private String parseHTML(String content) {

		if (content != null) {

			content = content.replaceAll("&lt;", "<");
			content = content.replaceAll("&gt;", ">");
			content = content.replaceAll("&nbsp;", " ");
			content = content.replaceAll("&nbsp", " ");
			content = content.replaceAll("&#39;?", "'");
			content = content.replaceAll("&amp;?", "&");
			content = content.replaceAll("&quot;?", "\"");

			// Matches <td> and </td> with any number of slashes, so text in adjacent cells stays
			// separated. Cells with attributes are not matched.
			content = content.replaceAll("</*td>", " ");

		}
		return content;
	}

}
