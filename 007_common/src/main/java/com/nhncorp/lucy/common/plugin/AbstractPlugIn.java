/*
 * Gives PlugIn implementations no-op defaults: build reports success without reading the node, and
 * init and destroy do nothing. Subclasses override only the stages they need.
 */
package com.nhncorp.lucy.common.plugin;

import org.w3c.dom.Node;

/**
 * 플러그인 추상 클래스
 * 
 */
public abstract class AbstractPlugIn implements PlugIn {

	/**
	 * @see com.nhncorp.lucy.common.plugin.PlugIn#build(Node)
	 */
	public boolean build(Node node) throws PlugInException {
		return true;
	}

	/**
	 * @see com.nhncorp.lucy.common.plugin.PlugIn#init()
	 */
	public void init() throws PlugInException {
	}

	/**
	 * @see com.nhncorp.lucy.common.plugin.PlugIn#destroy()
	 */
	public void destroy() throws PlugInException {
	}
}
