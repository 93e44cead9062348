/*
 * Keeps a static list of page encoders built from configuration and picks a page encoding for a
 * map of values. The first encoder, in the order added, whose isAllowedEncoder accepts the map
 * supplies its encoding. The default is used when no encoder matches or the chosen name is empty
 * or fails CharsetUtil.validate.
 */
package com.nhncorp.lucy.common.util;

import com.nhncorp.lucy.common.config.model.ApplicationInfo;
import com.nhncorp.lucy.common.config.model.PageEncoderInfo;
import com.nhncorp.lucy.common.encoding.PageEncoder;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class PageEncodingHelper {
	private static List<PageEncoder> encoders = new ArrayList<PageEncoder>();
	
	public static void addEncoder(PageEncoderInfo pageEncoderInfo) {
		if (StringUtils.isEmpty(pageEncoderInfo.getClassName()) || StringUtils.isEmpty(pageEncoderInfo.getType()))
			throw new IllegalArgumentException("class or encoding is null.");
		
		// The encoder is created by class name through SpringObjectFactory and gets its encoding
		// type and properties before it joins the list.
		PageEncoder encoder = (PageEncoder) SpringObjectFactory.getInstance().getObject(pageEncoderInfo.getClassName());
		encoder.setEncode(pageEncoderInfo.getType());
		encoder.setProperties(pageEncoderInfo.getProperties());
		encoders.add(encoder);
	}
	
	public static List<PageEncoder> getEncoders()
	{
		return encoders;
	}

	public static String getEncoding(Map<String, Object> map, String defaultEncoding) {
		String pageEncoding = null;
		for (PageEncoder pageEncoder : encoders) {
			if (pageEncoder.isAllowedEncoder(map)) {
				pageEncoding = pageEncoder.getEncode();
				break;
			}
		}
		if (StringUtils.isEmpty(pageEncoding) || !CharsetUtil.validate(pageEncoding))
			pageEncoding = defaultEncoding;
		
		return pageEncoding;
	}
	
	public static String getEncoding(Map<String, Object> map) {
		return getEncoding(map, ApplicationInfo.getPageEncoding());
	}
}
