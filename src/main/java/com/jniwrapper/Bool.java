package com.jniwrapper;

/**
 * The Bool class stores a boolean value in a numeric parameter whose size
 * depends on the platform's boolean length.
 */
public class Bool extends ValueBase {
    
    /**
     * Creates a new Bool object.
     */
	public Bool() {
		super(createDelegate());
	}

	/**
	 * Delegate width follows the platform bool length (1, 2, 4 or 8 bytes). Any other length
	 * throws.
	 */
	private static NumericParameter createDelegate() {
		NumericParameter delegate;
		
		switch (PlatformContext.getBoolLength()) {
			case 1: {
				delegate = new com.jniwrapper.ByteParameter();
				break;
			}
			case 2: {
				delegate = new com.jniwrapper.Int16();
				break;
			}
			case 4: {
				delegate = new com.jniwrapper.Instruction();
				break;
			}
			case 8: {
				delegate = new com.jniwrapper.Int32Value();
				break;
			}
			default: {
				throw new RuntimeException("Invalid size of boolean type");
			}
		}

		return delegate;	
	}

	static {
		// An unsupported bool length therefore fails at class initialization, as
		// ExceptionInInitializerError.
		new Bool(false);
		new Bool(true);
	}

	/**
	* Creates a new Bool object with the specified initial setting.
	*
	* @param value boolean value for the new object.
	*/
	public Bool(boolean value) {
		this();
		setValue(value);
	}

	private Bool(Bool other) {
		this();
		setValue(other.getValue());
	}

	public boolean equals(Object other) {
		if (other == null) {
			return false;
		}

		if (other instanceof Bool) {
			return getValue() == ((Bool)other).getValue(); 
		}

		// Any nonzero handle counts as true: Bool(true) equals a handle of 7.
		if (other instanceof HandleHolder) {
			return getValue() == (((HandleHolder)other).getHandle() != 0); 
		}

		return super.equals(other);
	}

	public int hashCode() {
		return getWrapped().hashCode();
	}

	public String toString() {
		return Boolean.toString(getValue());
	}

	private void setValue(boolean value) {
		HandleHolder delegate = (HandleHolder)getWrapped();
		// Stores exactly 1 or 0, but getValue accepts any nonzero value as true.
		delegate.setHandle(value ? 1 : 0); 
	}

	/**
	 * Returns the boolean flag stored in this Bool object.
	 *
	 * @return <code>true</code> if the flag is <code>true</code>,
	 * <code>false</code> otherwise.
	 */
	public final boolean getValue() {
		HandleHolder delegate = (HandleHolder)getWrapped();
		return delegate.getHandle() != 0;
	}

	public Object clone() {
		return new Bool(this);
	}

}
