/*
 * Enum keys for EnergyPlus results, one array value per simulated hour.
 */
package de.pelvera.stuttgart.weldanor2.datastructure.attributes;

/**
 * Keys of zone attributes: hourly demands as double[] in kWh per hour.
 */
public enum ZoneAttribute {
	HOURLY_SPACE_HEATING, HOURLY_SPACE_COOLING
}
