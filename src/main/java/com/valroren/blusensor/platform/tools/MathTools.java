package com.valroren.blusensor.platform.tools;

public class MathTools {

	public static int round(float d) {
		return (int)(float)Math.round(d);
	}

	/**
	 * Keeps one decimal, e.g. 2.46 gives 2.5.
	 */
	public static float roundFloat(float val) {
		return (float) Math.round(val*10) / 10;
	}

	/**
	 * Rounds up to one significant digit, e.g. 234 gives 300 and -234 gives -200.
	 */
	public static int ceilNearestMultiple(double number) {
		int sign = 1;
		if (number == 0)
			return 0;

		if (number < 0) {
			sign = -1;
			number = Math.abs(number);
		}

		double scale = Math.pow( 10, -Math.floor(Math.log10(number)) );
		double val = number * scale;
		// negative numbers are rounded towards zero in magnitude, i.e. upwards
		val  = (sign < 0 ? Math.floor(val) : Math.ceil(val)) / scale;
		return (int) val * sign;
	}

	/**
	 * Rounds down to one significant digit, e.g. 234 gives 200 and -234 gives -300.
	 */
	public static int floorNearestMultiple(double number) {
		int sign = 1;
		if (number == 0)
			return 0;

		if (number < 0) {
			sign = -1;
			number = Math.abs(number);
		}

		double scale = Math.pow( 10, -Math.floor(Math.log10(number)) );
		double val = number * scale;
		// negative numbers are rounded away from zero in magnitude, i.e. downwards
		val  = (sign < 0 ? Math.ceil(val) : Math.floor(val)) / scale;
		return (int) val * sign;
	}
}
