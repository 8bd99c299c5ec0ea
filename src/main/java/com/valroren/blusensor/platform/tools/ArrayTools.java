/*
 * Static helpers for float and int arrays: the extremes and mean of a float array, reshaping
 * between flat row-major and 2D arrays, and bilinear upscaling of an 8 by 8 sample grid to width
 * by height pixels. interpolate only forwards to the private linear routine, and no state is
 * shared between methods.
 */
package com.valroren.blusensor.platform.tools;

public class ArrayTools {

	public static float max(float[] array) {
		// An empty array returns 0, and the result never drops below 0.
		float max = 0;
		for (int i = 0; i < array.length; i++) {
			if (array[i] > max) max = array[i];
		}
		return max;
	}


	public static float min(float[] array) {
		// An empty array returns Integer.MAX_VALUE as a float.
		float min = Integer.MAX_VALUE;
		for (int i = 0; i < array.length; i++) {
			if (array[i] < min) min = array[i];
		}
		return min;
	}


	public static float avg(float[] array) {
		float sum = 0;
		for (int i = 0; i < array.length; i++) {
			sum += array[i];
		}
		// An empty array yields 0 / 0, which is NaN.
		return sum / array.length;
	}


	/**
	 * Converts a 1D float array to a 2D array of x_count rows with y_count values each.
	 */
	public static float[][] convertArray2D(float[] array, int x_count, int y_count) {
		float[][] image2d = new float[x_count][y_count];
		for (int y = 0; y < x_count; y++) {
			// Row y copies y_count values from offset y * y_count, so row 1 of 3-wide rows takes
			// array[3..5].
			System.arraycopy(array, y * y_count, image2d[y], 0, y_count);
		}
		return image2d;
	}


	public static int[] convertArray1D(int[][] array) {
		int row_count = array.length;
		int row_length = array[0].length;

		// every row is assumed to have the length of the first one
		int[] array1d = new int[row_count * row_length];
		for (int i = 0; i < row_count; i++) {
			System.arraycopy(array[i], 0, array1d, i * row_length, row_length);
		}
		return array1d;
	}


	public static boolean interpolate(int width, int height, float[] in, float[] out) {
		return linearInterpolation(width, height, in, out);
	}


	private static boolean linearInterpolation(int width, int height, float[] in, float[] out) {
		if (in == out) {
			return false;
		}

		final int division = 16;
		final int grid = 7;
		final int pixels = width * height;
		for (int i = 0; i < pixels; i++) {
			int x = i % width;
			int y = i / width;
			// Positions span 7 grid intervals of 16 steps each (0..112). For width 32 and x 16
			// this gives 1792 / 31 = 57, which is column 3 with residue 9. A width or height of 1
			// divides by zero.
			int subX = x * division * grid / (width - 1);
			int subY = y * division * grid / (height - 1);
			int substepX = subX / division;
			int substepY = subY / division;
			int residueX = subX % division; // inside the sub pixel division (offset)
			int residueY = subY % division;
			long pixelValue = 0;
			// The last column and row land on grid index 7 with residue 0, so these branches read
			// no neighbour past it.
			if (x == width - 1) {
				if (y == height - 1) {
					pixelValue += (long) in[substepX + substepY * 8];
				} else {
					pixelValue += (long) in[substepX + substepY * 8] * (division - residueY);
					pixelValue += (long) in[substepX + (substepY + 1) * 8] * residueY;
					pixelValue /= division;
				}
			} else {
				if (y == height - 1) {
					pixelValue += (long) in[substepX + substepY * 8] * (division - residueX);
					pixelValue += (long) in[substepX + 1 + substepY * 8] * residueX;
					pixelValue /= division;
				} else {
					// do a linear interpolation between the grid values
					long leftTop = (long) in[0 + substepX + substepY * 8];
					long rightTop = (long) in[1 + substepX + substepY * 8];
					long leftBottom = (long) in[0 + substepX + (substepY + 1) * 8];
					long rightBottom = (long) in[1 + substepX + (substepY + 1) * 8];
					pixelValue += leftTop * (division - residueX) * (division - residueY);
					pixelValue += rightTop * residueX * (division - residueY);
					pixelValue += leftBottom * (division - residueX) * residueY;
					pixelValue += rightBottom * residueX * residueY;
					// The four weights sum to 256, so this gives a weighted mean. In the example
					// above, column 3 weighs 7/16 and column 4 weighs 9/16.
					pixelValue /= division * division;
				}
			}
			// The long casts drop fractions of the inputs, and the short cast keeps only the low
			// 16 bits of the mean.
			out[i] = (short) pixelValue;
		}
		return true;
	}
}
