/*
 * Returns the first non-empty value found in a DataHandler among several paths.
 */
package com.nhncorp.lucy.common.util;

import com.nhncorp.lucy.common.data.DataHandler;
import com.nhncorp.lucy.common.data.DataHandlerException;

import org.apache.commons.lang.StringUtils;

public class DataHandlerUtil {
	
  /**
   * A DataHandlerException on one path moves on to the next. If none is non-empty, the last value
   * actually read is returned, which may be empty or null.
   */
  public static String getValue(DataHandler dataHandler, String... paths) {
  	String value = null;
  	for(String path:paths) {
  		try {
  			value = dataHandler.get(path);
	  		if(!StringUtils.isEmpty(value)) {
	  			return value;
	  		}
  		} catch (DataHandlerException e) {
  		}
  	}
  	return value;
  }
}
