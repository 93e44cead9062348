/*
 * Builds the interceptor registry from the module configuration in two passes. First, every
 * configured interceptor is created by class name through the component factory and given its
 * configured properties. Then each stack configuration is resolved by name against those instances
 * and compiled into an InterceptorStack. An unknown interceptor reference, or a class that does
 * not implement Interceptor, aborts creation with BlocException.
 */
package com.nhncorp.lucy.bloc.core.interceptor;

import com.nhncorp.lucy.bloc.Interceptor;
import com.nhncorp.lucy.bloc.core.BlocException;
import com.nhncorp.lucy.bloc.core.clazz.BeanAccessor;
import com.nhncorp.lucy.bloc.core.module.ComponentFactory;
import com.nhncorp.lucy.bloc.core.module.config.InterceptorConfig;
import com.nhncorp.lucy.bloc.core.module.config.InterceptorStackConfig;
import com.nhncorp.lucy.bloc.core.module.config.ModuleConfiguration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * {@link Interceptor} 관련 설정을 읽고, {@link InterceptorStackRegistry}를 만드는 Building
 * 클래스
 */
public class InterceptorStackRegistryFactory {

    private final ComponentFactory componentFactory;

    private final ModuleConfiguration config;

    public InterceptorStackRegistryFactory(ComponentFactory componentFactory,
            ModuleConfiguration config) {
        this.componentFactory = componentFactory;
        this.config = config;
    }

    public InterceptorStackRegistry create() {
        // Interceptors have to exist before any stack is built, because stacks look them up by
        // name in this map.
        Map<String, Interceptor> interceptorMap = createInterceptors();
        Map<String, InterceptorStack> stacks = createInterceptorStacks(interceptorMap);
        return new InterceptorStackRegistry(stacks);
    }

    private Map<String, InterceptorStack> createInterceptorStacks(
            Map<String, Interceptor> interceptorMap) {
        Map<String, InterceptorStack> stacks = new HashMap<String, InterceptorStack>();
        for (InterceptorStackConfig stackConfig : config.getInterceptorStacks()) {
            List<Interceptor> interceptors = new ArrayList<Interceptor>();
            // References keep their configured order. The same instance is shared by every stack
            // that names it.
            for (String interceptorName : stackConfig.getInterceptorRefNames()) {
                Interceptor interceptor = interceptorMap.get(interceptorName);
                // A reference to a name that was never configured fails the whole build, not just
                // this stack.
                if (interceptor == null) {
                    throw new BlocException(
                            "Fail to create interceptor stack. Cannot find interceptor: "
                                    + interceptorName);
                }
                interceptors.add(interceptor);
            }
            InterceptorStack stack = InterceptorStack.of(stackConfig.getName(), interceptors,
                    stackConfig.isInclusive(), stackConfig.getExceptions());
            // Stacks are keyed by name in a HashMap, so a later configuration with the same name
            // replaces the earlier one.
            stacks.put(stackConfig.getName(), stack);
        }
        return stacks;
    }

    private Map<String, Interceptor> createInterceptors() {
        Map<String, Interceptor> interceptorMap = new HashMap<String, Interceptor>();
        for (InterceptorConfig interceptorConfig : config.getInterceptors()) {
            Object interceptor = componentFactory.getObject(interceptorConfig.getClassName());
            // The class is instantiated before this check, so a wrong class name fails only after
            // its object has been created.
            if (!(interceptor instanceof Interceptor)) {
                throw new BlocException(interceptorConfig + " does not implement Interceptor");
            }
            Map<String, String> propertyMap = interceptorConfig.getProperties();
            // Properties are applied only when some are configured; with an empty map the new
            // object is left as constructed.
            if (!propertyMap.isEmpty()) {
                BeanAccessor.setProperties(interceptor, propertyMap);
            }
            // As with stacks, a repeated interceptor name keeps only the last instance created.
            interceptorMap.put(interceptorConfig.getName(), (Interceptor) interceptor);
        }
        return interceptorMap;
    }
}
