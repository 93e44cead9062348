/*
 * A class with no members, so it has no behavior.
 */
package com.nhncorp.lucy.bloc.core.params;

public class ParameterValidator {
}
