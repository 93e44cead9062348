/*
 * At class load, fills four tables of space runs: entry i holds i times value() spaces of the
 * matching Numbers constant, for i from 0 to 11.
 */
package com.nhncorp.lucy.common.util;

import java.util.EnumSet;

public class Tabs {

	public static String[] ONE;
	public static String[] TWO;
	public static String[] THREE;
	public static String[] FOUR;
	
	static {
		for(Numbers number : EnumSet.range(Numbers.ONE, Numbers.FOUR)) {
			String[] value = new String[12];
			for(int i = 0 ; i < 12 ; i ++) {
				StringBuilder builder = new StringBuilder(i * number.value());
				for(int j = 0 ; j < (i * number.value()) ; j ++) {
					builder.append(' ');
				}
				value[i] = builder.toString();
			}
			try {
				// Fields are found by enum constant name, so a name mismatch leaves that field
				// null without notice.
				Tabs.class.getField(number.name()).set(null, value);
			} catch (Exception ignored) {
			}			
		}
	}
}
