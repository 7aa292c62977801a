/*
 * Builds a JFreeChart drawing supplier whose series paints are the library's default paint
 * sequence with each colour's brightness replaced by one fixed value, keeping hue and saturation.
 * Outline paints, strokes and shapes stay at the library defaults.
 */
package com.valrino.mule.charts;

import java.awt.Color;
import java.awt.Paint;

import org.jfree.chart.plot.DefaultDrawingSupplier;

public class QflexDrawingSupplier extends DefaultDrawingSupplier {

	private static final long serialVersionUID = -2451503573863689443L;

	/** The HSB brightness applied to the default paint colors.*/
	public static final float TRANSPARENCY_COEFF = 0.55f;

	protected QflexDrawingSupplier() {
		super(generatePaint(), 
				DEFAULT_OUTLINE_PAINT_SEQUENCE, 
				DEFAULT_STROKE_SEQUENCE, 
				DEFAULT_OUTLINE_STROKE_SEQUENCE, 
				DEFAULT_SHAPE_SEQUENCE);
	}

	public static Paint[] generatePaint() {
		Paint[] paint = new Paint[DEFAULT_PAINT_SEQUENCE.length];
		for (int i = 0; i < DEFAULT_PAINT_SEQUENCE.length; i++) {
			// The cast assumes every default paint is a Color; any other Paint type would throw
			// ClassCastException here.
			Color color = (Color)DEFAULT_PAINT_SEQUENCE[i];
			float[] hsb = Color.RGBtoHSB(color.getRed(), color.getGreen(), color.getBlue(), null);
			// HSBtoRGB yields an opaque colour, so any alpha of the source colour is dropped.
			paint[i] = new Color(Color.HSBtoRGB(hsb[0], hsb[1], TRANSPARENCY_COEFF));
		}
		return paint;

	}

}
