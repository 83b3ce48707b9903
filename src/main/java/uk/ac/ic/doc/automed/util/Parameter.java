package uk.ac.ic.doc.automed.util;

/**
 * Tools can have parameters set by users.
 * A parameter may be associated with one or more Java Objects.
 * These can refer to numeric values.
 * In addition, there is also a default Object.
 */

public class Parameter
{
	private String name;
	private Object[] allowedValues;
	private boolean editable;	
	private Object defValue;
	private Object val;

	/**
	 * Define a parameter, consisting of its name, allowed values, editability and the default
	 * value.
	 *
	 * @param name  The parameter's name.
	 * @param allowedValues    The allowed values as a single dimension Object array.
	 * @param editable  Whether the parameter is editable.
	 * @param defValue  The default value.
	 */
	public Parameter (String name, Object[] allowedValues, boolean editable, Object defValue)
	{
		this.name		= name;
		// Stored by reference, so later changes to the caller's array show through
		// getAllowedValues. The default value is not checked against the allowed values.
		this.allowedValues = allowedValues;
		this.editable 	= editable;
		this.defValue 	= defValue;
	}

	/**
	 * Get the parameter's name.
	 * @return The parameter's name.
	 */
	public String getName ()
	{
		return this.name;
	}

	/**
	 * Get the allowed values associated with this parameter.
	 * @return The allowedValues associated with this parameter.
	 */
	public Object[] getAllowedValues ()
	{
		return this.allowedValues;
	}

	/**
	 * Set the allowed values associated with this parameter.
	 * @param data Object array to set the allowed values with.
	 */
	public void setAllowedValues (Object[] data)
	{
		allowedValues = data;
	}

	/**
	 * Is this parameter editable ?
	 * @return true if yes, false otherwise.
	 */
	public boolean isEditable ()
	{
		return this.editable;
	}

	/**
	 * Get the default value (Object) associated with this parameter.
	 * @return The default value associated with this parameter.
	 */
	public Object getDefValue ()
	{
		return this.defValue;
	}

	/**
	 * Get the (current) value (Object) associated with this parameter.
	 * Falls back to the default value if no current value is set.
	 * @return The value associated with this parameter.
	 */
	public Object getValue ()
	{
		// A null current value cannot be told apart from an unset one, so setValue(null) falls
		// back to the default.
		if (this.val != null) {
			return this.val;
		}

		return this.defValue;
	}

	/**
	 * Set the (current) value (Object) associated with this parameter.
	 * No check made.
	 * @param value Object to set the current value with.
	 */
	public void setValue (Object value)
	{
		// The value is stored even when the parameter is not editable or the value is not among
		// the allowed values.
		this.val = value;
	}
}
