/*
 * Tests EnergyPlusProcessor. The zones helper first gives each building part its physics through
 * PhysicsProcessor, then simulate runs the processor inside the temp dir. The tests check each
 * zone's 8760 hourly heating values, the yearly sums, the written in.idf, and the convection
 * setting chosen by the wind flag. They also check whether run folders are kept, the progress
 * fractions reported, zones that get no results, and the error raised when the simulation command,
 * read from the COMMAND system property, fails.
 */
package de.pelvera.stuttgart.weldanor2.energyplus;

import static de.pelvera.stuttgart.weldanor2.datastructure.attributes.ZoneAttribute.*;
import static de.pelvera.stuttgart.weldanor2.energyplus.EnergyPlusProcessor.*;
import static org.junit.jupiter.api.Assertions.*;

import de.pelvera.stuttgart.weldanor2.TestModels;
import de.pelvera.stuttgart.weldanor2.assessment.PhysicsXmlLib;
import de.pelvera.stuttgart.weldanor2.datastructure.WeldaNorModel;
import de.pelvera.stuttgart.weldanor2.datastructure.Zone;
import de.pelvera.stuttgart.weldanor2.datastructure.attributes.BuildingPartAttribute;
import de.pelvera.stuttgart.weldanor2.library.BuildingPhysics.Library;
import de.pelvera.stuttgart.weldanor2.physprocessing.BuildingTypeAssignment.BuildingTypeStrategy;
import de.pelvera.stuttgart.weldanor2.physprocessing.PhysicsProcessor;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EnergyPlusProcessorTest {
	@TempDir
	Path dir;

	/** The model's zones after physics, with or without the refurbishment scenario. */
	static List<Zone> zones(WeldaNorModel model, boolean refurbished) {
		// The scenario is always set. Whether the refurbished variant is applied depends only on
		// the flag passed to PhysicsProcessor.
		model.setAttribute(PhysicsProcessor.REFURBISHMENT_SCENARIO, "refurbished");
		PhysicsProcessor physics = new PhysicsProcessor(new PhysicsXmlLib(Library.GERMANY),
				BuildingTypeStrategy.GERMAN_BUILDING_TYPES_ASSIGNMENT, refurbished, model);
		// Physics must run before simulation: a zone added afterwards, such as withoutU below,
		// gets no yearly cooling.
		model.getWeldaNorBuildings().forEach(b -> b.getWeldaNorBuildingParts().forEach(physics::executeFor));
		return model.getWeldaNorBuildings().stream().map(b -> b.getWeldaNorBuildingParts().get(0).getZones().get(0))
				.collect(Collectors.toList());
	}

	/** Runs in dir, given relative to the working directory as the start gives its folder. */
	void simulate(WeldaNorModel model, boolean wind, boolean keep, List<Double> progress) {
		// Progress fractions are collected through progress::add. wind and keep are passed through
		// unchanged.
		new EnergyPlusProcessor(Path.of("").toAbsolutePath().relativize(dir), progress::add, wind, keep).executeFor(model);
	}

	@Test
	void zonesGetHourlyHeatingAndCooling() throws Exception {
		WeldaNorModel model = TestModels.model();
		List<Zone> zones = zones(model, false);
		simulate(model, false, true, new ArrayList<>());
		Zone home = zones.get(0);
		assertEquals(8760, ((double[]) home.getAttribute(HOURLY_SPACE_HEATING)).length);
		assertTrue(yearlyHeating(home) > 0);
		assertTrue(yearlyCooling(home) >= 0);
		assertEquals(128, heatedArea(home));
		double[] sum = hourlySum(zones, HOURLY_SPACE_HEATING);
		// hourlySum adds the zones' hourly arrays element by element, so its total equals the sum
		// of both zones' yearly heating.
		assertEquals(yearlyHeating(home) + yearlyHeating(zones.get(1)), Arrays.stream(sum).sum(), 1e-6);
		String idf = Files.readString(dir.resolve("EnergyPlus/P1_zone/in.idf"));
		// The floor area is written last in the Zone object with two decimals, here 128.00.
		assertTrue(idf.contains("Zone,P1_zone,0,0,0,0,1,1,autocalculate,autocalculate,128.00;"), idf);
		assertTrue(idf.contains("SurfaceConvectionAlgorithm:Outside,SimpleCombined;"));
		WeldaNorModel refurbished = TestModels.model();
		List<Zone> better = zones(refurbished, true);
		simulate(refurbished, false, true, new ArrayList<>());
		// The refurbished variant needs less than half the original heating.
		assertTrue(yearlyHeating(better.get(0)) < yearlyHeating(home) / 2);
	}

	@Test
	void windRunFoldersAndProgress() throws Exception {
		WeldaNorModel model = new WeldaNorModel("One");
		Zone zone = TestModels.home(model, "H", List.of(2), List.of(80.0));
		zones(model, false);
		simulate(model, true, true, new ArrayList<>());
		// With wind on, the outside convection algorithm is DOE-2 rather than SimpleCombined.
		assertTrue(Files.readString(dir.resolve("EnergyPlus/H_zone/in.idf")).contains("Outside,DOE-2;"));
		double windDependent = yearlyHeating(zone);
		List<Double> progress = new ArrayList<>();
		simulate(model, false, false, progress);
		// The two results must differ by more than 1.
		assertNotEquals(windDependent, yearlyHeating(zone), 1);
		// With keep false, the zone's run folder is deleted after the run.
		assertFalse(Files.exists(dir.resolve("EnergyPlus/H_zone")));
		// Progress is reported as exactly 0.0 at the start and 1.0 at the end.
		assertEquals(List.of(0.0, 1.0), progress);
	}

	@Test
	void zonesWithoutResultsAndAFailingCommand() {
		WeldaNorModel model = TestModels.model();
		model.getWeldaNorBuildings().get(1).getWeldaNorBuildingParts().get(0)
				.setAttribute(BuildingPartAttribute.YEAR_OF_CONSTRUCTION, 1700);
		List<Zone> zones = zones(model, false);
		Zone withoutU = TestModels.zone(model, "new", "31001_2020", 2020, 50, 1);
		List<Double> progress = new ArrayList<>();
		simulate(model, false, false, progress);
		assertNotNull(yearlyHeating(zones.get(0)));
		assertNull(yearlyHeating(zones.get(1)));
		assertNull(yearlyCooling(withoutU));
		assertEquals(List.of(0.0, 1.0), progress);
		String command = System.getProperty(COMMAND);
		// The command "false" exits with a failure. The processor must then throw an
		// IllegalStateException that names the zone.
		System.setProperty(COMMAND, "false");
		try {
			Exception e = assertThrows(IllegalStateException.class, () -> simulate(model, false, true, progress));
			assertTrue(e.getMessage().contains("zone P1_zone"), e.getMessage());
		} finally {
			// Restores the property so later tests run the normal command.
			System.setProperty(COMMAND, command);
		}
	}
}
