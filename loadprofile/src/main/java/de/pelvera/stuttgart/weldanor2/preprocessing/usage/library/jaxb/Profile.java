/*
 * Wraps one day's curve values as passed, without copying them.
 */
package de.pelvera.stuttgart.weldanor2.preprocessing.usage.library.jaxb;

import java.util.List;

/**
 * A standard load curve of one day: 96 quarter-hour values in W for a yearly use of 1,000 kWh.
 */
public class Profile {
	private final List<Double> values;

	public Profile(List<Double> values) {
		this.values = values;
	}

	public List<Double> getValues() {
		return values;
	}
}
