/*
 * Registers page encoders read from configuration. build collects each
 * lucy:page-encoder/lucy:encoder element into a PageEncoderInfo with its param map, and init hands
 * every collected entry to PageEncodingHelper. build must therefore run before init. If build is
 * skipped, init registers nothing.
 */
package com.nhncorp.lucy.common.plugin.component;

import com.nhncorp.lucy.common.config.model.PageEncoderInfo;
import com.nhncorp.lucy.common.plugin.PlugIn;
import com.nhncorp.lucy.common.plugin.PlugInException;
import com.nhncorp.lucy.common.util.PageEncodingHelper;
import com.nhncorp.lucy.common.util.XMLDOMUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Node;

public class PageEncodingPlugIn implements PlugIn {

	Log log = LogFactory.getLog(PageEncodingPlugIn.class);

	/**
	 * Filled by build and consumed by init. Calling build twice adds the entries twice.
	 */
	List<PageEncoderInfo> encoders = new ArrayList<PageEncoderInfo>();

	public void init() throws PlugInException {
		log.debug("ParameterEncodingPlugIn is initialized.");
		log.debug("number of encoders : " + encoders.size());
		for (PageEncoderInfo pageEncoderInfo : encoders) {
			PageEncodingHelper.addEncoder(pageEncoderInfo);
		}
	}

	public void destroy() throws PlugInException {
		encoders.clear();
	}

	public boolean build(Node configurationNode) throws PlugInException {

		for (Node encoder : XMLDOMUtil.getNodeIterable(configurationNode,
						"lucy:page-encoder/lucy:encoder")) {

			String encoderClassName = XMLDOMUtil.getValue(encoder, "@class");
			String encoderType = XMLDOMUtil.getValue(encoder, "@type");
			// Elements lacking a non-empty class or type are skipped silently.
			if (StringUtils.isNotEmpty(encoderClassName)
				&& StringUtils.isNotEmpty(encoderType)) {
				Map<String, String> properties = getProperties(encoder);
				encoders.add(new PageEncoderInfo(encoderClassName, encoderType, properties));
			}
		}
		return true;
	}

	/**
	 * Each lucy:param child becomes one map entry.
	 */
	private Map<String, String> getProperties(Node encoderNode) {
		Map<String, String> properties = new HashMap<String, String>();
		for (Node propertyNode : XMLDOMUtil.getNodeIterable(encoderNode, "lucy:param")) {
			String name = XMLDOMUtil.getValue(propertyNode, "@name");
			String value = XMLDOMUtil.getValue(propertyNode, "@value");
			// When two params share a name, the later one wins because put overwrites.
			properties.put(name, value);
		}

		return properties;
	}
}
