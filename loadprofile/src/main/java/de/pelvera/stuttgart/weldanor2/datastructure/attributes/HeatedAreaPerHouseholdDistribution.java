/*
 * A list of areas copied from the given collection, one per household, in the caller's order.
 */
package de.pelvera.stuttgart.weldanor2.datastructure.attributes;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Heated area in m² per household.
 */
public class HeatedAreaPerHouseholdDistribution extends ArrayList<Double> {
	public HeatedAreaPerHouseholdDistribution(Collection<Double> areas) {
		super(areas);
	}
}
