package com.nhncorp.lucy.common.container;

import org.springframework.context.ApplicationContext;

/**
 * Spring ApplicationContext 를 담고 있다가 컨테이너에 등록된 빈을 꺼내오는 factory 클래스.
 */
public class SpringBeanFactory {

    /**
     * Shared by the whole class loader. Null means not initialized.
     */
    private static ApplicationContext applicationContext = null;
    
    /**
     * 빈을 꺼내올 ApplicationContext 를 설정한다.
     * 
     * @param applicationContext
     */
    public static void init(ApplicationContext applicationContext) {
        SpringBeanFactory.applicationContext = applicationContext;
    }
    
    /**
     * Only drops the reference. The context itself is not closed here.
     */
    public static void clear() {
        if (applicationContext != null) {
            applicationContext = null;
        }
    }

    /**
     * container 에 등록되어 있는 bean 중 name 으로 찾은 빈을 리턴한다.
     * 
     * @param name
     * @return
     */
    public static Object getBean(String name) {
        // Fails with a hint about the 'container' element instead of a NullPointerException.
        if (applicationContext == null) {
            throw new IllegalStateException(
                    "ApplicationContext is null." 
                    + " Try to initialize SpringBeanFactory using 'container' element in configuration");
        }
            
        return applicationContext.getBean(name);
    }
    
    public static boolean isInitialized() {
        return applicationContext != null;
    }
}
