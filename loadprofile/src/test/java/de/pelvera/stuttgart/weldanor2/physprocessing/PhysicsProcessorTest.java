/*
 * Tests PhysicsProcessor with the German building physics library. Every building part is run
 * through executeFor, and the tests check the assigned building type, physics variant, thermal
 * capacity and surface constructions, and the area-weighted mean U-value that results. They also
 * check the choice of the refurbished variant through the model's scenario attribute, and the
 * exclusion of parts without an archetype. The last test checks the type assignment bounds and
 * each library's year ranges directly.
 */
package de.pelvera.stuttgart.weldanor2.physprocessing;

import static de.pelvera.stuttgart.weldanor2.datastructure.attributes.BuildingPartAttribute.*;
import static de.pelvera.stuttgart.weldanor2.physprocessing.BuildingTypeAssignment.BuildingTypeStrategy.GERMAN_BUILDING_TYPES_ASSIGNMENT;
import static org.junit.jupiter.api.Assertions.*;

import de.pelvera.stuttgart.weldanor2.TestModels;
import de.pelvera.stuttgart.weldanor2.assessment.PhysicsXmlLib;
import de.pelvera.stuttgart.weldanor2.datastructure.Surface;
import de.pelvera.stuttgart.weldanor2.datastructure.WeldaNorBuildingPart;
import de.pelvera.stuttgart.weldanor2.datastructure.WeldaNorModel;
import de.pelvera.stuttgart.weldanor2.datastructure.Zone;
import de.pelvera.stuttgart.weldanor2.library.BuildingPhysics.Library;

import java.util.List;

import org.junit.jupiter.api.Test;

class PhysicsProcessorTest {
	/**
	 * One library instance is shared by every test.
	 */
	static final PhysicsXmlLib GERMANY = new PhysicsXmlLib(Library.GERMANY);

	static WeldaNorBuildingPart part(WeldaNorModel model, int building) {
		return model.getWeldaNorBuildings().get(building).getWeldaNorBuildingParts().get(0);
	}

	/**
	 * useScenario decides whether the model's REFURBISHMENT_SCENARIO selects the refurbished
	 * variant.
	 */
	static WeldaNorModel process(WeldaNorModel model, boolean useScenario) {
		PhysicsProcessor processor = new PhysicsProcessor(GERMANY, GERMAN_BUILDING_TYPES_ASSIGNMENT, useScenario, model);
		model.getWeldaNorBuildings().forEach(b -> b.getWeldaNorBuildingParts().forEach(processor::executeFor));
		return model;
	}

	@Test
	void partsGetTheirArchetypesPhysics() {
		WeldaNorModel model = process(TestModels.model(), false);
		WeldaNorBuildingPart home = part(model, 0), office = part(model, 1);
		assertEquals("SFH", home.getAttribute(BUILDING_TYPE));
		assertEquals("original", home.getAttribute(PHYSICS_VARIANT));
		assertEquals(130.0, (Double) home.getAttribute(EFFECTIVE_THERMAL_CAPACITY));
		assertEquals("NRB", office.getAttribute(BUILDING_TYPE));
		assertEquals(90.0, (Double) office.getAttribute(EFFECTIVE_THERMAL_CAPACITY));
		Zone zone = home.getZones().get(0);
		Surface wall = zone.getSurfaces().get(0), roof = zone.getSurfaces().get(4);
		// The wall's construction, U-value, window ratio, window type, window U-value and window
		// g-value.
		assertEquals(List.of("SFH-1o-wall", 1.2, 0.15, "SFH-1o-window", 2.8, 0.75), List.of(wall.getConstructionTypeId(),
				wall.getUValue(), wall.getWindowRatio(), wall.getWindowTypeId(), wall.getWindowUValue(), wall.getWindowGValue()));
		assertEquals("SFH-1o-roof", roof.getConstructionTypeId());
		// The roof carries no window values.
		assertNull(roof.getWindowUValue());
		// 4 × √80 × 6 ≈ 214.66 m² of wall.
		double walls = 4 * Math.sqrt(80) * 6;
		// An area-weighted mean: 85 % of the walls opaque at 1.2 and 15 % glazed at 2.8, plus two
		// 80 m² surfaces at 0.9 and 1.0. That gives 461.11 / 374.66 ≈ 1.2307.
		assertEquals((1.2 * 0.85 * walls + 2.8 * 0.15 * walls + 0.9 * 80 + 1.0 * 80) / (walls + 160), zone.getMeanUValue(), 1e-9);
		// A zone that was never processed has no mean U-value.
		assertNull(TestModels.model().getWeldaNorBuildings().get(0).getWeldaNorBuildingParts().get(0).getZones().get(0)
				.getMeanUValue());
	}

	@Test
	void theScenarioChoosesTheRefurbishedVariant() {
		WeldaNorModel model = TestModels.model();
		model.setAttribute(PhysicsProcessor.REFURBISHMENT_SCENARIO, "refurbished");
		// The same model is processed twice. Without the flag the scenario attribute is ignored,
		// and the second run, with the flag, overwrites the variant.
		assertEquals("original", part(process(model, false), 0).getAttribute(PHYSICS_VARIANT));
		WeldaNorBuildingPart home = part(process(model, true), 0);
		assertEquals("refurbished", home.getAttribute(PHYSICS_VARIANT));
		assertEquals(0.24, home.getZones().get(0).getSurfaces().get(0).getUValue());
	}

	@Test
	void aPartWithoutArchetypeIsExcluded() {
		WeldaNorModel model = TestModels.model();
		part(model, 0).setAttribute(YEAR_OF_CONSTRUCTION, 1700);
		Zone zone = part(process(model, false), 0).getZones().get(0);
		assertEquals("No archetype for SFH built in 1700 in Germany", zone.getExclusionReason().reason());
		assertNull(zone.getMeanUValue());
		// The excluded part leaves its building with no included part, so only one building still
		// counts.
		assertEquals(1, model.getWeldaNorBuildings().stream().filter(b -> b.includedBuildingParts().count() > 0).count());
	}

	@Test
	void typeAssignmentBoundsAndYearRanges() {
		String residential = "31001_1010";
		// For the residential code, 2 gives SFH, 3 to 12 give MFH and 13 and above give AB.
		assertEquals("SFH", GERMAN_BUILDING_TYPES_ASSIGNMENT.assign(residential, 2));
		assertEquals("MFH", GERMAN_BUILDING_TYPES_ASSIGNMENT.assign(residential, 3));
		assertEquals("MFH", GERMAN_BUILDING_TYPES_ASSIGNMENT.assign(residential, 12));
		assertEquals("AB", GERMAN_BUILDING_TYPES_ASSIGNMENT.assign(residential, 13));
		// Any other code, or null, gives NRB whatever the number.
		assertEquals("NRB", GERMAN_BUILDING_TYPES_ASSIGNMENT.assign("31001_2020", 0));
		assertEquals("NRB", GERMAN_BUILDING_TYPES_ASSIGNMENT.assign(null, 4));
		// In every library, each type has an archetype from 1800 to 2030 inclusive, and the 1800
		// archetype has exactly two variants.
		for (Library library : Library.values()) {
			PhysicsXmlLib lib = new PhysicsXmlLib(library);
			for (String type : List.of("SFH", "MFH", "AB", "NRB")) {
				assertTrue(lib.findArchetype(type, 1799).isEmpty(), library + type);
				assertEquals(2, lib.findArchetype(type, 1800).orElseThrow().variants.size());
				assertTrue(lib.findArchetype(type, 2030).isPresent());
				assertTrue(lib.findArchetype(type, 2031).isEmpty());
			}
		}
		// The German MFH periods meet at 1978/1979.
		assertEquals(1800, GERMANY.findArchetype("MFH", 1978).orElseThrow().fromYear);
		assertEquals(1979, GERMANY.findArchetype("MFH", 1979).orElseThrow().fromYear);
		assertEquals("Germany, simplified", new PhysicsXmlLib(Library.GERMANY_SIMPLIFIED).toString());
	}
}
