/*
 * Runs workflow steps end to end on the example model and checks what the step GUIs show and what
 * files they write. The JavaFX toolkit is started once. GUI work is handed to the FX thread
 * through fx, which blocks until the result is ready, so the asserts run on the test thread. The
 * helpers read charts by title and buttons by label, and press buttons to trigger CSV exports into
 * the temporary directory.
 */
package eu.weldanor.workflowsteps;

import static de.pelvera.stuttgart.weldanor2.datastructure.attributes.BuildingPartAttribute.PHYSICS_VARIANT;
import static org.junit.jupiter.api.Assertions.*;

import de.pelvera.stuttgart.weldanor2.assessment.PhysicsXmlLib;
import de.pelvera.stuttgart.weldanor2.datastructure.WeldaNorBuildingPart;
import de.pelvera.stuttgart.weldanor2.datastructure.WeldaNorModel;
import de.pelvera.stuttgart.weldanor2.datastructure.Zone;
import de.pelvera.stuttgart.weldanor2.datastructure.attributes.ZoneAttribute;
import de.pelvera.stuttgart.weldanor2.energyplus.EnergyPlusProcessor;
import de.pelvera.stuttgart.weldanor2.library.BuildingPhysics.Library;
import de.pelvera.stuttgart.weldanor2.physprocessing.BuildingTypeAssignment.BuildingTypeStrategy;
import de.pelvera.stuttgart.weldanor2.physprocessing.PhysicsProcessor;

import eu.weldanor.graphics.charts.GraphicHistogram;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.scene.chart.XYChart;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Labeled;
import javafx.scene.control.ProgressBar;
import javafx.scene.layout.Pane;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WorkflowStepsTest {
	@TempDir
	Path dir;

	@BeforeAll
	static void startFx() {
		try {
			// Platform.startup throws IllegalStateException when the toolkit is already running,
			// so a second start is ignored.
			Platform.startup(() -> {
			});
		} catch (IllegalStateException running) {
			// started by an earlier test class
		}
	}

	static <T> T fx(Callable<T> call) throws Exception {
		FutureTask<T> task = new FutureTask<>(call);
		// The FutureTask runs on the FX application thread, and get waits for it; an exception
		// thrown inside the call reaches the test wrapped in an ExecutionException.
		Platform.runLater(task);
		return task.get();
	}

	/** Each chart's points by its title, x to y. */
	static Map<String, Map<Object, Number>> charts(Pane gui) throws Exception {
		// Only the first series of each chart is read. A repeated x keeps the later y, and the
		// LinkedHashMap keeps the x order. Two charts with the same title would make toMap throw.
		return fx(() -> gui.lookupAll(".chart").stream().map(n -> (XYChart<?, ?>) n).collect(Collectors.toMap(c -> c.getTitle(),
				c -> c.getData().get(0).getData().stream().collect(Collectors.toMap(d -> d.getXValue(), d -> (Number) d.getYValue(),
						(a, b) -> b, LinkedHashMap::new)))));
	}

	static List<String> buttons(Pane gui) throws Exception {
		return fx(() -> gui.lookupAll(".button").stream().map(b -> ((Labeled) b).getText()).collect(Collectors.toList()));
	}

	static void press(Pane gui, String text) throws Exception {
		// The first button whose text matches exactly is used; orElseThrow fails the test when no
		// button has that label.
		fx(() -> gui.lookupAll(".button").stream().filter(b -> ((Labeled) b).getText().equals(text)).findFirst()
				.map(b -> (Button) b).orElseThrow()).fire();
	}

	@Test
	void physicsStepAddsPhysicsAndShowsIt() throws Exception {
		WeldaNorModel model = WorkflowExample.model();
		PhysicsPreprocessorStep step = new PhysicsPreprocessorStep();
		step.setLocation(dir);
		Pane gui = fx(step::getGui);
		step.run(model.getWeldaNorBuildings(), model);
		// The example model has five buildings, one per heated area listed below.
		assertEquals(5, step.getCounter());
		// heated areas: houses 144 and 176 m², flats 960, tower 2,560, office 2,400
		Map<String, Map<Object, Number>> charts = charts(gui);
		// SFH is the two houses, 144 + 176 = 320 m². All types together give 320 + 960 + 2560 +
		// 2400 = 6240 m², the total that the variant and U value charts must also show.
		assertEquals(Map.of("SFH", 320.0, "MFH", 960.0, "AB", 2560.0, "NRB", 2400.0), charts.get("Building type"));
		assertEquals(Map.of("original", 6240.0), charts.get("Variant distribution"));
		assertEquals(6240, charts.get("U value").values().stream().mapToDouble(Number::doubleValue).sum(), 1e-9);
		assertEquals(2560.0, charts.get("Year of construction").get("1985–1989"));
		press(gui, "Save CSV");
		assertEquals(List.of("Building types;Weight", "SFH;320.0", "MFH;960.0", "AB;2560.0", "NRB;2400.0"),
				Files.readAllLines(dir.resolve("Building type.csv")));
		press(gui, "Export building results");
		press(gui, "Export surface results");
		List<String> buildings = Files.readAllLines(dir.resolve("PhysicsPreprocessorStep_buildings.csv"));
		assertEquals("Zone;Function code;Building type;year of Construction;Variant ID;Mean U-Value;"
				+ "Building Effective Thermal Capacity", buildings.get(0));
		Zone house = model.getWeldaNorBuildings().get(0).getWeldaNorBuildingParts().get(0).getZones().get(0);
		assertEquals("house1_zone;31001_1010;SFH;1965;original;" + house.getMeanUValue() + ";130.0", buildings.get(1));
		List<String> surfaces = Files.readAllLines(dir.resolve("PhysicsPreprocessorStep_surfaces.csv"));
		// One header line, then six surfaces for each of the five zones.
		assertEquals(1 + 5 * 6, surfaces.size());
		assertTrue(surfaces.get(5).startsWith("house1_zone;ROOF;SFH-1o-roof;0.0;90.0;0.0;0.9;;;"), surfaces.get(5));
	}

	@Test
	void histogramBinsAreNoNarrowerThanTheShownDecimals() throws Exception {
		List<String> csv = fx(() -> {
			GraphicHistogram histogram = new GraphicHistogram("U", "U", "W/(m²·K)", 1, () -> dir);
			histogram.add(0.29, 360);
			histogram.add(0.33, 750);
			histogram.add(0.41, 100);
			return Files.readAllLines(histogram.saveCsv());
		});
		// Bins are 0.1 wide to match one shown decimal: 0.29 and 0.33 share the 0.3–0.4 bin, 360 +
		// 750 = 1110, and 0.41 falls into 0.4–0.5.
		assertEquals(List.of("U [W/(m²·K)];Weight", "0.3–0.4;1110.0", "0.4–0.5;100.0"), csv);
	}

	@Test
	@SuppressWarnings("unchecked")
	void theParametersPaneSetsLibraryAndScenario() throws Exception {
		WeldaNorModel model = WorkflowExample.model();
		// The scenario is read only when the check box is selected, which the FX block below does
		// before the run.
		model.setAttribute(PhysicsProcessor.REFURBISHMENT_SCENARIO, "refurbished");
		PhysicsPreprocessorStep step = new PhysicsPreprocessorStep();
		Pane gui = fx(step::getGui);
		// Germany is the default library until the choice box changes it.
		assertEquals("Germany", step.getSelectedLibrary());
		fx(() -> {
			assertEquals("Building type strategy", ((Labeled) gui.lookup(".label")).getText());
			((ChoiceBox<String>) gui.lookup(".choice-box")).setValue("Germany, simplified");
			((CheckBox) gui.lookup(".check-box")).setSelected(true);
			return null;
		});
		assertEquals("Germany, simplified", step.getSelectedLibrary());
		step.run(model.getWeldaNorBuildings(), model);
		WeldaNorBuildingPart part = model.getWeldaNorBuildings().get(0).getWeldaNorBuildingParts().get(0);
		assertEquals("refurbished", part.getAttribute(PHYSICS_VARIANT));
		// 0.22 is the U value of the first surface after the refurbished variant was applied from
		// the simplified library.
		assertEquals(0.22, part.getZones().get(0).getSurfaces().get(0).getUValue());
	}

	@Test
	void energyPlusStepSimulatesAndShowsDemands() throws Exception {
		WeldaNorModel model = WorkflowExample.model();
		// Keeps only the two houses to shorten the simulation.
		model.getWeldaNorBuildings().subList(2, 5).clear();
		PhysicsProcessor physics = new PhysicsProcessor(new PhysicsXmlLib(Library.GERMANY),
				BuildingTypeStrategy.GERMAN_BUILDING_TYPES_ASSIGNMENT, false, model);
		// The EnergyPlus step works on physics data, so the physics processor is run on each
		// building's first part beforehand.
		model.getWeldaNorBuildings().forEach(b -> physics.executeFor(b.getWeldaNorBuildingParts().get(0)));
		EnergyPlusStep step = new EnergyPlusStep();
		step.setLocation(dir);
		step.setWindDependentConvection(true);
		Pane gui = fx(step::getGui);
		step.run(List.of(model), null);
		// Wind-dependent convection shows up in the written IDF as the DOE-2 outside convection
		// algorithm.
		assertTrue(Files.readString(dir.resolve("EnergyPlus/house1_zone/in.idf")).contains("Outside,DOE-2;"));
		assertEquals(1.0, fx(() -> ((ProgressBar) gui.lookup(".progress-bar")).getProgress()));
		Map<String, Map<Object, Number>> charts = charts(gui);
		assertEquals(144 + 176, charts.get("Specific heating demand").values().stream().mapToDouble(Number::doubleValue).sum(), 1e-9);
		List<Zone> zones = model.getWeldaNorBuildings().stream().map(b -> b.getWeldaNorBuildingParts().get(0).getZones().get(0))
				.collect(Collectors.toList());
		double[] hourly = EnergyPlusProcessor.hourlySum(zones, ZoneAttribute.HOURLY_SPACE_COOLING);
		Arrays.sort(hourly);
		Map<Object, Number> cooling = charts.get("Cooling load duration curve");
		// One point every 24 ranked hours, 1, 25 and so on up to 8737, gives 365 points, and the
		// last hour 8760 makes 366. Hour 1 is the largest hourly sum, index 8759 after the
		// ascending sort.
		assertEquals(366, cooling.size());
		assertEquals(hourly[8759], cooling.get(1.0));
		assertEquals(hourly[8759 - 24], cooling.get(25.0));
		assertEquals(hourly[0], cooling.get(8760.0));
		assertFalse(buttons(gui).contains("Export surface results"));
		assertEquals(2, fx(() -> gui.lookupAll("Canvas").size()));
		step.setKeepRunFolders(false);
		// With run folders no longer kept, the second run removes the zone's EnergyPlus folder
		// after the simulation.
		step.run(List.of(model), null);
		assertFalse(Files.exists(dir.resolve("EnergyPlus/house1_zone")));
	}
}
