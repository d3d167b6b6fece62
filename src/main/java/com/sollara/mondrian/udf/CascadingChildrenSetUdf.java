package com.sollara.mondrian.udf;

// Return cascading children set only for aggregate calculated member (set argument of Aggregate function),
public class CascadingChildrenSetUdf extends ChildrenSetUdf {

	/**
	 * Cascading is on, so children of aggregate calculated members are expanded through nested
	 * levels.
	 */
	@Override
	protected boolean getCascading() {
		return true;
	}

	@Override
	public String getName() {
		return "CascadingChildrenSet";
	}

	@Override
	public String getDescription() {
		return "Returns cascading children set of aggregate calculated member (set argument of Aggregate function).";
	}
}
