package my.dialog;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import com.osbcp.cssparser.CSSParser;
import com.osbcp.cssparser.IncorrectFormatException;
import com.osbcp.cssparser.PropertyValue;
import com.osbcp.cssparser.Rule;
import com.osbcp.cssparser.Selector;
import net.nightwhistler.htmlspanner.style.StyleValue;
import nl.siegmann.epublib.domain.Resource;
import nl.siegmann.epublib.domain.Resources;
import org.jsoup.nodes.Element;

/** Provides CSS selector collection and (partial) element matching.*/
public class CssSelectorCollector {
	/** Tells whether an element matches the collected selectors or is hidden by its inline style */
	static class SelectorMatcher {
		Set<String> classNames;
		Set<String> ids;
		Set<String> tagNames;
		
		public SelectorMatcher(Set<String> classNames, Set<String> ids, Set<String> tagNames) {
			this.classNames = classNames;
			this.ids = ids;
			this.tagNames = tagNames;
		}
		
		/**
		 * Returns true on the first hit, checking the class, then the id, then the tag name, then
		 * the inline style.
		 */
		public boolean matches(Element node) {
			String selector = classSelector(node);
			if (selector != null && classNames.contains(selector))
				return true;
			
			String elementId = elementId(node);
			if (elementId != null && ids.contains(elementId))
				return true;
			
			String tagName = elementTagName(node);
			if (tagNames.contains(tagName))
				return true;
			
			if (isHiddenByStyle(node))
				return true;
			
			return false;
		}
	}
	
	/**
	 * Builds el.nodeName() + "." + the whole class attribute, the same dotted form that
	 * collectRuleSelectors stores as written.
	 */
	public static String classSelector(Element el) {
		if (el == null)
			return null;
		String className = el.attr("class");
		if (className != null)
			return el.nodeName() + "." + className;
		return null;
	}
	
	public static void collectRuleSelectors(Selector selector, Set<String> classNames, Set<String> ids, Set<String> tagNames) {
		// Each whitespace-separated token goes to one set. Any dot puts it in classNames, a
		// leading "#" puts it in ids without the "#", and anything else goes in tagNames
		// lowercased. For example, "div p.note #x" gives "div", "p.note" and "x".
		String[] rawSelectors = selector.toString().split("\\s");
		for (int index = rawSelectors.length - 1; index >= 0; index--) {
			if (rawSelectors[index].indexOf('.') != -1)
				classNames.add(rawSelectors[index]);
			else if (rawSelectors[index].startsWith("#"))
				ids.add(rawSelectors[index].substring(1));
			else
				tagNames.add(rawSelectors[index].trim().toLowerCase());
		}
	}
	
	static void collectStylesheetSelectors(Element el, Resources book, Set<String> classNames, Set<String> ids, Set<String> tagNames) {
		ArrayList<Element> links = new ArrayList();
		// Linked text/css sheets are looked up in the book by href. Only when there are none is
		// the first style element used.
		findElementsByAttribute(el, "link", "type", "text/css", links);
		if (links.size() > 0) {
			for (Element link : links) {
				String href = link.attr("href");
				if (href != null) {
					Resource book_item = book.getByHref(href);
					if (book_item != null) {
						try {
							InputStream stylesSteam = book_item.getInputStream();
							// The buffer is sized by available(), and the bytes are decoded with
							// the charset name from book_item.getInputEncoding().
							byte b[] = new byte[stylesSteam.available()];
							AppUtils.readFully(stylesSteam, b, 0, b.length);
							String css = new String(b, book_item.getInputEncoding());
							collectCssSelectors(css, classNames, ids, tagNames);
						} catch (Exception ignore) {
						}
					}
				}
			}
		} else {
			Element styleElement = el.getElementsByTag("style").first();
			if (styleElement != null) {
				String css;
				try {
					css = styleElement.data();
					collectCssSelectors(css, classNames, ids, tagNames);
				} catch (Exception ignore) {
				}
			}
		}
	}
	
	/**
	 * Recurses into el.children().first() before testing el, then moves on to
	 * el.nextElementSibling(). Matches reached through the recursion are therefore added before el.
	 */
	static void findElementsByAttribute(Element el, String tagName, String attrName, String attrValue, ArrayList<Element> list) {
		while (el != null) {
			findElementsByAttribute(el.children().first(), tagName, attrName, attrValue, list);
			if (el.tagName().equals(tagName) && attrValue.equals(el.attr(attrName))) {
				list.add(el);
			}
			el = el.nextElementSibling();
		}
	}
	
	/** Collects the selectors of the rules that set a zero font size */
	private static void collectCssSelectors(String css, Set<String> classNames, Set<String> ids, Set<String> tagNames) 
			throws IncorrectFormatException {
		// Only rules with a zero font-size add their selectors.
		for (Rule not : CSSParser.parse(css)) {
			if (CssSelectorCollector.hasZeroFontSize(not.getPropertyValues())) {
				for (Selector selector : not.getSelectors()) {
					CssSelectorCollector.collectRuleSelectors(selector,
							classNames, ids, tagNames);
				}
			}
		}
	}
	
	static boolean hasZeroFontSize(List<PropertyValue> declarations) {
		for (PropertyValue declaration : declarations) {
			if ("font-size".equals(declaration.getProperty())) {
				// Only the first token is parsed, so "0 !important" reads as "0". A value that
				// StyleValue.parse cannot parse returns null and is ignored.
				String value = declaration.getValue().split("\\s")[0].trim();
				StyleValue length = StyleValue.parse(value);
				if (length != null && length.getFloatValue() == 0.0F)
					return true;
			}
		}
		return false;
	}
	
	public static String elementId(Element el) {
		if (el == null)
			return null;
		return el.attr("id");
	}
	
	public static String elementTagName(Element el) {
		if (el == null)
			return null;
		return el.tagName().toLowerCase();
	}
	
	/**
	 * Only the first declaration is examined. "display:none; color:red" counts as hidden, but
	 * "color:red; display:none" does not.
	 */
	static boolean isHiddenByStyle(Element el) {
		String decls = el.attr("style");
		if (decls != null) {
			int index = decls.indexOf(';');
			// A style that starts with ';' is not cut, and it then usually fails the two-part
			// check.
			if (index > 0) {
				decls = decls.substring(0, index);
			}
			String[] parts = decls.split(":");
			// A declaration with no colon or extra colons counts as not hidden.
			if (parts.length != 2)
				return false;
			parts[0] = parts[0].trim();
			parts[1] = parts[1].trim();
			if (parts[0].equalsIgnoreCase("visibility") && parts[1].equalsIgnoreCase("hidden") || 
					parts[0].equalsIgnoreCase("display") && parts[1].equalsIgnoreCase("none")
					)
				return true;
		}
		return false;
	}
}
