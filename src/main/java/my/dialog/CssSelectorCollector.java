package my.dialog;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import b.g.a.a_2;
import b.g.a.d_2;
import b.g.a.e_2;
import b.g.a.f_2;
import g.c.a.j.c_2;
import h.a.a.a.l;
import h.a.a.a.o;
import i.c.f.h_2;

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
		public boolean matches(h_2 node) {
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
	 * Builds el.j() + "." + the whole class attribute, the same dotted form that
	 * collectRuleSelectors stores as written.
	 */
	public static String classSelector(h_2 el) {
		if (el == null)
			return null;
		String className = el.b("class");
		if (className != null)
			return el.j() + "." + className;
		return null;
	}
	
	public static void collectRuleSelectors(f_2 selector, Set<String> classNames, Set<String> ids, Set<String> tagNames) {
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
	
	static void collectStylesheetSelectors(h_2 el, o book, Set<String> classNames, Set<String> ids, Set<String> tagNames) {
		ArrayList<h_2> links = new ArrayList();
		// Linked text/css sheets are looked up in the book by href. Only when there are none is
		// the first style element used.
		findElementsByAttribute(el, "link", "type", "text/css", links);
		if (links.size() > 0) {
			for (h_2 link : links) {
				String href = link.b("href");
				if (href != null) {
					l book_item = book.d(href);
					if (book_item != null) {
						try {
							InputStream stylesSteam = book_item.e();
							// The buffer is sized by available(), and the bytes are decoded with
							// the charset name from book_item.d().
							byte b[] = new byte[stylesSteam.available()];
							AppUtils.readFully(stylesSteam, b, 0, b.length);
							String css = new String(b, book_item.d());
							collectCssSelectors(css, classNames, ids, tagNames);
						} catch (Exception ignore) {
						}
					}
				}
			}
		} else {
			h_2 styleElement = el.g("style").first();
			if (styleElement != null) {
				String css;
				try {
					css = styleElement.v();
					collectCssSelectors(css, classNames, ids, tagNames);
				} catch (Exception ignore) {
				}
			}
		}
	}
	
	/**
	 * Recurses into el.u().first() before testing el, then moves on to el.B(). Matches reached
	 * through the recursion are therefore added before el.
	 */
	static void findElementsByAttribute(h_2 el, String tagName, String attrName, String attrValue, ArrayList<h_2> list) {
		while (el != null) {
			findElementsByAttribute(el.u().first(), tagName, attrName, attrValue, list);
			if (el.H().equals(tagName) && attrValue.equals(el.b(attrName))) {
				list.add(el);
			}
			el = el.B();
		}
	}
	
	/** Collects the selectors of the rules that set a zero font size */
	private static void collectCssSelectors(String css, Set<String> classNames, Set<String> ids, Set<String> tagNames) 
			throws b.g.a.c_2 {
		// Only rules with a zero font-size add their selectors.
		for (e_2 not : a_2.a(css)) {
			if (CssSelectorCollector.hasZeroFontSize(not.a())) {
				for (f_2 selector : not.b()) {
					CssSelectorCollector.collectRuleSelectors(selector,
							classNames, ids, tagNames);
				}
			}
		}
	}
	
	static boolean hasZeroFontSize(List<d_2> declarations) {
		for (d_2 declaration : declarations) {
			if ("font-size".equals(declaration.a())) {
				// Only the first token is parsed, so "0 !important" reads as "0". A value that
				// c_2.a cannot parse returns null and is ignored.
				String value = declaration.b().split("\\s")[0].trim();
				c_2 length = c_2.a(value);
				if (length != null && length.a() == 0.0F)
					return true;
			}
		}
		return false;
	}
	
	public static String elementId(h_2 el) {
		if (el == null)
			return null;
		return el.b("id");
	}
	
	public static String elementTagName(h_2 el) {
		if (el == null)
			return null;
		return el.H().toLowerCase();
	}
	
	/**
	 * Only the first declaration is examined. "display:none; color:red" counts as hidden, but
	 * "color:red; display:none" does not.
	 */
	static boolean isHiddenByStyle(h_2 el) {
		String decls = el.b("style");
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
