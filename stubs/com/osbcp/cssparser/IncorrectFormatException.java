// Stand-in for com.osbcp.cssparser.IncorrectFormatException (osbcp css-parser, not served): the
// error CSSParser.parse throws for text it cannot read as CSS rules.
package com.osbcp.cssparser;

public class IncorrectFormatException extends Exception {
	public IncorrectFormatException(String message) {
		super(message);
	}
}
