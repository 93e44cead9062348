/*
 * Parses all top-level JSON values eagerly and hands them out one at a time. After a parse
 * failure, or past the last value, nextValue returns null.
 */
package com.nhncorp.lucy.bloc.http.json;

import java.io.IOException;

public class JSONTokener {
	
	private Object[] objs = null;
	private int index = -1;
	public JSONTokener(String jsonData){
		try {
			objs = JsonConverter.readValues(jsonData);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public Object nextValue() {
		index++;
		if(objs != null && objs.length > index){
			return objs[index];
		}
		return null;
	}
	
	public Object[] getValues(){
		return objs;
	}
	
}
