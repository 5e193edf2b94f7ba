/*
 * Builds small fixed test models. zone creates a building, part and zone with four walls, a roof
 * and a ground surface. home adds households and a residential usage, and model combines one home
 * and one office. Each call appends a building, so positions depend on call order.
 */
package de.pelvera.stuttgart.weldanor2;

import de.pelvera.stuttgart.weldanor2.datastructure.Surface;
import de.pelvera.stuttgart.weldanor2.datastructure.WeldaNorBuilding;
import de.pelvera.stuttgart.weldanor2.datastructure.WeldaNorBuildingPart;
import de.pelvera.stuttgart.weldanor2.datastructure.WeldaNorModel;
import de.pelvera.stuttgart.weldanor2.datastructure.Zone;
import de.pelvera.stuttgart.weldanor2.datastructure.attributes.BuildingPartAttribute;
import de.pelvera.stuttgart.weldanor2.preprocessing.usage.library.UsageType;
import de.pelvera.stuttgart.weldanor2.preprocessing.usage.library.UsageZone;
import de.pelvera.stuttgart.weldanor2.preprocessing.usage.library.UsageZones;
import de.pelvera.stuttgart.weldanor2.preprocessing.usage.library.jaxb.ElectricalLoadProfiles;
import de.pelvera.stuttgart.weldanor2.preprocessing.usage.library.jaxb.Profile;

import java.util.Collections;
import java.util.List;

/** Small models for the tests: a residential building with two households and an office. */
public final class TestModels {
	/** A constant curve in W that makes 1,000 kWh in a year of 365 days. */
	public static final double FLAT = 1e6 / 8760;

	/** Standard curves: winter, transition, summer, each weekday, Saturday, Sunday. */
	public static ElectricalLoadProfiles curves(double... watts) {
		Profile[] p = new Profile[9];
		for (int i = 0; i < 9; i++)
			p[i] = new Profile(Collections.nCopies(96, watts.length == 1 ? watts[0] : watts[i]));
		ElectricalLoadProfiles profiles = new ElectricalLoadProfiles();
		profiles.setWinter(p[0], p[1], p[2]);
		profiles.setTransition(p[3], p[4], p[5]);
		profiles.setSummer(p[6], p[7], p[8]);
		return profiles;
	}

	/** A building with one part and one zone with walls, roof and ground; the part's id is id. */
	public static Zone zone(WeldaNorModel model, String id, String function, int year, double footprint, int storeys) {
		WeldaNorBuildingPart part = new WeldaNorBuildingPart(new WeldaNorBuilding(model, "B" + id), id);
		part.setAttribute(BuildingPartAttribute.YEAR_OF_CONSTRUCTION, year);
		part.setAttribute(BuildingPartAttribute.BUILDING_FUNCTION, function);
		int n = model.getWeldaNorBuildings().size();
		// The heated area is footprint·storeys·0.8, so the home gets 80·2·0.8 = 128 m². n already
		// counts the new building, so the first sits at (60, 40) and the second at (120, 0).
		Zone zone = new Zone(part, id + "_zone", footprint, storeys, footprint * storeys * 0.8, 60 * n, 40 * (n % 2));
		for (int wall = 0; wall < 4; wall++)
			new Surface(zone, Surface.Type.WALL, Math.sqrt(footprint) * 3 * storeys);
		new Surface(zone, Surface.Type.ROOF, footprint);
		new Surface(zone, Surface.Type.GROUND, footprint);
		return zone;
	}

	public static Zone home(WeldaNorModel model, String id, List<Integer> occupants, List<Double> areas) {
		Zone zone = zone(model, id, "31001_1010", 1970, 80, 2);
		// The household count is the occupants list's size, so P1 gets 2 households and 5
		// occupants. With function 31001_1010 it becomes SFH.
		zone.setHouseholds(occupants.size(), occupants, areas);
		zone.setAttribute(UsageZone.USAGE_ZONES, new UsageZones(new UsageZone(new UsageType("residential"), 160.0, null, null)));
		return zone;
	}

	/** Home P1 with households of 2 and 3 occupants on 70 and 90 m², office P2 of 300 m² at 20 kWh/(m²·a). */
	public static WeldaNorModel model() {
		WeldaNorModel model = new WeldaNorModel("Testcity");
		home(model, "P1", List.of(2, 3), List.of(70.0, 90.0));
		Zone office = zone(model, "P2", "31001_2020", 1990, 100, 3);
		// FLAT over 8760 hours gives 1e6 Wh, so these curves stand for 1,000 kWh a year.
		office.setAttribute(UsageZone.USAGE_ZONES, new UsageZones(new UsageZone(new UsageType("office"), 300.0, 20.0, curves(FLAT))));
		return model;
	}
}
