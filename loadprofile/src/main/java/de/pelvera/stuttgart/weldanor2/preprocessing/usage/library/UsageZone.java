/*
 * One usage share of a zone: a type and an area, with an optional appliance electricity rate and
 * optional standard curves, all fixed at construction. Zones carry a list of these under the
 * USAGE_ZONES key.
 */
package de.pelvera.stuttgart.weldanor2.preprocessing.usage.library;

import de.pelvera.stuttgart.weldanor2.preprocessing.usage.library.jaxb.ElectricalLoadProfiles;

/**
 * One usage of a zone with its area, its yearly electricity use of appliances per m² and its
 * standard load curves; both of these may be null.
 */
public class UsageZone {
	public static final String USAGE_ZONES = "usageZones";
	private final UsageType usageType;
	private final Double zoneArea;
	private final Double elecAppliancesConsumptionPerSqmAndYear;
	private final ElectricalLoadProfiles profiles;

	public UsageZone(UsageType usageType, Double zoneArea, Double elecAppliancesConsumptionPerSqmAndYear,
			ElectricalLoadProfiles profiles) {
		this.usageType = usageType;
		this.zoneArea = zoneArea;
		this.elecAppliancesConsumptionPerSqmAndYear = elecAppliancesConsumptionPerSqmAndYear;
		this.profiles = profiles;
	}

	public UsageType getUsageType() {
		return usageType;
	}

	public boolean isUsageType(String name) {
		// An exact, case-sensitive match on the type name, so "office" does not match "Office".
		return usageType.getName().equals(name);
	}

	public Double getZoneArea() {
		return zoneArea;
	}

	public Double getElecAppliancesConsumptionPerSqmAndYear() {
		return elecAppliancesConsumptionPerSqmAndYear;
	}

	public ElectricalLoadProfiles getProfiles() {
		return profiles;
	}
}
