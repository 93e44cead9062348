/*
 * Gives module code a minimal ServletContext with three things: init parameters fixed at
 * construction, a thread-safe attribute map, and resources resolved through the given class
 * loader. Methods that have no meaning outside a web container return null or an empty
 * enumeration. Log calls go to SLF4J, at info for a plain message and at error when a throwable is
 * passed.
 */
package com.nhncorp.lucy.bloc.core.module;

import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.RequestDispatcher;
import javax.servlet.Servlet;
import javax.servlet.ServletContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The servlet context a module's listeners and object factory see: init parameters from
 * module.properties, attributes, and resources read through the module's class loader. There are
 * no servlets, dispatchers or real paths.
 */
@SuppressWarnings("rawtypes")
public class ModuleServletContext implements ServletContext {
    private final Logger logger = LoggerFactory.getLogger(getClass());

    private final ClassLoader classLoader;

    private final Map<String, String> initParams;

    /**
     * ConcurrentHashMap refuses null keys and values, which is why setAttribute turns a null value
     * into a removal and a null name throws NullPointerException.
     */
    private final Map<String, Object> attributes = new ConcurrentHashMap<String, Object>();

    public ModuleServletContext(ClassLoader classLoader, Map<String, String> initParams) {
        this.classLoader = classLoader;
        // The map is copied, so later changes to the caller's map are not seen here;
        // getInitParameter and getInitParameterNames both read this copy.
        this.initParams = new HashMap<String, String>(initParams);
    }

    @Override
    public ServletContext getContext(String uripath) {
        return null;
    }

    @Override
    public int getMajorVersion() {
        // Reports Servlet API version 2.4.
        return 2;
    }

    @Override
    public int getMinorVersion() {
        return 4;
    }

    @Override
    public String getMimeType(String file) {
        return null;
    }

    @Override
    public Set getResourcePaths(String path) {
        return null;
    }

    /**
     * The path is looked up on the module class loader, without its leading slash.
     */
    @Override
    public URL getResource(String path) throws MalformedURLException {
        return classLoader.getResource(toResourceName(path));
    }

    @Override
    public InputStream getResourceAsStream(String path) {
        return classLoader.getResourceAsStream(toResourceName(path));
    }

    private static String toResourceName(String path) {
        // Class loader resource names are relative, with no leading slash. "/conf/a.xml" becomes
        // "conf/a.xml" and "conf/a.xml" passes unchanged. Only one slash is removed, so "//x"
        // becomes "/x". A null path throws NullPointerException.
        return path.startsWith("/") ? path.substring(1) : path;
    }

    @Override
    public RequestDispatcher getRequestDispatcher(String path) {
        return null;
    }

    @Override
    public RequestDispatcher getNamedDispatcher(String name) {
        return null;
    }

    @Override
    public Servlet getServlet(String name) {
        return null;
    }

    @Override
    public Enumeration getServlets() {
        // A new empty enumeration on each call, since no servlets are hosted.
        return Collections.enumeration(Collections.emptyList());
    }

    @Override
    public Enumeration getServletNames() {
        return Collections.enumeration(Collections.emptyList());
    }

    @Override
    public void log(String msg) {
        logger.info(msg);
    }

    @Override
    public void log(Exception exception, String msg) {
        logger.error(msg, exception);
    }

    @Override
    public void log(String message, Throwable throwable) {
        logger.error(message, throwable);
    }

    @Override
    public String getRealPath(String path) {
        return null;
    }

    @Override
    public String getServerInfo() {
        return "BLOC";
    }

    @Override
    public String getInitParameter(String name) {
        return initParams.get(name);
    }

    @Override
    public Enumeration getInitParameterNames() {
        return Collections.enumeration(initParams.keySet());
    }

    @Override
    public Object getAttribute(String name) {
        return attributes.get(name);
    }

    @Override
    public Enumeration getAttributeNames() {
        // Enumerating a ConcurrentHashMap key set is weakly consistent, so attributes set or
        // removed during the walk do not make it throw.
        return Collections.enumeration(attributes.keySet());
    }

    /**
     * A null value removes the attribute.
     */
    @Override
    public void setAttribute(String name, Object object) {
        if (object == null) {
            attributes.remove(name);
        } else {
            attributes.put(name, object);
        }
    }

    @Override
    public void removeAttribute(String name) {
        attributes.remove(name);
    }

    @Override
    public String getServletContextName() {
        return null;
    }

    /**
     * A module is served at no web path of its own, so its context path is the root's.
     */
    @Override
    public String getContextPath() {
        return "";
    }
}
