package uk.ac.ic.doc.automed.util;

import java.math.BigDecimal;
import java.util.List;
import java.util.Random;

import uk.ac.ic.doc.automed.InconsistentException;
import uk.ac.ic.doc.automed.wrappers.AutoMedInteger;
import uk.ac.ic.doc.automed.wrappers.AutoMedType;

public class NumberToolkit
{
	private NumberToolkit() {}

	/**
	 * Get a bit string for the input field value.
	 * <p>
	 * This produces a base-2 number without leading zeros.
	 * <p>
	 * So, for example, if the value 15 is input, then the bit string returned is:<br/>
	 * <code>1111</code>
	 * @param val   The input field value to get the bit string for.
	 * @return          The bit string.
	 */
	public static String getBitString (int val)
	{
		// Negative values skip the loop and are appended whole, so only non-negative input gives a
		// bit string. Example: 6 gives remainders 0, 1, then 1, which reverses to "110".
		int       v         = val;
		StringBuffer    bitStr    = new StringBuffer ();

		while (v >= 2) {
			int mod = v % 2;
			int div = v / 2;

			v = div;
			bitStr.append(mod);
		}

		bitStr.append(v);

		return bitStr.reverse().toString();
	}

	/**
	 * Splits [min, max] into contiguous inclusive ranges of equal size, with the last one
	 * absorbing the remainder. Example: 0, 10, 3 gives minRangeSize 11/3-1 = 2, so [0,2], [3,5],
	 * [6,10].
	 */
	public static int[][] createNumberRanges(int min, int max, int numEqualRanges)
	{
		int gap = max - min;

		// Max number of ranges
		int maxNumRanges = (gap + 1) / 2;
		// The cap keeps every range at least two values wide. It must come before the lower bound,
		// because min == max caps to 0, which is then raised to 1.
		if (numEqualRanges > maxNumRanges) {
			numEqualRanges = maxNumRanges;
		}

		// Min number of ranges
		if (numEqualRanges <= 0) {
			numEqualRanges = 1;
		}

		int minRangeSize = (gap + 1) / numEqualRanges - 1;
		int[][]       ranges = new int[numEqualRanges][2];

		ranges[0][0] = min;
		ranges[0][1] = ranges[0][0] + minRangeSize;

		int i = 1;
		for (; i < (numEqualRanges - 1); i++) {
			ranges[i][0] = ranges[i-1][1] + 1;
			ranges[i][1] = ranges[i][0] + minRangeSize;
		}

		// With a single range, minRangeSize equals gap and ranges[0] is already [min, max].
		if (numEqualRanges > 1) {
			ranges[numEqualRanges-1][0] = ranges[numEqualRanges-2][1] + 1;
			ranges[numEqualRanges-1][1] = max;
		}

		return ranges;
	}

	/**
	 * Same layout as createNumberRanges, built from 32-bit AutoMedIntegers. The array's runtime
	 * type is AutoMedInteger[][], so storing any other AutoMedType throws ArrayStoreException.
	 */
	public static AutoMedType[][] createAutoMedNumberRanges(int min, int max, int numEqualRanges)
	{
		int gap = max - min;

		// Max number of ranges
		int maxNumRanges = (gap + 1) / 2;
		if (numEqualRanges > maxNumRanges) {
			numEqualRanges = maxNumRanges;
		}

		// Min number of ranges
		if (numEqualRanges <= 0) {
			numEqualRanges = 1;
		}

		int minRangeSize = (gap + 1) / numEqualRanges - 1;
		AutoMedType[][]       ranges = new AutoMedInteger[numEqualRanges][2];

		ranges[0][0] = new AutoMedInteger(min, 32);
		ranges[0][1] = new AutoMedInteger((int) (ranges[0][0].doubleValue() + minRangeSize), 32);

		int i = 1;
		for (; i < (numEqualRanges - 1); i++) {
			ranges[i][0] = new AutoMedInteger((int) (ranges[i-1][1].doubleValue() + 1), 32);
			ranges[i][1] = new AutoMedInteger((int) (ranges[i][0].doubleValue() + minRangeSize), 32);
		}

		if (numEqualRanges > 1) {
			ranges[numEqualRanges-1][0] = new AutoMedInteger((int) (ranges[numEqualRanges-2][1].doubleValue() + 1), 32);
			ranges[numEqualRanges-1][1] = new AutoMedInteger(max, 32);
		}

		return ranges;
	}

	/**
	 * Each doubleValue is truncated toward zero. Ragged row lengths are preserved.
	 */
	public static int[][] toIntegerArray(AutoMedType[][] arr)
	{
		int[][] ints = new int[arr.length][];

		for (int i = 0; i < arr.length; i++) {
			ints[i] = new int[arr[i].length];

			for (int j = 0; j < arr[i].length; j++) {
				ints[i][j] = (int) arr[i][j].doubleValue();
			}
		}

		return ints;
	}

	/**
	 * Adds to seql every way of choosing `positions` strictly increasing indices below `length`,
	 * each as a 0/1 array. Start with position 0; binPattern is scratch space of at least
	 * `positions` elements. Example: 2, 3 gives [1,1,0], [1,0,1], [0,1,1].
	 */
	public static void createBinSequence (int[] binPattern, int position, int positions, int length, List seql)
	{
		if (position < positions) {
			if (position == 0) {
				for (int i = 0; i < length; i++) {
					binPattern[position] = i;
					createBinSequence (binPattern, position + 1, positions, length, seql);
				}
			} else {
				for (int i = binPattern[position - 1] + 1; i < length; i++) {
					binPattern[position] = i;
					createBinSequence (binPattern, position + 1, positions, length, seql);
				}
			}
		} else {
			seql.add(outputBinSequence(binPattern, positions, length));
		}
	}

	/**
	 * Relies on the first `position` entries being ascending, as createBinSequence builds them.
	 */
	private static int[] outputBinSequence (int[] string, int position, int length)
	{
		int[] temp_string  = new int[length];
		int  index = 0;

		for (int i = 0; i < length; ++i) {
			if (index < position && string[index] == i) {
				temp_string[i] = 1;
				++index;
			} else {
				temp_string[i] = 0;
			}
		}
		return temp_string;
	}

	/*
	 * Tools can have parameters set by users.
	 * A parameter may be associated with one or more Java Objects (an array of allowable values).
	 *
	 * For convenience, a parameter's allowable and default values are returned as arrays of objects.
	 * The data for these can refer to numeric values.
	 * To aid manipulation, these values can be retrieved from the Object's as integers, longs or doubles.
	 * The following methods are used to handle numeric data.
	 */

	/**
	 * Get a numeric value as a double.
	 *
	 * @param numObject The Object containing a number.
	 * @return The number as a double.
	 */
	public static double parseDouble (Object numObject)
	{
	    // Null gives 0.0. Numeric types outside these five, such as Short, throw.
	    double d = 0.0;

		if (numObject != null) {
			if (numObject instanceof Double) {
			    d = ((Double) numObject).doubleValue();
			} else if (numObject instanceof Float) {
			    d = ((Float) numObject).doubleValue();
			} else if (numObject instanceof java.math.BigDecimal) {
			    d = ((java.math.BigDecimal) numObject).doubleValue();
			} else if(numObject instanceof Integer) {
				d = ((Integer)numObject).doubleValue();
			} else if(numObject instanceof Long) {
				d = ((Long)numObject).doubleValue();
			} else {
				throw new InconsistentException("Object is not of expected numeric type: " + numObject.getClass().getName());
			}
		}

	    return d;
	}

	public static Number parseNumber (Object numObject)
	{
	    // Unlike parseDouble, any Number is accepted. Null becomes Integer 0.
	    Number n = null;

		if (numObject != null) {
		    if (numObject instanceof Number) {
				n = (Number) numObject;
			} else {
				throw new InconsistentException("Object is not of expected numeric type: " + numObject.getClass().getName());
			}
		}

		if (n  == null) {
		    n = new Integer(0);
		}

		return n;
	}

	public static Object cloneNumber (Object numObject)
	{
	    // Null returns null, unlike parseDouble and parseNumber. The BigDecimal copy keeps both
	    // the unscaled value and the scale, so its scale matches the original.
	    Object c = null;

		if (numObject != null) {
			if (numObject instanceof Double) {
			    c = new Double(((Double) numObject).doubleValue());
			} else if (numObject instanceof Float) {
			    c = new Float(((Float) numObject).floatValue());
			} else if (numObject instanceof BigDecimal) {
			    c = new BigDecimal(((BigDecimal) numObject).unscaledValue(), ((BigDecimal) numObject).scale());
			} else if(numObject instanceof Integer) {
				c = new Integer(((Integer)numObject).intValue());
			} else if(numObject instanceof Long) {
				c = new Long(((Long)numObject).longValue());
			} else {
				throw new InconsistentException("Object is not of expected numeric type: " + numObject.getClass().getName());
			}
		}

	    return c;
	}
	
	private static Random R = null;
	
	public static int randomInt ()
	{
		// Math.random() is below 1, so the result lies between 0 and Integer.MAX_VALUE - 1 and is
		// never negative.
		return (int) (Math.random () * Integer.MAX_VALUE);
	}
	
	public static long randomLong ()
	{
		// Created lazily, seeded from the clock, with no synchronisation.
		if (R == null) {
			R = new Random (System.currentTimeMillis ());
		}
		
		return R.nextLong ();
	}
}
