// Stand-in for com.osbcp.cssparser.Rule (osbcp css-parser, not served): the selectors of one
// CSS block and its declarations.
package com.osbcp.cssparser;

import java.util.List;

public final class Rule {
	private final List<Selector> selectors;
	private final List<PropertyValue> propertyValues;

	public Rule(List<Selector> selectors, List<PropertyValue> propertyValues) {
		this.selectors = selectors;
		this.propertyValues = propertyValues;
	}

	public List<Selector> getSelectors() {
		return selectors;
	}

	public List<PropertyValue> getPropertyValues() {
		return propertyValues;
	}
}
