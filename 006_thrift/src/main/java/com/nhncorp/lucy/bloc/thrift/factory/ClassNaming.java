/*
 * Derives the names used for generated Thrift classes and their members. Struct names are built
 * from a module name plus a running counter, and function names from procedure paths. JVM internal
 * names are slash-separated and sit under a gen/ subpackage of this package. A struct name is
 * handed to StructNaming, whose accessors add the model/ prefix and the nested-class suffixes,
 * such as the scheme and _Fields names, joined with '$'. Both inner classes are non-static, so
 * callers create them through an outer instance, as in naming.new FunctionNaming(procedure).
 */
package com.nhncorp.lucy.bloc.thrift.factory;

import com.nhncorp.lucy.bloc.core.module.ProcedureInfo;

public class ClassNaming {

    public static final char STRUCT_DELIMETER = '_';
    /**
     * Internal-name form of this package plus gen/, that is
     * com/nhncorp/lucy/bloc/thrift/factory/gen/, so generated classes land in a subpackage of it.
     */
    public static final String GENERATED_CLASSES_PREFIX = ClassNaming.class.getPackage().getName().replace('.', '/')
            + "/gen/";

    private final String moduleName;

    /**
     * Shared by mapRecordStruct and modelRecordStruct and incremented on every call, so each
     * struct name produced by one instance gets its own number.
     */
    private int recordStructId = 0;

    public ClassNaming(String moduleName) {
        this.moduleName = moduleName;
    }

    /**
     * For module name "my-mod" and counter 0 this returns "My_mod_map_0" and leaves the counter at
     * 1.
     */
    public String mapRecordStruct() {
        return new StringBuilder().append(firstCharUpper(moduleName)).append(STRUCT_DELIMETER).append("map")
                .append(STRUCT_DELIMETER).append(recordStructId++).toString();
    }

    /**
     * Dots in the class name become underscores and '$' becomes a double underscore, and the
     * counter follows with no delimiter: class a.b.Outer$Inner with module "mod" and counter 1
     * gives "Mod_model_a_b_Outer__Inner1".
     */
    public String modelRecordStruct(Class<?> clazz) {
        return new StringBuilder().append(firstCharUpper(moduleName)).append(STRUCT_DELIMETER).append("model")
                .append(STRUCT_DELIMETER).append(clazz.getName().replace('.', '_').replace("$", "__"))
                .append(recordStructId++).toString();
    }

    /**
     * Hyphens and dots become underscores before the first character is upper-cased. An empty name
     * throws StringIndexOutOfBoundsException from substring.
     */
    private String firstCharUpper(String name) {
        name = name.replaceAll("[-.]", "_");
        String firstChar = name.substring(0, 1);
        firstChar = firstChar.toUpperCase();
        return firstChar + name.substring(1);
    }

    private static final String FUNCTION_CLASS_PREFIX = GENERATED_CLASSES_PREFIX + "function/";
    private static final String PARAMETER_STRUCT_POSTFIX = "_params";
    private static final String RESULT_STRUCT_POSTFIX = "_result";

    public final class FunctionNaming {

        private final String procedureName;

        public FunctionNaming(ProcedureInfo procedure) {
            // Slashes, dots and hyphens in the path text all become underscores, so the same
            // string serves as the function name and as the simple name of the process function
            // class.
            procedureName = procedure.getPath().toString().replaceAll("[/.-]", "_");
        }

        public String parameterStruct() {
            return procedureName + PARAMETER_STRUCT_POSTFIX;
        }

        public String resultStruct() {
            return procedureName + RESULT_STRUCT_POSTFIX;
        }

        public String processFunctionClassInternalName() {
            return FUNCTION_CLASS_PREFIX + procedureName;
        }

        public String functionName() {
            return procedureName;
        }
    }

    private static final String STRUCT_CLASS_PREFIX = GENERATED_CLASSES_PREFIX + "model/";
    private static final String SWITCH_TABLE_PREFIX = "$SWITCH_TABLE$";
    private static final String STANDARD_SCHEME_CLASS_NAME = "StandardScheme";
    private static final String STANDARD_SCHEME_FACTORY_CLASS_NAME = "StandardSchemeFactory";
    private static final String TUPLE_SCHEME_CLASS_NAME = "TupleScheme";
    private static final String TUPLE_SCHEME_FACTORY_CLASS_NAME = "TupleSchemeFactory";
    private static final String ISSET_BIT_VECTOR = "__isset_bit_vector";
    private static final String _FIELDS_ENUM_NAME = "_Fields";
    private static final String STRUCT_DESC = "STRUCT_DESC";
    private static final String FIELD_DESC_POSTFIX = "_FIELD_DESC";

    public final class StructNaming {

        private final String structClassInternalName;

        public StructNaming(String structName) {
            // The struct name is used as given, and the prefix places the class in the gen/model/
            // package.
            structClassInternalName = STRUCT_CLASS_PREFIX + structName;
        }

        public String structClassInternalName() {
            return structClassInternalName;
        }

        public String _fieldsEnumInternalName() {
            return structClassInternalName + "$" + _FIELDS_ENUM_NAME;
        }

        public String _fieldsEnumSwitchTable() {
            // Slashes become '$', so for struct Foo this gives
            // $SWITCH_TABLE$com$nhncorp$lucy$bloc$thrift$factory$gen$model$Foo$_Fields.
            return SWITCH_TABLE_PREFIX + structClassInternalName.replace('/', '$') + "$" + _FIELDS_ENUM_NAME;
        }

        public String fieldSetFlags() {
            return ISSET_BIT_VECTOR;
        }

        public String standardSchemeClass() {
            return STANDARD_SCHEME_CLASS_NAME;
        }

        public String structDesc() {
            return STRUCT_DESC;
        }

        public String fieldDescPostfix() {
            return FIELD_DESC_POSTFIX;
        }

        /**
         * The *InternalName methods join with '$', which is the JVM internal form of a nested
         * class, while the matching methods without that suffix return only the simple nested
         * name.
         */
        public String standardSchemeClassInternalName() {
            return structClassInternalName + "$" + STANDARD_SCHEME_CLASS_NAME;
        }

        public String standardSchemeFactoryClass() {
            return STANDARD_SCHEME_FACTORY_CLASS_NAME;
        }

        public String standardSchemeFactoryClassInternalName() {
            return structClassInternalName + "$" + STANDARD_SCHEME_FACTORY_CLASS_NAME;
        }

        public String tupleSchemeClass() {
            return TUPLE_SCHEME_CLASS_NAME;
        }

        public String tupleSchemeClassInternalName() {
            return structClassInternalName + "$" + TUPLE_SCHEME_CLASS_NAME;
        }

        public String tupleSchemeFactoryClass() {
            return TUPLE_SCHEME_FACTORY_CLASS_NAME;
        }

        public String tupleSchemeFactoryClassInternalName() {
            return structClassInternalName + "$" + TUPLE_SCHEME_FACTORY_CLASS_NAME;
        }

    }

}
