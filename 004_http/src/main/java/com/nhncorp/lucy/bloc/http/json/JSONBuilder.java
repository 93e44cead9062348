package com.nhncorp.lucy.bloc.http.json;

import com.fasterxml.jackson.core.JsonProcessingException;

/**
 * Json builder 로, 각 객체를 Json으로 변환한다.
 * 
 */
public class JSONBuilder {
	private StringBuilder builder = null;
	/**
	 * A null varargs array leaves the builder empty, so build() then returns "".
	 */
	public JSONBuilder(Object... params) throws JSONException{
		builder = new StringBuilder();
		if(params == null)
			return;
		
		builder.append(converter(params));
	}
	
	/**
	 * builder를 만들지 않고 즉시 json으로 변환한다.
	 * @param params 변환할 객체들
	 * @return String 형태의 json.
	 */
	public static String build(Object... params) throws JSONException{
		return converter(params);
	}
	
	/**
	 * builder를 String으로 변환 
	 * @return String 형태의 json.
	 * @throws JSONException
	 */
	public String build() throws JSONException{
		return builder.toString();
	}
	
	/**
	 * Values are joined by single spaces, e.g. (1, "a") gives 1 "a"; Jackson failures are rethrown
	 * as JSONException.
	 */
	private static String converter(Object... params) throws JSONException{
		try {
			return JsonConverter.writeValuesAsString(params);
		} catch (JsonProcessingException e) {
			throw new JSONException(e);
		}
	}
}
