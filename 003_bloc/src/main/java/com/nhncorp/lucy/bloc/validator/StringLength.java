/*
 * Same checks as Ranged, so strings are measured by length through Ranged.target; only toString
 * adds a "STRING " prefix.
 */
package com.nhncorp.lucy.bloc.validator;

public class StringLength extends Ranged {
	
	public StringLength() {
		super();
	}
	
	public StringLength(String... params) {
	    init(params);
	}

	@Override
	public String toString() {
		return "STRING " + super.toString();
	}
	
}
