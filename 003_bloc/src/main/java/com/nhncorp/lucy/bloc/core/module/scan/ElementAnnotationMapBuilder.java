/*
 * Turns the ELEMENT annotations of a Params or Result annotation into a map keyed by parsed
 * element name, optionally nesting them all under a root name. Any ancestor name without an
 * annotation of its own gets a placeholder ELEMENT typed List or Map, so every registered name's
 * ancestors are in the map too.
 */
package com.nhncorp.lucy.bloc.core.module.scan;

import com.nhncorp.lucy.bloc.annotation.ELEMENT;
import com.nhncorp.lucy.bloc.annotation.Params;
import com.nhncorp.lucy.bloc.annotation.Result;

import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class ElementAnnotationMapBuilder {
	public static ElementAnnotationMapBuilder of(final Params paramsAnnotation, final String rootName) {
		return new ElementAnnotationMapBuilder(extractElementAnnotations(paramsAnnotation), rootName);
	}

	public static ElementAnnotationMapBuilder of(final Result resultAnnotation, final String rootName) {
		return new ElementAnnotationMapBuilder(extractElementAnnotations(resultAnnotation), rootName);
	}

	private static ELEMENT[] extractElementAnnotations(final Params paramsAnnotation) {
		if (paramsAnnotation == null) {
			return new ELEMENT[0];
		}
		// The value() array wins when non-empty; only an empty value() falls back to Elements().
		return paramsAnnotation.value().length == 0 ? paramsAnnotation.Elements() : paramsAnnotation.value();
	}

	private static ELEMENT[] extractElementAnnotations(final Result resultAnnotation) {
		if (resultAnnotation == null) {
			return new ELEMENT[0];
		}
		return resultAnnotation.value().length == 0 ? resultAnnotation.Elements() : resultAnnotation.value();
	}

	private static final Comparator<ELEMENT> ANNOTATION_NAME_COMPARATOR = new Comparator<ELEMENT>() {
		@Override
		public int compare(final ELEMENT o1, final ELEMENT o2) {
			return o1.name().compareTo(o2.name());
		}
	};

	private final ELEMENT[] annotations;

	private final String rootName;

	private ElementAnnotationMapBuilder(final ELEMENT[] annotations) {
		this(annotations, null);
	}

	private ElementAnnotationMapBuilder(final ELEMENT[] annotations, final String rootName) {
		// The array is copied because build sorts and renames entries in place.
		this.annotations = Arrays.copyOf(annotations, annotations.length);
		this.rootName = rootName;
	}

	public Map<ElementName, ELEMENT> build() {
		// No annotations means an empty, unmodifiable map, and no root prefix is applied.
		if (annotations.length == 0) {
			return Collections.emptyMap();
		}

		if (rootName != null) {
			insertRootName();
		}

		// Sorting puts each name ahead of the longer names it is a prefix of, so a declared
		// ancestor is normally in the map before its descendants walk up to it; a placeholder
		// added earlier would be overwritten by put anyway.
		Arrays.sort(annotations, ANNOTATION_NAME_COMPARATOR);

		Map<ElementName, ELEMENT> elementMap = new HashMap<ElementName, ELEMENT>();
		for (ELEMENT annotation : annotations) {
			final String name = annotation.name();
			final ElementName parsed = new ElementName(name);
			elementMap.put(parsed, annotation);

			// Walks upward, adding placeholders until an ancestor is already present or the top is
			// reached; a placeholder is typed List if the child below it is a collection element,
			// otherwise Map.
			for (ElementName child = parsed; child.hasParent();) {
				final ElementName parent = child.getParent();

				// ancestors already registered need no placeholder
				if (elementMap.containsKey(parent)) {
					break;
				}

				if (child.isCollectionElement()) {
					elementMap.put(parent, new MockELEMENT(parent.getName(), List.class));
				} else {
					elementMap.put(parent, new MockELEMENT(parent.getName(), Map.class));
				}
				child = parent;
			}
		}

		return elementMap;
	}

	private void insertRootName() {
		// Only the first annotation in declared order is checked; if it equals or starts with the
		// root, nothing is renamed. E.g. root "req" with "id" and "user.name" gives "req.id" and
		// "req.user.name".
		final String prefix = rootName + '.';
		final String firstElementName = annotations[0].name();
		if (firstElementName.equals(rootName) || firstElementName.startsWith(prefix)) {
			return;
		}

		for (int i = annotations.length - 1; i >= 0; i--) {
			ELEMENT annotation = annotations[i];
			annotations[i] = new RenamedELEMENT(prefix + annotation.name(), annotation);
		}
	}
}
