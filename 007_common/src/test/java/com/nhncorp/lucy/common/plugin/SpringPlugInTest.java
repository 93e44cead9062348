/*
 * Tests SpringPlugIn through ConfigurationLoader and directly: a classpath context feeding
 * SpringBeanFactory, a type set before build that is kept when the container element has none, the
 * web type using the caller's servlet context and dropping the root context attribute on destroy,
 * and the web type failing without a servlet context. After each test the loader is destroyed and
 * SpringBeanFactory is cleared so that beans do not carry over. servletContext builds a dynamic
 * proxy that implements only attribute storage and a few informational methods.
 */
package com.nhncorp.lucy.common.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.nhncorp.lucy.common.config.ConfigurationLoader;
import com.nhncorp.lucy.common.container.SpringBeanFactory;
import com.nhncorp.lucy.common.loader.LoaderException;
import com.nhncorp.lucy.common.util.ConvertUtil;
import com.nhncorp.lucy.common.util.XMLDOMUtil;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletContext;

import org.junit.After;
import org.junit.Test;
import org.springframework.web.context.WebApplicationContext;

public class SpringPlugInTest {

    /**
     * JUnit makes a new instance for each test method, so each test gets its own loader.
     */
    private final ConfigurationLoader loader = new ConfigurationLoader();

    @After
    public void destroy() {
        loader.destroy();
        // SpringBeanFactory holds static state, so it is cleared after every test.
        SpringBeanFactory.clear();
    }

    @Test
    public void classPathContextFeedsSpringBeanFactory() {
        loader.initialize("config/spring-classpath.xml");
        assertEquals("hello from spring", SpringBeanFactory.getBean("greeting"));
    }

    @Test
    public void typeSetBeforeBuildSurvivesAContainerWithoutType() throws Exception {
        SpringPlugIn plugIn = new SpringPlugIn();
        // The container element below carries only a location, so the type must come from this
        // setter.
        plugIn.setContextType("spring-classloader");
        // Parses inline XML and hands its root element to build, as the loader would during
        // initialize.
        plugIn.build(XMLDOMUtil.loading(ConvertUtil.stringToInputStream(
                "<lucy:configuration xmlns:lucy='urn:lucy:configuration'>"
                        + "<lucy:container location='spring/test-context.xml'/></lucy:configuration>", "UTF-8"),
                true, null).getDocumentElement());
        // init is what starts the context, after build has read the element.
        plugIn.init();
        try {
            assertEquals("hello from spring", SpringBeanFactory.getBean("greeting"));
        } finally {
            plugIn.destroy();
        }
    }

    @Test
    public void webTypeUsesTheServletContextOfTheCaller() {
        ServletContext servletContext = servletContext();
        // The servlet context has to be set before initialize, because the web type needs it
        // during loading.
        loader.setServletContext(servletContext);
        loader.initialize("config/spring-web.xml");

        assertEquals("hello from spring", SpringBeanFactory.getBean("greeting"));
        String key = WebApplicationContext.ROOT_WEB_APPLICATION_CONTEXT_ATTRIBUTE;
        // Spring stores the root web application context under this attribute of the servlet
        // context.
        assertNotNull(servletContext.getAttribute(key));
        loader.destroy();
        assertNull("closed with the plug-in", servletContext.getAttribute(key));
    }

    @Test
    public void webTypeWithoutServletContextIsRejected() {
        try {
            loader.initialize("config/spring-web.xml");
            fail("the type 'spring' needs a servlet context");
        } catch (LoaderException e) {
            // The loader wraps the rejection, so the cause is checked; the message shows the
            // actual cause on failure.
            assertTrue(String.valueOf(e.getCause()), e.getCause() instanceof IllegalArgumentException);
        }
    }

    /**
     * A servlet context holding attributes, without init parameters (so Spring reads the context
     * path) and no resources.
     */
    static ServletContext servletContext() {
        // Attribute storage shared by the getAttribute, setAttribute, removeAttribute and
        // getAttributeNames branches below.
        final Map<String, Object> attributes = new HashMap<String, Object>();
        return (ServletContext) Proxy.newProxyInstance(SpringPlugInTest.class.getClassLoader(),
                new Class[] { ServletContext.class }, new InvocationHandler() {
                    // Dispatches on the method name alone; any other method falls through to
                    // return null.
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        String name = method.getName();
                        if (name.equals("getAttribute")) {
                            return attributes.get(args[0]);
                        } else if (name.equals("setAttribute")) {
                            attributes.put((String) args[0], args[1]);
                        } else if (name.equals("removeAttribute")) {
                            attributes.remove(args[0]);
                        } else if (name.equals("getAttributeNames")) {
                            return Collections.enumeration(attributes.keySet());
                        } else if (name.equals("getInitParameterNames")) {
                            return Collections.enumeration(Collections.emptySet());
                        } else if (name.equals("getMajorVersion")) {
                            // Reports servlet API version 2.4.
                            return 2;
                        } else if (name.equals("getMinorVersion")) {
                            return 4;
                        } else if (name.equals("getServerInfo") || name.equals("getServletContextName")
                                || name.equals("toString")) {
                            return "test servlet context";
                        } else if (name.equals("hashCode")) {
                            // hashCode and equals go by proxy identity so the context behaves as a
                            // consistent key and in comparisons.
                            return System.identityHashCode(proxy);
                        } else if (name.equals("equals")) {
                            return proxy == args[0];
                        }
                        return null;
                    }
                });
    }
}
