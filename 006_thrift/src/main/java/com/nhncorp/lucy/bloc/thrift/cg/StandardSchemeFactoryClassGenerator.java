package com.nhncorp.lucy.bloc.thrift.cg;

import com.nhncorp.lucy.bloc.core.clazz.DefiningClassLoader;
import com.nhncorp.lucy.bloc.thrift.factory.ClassNaming;

/**
 * Passes the struct's nested StandardSchemeFactory and StandardScheme internal names to the shared
 * scheme-factory generator.
 */
class StandardSchemeFactoryClassGenerator extends SchemeFactoryClassGenerator {

    StandardSchemeFactoryClassGenerator(ClassNaming.StructNaming naming, DefiningClassLoader classLoader) {
        super(naming, classLoader, naming.standardSchemeFactoryClassInternalName(),
            naming.standardSchemeClassInternalName());
    }

}
