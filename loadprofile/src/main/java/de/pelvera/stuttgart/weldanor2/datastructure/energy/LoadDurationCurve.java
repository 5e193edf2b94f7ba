/*
 * Copies the hourly loads in the given order, since the constructor does not sort them. The day
 * and hour counts are set separately. LOAD_DURATION_CURVE is the attribute key.
 */
package de.pelvera.stuttgart.weldanor2.datastructure.energy;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Hourly loads in kWh sorted from highest to lowest, stored on a model under LOAD_DURATION_CURVE.
 */
public class LoadDurationCurve extends ArrayList<Double> {
	public static final String LOAD_DURATION_CURVE = "loadDurationCurve";
	private int daysPerYear;
	private int hoursPerYear;

	public LoadDurationCurve(Collection<Double> values) {
		super(values);
	}

	public void setDaysPerYear(int daysPerYear) {
		this.daysPerYear = daysPerYear;
	}

	public void setHoursPerYear(int hoursPerYear) {
		this.hoursPerYear = hoursPerYear;
	}
}
