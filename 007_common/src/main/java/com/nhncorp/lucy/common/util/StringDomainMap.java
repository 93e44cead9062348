package com.nhncorp.lucy.common.util;

/**
 * 
 * Domain string map 
 */
public interface StringDomainMap extends DomainMap<String> {


	/**
	 * Returns boolean field value read by domain field
	 * @see NumberParser#getBoolean(String)
	 * @param field field
	 * @return boolean value
	 */
	boolean getBoolean(DomainModel.FIELD field);
	
	/**
	 * Returns boolean field value read by domain field
	 * @see NumberParser#getBoolean(String)
	 * @param field field
	 * @param index field index of duplicated field
	 * @return boolean value
	 */
	boolean getBooleanNth(DomainModel.FIELD field, int index);
	
	/**
	 * Returns boolean field value read by domain field
	 * @see NumberParser#getBoolean(String)
	 * @param field field
	 * @param defaultValue value if field is not exist
	 * @return boolean value
	 */
	boolean getBoolean(DomainModel.FIELD field, boolean defaultValue);

	/**
	 * Returns byte field value read by domain field
	 * @see NumberParser#getByte(String)
	 * @param field field
	 * @return byte value
	 */
	byte getByte(DomainModel.FIELD field);

	/**
	 * Returns byte field value read by domain field
	 * @see NumberParser#getByte(String)
	 * @param field field
	 * @param index field index of duplicated field
	 * @return byte value
	 */
	byte getByteNth(DomainModel.FIELD field, int index);
	/**
	 * Returns byte field value read by domain field
	 * @see NumberParser#getByte(String)
	 * @param field field
	 * @param defaultValue value if field is not exist
	 * @return byte value
	 */
	byte getByte(DomainModel.FIELD field, byte defaultValue);
	/**
	 * Returns short field value read by domain field
	 * @see NumberParser#getShort(String)
	 * @param field field
	 * @return short value
	 */
	short getShort(DomainModel.FIELD field);
	/**
	 * Returns short field value read by domain field
	 * @see NumberParser#getShort(String)
	 * @param field field
	 * @param index field index of duplicated field
	 * @return short value
	 */
	short getShortNth(DomainModel.FIELD field, int index);
	/**
	 * Returns short field value read by domain field
	 * @see NumberParser#getShort(String)
	 * @param field field
	 * @param defaultValue value if field is not exist
	 * @return short value
	 */
	short getShort(DomainModel.FIELD field, short defaultValue);
	/**
	 * Returns integer field value read by domain field
	 * @see NumberParser#getInt(String)
	 * @param field field
	 * @return int value
	 */
	int getInt(DomainModel.FIELD field);
	
	/**
	 * Returns int field value read by domain field
	 * @see NumberParser#getInt(String)
	 * @param field field
	 * @param index field index of duplicated field
	 * @return int value
	 */
	int getIntNth(DomainModel.FIELD field, int index);

	/**
	 * Returns int field value read by domain field
	 * @see NumberParser#getInt(String, int)
	 * @param field field
	 * @param defaultValue value if field is not exist
	 * @return int value
	 */
	int getInt(DomainModel.FIELD field, int defaultValue);
	/**
	 * Returns float field value read by domain field
	 * @see NumberParser#getFloat(String)
	 * @param field field
	 * @return float value
	 */
	float getFloat(DomainModel.FIELD field);
	/**
	 * Returns float field value read by domain field
	 * @see NumberParser#getFloat(String)
	 * @param field field
	 * @param index field index of duplicated field
	 * @return float value
	 */
	float getFloatNth(DomainModel.FIELD field, int index);

	/**
	 * Returns float field value read by domain field
	 * @see NumberParser#getFloat(String, float)
	 * @param field field
	 * @param defaultValue value if field is not exist
	 * @return float value
	 */
	float getFloat(DomainModel.FIELD field, float defaultValue);
	/**
	 * Returns long field value read by domain field
	 * @see NumberParser#getLong(String)
	 * @param field field
	 * @return long value
	 */
	long getLong(DomainModel.FIELD field);
	/**
	 * Returns long field value read by domain field
	 * @see NumberParser#getLong(String)
	 * @param field field
	 * @param index field index of duplicated field
	 * @return long value
	 */
	long getLongNth(DomainModel.FIELD field, int index);

	/**
	 * Returns long field value read by domain field
	 * @see NumberParser#getLong(String, long)
	 * @param field field
	 * @param defaultValue value if field is not exist
	 * @return long value
	 */
	long getLong(DomainModel.FIELD field, long defaultValue);
	/**
	 * Returns double field value read by domain field
	 * @see NumberParser#getDouble(String)
	 * @param field field
	 * @return double value
	 */
	double getDouble(DomainModel.FIELD field);
	/**
	 * Returns double field value read by domain field
	 * @see NumberParser#getDouble(String)
	 * @param field field
	 * @param index field index of duplicated field
	 * @return double value
	 */
	double getDoubleNth(DomainModel.FIELD field, int index);

	/**
	 * Returns double field value read by domain field
	 * @see NumberParser#getDouble(String, double)
	 * @param field field
	 * @param defaultValue value if field is not exist
	 * @return double value
	 */
	double getDouble(DomainModel.FIELD field, double defaultValue);
	
	/**
	 * Returns byte array field value read by domain field
	 * @see NumberParser#getBytes(List)
	 * @param field field
	 * @return byte array value
	 */
	byte[] getBytes(DomainModel.FIELD field);

	/**
	 * Returns short array field value read by domain field
	 * @see NumberParser#getShorts(List)
	 * @param field field
	 * @return short array value
	 */
	short[] getShorts(DomainModel.FIELD field);

	/**
	 * Returns int array field value read by domain field
	 * @see NumberParser#getInts(List)
	 * @param field field
	 * @return int array value
	 */
	int[] getInts(DomainModel.FIELD field);
	/**
	 * Returns float array field value read by domain field
	 * @see NumberParser#getFloats(List)
	 * @param field field
	 * @return float array value
	 */
	float[] getFloats(DomainModel.FIELD field);
	/**
	 * Returns long array field value read by domain field
	 * @see NumberParser#getLongs(List)
	 * @param field field
	 * @return long array value
	 */
	long[] getLongs(DomainModel.FIELD field);
	/**
	 * Returns double array field value read by domain field
	 * @see NumberParser#getDoubles(List)
	 * @param field field
	 * @return double array value
	 */
	double[] getDoubles(DomainModel.FIELD field);
}
