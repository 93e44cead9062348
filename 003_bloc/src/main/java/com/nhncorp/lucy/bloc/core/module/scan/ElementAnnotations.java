/*
 * Applies @ELEMENT annotations, keyed by dotted element names, to schemas derived from Java types
 * and to the builders that hold them. updateSchema first applies the annotation at a name (its
 * type and subtype). It then rebuilds the schema from annotations one level below: a collection's
 * "[]" element, the entries of a String-keyed map as record fields, or each field of a model
 * record, recursing through buildElement. buildElement sets the updated schema on a builder before
 * adding converters, validators and a default value, so those checks see the final schema.
 */
package com.nhncorp.lucy.bloc.core.module.scan;

import com.nhncorp.lucy.bloc.Constants;
import com.nhncorp.lucy.bloc.Validator;
import com.nhncorp.lucy.bloc.annotation.ELEMENT;
import com.nhncorp.lucy.bloc.annotation.Params;
import com.nhncorp.lucy.bloc.annotation.Result;
import com.nhncorp.lucy.bloc.annotation.Validation;
import com.nhncorp.lucy.bloc.core.BlocException;
import com.nhncorp.lucy.bloc.core.schema.CollectionSchema;
import com.nhncorp.lucy.bloc.core.schema.CollectionSchemaBuilder;
import com.nhncorp.lucy.bloc.core.schema.CollectionSchemaBuilder.CollectionElementBuilder;
import com.nhncorp.lucy.bloc.core.schema.ElementBuilder;
import com.nhncorp.lucy.bloc.core.schema.Field;
import com.nhncorp.lucy.bloc.core.schema.MapGetterSetter;
import com.nhncorp.lucy.bloc.core.schema.MapSchema;
import com.nhncorp.lucy.bloc.core.schema.MapSchemaBuilder;
import com.nhncorp.lucy.bloc.core.schema.ModelRecordSchema;
import com.nhncorp.lucy.bloc.core.schema.RecordSchemaBuilder;
import com.nhncorp.lucy.bloc.core.schema.RecordSchemaBuilder.FieldBuilder;
import com.nhncorp.lucy.bloc.core.schema.Schema;
import com.nhncorp.lucy.bloc.core.schema.SchemaFactory;
import com.nhncorp.lucy.bloc.core.schema.ValueSchema;
import com.nhncorp.lucy.bloc.core.util.StringUtils;
import com.nhncorp.lucy.bloc.core.validation.ExpectedValidator;
import com.nhncorp.lucy.bloc.core.validation.PatternValidator;
import com.nhncorp.lucy.bloc.core.validation.RangeValidator;
import com.nhncorp.lucy.bloc.core.validation.RequiredValidator;
import com.nhncorp.lucy.bloc.core.validation.StringToBooleanConverter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ElementAnnotations {
    /**
     * Looked up by exact name; ElementName equality compares the raw string, so "a.b" only finds
     * an annotation declared as "a.b".
     */
    private final Map<ElementName, ELEMENT> elements;
    /**
     * Resolves a class to a schema when an annotation's type or subtype fills in an unknown
     * schema.
     */
    private final SchemaFactory schemaFactory;
    
    public static ElementAnnotations of(Params paramsAnnotation, SchemaFactory schemaFactory, String rootName) {
        Map<ElementName, ELEMENT> elementMap = ElementAnnotationMapBuilder.of(paramsAnnotation, rootName).build();
        return new ElementAnnotations(elementMap, schemaFactory);
    }
    
    public static ElementAnnotations of(Result resultAnnotation, SchemaFactory schemaFactory, String rootName) {
        Map<ElementName, ELEMENT> elementMap = ElementAnnotationMapBuilder.of(resultAnnotation, rootName).build();
        return new ElementAnnotations(elementMap, schemaFactory);
    }
    
    ElementAnnotations(Map<ElementName, ELEMENT> map, SchemaFactory schemaFactory) {
        this.elements = map; 
        this.schemaFactory = schemaFactory;
    }
    
    public void buildElement(String name, Schema schemaFromType, ElementBuilder<?> builder) throws BlocException {
        buildElement(new ElementName(name), schemaFromType, builder);
    }
    
    /**
     * The schema is updated first and set on the builder, and updateMetadata gets that updated
     * schema, so the String-only checks and the reserve conversion run against the resolved type,
     * not the one from reflection.
     */
    private void buildElement(ElementName name, Schema schemaFromType, ElementBuilder<?> builder) throws BlocException {
        Schema updated = updateSchema(name, schemaFromType); 
        builder.schema(updated);
        updateMetadata(name, builder, updated);
    }
    
    public Schema updateSchema(String name, Schema schema) throws BlocException {
        return updateSchema(new ElementName(name), schema);
    }
    
    /**
     * The annotation at this exact name may replace or refine the schema, then annotations one
     * level deeper (for "items", both "items.x" and "items[]") rebuild it; with no matching
     * annotation the schema is returned unchanged.
     */
    private Schema updateSchema(ElementName name, Schema schema) throws BlocException {
        ELEMENT current = elements.get(name);
        Schema updated = schema;
        if (current != null) {
            updated = updateByElement(name, updated, current);
        }
        
        List<ELEMENT> children = findChildElementAnnotations(name);
        if (!children.isEmpty()) {
            updated = updateSchemaByChildElements(name, updated, children);
        }

        return updated;
    }
    
    /**
     * Only called with a non-empty child list; recursion through buildElement handles
     * grandchildren at the next level, and any schema kind not listed ends in
     * IllegalArgumentException.
     */
    private Schema updateSchemaByChildElements(ElementName name, Schema schema, List<ELEMENT> children) throws BlocException {
        // A plain value cannot have children, so reaching this branch always throws.
        if (schema instanceof ValueSchema) {
            if (!children.isEmpty()) {
                throw new BlocException("Unexpected child @ELEMENTs. name: " + name + ", schema: " + schema + ", children: " + children);
            }
        } else if (schema instanceof CollectionSchema) {
            // A collection takes exactly one child, its "[]" element, e.g. "tags[]" under "tags";
            // a named child such as "tags.x" is rejected.
            if (children.size() != 1) {
                throw new BlocException("Unexpected child @ELEMENTs. name: " + name + ", schema: " + schema + ", children: " + children);
            }
            ElementName childName = new ElementName(children.get(0).name());
            if (!childName.isCollectionElement()) {
                throw new BlocException("Unexpected child @ELEMENTs. name: " + name + ", schema: " + schema + ", children: " + children);
            }
            CollectionSchemaBuilder builder = new CollectionSchemaBuilder(schema.getType());
            CollectionElementBuilder elementBuilder = builder.element();
            buildElement(childName, ((CollectionSchema) schema).getElement().getSchema(), elementBuilder);
            elementBuilder.done();
            return builder.build();
        } else if (schema instanceof MapSchema) {
            MapSchema mapSchema = (MapSchema) schema;
            Schema keySchema = mapSchema.getKey().getSchema();
            // Children of a map become named entries, so the key must be String or still unknown.
            if (keySchema != Schema.UNKNOWN && keySchema != Schema.STRING) {
                throw new BlocException("Map key is not String but has child @ELEMENTs. name: " + name + ", schema: " + schema + ", elements: " + elements);
            }
            
            // The map becomes a record schema over Map.class: child "m.k" turns into field "k",
            // read and written through a MapGetterSetter on key "k", starting from the map's value
            // schema.
            RecordSchemaBuilder builder = new RecordSchemaBuilder(Map.class);  
            for (ELEMENT child : children) {
                ElementName childName = new ElementName(child.name()); 
                // "m[]" has no key to become a field, so it is refused.
                if (childName.isCollectionElement()) {
                    throw new BlocException("Unexpected child @ELEMENT. name: " + name + ", schema: " + schema + ", child: " + child);
                }
                String childOwnName = childName.getOwnName();
                MapGetterSetter accessor = new MapGetterSetter(childOwnName);
                FieldBuilder fieldBuilder = builder.newField(childOwnName)
                                                   .getter(accessor)
                                                   .setter(accessor);
                buildElement(childName, mapSchema.getValue().getSchema(), fieldBuilder);
                fieldBuilder.done();
            }
            
            return builder.build();
        } else if (schema instanceof ModelRecordSchema) {
            // Every field of the record goes through buildElement, annotated or not; a field
            // without annotations keeps its schema.
            ModelRecordSchema recordSchema = (ModelRecordSchema) schema;
            RecordSchemaBuilder builder = new RecordSchemaBuilder(schema.getType());
            for (Field field : recordSchema.getFields()) {
                // The child name comes from the field, e.g. "user" plus "age" gives "user.age",
                // which is how its annotation is found.
                ElementName childName = name.getChild(field.getName());  
                FieldBuilder fieldBuilder = builder.newField(field);
                buildElement(childName, field.getSchema(), fieldBuilder);
                fieldBuilder.done();
            }
            
            return builder.build();
        }
        
        throw new IllegalArgumentException("Unexpected schema: " + schema + ", name: " + name);
    }
    
    /**
     * type fills in an unknown schema and otherwise must equal the schema's class; subtype fills
     * in or checks a collection's element type or a map's value type and has no effect on other
     * schemas.
     */
    private Schema updateByElement(ElementName name, Schema schema, ELEMENT current) throws BlocException {
        Schema resolved = schema;
        Class<?> typeInAnnotation = current.type();
        if (typeInAnnotation != Constants.NotSpecified.class) {
            if (resolved == Schema.UNKNOWN) {
                resolved = schemaFactory.getSchema(typeInAnnotation);
            } else if (typeInAnnotation != resolved.getType()) {
                // A MockELEMENT naming a different class than a model record's type is tolerated
                // and the record schema is kept.
                if (current instanceof MockELEMENT && resolved instanceof ModelRecordSchema) {
                    // ignore
                } else {
                    throw new BlocException("Type mismatch between @ELEMENT and actual type. name: " + name + ", schema: " + resolved + "type in @ELEMENT: " + current.type());
                }
            }
        }
                
        Class<?> subType = current.subtype();
        if (subType != Constants.NotSpecified.class) {
            if (resolved instanceof CollectionSchema) {
                CollectionSchema collectionSchema = (CollectionSchema) resolved;
                // Only an unknown element schema is replaced, e.g. a raw List with subtype String
                // becomes a list of String elements.
                if (collectionSchema.getElement().getSchema() == Schema.UNKNOWN) {
                    Schema elementSchema = schemaFactory.getSchema(subType);
                    CollectionSchemaBuilder builder = new CollectionSchemaBuilder(resolved.getType());
                    builder.element().schema(elementSchema).done();
                    return builder.build();
                } else {
                    // A known element type must equal the subtype exactly; a subclass fails.
                    if (!collectionSchema.getElement().getSchema().getType().equals(subType)) {
                        throw new BlocException("Subtype mismatch between @ELEMENT and actual type. name: " + name + ", schema: " + resolved + "subtype in @ELEMENT: " + subType);
                    }
                }
            } else if (resolved instanceof MapSchema) {
                MapSchema mapSchema = (MapSchema) resolved;
                if (mapSchema.getKey().getSchema() != Schema.UNKNOWN && mapSchema.getKey().getSchema() != Schema.STRING) {
                    throw new BlocException("Map key is not String but has subtype. name: " + name + ", schema: " + resolved + ", subtype in @ELEMENT: " + subType);
                }
                // When the value schema is unknown or accepts the subtype, the whole map schema is
                // replaced with String keys and subtype values, e.g. Map<String,Object> with
                // subtype Integer becomes String to Integer; a subtype the value type cannot
                // accept ends in a BlocException.
                if (mapSchema.getValue().getSchema() == Schema.UNKNOWN || mapSchema.getValue().getSchema().getType().isAssignableFrom(subType)) {
                    Schema elementSchema = schemaFactory.getSchema(subType);
                    resolved = new MapSchemaBuilder().key().schema(Schema.STRING).done()
                                                           .value().schema(elementSchema).done()
                                                           .build();
                } else {
                    if (!mapSchema.getValue().getSchema().getType().equals(subType)) {
                        throw new BlocException("Subtype mismatch between @ELEMENT and actual type. name: " + name + ", schema: " + resolved + "subtype in @ELEMENT: " + subType);
                    }
                }
            }
        }
        
        return resolved;
    }

    /**
     * Scans all annotations for names exactly one segment deeper, as decided by
     * ElementName.isChild, in the map's iteration order.
     */
    private List<ELEMENT> findChildElementAnnotations(ElementName name) {
        List<ELEMENT> result = new ArrayList<ELEMENT>();
        for (Map.Entry<ElementName, ELEMENT> entry : elements.entrySet()) {
            ElementName entryName = entry.getKey();
            if (name.isChild(entryName)) {
                result.add(entry.getValue());
            }
        }
        return result;
    }
    
    /**
     * Without an annotation at this exact name nothing is added; items are added in order and a
     * failing check throws before later ones are added.
     */
    private void updateMetadata(ElementName name, ElementBuilder<?> builder, Schema schema) throws BlocException {
        ELEMENT element = elements.get(name);
        if (element == null) {
            return;
        }
        // An empty booleanTrue means unset; a non-empty value registers a String-to-Boolean
        // converter built from it.
        if (element.booleanTrue() != null && !element.booleanTrue().equals("")) {
            builder.converter(String.class, new StringToBooleanConverter(element.booleanTrue()));
        }
        
        if (element.ranges().length > 0) {
            builder.validation(new RangeValidator(element.ranges()));
        }

        if (element.expected().length > 0) {
            // Compared by identity with Schema.STRING, so only that shared instance passes.
            if (schema != Schema.STRING) {
                throw new BlocException("expected can be applied to String only not to: " + schema);
            }
            builder.validation(new ExpectedValidator(element.expected()));
        }

        if (element.patterns().length > 0) {
            if (schema != Schema.STRING) {
                throw new BlocException("patterns validator can be applied to String only not to: " + schema);
            }
            builder.validation(new PatternValidator(element.patterns()));
        }

        if (element.required()) {
            builder.validation(new RequiredValidator());
        }

        // Each custom validator needs an accessible no-argument constructor; creation and init
        // failures are wrapped with the type, and all validators reach the builder in one call.
        if (element.validations().length > 0) {
            List<Validator> validators = new ArrayList<Validator>();
            for (Validation validation : element.validations()) {
                Class<? extends Validator> type = validation.type();
                if (type == null) {
                    throw new BlocException("Validator type is null");
                }
                Validator validator;
                try {
                    validator = type.newInstance();
                    validator.init(validation.params());
                } catch (Exception e) {
                    throw new BlocException("Fail to create validator: " + type, e);
                }
                validators.add(validator);
            }
            builder.validator(validators);
        }
        
        // reserve is a default written as text; only fields take it, since collection elements
        // come through CollectionElementBuilder, and it is converted with StringUtils.convertTo to
        // the resolved schema's type.
        if (!element.reserve().isEmpty()) {
            if (! (builder instanceof FieldBuilder)) {
                throw new BlocException("reserve can be applied to fields only. not to collection element: " + name);
            }
            FieldBuilder fieldBuilder = (FieldBuilder) builder;
            Object defaultValue = StringUtils.convertTo(element.reserve(), schema.getType());
            fieldBuilder.defaultValue(defaultValue);
        }
    }
}
