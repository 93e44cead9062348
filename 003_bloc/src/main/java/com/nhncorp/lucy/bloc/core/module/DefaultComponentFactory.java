/*
 * Creates objects through the given class loader. For singleton requests it keeps one instance per
 * class in a concurrent map; otherwise it builds a fresh instance. getResource and the
 * three-argument getObject share the same singleton cache, while getObject(className) always
 * builds a new instance.
 */
package com.nhncorp.lucy.bloc.core.module;

import com.nhncorp.lucy.bloc.core.BlocException;
import com.nhncorp.lucy.bloc.core.clazz.ClassUtils;

import java.util.concurrent.ConcurrentHashMap;

/**
 * 
 * 존재하는 Resource 자원이 singleton 객체라면 같은 사양으로 객체를 다시 생성하지 않고 이미 만들어진 객체를 사용하고,
 * singleton 객체가 아니라면 새로 생성하는 식으로 assembly 한다.
 * 
 */
public class DefaultComponentFactory implements ComponentFactory {

    private final ConcurrentHashMap<Class<?>, Object> singletonMap;
    
    public final ClassLoader classLoader;

    public DefaultComponentFactory(ClassLoader classLoader) {
        this.singletonMap = new ConcurrentHashMap<Class<?>, Object>();
        this.classLoader = classLoader;
    }

    @Override
    public Object getResource(ResourceInfo resourceInfo) throws BlocException {
        Class<?> resourceClass = resourceInfo.getResourceClass();

        if (resourceInfo.isSingleton()) {
            return getSingletonInstance(resourceClass);
        }
        return ClassUtils.newInstance(resourceClass, classLoader);
    }

    private Object getSingletonInstance(Class<?> resourceClass) {
        Object resource;
        // The map is checked first without locking. Only on a miss does the code lock this factory
        // and check again, so two threads racing on the same class cannot both create and store an
        // instance.
        if (!singletonMap.containsKey(resourceClass)) {
            synchronized (this) {
                if (!singletonMap.containsKey(resourceClass)) {
                    resource = ClassUtils.newInstance(resourceClass, classLoader);
                    singletonMap.put(resourceClass, resource);
                } else {
                    resource = singletonMap.get(resourceClass);
                }
            }
        } else {
            resource = singletonMap.get(resourceClass);
        }
        return resource;
    }
    
    /**
     * Does nothing: objects are created on demand by the other methods.
     */
    @Override
    public void initialize(ClassLoader loader) throws Exception {
    }
    
    @Override
    public Object getObject(String objectName, String className, boolean singleton)
        throws Exception {
        if (className == null) {
            throw new IllegalArgumentException("className is null");
        }
        Class<?> clazz = ClassUtils.getClass(className, classLoader);
        if (singleton) {
            // The object name is not used. Singletons are cached by class alone, so two names with
            // the same class share one instance.
            return getSingletonInstance(clazz);
        } else {
            return ClassUtils.newInstance(clazz, classLoader);
        }
    }
    
    @Override
    public Object getObject(String className) throws BlocException {
        return ClassUtils.newInstance(className, classLoader);
    }

}
