package com.nhncorp.lucy.common.container;

import com.nhncorp.lucy.common.config.model.ContainerInfo;
import com.nhncorp.lucy.common.loader.LoaderException;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.context.support.FileSystemXmlApplicationContext;

/**
 * {@link ContainerInfo}에 의해 DI Container정보를 param으로 전달받아 
 * Container를 구성할 수 있는 ApplicationContext 객체를 초기화한다.
 * 
 */
public class ContainerLoader {
    
    Log log = LogFactory.getLog(ContainerLoader.class);

    /** The context this loader created; destroy closes it. */
    private ConfigurableApplicationContext context;

    /**
     * {@link ContainerInfo}에 정의된 location정보를 통해 container를 초기화한다.
     * Location정보에 따라 파일시스템에 있는 context를 먼저 찾아보고, 찾지 못한 경우에는 classpath하위의 
     * context정보를 찾는다.
     */
    public void initialize(ContainerInfo containerInfo) throws LoaderException {
        String location = containerInfo.getLocation();
        
        // A blank location is not an error. The container stays uninitialized, and later
        // SpringBeanFactory.getBean calls throw IllegalStateException.
        if (StringUtils.isBlank(location)) {
            log.warn("Location Information of Container is not defiend. "
                    + "So, Container does not initialized."
                    + " Check container element of Configuration.xml");
            return;
        }
        
        context = getApplicationContext(location);
        
        // Replaces any context set earlier.
        SpringBeanFactory.init(context);
    }

    /**
     * The location is tried as a file system path first. Any failure there, including a missing
     * file, falls back to the classpath. If that also fails, its exception propagates and the
     * first one is dropped.
     */
    private ConfigurableApplicationContext getApplicationContext(String location) {
        ConfigurableApplicationContext ctx;

        try {
            ctx = new FileSystemXmlApplicationContext(new String[] { location });
        } catch (Exception except) {
            ctx = new ClassPathXmlApplicationContext(new String[] { location });
        }
        return ctx;
    }

    /**
     * {@link SpringBeanFactory}의 정보를 모두 제거하고, 이 loader 가 만든 context 를 닫는다.
     */
    public void destroy() {
        SpringBeanFactory.clear();
        if (context != null) {
            context.close();
            context = null;
        }
    }
}
