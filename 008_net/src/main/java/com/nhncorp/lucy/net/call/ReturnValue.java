package com.nhncorp.lucy.net.call;

public interface ReturnValue extends Reply {

    /**
     * VOID and NULL both return null from get(), so only getType() tells them apart. It gives
     * void.class for no result, and null for a null result.
     */
    ReturnValue VOID = new ReturnValue() {

        private static final long serialVersionUID = -794141337338826595L;

        public Object get() {
            return null;
        }

        public Class<?> getType() {
            return void.class;
        }

        @Override
		public String toString() {
            return "void";
        }
    };

    ReturnValue NULL = new ReturnValue() {

        private static final long serialVersionUID = -2990680186109675882L;

        public Object get() {
            return null;
        }

        public Class<?> getType() {
            return null;
        }

        @Override
		public String toString() {
            return "null";
        }
    };
    
    /**
     * 이 리턴값의 타입을 리턴한다. null 일 수도 있다. 
     * 
     * @return Class 타입
     */
    Class<?> getType();

	/**
	 * 이 리턴값의 값을 리턴한다. null 일 수도 있다.
	 * 
	 * @return 리턴 값. primitive type 인 경우 wrapper object 를 리턴한다.
	 */
	Object get();
}
