// Stand-in for CityEngine's MathUtilities.
package org.corebounce.math;

import java.util.DoubleSummaryStatistics;
import java.util.stream.DoubleStream;

public class MathUtilities {
	public static double clamp(double min, double max, double value) {
		return value < min ? min : value > max ? max : value;
	}

	/** @return {min, max} */
	public static double[] minMax(DoubleStream values) {
		DoubleSummaryStatistics s = values.summaryStatistics();
		return new double[] { s.getMin(), s.getMax() };
	}
}
