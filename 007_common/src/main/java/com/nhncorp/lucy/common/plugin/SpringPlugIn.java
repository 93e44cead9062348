package com.nhncorp.lucy.common.plugin;

import com.nhncorp.lucy.common.ServletContextAware;
import com.nhncorp.lucy.common.container.SpringBeanFactory;
import com.nhncorp.lucy.common.util.ServletContextWrapper;
import com.nhncorp.lucy.common.util.XMLDOMUtil;

import javax.servlet.ServletContext;

import org.springframework.context.ApplicationContext;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.context.support.FileSystemXmlApplicationContext;
import org.springframework.web.context.ContextLoader;
import org.w3c.dom.Node;

/**
 *  spring 컨테이너를 위한 플러그인
 *
 */
public class SpringPlugIn implements PlugIn, ServletContextAware {
    /**
     * These fields are filled by build from the lucy:container attributes. contextType can also be
     * set through its setter.
     */
    private String contextType;
    private String contextLocation; // spring-file, spring-classloader, spring-web
    private String contextClass; // ContextLoader
    private String parentContextKey; // ContextLoader, ContextLoaderListener
    private String locatorFactorySelector; // ContextLoader, ContextLoaderListener
    private ServletContext context;
    private ContextLoader contextLoader;
    private ConfigurableApplicationContext standaloneContext;

    /* (non-Javadoc)
     * @see com.nhncorp.lucy.common.plugin.PlugIn#build(org.w3c.dom.Node)
     */
    public boolean build(Node root) throws PlugInException {
        String type = XMLDOMUtil.getValue(root, "lucy:container/@type");
        if (type != null) {
            this.contextType = type;
        }
        this.contextLocation = XMLDOMUtil.getValue(root, "lucy:container/@location");
        this.contextClass = XMLDOMUtil.getValue(root, "lucy:container/@contextClass");
        this.parentContextKey = XMLDOMUtil.getValue(root, "lucy:container/@parentContextKey");
        this.locatorFactorySelector = XMLDOMUtil.getValue(root, "lucy:container/@locatorFactorySelector");
        return true;
    }

    /* (non-Javadoc)
     * @see com.nhncorp.lucy.common.plugin.PlugIn#init()
     */
    public void init() throws PlugInException {
        ApplicationContext applicationContext;
        // "spring" selects the web context only when a servlet context was injected. "spring-web"
        // selects it even without one.
        if ((context != null && "spring".equals(contextType)) || ("spring-web").equals(contextType)) {
            applicationContext = initWebApplicationContext();
        } else if ("spring-file".equals(contextType)) {
            applicationContext = initFileContext();
        } else if ("spring-classloader".equals(contextType)) {
            applicationContext = initClassLoaderContext();
        } else {
            // An unknown or missing type fails init, which the loader turns into a
            // LoaderException.
            throw new IllegalArgumentException("invalid spring context type '" + contextType + "'");
        }

        // The resulting context is handed to SpringBeanFactory for every type.
        SpringBeanFactory.init(applicationContext);
    }

    private ApplicationContext initWebApplicationContext() {
        // contextLoader is kept only for the web variant. destroy uses it as the sign that a web
        // context needs closing; file or classpath contexts are closed through standaloneContext.
        contextLoader = new ContextLoader();
        return contextLoader.initWebApplicationContext(context);
    }

    private ApplicationContext initFileContext() {
        // contextLocation is passed as a single location.
        return standaloneContext = new FileSystemXmlApplicationContext(new String[] { contextLocation });
    }

    private ApplicationContext initClassLoaderContext() {
        return standaloneContext = new ClassPathXmlApplicationContext(new String[] { contextLocation });
    }

    /* (non-Javadoc)
     * @see com.nhncorp.lucy.common.plugin.PlugIn#destroy()
     */
    public void destroy() throws PlugInException {
        if (contextLoader != null && context != null) {
            contextLoader.closeWebApplicationContext(context);
        }
        if (standaloneContext != null) {
            standaloneContext.close();
            standaloneContext = null;
        }
    }

    /* (non-Javadoc)
     * @see com.nhncorp.lucy.common.ServletContextAware#setServletContext(javax.servlet.ServletContext)
     */
    public void setServletContext(ServletContext context) {
        // The wrapper answers Spring's contextConfigLocation, contextClass, parentContextKey and
        // locatorFactorySelector from plug-in configuration when set, and delegates otherwise. The
        // fields are read at call time, so values set by build, which runs after this method,
        // still apply. A null context stays null, so "spring" does not select the web context.
        this.context = context == null ? null : new ServletContextWrapper(context) {
            @Override
            public String getInitParameter(String name) {
                // servlet context 초기화 파라미터를 바꿔치기 한다.
                if (contextLocation != null && "contextConfigLocation".equals(name)) {
                    return contextLocation;
                } else if (contextClass != null && "contextClass".equals(name)) {
                    return contextClass;
                } else if (parentContextKey != null && "parentContextKey".equals(name)) {
                    return parentContextKey;
                } else if (locatorFactorySelector != null && "locatorFactorySelector".equals(name)) {
                    return locatorFactorySelector;
                }
                return super.getInitParameter(name);
            }
        };

    }

    public void setContextType(String contextType) {
        this.contextType = contextType;
    }

}
