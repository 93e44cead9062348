/*
 * Adds typed getters to a string-valued DomainMapImpl. Each getter reads the stored string through
 * getField, through getField with an index for one occurrence of a repeated field, or through
 * getFieldList for all occurrences. It then hands the value to the NumberParser method of the
 * matching type. Nothing is parsed ahead or cached here, so each call converts the field as it
 * currently stands. The defaulted getters forward the default to NumberParser rather than checking
 * presence themselves.
 */
package com.nhncorp.lucy.common.util;

public class StringDomainMapImpl extends DomainMapImpl<String> implements StringDomainMap {

	public StringDomainMapImpl() {
		super();
	}
	
	/**
	 * Runs the base no-argument constructor implicitly, so no charset is passed; typeCheck true
	 * adds setTypeCheck(String.class), as the (String, boolean) form does.
	 */
	public StringDomainMapImpl(boolean typeCheck) {
		if(typeCheck) {
			setTypeCheck(String.class);
		}
	}

	public StringDomainMapImpl(String charset) {
		super(charset);
	}
	
	public StringDomainMapImpl(String charset, boolean typeCheck) {
		super(charset);
		if(typeCheck) {
			setTypeCheck(String.class);
		}		
	}
	
	/**
	 * {@inheritDoc}
	 */
	public boolean getBoolean(DomainModel.FIELD field) {
		return NumberParser.getBoolean(getField(field));
	}
	
	/**
	 * index picks one occurrence of a field that appears more than once, and is passed to getField
	 * unchanged.
	 */
	public boolean getBooleanNth(DomainModel.FIELD field, int index) {
		return NumberParser.getBoolean(getField(field, index));
	}	
	/**
	 * {@inheritDoc}
	 */
	public boolean getBoolean(DomainModel.FIELD field, boolean defaultValue) {
		// Whether the default applies is decided by NumberParser from what getField returns, not
		// by a presence check here.
		return NumberParser.getBoolean(getField(field), defaultValue);
	}

	/**
	 * {@inheritDoc}
	 */
	public byte getByte(DomainModel.FIELD field) {
		return NumberParser.getByte(getField(field));
	}
	/**
	 * {@inheritDoc}
	 */
	public byte getByteNth(DomainModel.FIELD field, int index) {
		return NumberParser.getByte(getField(field, index));
	}
	/**
	 * {@inheritDoc}
	 */
	public byte getByte(DomainModel.FIELD field, byte defaultValue) {
		return NumberParser.getByte(getField(field), defaultValue);
	}

	/**
	 * {@inheritDoc}
	 */
	public short getShort(DomainModel.FIELD field) {
		return NumberParser.getShort(getField(field));
	}
	/**
	 * {@inheritDoc}
	 */
	public short getShortNth(DomainModel.FIELD field, int index) {
		return NumberParser.getShort(getField(field, index));
	}
	/**
	 * {@inheritDoc}
	 */
	public short getShort(DomainModel.FIELD field, short defaultValue) {
		return NumberParser.getShort(getField(field), defaultValue);
	}

	/**
	 * {@inheritDoc}
	 */
	public int getInt(DomainModel.FIELD field) {
		// Without a default, a missing or malformed value is left to NumberParser.getInt, and its
		// outcome reaches the caller directly.
		return NumberParser.getInt(getField(field));
	}
	/**
	 * {@inheritDoc}
	 */
	public int getIntNth(DomainModel.FIELD field, int index) {
		return NumberParser.getInt(getField(field, index));
	}
	/**
	 * {@inheritDoc}
	 */
	public int getInt(DomainModel.FIELD field, int defaultValue) {
		return NumberParser.getInt(getField(field), defaultValue);
	}

	/**
	 * {@inheritDoc}
	 */
	public float getFloat(DomainModel.FIELD field) {
		return NumberParser.getFloat(getField(field));
	}
	/**
	 * {@inheritDoc}
	 */
	public float getFloatNth(DomainModel.FIELD field, int index) {
		return NumberParser.getFloat(getField(field, index));
	}
	/**
	 * {@inheritDoc}
	 */
	public float getFloat(DomainModel.FIELD field, float defaultValue) {
		return NumberParser.getFloat(getField(field), defaultValue);
	}

	/**
	 * {@inheritDoc}
	 */
	public long getLong(DomainModel.FIELD field) {
		return NumberParser.getLong(getField(field));
	}
	/**
	 * {@inheritDoc}
	 */
	public long getLongNth(DomainModel.FIELD field, int index) {
		return NumberParser.getLong(getField(field, index));
	}
	/**
	 * {@inheritDoc}
	 */
	public long getLong(DomainModel.FIELD field, long defaultValue) {
		return NumberParser.getLong(getField(field), defaultValue);
	}

	/**
	 * {@inheritDoc}
	 */
	public double getDouble(DomainModel.FIELD field) {
		return NumberParser.getDouble(getField(field));
	}
	/**
	 * {@inheritDoc}
	 */
	public double getDoubleNth(DomainModel.FIELD field, int index) {
		return NumberParser.getDouble(getField(field, index));
	}
	/**
	 * {@inheritDoc}
	 */
	public double getDouble(DomainModel.FIELD field, double defaultValue) {
		return NumberParser.getDouble(getField(field), defaultValue);
	}

	/**
	 * {@inheritDoc}
	 */
	public byte[] getBytes(DomainModel.FIELD field) {
		// Array getters pass the whole list of occurrences to NumberParser in one call.
		return NumberParser.getBytes(getFieldList(field));
	}

	/**
	 * {@inheritDoc}
	 */	
	public short[] getShorts(DomainModel.FIELD field) {
		return NumberParser.getShorts(getFieldList(field));
	}

	/**
	 * {@inheritDoc}
	 */	
	public int[] getInts(DomainModel.FIELD field) {
		return NumberParser.getInts(getFieldList(field));
	}

	/**
	 * {@inheritDoc}
	 */	
	public float[] getFloats(DomainModel.FIELD field) {
		return NumberParser.getFloats(getFieldList(field));
	}


	/**
	 * {@inheritDoc}
	 */	
	public long[] getLongs(DomainModel.FIELD field) {
		return NumberParser.getLongs(getFieldList(field));
	}

	/**
	 * {@inheritDoc}
	 */	
	public double[] getDoubles(DomainModel.FIELD field) {
		return NumberParser.getDoubles(getFieldList(field));
	}

	/**
	 * Hook the base class uses to make new maps. Each new map is constructed with this map's
	 * charset and is again this type, with the typed getters.
	 */
	@Override
	protected DomainMapImpl<String> createInstance() {
		return new StringDomainMapImpl(charset);
	}
}
