package com.zoho.utils.timepickerdial.helper;

import android.graphics.Canvas;
import android.graphics.Paint;

import java.util.Arrays;
import java.util.Collections;

/**
 * Places text markers evenly around a circle and maps dial sectors and time indexes to values and
 * angles. Angle 0 points right, and angles grow clockwise because canvas y grows downward.
 */
public class CircularPlotter {
	/**
	 * This variable is updated based on choice of hour a or minute plotter.
	 * This value decides if plotter plots for hours or for minutes.
	 * If true, plotter plots hours
	 */
	public static boolean isPlottingHour = true;
	
	/**
	 * Hour value for each sector, starting at 0 degrees. Index 0 (right) holds 3 and index 9 (top,
	 * 270 degrees) holds 12.
	 */
	private static int[] sectorHourMap = { 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 1,
			2 };

	private static int[] sectorMinuteMap = { 15, 16, 17, 18, 19, 20, 21, 22,
			23, 24, 25, 26, 27, 28, 29, 30, 31, 32, 33, 34, 35, 36, 37, 38, 39,
			40, 41, 42, 43, 44, 45, 46, 47, 48, 49, 50, 51, 52, 53, 54, 55, 56,
			57, 58, 59, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14 };

	/** This is array of pre-defined angle values used for hours */
	private static int[] angleHourMap = { 270, 300, 330, 0, 30, 60, 90, 120,
			150, 180, 210, 240 };

	/** This is array of pre-defined angle value used for minutes */
	private static int[] angleMinuteMap = { 270, 276, 282, 288, 294, 300, 306,
			312, 318, 324, 330, 336, 342, 348, 354, 0, 6, 12, 18, 24, 30, 36,
			42, 48, 54, 60, 66, 72, 78, 84, 90, 96, 102, 108, 114, 120, 126,
			132, 138, 144, 150, 156, 162, 168, 174, 180, 186, 192, 198, 204,
			210, 216, 222, 228, 234, 240, 246, 252, 258, 264 };

	/**
	 * 
	 * This plot markers around a circle.
	 * 
	 */
	public static void plot(Canvas canvas, float centerX, float centerY,
			float radius, String[] data, Paint markerPainter) {
		
		// A null canvas or empty data draws nothing, which also avoids dividing by zero in the
		// unit angle.
		if(canvas==null || data==null || data.length==0){
			return;
		}
		
		// the data needs to be plotted are continuously placed in clone items
		String[] markers = new String[data.length];
		// Works on a copy so the rotation below leaves the caller's array order unchanged.
		System.arraycopy(data, 0, markers, 0, data.length);

		// find out the angle at which a single data is placed
		float angle = calculateUnitAngleInDegrees(markers.length);
		float plotAngle = 0;

		// if the hour sector map is missing, create an empty one
		if ((sectorHourMap == null) || (sectorHourMap.length == 0)) {
			sectorHourMap = new int[markers.length];
		}

		// Shifts the labels so the right one lands at 0 degrees. For "1".."12": 12/4 = 3, minus 1
		// for an even count = 2, so the list starts at "3", matching sectorHourMap.
		rotateAdjustMarkers(markers);

		// loop through all items
		for (int i = 0; i < markers.length; i++) {

			// Same formula as getCircumPoint, applied to each marker in turn.
			float cornerX = (float) (centerX + radius
					* Math.cos(Math.toRadians(plotAngle)));
			float cornerY = (float) (centerY + radius
					* Math.sin(Math.toRadians(plotAngle)));
			canvas.drawText(markers[i], cornerX, cornerY, markerPainter);
			plotAngle += angle;
		}
	}

	/**
	 * Calculates points on circumference of a circle
	 * 
	 * @param centerX
	 *            Center of a circle (x-axis)
	 * @param centerY
	 *            Center of a circle (y-axis)
	 * @param radius
	 *            radius of the circle
	 * @param plotAngle
	 *            angle at which a point needs to be searched.
	 * @return x and y coordinates point
	 */
	public static float[] getCircumPoint(float centerX, float centerY,
			float radius, float plotAngle) {
		float[] pints = { 0, 0 };

		float cornerX = (float) (centerX + radius
				* Math.cos(Math.toRadians(plotAngle)));
		float cornerY = (float) (centerY + radius
				* Math.sin(Math.toRadians(plotAngle)));
		pints[0] = cornerX;
		pints[1] = cornerY;

		return pints;
	}

	/**
	 * get sector map value based on a region user selects within a circle
	 * 
	 * @param index
	 *            of a sector region use selected
	 * @return value carried by the sector
	 */
	public static int getSectorValue(int index) {
		int value = 0;
		if (isPlottingHour) {
			// The index wraps modulo 12. A negative index gives a negative remainder and throws
			// ArrayIndexOutOfBoundsException.
			value = sectorHourMap[index % 12];
		} else {
			value = sectorMinuteMap[index % 60];
		}
		return value;
	}

	/**
	 * Calculates angle a single element takes in a circle with number of
	 * elements in a circle
	 * 
	 * @param elements
	 *            number of elements that need to be placed in circle
	 * @return returns angle unit one element takes
	 */
	private static float calculateUnitAngleInDegrees(int elements) {
		// figure out angle till which single set/point occupy.
		return 360 / elements;
	}

	/**
	 * Give a int time value starting from any index. Time index should start
	 * from top that is at 270 degree in a circle.
	 * 
	 * @param time
	 *            index starting as 0 being at top
	 * @return returns angle at which the time is set
	 */
	public static int getAngleForTime(int time) {
		int value = 0;
		if (isPlottingHour) {
			// The time wraps modulo 12 for hours or 60 for minutes. Negative values throw, as in
			// getSectorValue.
			value = angleHourMap[time % 12];
		} else {
			value = angleMinuteMap[time % 60];
		}
		return value;
	}

	/**
	 * Rotates in place through the list view, which writes straight back into the array.
	 */
	private static void rotateAdjustMarkers(String[] markers) {
		// rotate back by a quarter of the markers (one less for an even
		// count) to align them with the plot start angle
		int rotate = markers.length / 4;
		if (markers.length % 2 == 0) {
			rotate--;
		}
		Collections.rotate(Arrays.asList(markers), -rotate);
	}
	
}
