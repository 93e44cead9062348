/*
 * Indexes the given field and command enum constants by name() in LinkedHashMaps, so lookups by
 * name return the constant or null when unknown, and fields() and commands() return them in the
 * order of the arrays passed in.
 */
package com.nhncorp.lucy.common.util;

import java.util.LinkedHashMap;
import java.util.Map;

public class EnumDomainModel<F extends Enum<?> & DomainModel.FIELD, C extends Enum<?> & DomainModel.COMMAND> extends AbstractModel<F, C> {
	 
	private Map<String, F> fields = new LinkedHashMap<String, F>();
	private Map<String, C> commands = new LinkedHashMap<String, C>(); 
	
	public EnumDomainModel(F[] fields, C[] commands) {
		// If a name repeats in the array, the later constant replaces the earlier one but keeps
		// the first position.
		for (F field : fields)
			this.fields.put(field.name(), field);
		for (C command : commands)
			this.commands.put(command.name(), command);
	}

	public DomainModel.FIELD[] fields() {
		return fields.values().toArray(new DomainModel.FIELD[fields.size()]);
	}

	public DomainModel.COMMAND[] commands() {
		return commands.values().toArray(new DomainModel.COMMAND[commands.size()]);
	}
	
	public DomainModel.FIELD domainField(String fieldName) {
		return fields.get(fieldName);
	}
	
	public DomainModel.COMMAND domainCommand(String commandName) {
		return commands.get(commandName);
	}
	
	public F resolveField(String fieldName) {
		return fields.get(fieldName);
	}
	
	public C resolveCommand(String commandName) {
		return commands.get(commandName);
	}
}
