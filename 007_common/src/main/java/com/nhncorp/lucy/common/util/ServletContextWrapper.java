/*
 * Decorates a ServletContext by forwarding each shown method, with its arguments unchanged, to the
 * context given at construction, and returns that context's result. A subclass can override single
 * methods to change one behaviour while the rest keep passing through. No state is held besides
 * the wrapped context.
 */
package com.nhncorp.lucy.common.util;

import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Set;

import javax.servlet.RequestDispatcher;
import javax.servlet.Servlet;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;

public class ServletContextWrapper implements ServletContext {
	/**
	 * Wrapped target for all calls; it is not reassigned after construction.
	 */
	private ServletContext context;

	public ServletContextWrapper(ServletContext context) {
		// No null check here: a null context surfaces as a NullPointerException on the first
		// forwarded call.
		this.context = context;
	}

	public ServletContext getContext(String uripath) {
		return context.getContext(uripath);
	}

	public int getMajorVersion() {
		return context.getMajorVersion();
	}

	public int getMinorVersion() {
		return context.getMinorVersion();
	}

	public String getMimeType(String file) {
		return context.getMimeType(file);
	}

	public Set getResourcePaths(String path) {
		return context.getResourcePaths(path);
	}

	/**
	 * The MalformedURLException comes straight from the wrapped context; nothing is caught or
	 * translated.
	 */
	public URL getResource(String path) throws MalformedURLException {
		return context.getResource(path);
	}

	public InputStream getResourceAsStream(String path) {
		return context.getResourceAsStream(path);
	}

	public RequestDispatcher getRequestDispatcher(String path) {
		return context.getRequestDispatcher(path);
	}

	public RequestDispatcher getNamedDispatcher(String name) {
		return context.getNamedDispatcher(name);
	}

	public Servlet getServlet(String name) throws ServletException {
		return context.getServlet(name);
	}

	public Enumeration getServlets() {
		return context.getServlets();
	}

	public Enumeration getServletNames() {
		return context.getServletNames();
	}

	/**
	 * All three log overloads pass straight through, with arguments in the same order the wrapped
	 * context takes them.
	 */
	public void log(String message) {
		context.log(message);
	}

	public void log(Exception exception, String message) {
		context.log(exception, message);
	}

	public void log(String message, Throwable throwable) {
		context.log(message, throwable);
	}

	public String getRealPath(String path) {
		return context.getRealPath(path);
	}

	public String getServerInfo() {
		return context.getServerInfo();
	}

	public String getInitParameter(String name) {
		return context.getInitParameter(name);
	}

	public Enumeration getInitParameterNames() {
		return context.getInitParameterNames();
	}

	public Object getAttribute(String name) {
		return context.getAttribute(name);
	}

	public Enumeration getAttributeNames() {
		return context.getAttributeNames();
	}

	/**
	 * Attributes are stored in the wrapped context, so a value set through this wrapper is visible
	 * to anyone holding the original context, and the reverse.
	 */
	public void setAttribute(String name, Object value) {
		context.setAttribute(name, value);
	}

	public void removeAttribute(String name) {
		context.removeAttribute(name);
	}

	public String getServletContextName() {
		return context.getServletContextName();
	}

	public String getContextPath() {
		return context.getContextPath();
	}
}
