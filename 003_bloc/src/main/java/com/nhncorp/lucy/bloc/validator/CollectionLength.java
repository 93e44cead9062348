/*
 * Same checks as Ranged, so collection sizes come from Ranged.target; only toString adds a
 * "COLLECTION " prefix.
 */
package com.nhncorp.lucy.bloc.validator;

public class CollectionLength extends Ranged {
    
	public CollectionLength() {
		super();
	}

	public CollectionLength(String... params) {
	    init(params);
	}
	
    @Override
    public String toString() {
    	return "COLLECTION " + super.toString();
    }
}
