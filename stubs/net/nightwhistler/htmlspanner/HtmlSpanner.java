// Stand-in for net.nightwhistler.htmlspanner.HtmlSpanner (HtmlSpanner, not served), with the
// entry point the app calls: a jsoup element turned into styled text. The conversion is
// android.text.Html's. Each image becomes U+FFFC followed by its number in imageMap, which maps
// that number to the image's href.
package net.nightwhistler.htmlspanner;

import android.text.Html;
import android.text.Spanned;

import org.jsoup.nodes.Element;
import org.jsoup.nodes.TextNode;

import java.util.HashMap;

public class HtmlSpanner {
	public HtmlSpanner() {
	}

	public Spanned fromHtml(Element body, HashMap<Integer, String> imageMap) {
		Element copy = body.clone();
		for (Element img : copy.select("img[src], image")) {
			String src = img.hasAttr("src") ? img.attr("src") : img.hasAttr("xlink:href") ? img.attr("xlink:href") : img.attr("href");
			if (src.length() == 0) {
				img.remove();
				continue;
			}
			int index = imageMap.size();
			imageMap.put(index, bookHref(src));
			img.replaceWith(new TextNode("\uFFFC" + index));
		}
		return Html.fromHtml(copy.html(), Html.FROM_HTML_MODE_LEGACY);
	}

	/**
	 * The src as an href of the book: leading "./" and "../" steps dropped, so a chapter in Text/
	 * that names ../Images/a.jpg finds Images/a.jpg.
	 */
	private static String bookHref(String src) {
		String href = src;
		while (href.startsWith("../") || href.startsWith("./"))
			href = href.substring(href.indexOf('/') + 1);
		return href;
	}
}
