/*
 * Specializes the scheme-factory class generator for the tuple scheme by passing it the struct's
 * tuple scheme factory and tuple scheme internal names, both nested under the struct class.
 */
package com.nhncorp.lucy.bloc.thrift.cg;

import com.nhncorp.lucy.bloc.core.clazz.DefiningClassLoader;
import com.nhncorp.lucy.bloc.thrift.factory.ClassNaming;

class TupleSchemeFactoryClassGenerator extends SchemeFactoryClassGenerator {

    TupleSchemeFactoryClassGenerator(ClassNaming.StructNaming naming, DefiningClassLoader classLoader) {
        super(naming, classLoader, naming.tupleSchemeFactoryClassInternalName(), naming.tupleSchemeClassInternalName());
    }

}
