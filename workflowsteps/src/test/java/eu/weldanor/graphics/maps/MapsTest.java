/*
 * Checks how MapsWeldaNorBuilding turns per-zone values into map data: the raster and density
 * grids add up scaled zone values per cell, density levels pick a class index, and the building
 * view scales and colours single zones. Each test first sets a value function on the shared map,
 * then a scaling or gradient, and then reads results, so a missing value function yields no cells
 * at all.
 */
package eu.weldanor.graphics.maps;

import static org.junit.jupiter.api.Assertions.*;

import de.pelvera.stuttgart.weldanor2.datastructure.WeldaNorBuilding;
import de.pelvera.stuttgart.weldanor2.datastructure.WeldaNorBuildingPart;
import de.pelvera.stuttgart.weldanor2.datastructure.WeldaNorModel;
import de.pelvera.stuttgart.weldanor2.datastructure.Zone;

import eu.weldanor.graphics.ColorGradient;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class MapsTest {
	final WeldaNorBuildingPart part = new WeldaNorBuildingPart(new WeldaNorBuilding(new WeldaNorModel("Map"), "b"), "p");
	/**
	 * By the first test's assertion, a and b fall in cell (0, 0) and c in cell (1, -1), which
	 * keeps the sums per cell easy to follow.
	 */
	final Zone a = zone(10, 10), b = zone(90, 50), c = zone(150, -10), none = zone(20, 20);
	final MapsWeldaNorBuilding map = new MapsWeldaNorBuilding("Demand");

	Zone zone(double x, double y) {
		return new Zone(part, x + "," + y, 100, 1, 80, x, y);
	}

	@Test
	void rasterCellsSumScaledValuesOverTheirArea() {
		// Map.get returns null for none, so that zone adds nothing to any cell.
		map.setValueFunction(Map.of(a, 1000.0, b, 3000.0, c, 500.0)::get);
		map.getRaster().setScaling(zone -> 10.0);
		// 1 kWh/m² is 10 MWh/ha: (1000 + 3000) kWh in a hectare are 4 kWh/m² or 40 MWh/ha
		assertEquals(Map.of(List.of(0L, 0L), 4.0, List.of(1L, -1L), 0.5), map.cells(map.getRaster(), List.of(a, b, c, none)));
		// The density has no scaling set here, and the same 4000 kWh sum in cell (0, 0) comes out
		// as 0.4.
		assertEquals(Map.of(List.of(0L, 0L), 0.4), map.cells(map.getDensity(), List.of(a, b, none)));
		map.setValueFunction(null);
		assertTrue(map.cells(map.getRaster(), List.of(a, b)).isEmpty());
	}

	@Test
	void densityClassesStartAtTheirLevels() {
		// The levels 1, 100 and 200 start classes 0, 1 and 2; any value at or above 200 stays in
		// the last class.
		map.initDensity("Density", "MWh/(ha·a)", 1, 100, 200);
		assertEquals(-1, map.densityClass(0.99));
		assertEquals(0, map.densityClass(1));
		assertEquals(0, map.densityClass(99.9));
		assertEquals(1, map.densityClass(100));
		assertEquals(2, map.densityClass(1e6));
	}

	@Test
	void theBuildingViewColoursScaledValuesAndSkipsZonesWithoutValue() {
		map.setValueFunction(zone -> zone == none ? null : 4000.0);
		map.getBuildingView().setScaling(zone -> 1 / zone.getHeatedArea());
		map.getBuildingView().setGradient(ColorGradient.ENERGIEAUSWEIS);
		map.initValues(map.getBuildingView(), 0, 100, "Demand", "kWh/(m²·a)");
		// 4000 kWh times 1/80 m² heated area gives 50.
		assertEquals(50.0, map.getBuildingView().scaled(a));
		// 50 on the 0 to 100 range sits at position 0.5 of the gradient.
		assertEquals(ColorGradient.ENERGIEAUSWEIS.at(0.5), map.getBuildingView().color(50));
		assertNull(map.getBuildingView().scaled(none));
	}
}
