/*
 * Deprecated interface through which an implementing object is handed a ServletContext.
 */
package com.nhncorp.lucy.bloc.container;

import javax.servlet.ServletContext;

@Deprecated
public interface ServletContextAware {
	void setServletContext(ServletContext servletContext);
}
