/*
 * Turns a share into a colour by blending linearly between evenly spaced stops.
 */
package eu.weldanor.graphics;

import javafx.scene.paint.Color;

/**
 * Colour scales for maps: each gives a colour for a share from 0 to 1.
 */
public enum ColorGradient {
	AUTUMN(Color.LIGHTYELLOW, Color.ORANGE, Color.DARKRED),
	/** The scale of the German energy performance certificate, from green to red. */
	ENERGIEAUSWEIS(Color.GREEN, Color.YELLOW, Color.RED),
	SUNLITWAVE(Color.DARKBLUE, Color.TEAL, Color.GOLD);

	private final Color[] stops;

	ColorGradient(Color... stops) {
		this.stops = stops;
	}

	/** Shares below 0 or above 1 take the colour of 0 or 1. */
	public Color at(double share) {
		double position = Math.max(0, Math.min(1, share)) * (stops.length - 1);
		int stop = Math.min((int) position, stops.length - 2);
		// E.g. ENERGIEAUSWEIS at 0.75 gives position 1.5 and stop 1, so the colour is halfway from
		// yellow to red. At 1.0 position 2 is capped to stop 1 with fraction 1, which gives red
		// and keeps stop + 1 in range.
		return stops[stop].interpolate(stops[stop + 1], position - stop);
	}
}
