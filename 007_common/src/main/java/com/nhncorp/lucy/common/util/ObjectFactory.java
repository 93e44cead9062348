package com.nhncorp.lucy.common.util;

/**
 * ObjectFactory에 대한 interface
 * 
 */
public interface ObjectFactory {
	/**
	 * class name으로 Object를 얻는다.
	 * 
	 * @param <T>
	 *            생성할 객체의 type
	 * @param className
	 *            java class의 Name
	 * @return T 생성된 Object
	 */
	public <T> T getObject(String className);

	/**
	 * Variant that passes constructor arguments; how they are matched is up to the implementation.
	 */
	public <T> T getObject(String className, Object... arguments);

}
