/*
 * Converts temperatures between Celsius and Fahrenheit as F = 1.8 C + 32 and its inverse.
 */
package com.valroren.blusensor.platform.tools;

public class MetricUnitTools {

	public static double convertCelsiusToFahrenheit(double celsius) {
		return 32 + (1.8 * celsius);
	}
	
	public static double convertFahrenheitToCelsius(double fahrenheits) {
		return (fahrenheits - 32) / 1.8;
	}
}
