/*
 * A building part that links back to its building and collects the zones that register themselves
 * on it. Its constructor already adds it to the building, so adding it again would list it twice.
 */
package de.pelvera.stuttgart.weldanor2.datastructure;

import java.util.ArrayList;
import java.util.List;

public class WeldaNorBuildingPart extends WeldaNorObject {
	private final WeldaNorBuilding building;
	private final List<Zone> zones = new ArrayList<>();

	/** Creates the part and adds it to the building. */
	public WeldaNorBuildingPart(WeldaNorBuilding building, String gmlId) {
		super(gmlId);
		this.building = building;
		building.getWeldaNorBuildingParts().add(this);
	}

	public WeldaNorBuilding getPartOf() {
		return building;
	}

	public List<Zone> getZones() {
		return zones;
	}
}
