/*
 * Base for domain models whose fields and commands are enums, where each command enum carries its
 * own required, optional and result field arrays. The validation, equality and string methods pass
 * those arrays to DomainModelUtil. fields() and commands() return empty arrays here, so
 * domainField and domainCommand find nothing unless a subclass overrides them. resolveField and
 * resolveCommand throw until overridden.
 */
package com.nhncorp.lucy.common.util;

import java.util.Arrays;

public abstract class AbstractModel<F extends Enum<?> & DomainModel.FIELD, C extends Enum<?> & DomainModel.COMMAND>
		implements DomainModel<F, C> {

	@Override
	public FIELD[] fields() {
		return new FIELD[0];
	}

	@Override
	public FIELD[] required(COMMAND command) {
		return command.required();
	}

	@Override
	public FIELD[] optional(COMMAND command) {
		return command.optional();
	}

	@Override
	public FIELD[] results(COMMAND command) {
		return command.results();
	}

	@Override
	public COMMAND[] commands() {
		return new COMMAND[0];
	}

	@Override
	public void validateFields(DomainMap<?> target) {
		DomainModelUtil.invalidate(target, fields());
	}

	@Override
	public void validateRequired(COMMAND command, DomainMap<?> target) {
		DomainModelUtil.validate(target, command.required());
	}

	@Override
	public void validateExclusive(COMMAND command, DomainMap<?> target) {
		// Both the required and the optional arrays of the command are passed.
		DomainModelUtil.invalidate(target, command.required(), command.optional());
	}

	@Override
	public boolean equals(COMMAND command, DomainMap<?> target1, DomainMap<?> target2) {
		// Only the command's required field array is passed, so optional fields play no part in
		// this comparison.
		return DomainModelUtil.equals(target1, target2, command.required());
	}

	public boolean isRequired(COMMAND command, FIELD field) {
		return Arrays.asList(command.required()).contains(field);
	}

	public boolean isOptional(COMMAND command, FIELD field) {
		return Arrays.asList(command.optional()).contains(field);
	}

	@Override
	public String toString(COMMAND command, DomainMap<?> target) {
		return DomainModelUtil.toString(target, command.required());
	}

	/**
	 * Linear scan matching by enum constant name, case-sensitive; returns null when nothing
	 * matches, and a null fieldName throws NullPointerException once fields() is non-empty.
	 */
	public FIELD domainField(String fieldName) {
		for (FIELD field : fields()) {
			if (fieldName.equals(field.name()))
				return field;
		}
		return null;
	}

	public COMMAND domainCommand(String commandName) {
		for (COMMAND field : commands()) {
			if (commandName.equals(field.name()))
				return field;
		}
		return null;
	}

	/**
	 * Maps an interface-typed field to the subclass's concrete enum by name through resolveField,
	 * so it throws unless resolveField is overridden.
	 */
	public F resolve(FIELD field) {
		return resolveField(field.name());
	}

	public C resolve(COMMAND command) {
		return resolveCommand(command.name());
	}

	public F resolveField(String fieldName) {
		throw new UnsupportedOperationException("resolve " + fieldName);
	}

	public C resolveCommand(String commandName) {
		throw new UnsupportedOperationException("resolve " + commandName);
	}
}
