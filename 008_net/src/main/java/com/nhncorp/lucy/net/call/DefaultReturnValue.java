/*
 * Wraps one result object as a ReturnValue, with equality and hash code based on that object. The
 * type comes from the held value's runtime class, so a null value reports a null type, unlike the
 * VOID constant, which reports void.class.
 */
package com.nhncorp.lucy.net.call;

import java.util.Arrays;

public class DefaultReturnValue implements ReturnValue {

	private static final long serialVersionUID = -7018265655983660457L;

    private final Object value;
	
	public DefaultReturnValue(Object value) {
       this.value = value;
	}

    /**
     * Stores the array as a fixed-size List view, so get() returns a List; a null array stores
     * null. An Object[] argument selects this overload over the single-Object one.
     */
    public DefaultReturnValue(Object... values) {
        if (values == null) {
            this.value = null;
        } else {
            this.value = Arrays.asList(values);
        }//end of if (values == null) {...} else {...}
    }

    /**
     * {@inheritDoc}
     */
    public Object get() {
		return this.value;
	}
    
    /**
	 * {@inheritDoc}
	 */
	public Class<?> getType() {
        if (value == null) {
            return null;
        } else {
            return value.getClass();
        }
	}

	@Override
	public String toString() {
		if (get() != null) {
			return "return: " + get() + " (" + get().getClass().getSimpleName() + ')';
		} else {
			return "return: " + get() + " (null)";
		}
	}

	@Override
	public boolean equals(Object object) {
		if (this == object) {
			return true;
		}//end of if (this == object) {...}
		if (!(object instanceof DefaultReturnValue)) {
			return false;
		}//end of if (!(object instanceof DefaultReturnValue)) {...}

		DefaultReturnValue that = (DefaultReturnValue) object;
		if (value != null ? !value.equals(that.value) : that.value != null) {
			return false;
		}//end of if (value != null ? !value.equals(that.value) : that.value != null) {...}

		return true;
	}

	@Override
	public int hashCode() {

		return value != null ? value.hashCode() : 0;
	}

}
