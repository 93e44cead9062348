/*
 * Builds the listener list once from the module configuration and then fires paired life cycle
 * events over it. Start events go out in configured order and close events in reverse, so the
 * first listener set up is the last torn down. Each notify call makes a new ServletContextEvent
 * over the same context.
 */
package com.nhncorp.lucy.bloc.core.module;

import com.nhncorp.lucy.bloc.core.BlocException;
import com.nhncorp.lucy.bloc.core.module.config.ModuleConfiguration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

/**
 * Holds the context listeners configured for a module and tells them when the module starts and
 * closes.
 */
public class ServletContextListenerNotifier {

    private final List<ServletContextListener> listeners;

    private final ServletContext servletContext;

    /**
     * Each configured class name is created through the component factory, in configured order.
     */
    public static ServletContextListenerNotifier of(ModuleConfiguration config, ComponentFactory componentFactory,
            ServletContext servletContext) {
        List<ServletContextListener> listeners = new ArrayList<ServletContextListener>();
        for (String className : config.getContextListeners()) {
            // The component factory decides how each instance is made. Anything it returns that is
            // not a listener, including null, makes this method throw BlocException, and no
            // notifier is built.
            Object listener = componentFactory.getObject(className);
            if (!(listener instanceof ServletContextListener)) {
                throw new BlocException(className + " is not a ServletContextListener");
            }
            listeners.add((ServletContextListener) listener);
        }
        return new ServletContextListenerNotifier(listeners, servletContext);
    }

    private ServletContextListenerNotifier(List<ServletContextListener> listeners, ServletContext servletContext) {
        this.listeners = listeners;
        this.servletContext = servletContext;
    }

    /**
     * Listeners are told in configured order.
     */
    public void notifyInitialized() {
        ServletContextEvent event = new ServletContextEvent(servletContext);
        for (ServletContextListener listener : listeners) {
            // A listener that throws ends the loop, so the listeners after it are not told.
            listener.contextInitialized(event);
        }
    }

    /**
     * Listeners are told in reverse order.
     */
    public void notifyDestroyed() {
        ServletContextEvent event = new ServletContextEvent(servletContext);
        // The reversal is done on a copy, so the stored start order stays intact for any later
        // call.
        List<ServletContextListener> reversed = new ArrayList<ServletContextListener>(listeners);
        Collections.reverse(reversed);
        for (ServletContextListener listener : reversed) {
            listener.contextDestroyed(event);
        }
    }
}
