/*
 * A building that owns its parts. Constructing it registers it on the model, and each part
 * registers itself here, so constructor calls alone build the tree.
 */
package de.pelvera.stuttgart.weldanor2.datastructure;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

public class WeldaNorBuilding extends WeldaNorObject {
	private final List<WeldaNorBuildingPart> parts = new ArrayList<>();

	/** Creates the building and adds it to the model. */
	public WeldaNorBuilding(WeldaNorModel model, String gmlId) {
		super(gmlId);
		model.getWeldaNorBuildings().add(this);
	}

	public List<WeldaNorBuildingPart> getWeldaNorBuildingParts() {
		return parts;
	}

	/** The parts that have at least one zone not excluded. */
	public Stream<WeldaNorBuildingPart> includedBuildingParts() {
		// A part with no zones is left out, because anyMatch over no zones is false.
		return parts.stream().filter(part -> part.getZones().stream().anyMatch(zone -> !zone.isExcluded()));
	}
}
