/*
 * Copies library physics onto one building part per executeFor call. It sums the zones'
 * households, lets the strategy choose a type, finds the archetype for that type and the part's
 * year, and picks a variant. It then writes the type, variant id and thermal capacity on the part,
 * and the constructions and windows on each surface. Households, function and year must be set
 * before it runs.
 */
package de.pelvera.stuttgart.weldanor2.physprocessing;

import static de.pelvera.stuttgart.weldanor2.datastructure.attributes.BuildingPartAttribute.*;

import de.pelvera.stuttgart.weldanor2.assessment.PhysicsXmlLib;
import de.pelvera.stuttgart.weldanor2.datastructure.ExclusionReason;
import de.pelvera.stuttgart.weldanor2.datastructure.Surface;
import de.pelvera.stuttgart.weldanor2.datastructure.WeldaNorBuildingPart;
import de.pelvera.stuttgart.weldanor2.datastructure.WeldaNorModel;
import de.pelvera.stuttgart.weldanor2.datastructure.Zone;
import de.pelvera.stuttgart.weldanor2.library.BuildingPhysics.Archetype;
import de.pelvera.stuttgart.weldanor2.library.BuildingPhysics.Variant;
import de.pelvera.stuttgart.weldanor2.library.BuildingPhysics.Window;
import de.pelvera.stuttgart.weldanor2.physprocessing.BuildingTypeAssignment.BuildingTypeStrategy;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

/**
 * Adds standard building physics from a library to building parts: building type, variant,
 * effective thermal capacity, and the constructions and windows of their zones' surfaces.
 */
public class PhysicsProcessor {
	/** Model attribute: the id of the variant that the refurbishment scenario takes, e.g. "refurbished". */
	public static final String REFURBISHMENT_SCENARIO = "refurbishmentScenario";
	private final PhysicsXmlLib lib;
	private final BuildingTypeStrategy strategy;
	private final String scenario;

	public PhysicsProcessor(PhysicsXmlLib lib, BuildingTypeStrategy strategy, boolean useScenario, WeldaNorModel model) {
		this.lib = lib;
		this.strategy = strategy;
		// Read once here. Without useScenario, or with no model attribute, it stays null, and
		// every part takes its archetype's first variant.
		this.scenario = useScenario ? model.getAttribute(REFURBISHMENT_SCENARIO) : null;
	}

	/** Without an archetype for the part's type and year, its zones are excluded. */
	public void executeFor(WeldaNorBuildingPart part) {
		// Zones without households count 0, so a residential part with no household data becomes
		// SFH.
		int households = part.getZones().stream().map(Zone::getNumberOfHouseholds).filter(Objects::nonNull)
				.mapToInt(Integer::intValue).sum();
		String type = strategy.assign(part.getAttribute(BUILDING_FUNCTION), households);
		Integer year = part.getAttribute(YEAR_OF_CONSTRUCTION);
		// Stored even when no archetype matches, so excluded parts still show the type that was
		// looked up.
		part.setAttribute(BUILDING_TYPE, type);
		Optional<Archetype> archetype = lib.findArchetype(type, year);
		if (archetype.isEmpty()) {
			ExclusionReason reason = new ExclusionReason("No archetype for " + type + " built in " + year + " in " + lib);
			part.getZones().forEach(zone -> zone.exclude(reason));
			return;
		}
		List<Variant> variants = archetype.get().variants;
		// A variant whose id equals the scenario wins; otherwise the first variant is used.
		// v.id.equals(null) is false, so a null scenario always falls back to the first.
		Variant variant = variants.stream().filter(v -> v.id.equals(scenario)).findFirst().orElse(variants.get(0));
		part.setAttribute(PHYSICS_VARIANT, variant.id);
		part.setAttribute(EFFECTIVE_THERMAL_CAPACITY, variant.effectiveThermalCapacity);
		Window window = variant.window;
		for (Zone zone : part.getZones())
			for (Surface surface : zone.getSurfaces()) {
				// The first construction of the surface's type sets its id and U-value. If there
				// is none, the surface keeps the values it had.
				variant.constructions.stream().filter(c -> c.type == surface.getType()).findFirst()
						.ifPresent(c -> surface.setConstruction(c.id, c.u));
				if (surface.getType() == Surface.Type.WALL)
					surface.setWindow(window.ratio, window.id, window.u, window.g);
			}
	}
}
