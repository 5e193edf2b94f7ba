/*
 * Builds a five-building model in memory and opens a tabbed window with the GUIs of the physics
 * and EnergyPlus steps. It then runs both steps and the load profile generator on a worker thread.
 * The GUIs are created on the FX thread before any run, so each step's outputs are displayed at
 * once rather than buffered. Both steps write to the same output folder through setLocation. The
 * physics step gets the buildings with the model as higher item, and EnergyPlus gets the model
 * alone with no higher item. Results go to the log.
 */
package eu.weldanor.workflowsteps;

import de.pelvera.stuttgart.weldanor2.datastructure.Surface;
import de.pelvera.stuttgart.weldanor2.datastructure.WeldaNorBuilding;
import de.pelvera.stuttgart.weldanor2.datastructure.WeldaNorBuildingPart;
import de.pelvera.stuttgart.weldanor2.datastructure.WeldaNorModel;
import de.pelvera.stuttgart.weldanor2.datastructure.Zone;
import de.pelvera.stuttgart.weldanor2.datastructure.attributes.BuildingPartAttribute;
import de.pelvera.stuttgart.weldanor2.datastructure.energy.LoadDurationCurve;
import de.pelvera.stuttgart.weldanor2.energy.loadprofile.LoadProfileGenerator;
import de.pelvera.stuttgart.weldanor2.energy.loadprofile.LoadProfileGenerator.LoadProfileCsvResolution;
import de.pelvera.stuttgart.weldanor2.energyplus.EnergyPlusProcessor;
import de.pelvera.stuttgart.weldanor2.preprocessing.usage.library.UsageType;
import de.pelvera.stuttgart.weldanor2.preprocessing.usage.library.UsageZone;
import de.pelvera.stuttgart.weldanor2.preprocessing.usage.library.UsageZones;
import de.pelvera.stuttgart.weldanor2.preprocessing.usage.library.jaxb.ElectricalLoadProfiles;
import de.pelvera.stuttgart.weldanor2.preprocessing.usage.library.jaxb.Profile;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javafx.application.Application;
import javafx.scene.Scene;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.stage.Stage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs the workflow on a small model: building physics, EnergyPlus with the command that the
 * system property energyplus.command names, then the hourly load profiles of 2023, all writing
 * into the folder given as the argument, while a window shows the steps' parameters, progress,
 * charts and maps.
 */
public class WorkflowExample extends Application {
	private static final Logger logger = LoggerFactory.getLogger(WorkflowExample.class);

	public static void main(String[] args) {
		launch(args);
	}

	@Override
	public void start(Stage stage) throws Exception {
		// The first raw argument names the folder; without one get(0) throws. A folder that
		// already exists is accepted.
		Path folder = Files.createDirectories(Path.of(getParameters().getRaw().get(0)));
		WeldaNorModel model = model();
		PhysicsPreprocessorStep physics = new PhysicsPreprocessorStep();
		EnergyPlusStep energyPlus = new EnergyPlusStep();
		physics.setLocation(folder);
		energyPlus.setLocation(folder);
		TabPane tabs = new TabPane(new Tab("Building physics", new ScrollPane(physics.getGui())),
				new Tab("EnergyPlus", new ScrollPane(energyPlus.getGui())));
		tabs.setTabClosingPolicy(TabPane.TabClosingPolicy.UNAVAILABLE);
		stage.setScene(new Scene(tabs, 1280, 900));
		stage.setTitle("WeldaNor workflow: " + model.getCityName());
		stage.show();
		// Runs off the FX thread so the long computations don't block the window; each run still
		// waits until the FX thread has shown its outputs.
		Thread workflow = new Thread(() -> {
			try {
				physics.run(model.getWeldaNorBuildings(), model);
				logger.info("Building physics from '{}' added to {} building parts", physics.getSelectedLibrary(), physics.getCounter());
				energyPlus.run(List.of(model), null);
				// Only the zones of each building's first part are logged.
				for (WeldaNorBuilding building : model.getWeldaNorBuildings())
					for (Zone zone : building.getWeldaNorBuildingParts().get(0).getZones())
						logger.info("{}: heating {} kWh/a, cooling {} kWh/a", zone.getGmlId(),
								Math.round(EnergyPlusProcessor.yearlyHeating(zone)), Math.round(EnergyPlusProcessor.yearlyCooling(zone)));
				new LoadProfileGenerator(LocalDate.of(2023, 1, 1), LocalDate.of(2023, 12, 31), LoadProfileCsvResolution.HOURLY,
						folder).execute(model);
				LoadDurationCurve curve = model.getAttribute(LoadDurationCurve.LOAD_DURATION_CURVE);
				logger.info("Electrical load: peak {} kWh/h, {} kWh/a", String.format("%.1f", curve.get(0)),
						Math.round(curve.stream().mapToDouble(Double::doubleValue).sum()));
			} catch (Exception e) {
				// Any failure ends the workflow with a log entry while the window stays open.
				logger.error("The workflow failed", e);
			}
		}, "workflow");
		// As a daemon thread it lets the JVM exit when the window closes, even mid-run.
		workflow.setDaemon(true);
		workflow.start();
	}

	/** Four residential buildings with households and an office with a standard load curve. */
	public static WeldaNorModel model() {
		WeldaNorModel model = new WeldaNorModel("Examplecity");
		home(model, "house1", 1965, 90, 2, 0, 0, 2);
		home(model, "house2", 1995, 110, 2, 60, 20, 3, 1);
		home(model, "flats", 1972, 300, 4, 180, 70, 2, 1, 3, 4, 2, 1, 2, 2);
		// The arguments after the position are the occupants per household, e.g. flats has eight
		// households. Its heated area, 0.8 × 300 × 4 = 960 m², gives 120 m² each.
		home(model, "tower", 1985, 400, 8, 120, 230, 1, 2, 2, 3, 1, 4, 2, 2, 1, 3, 2, 1, 2, 1);
		// 200 W from 7 to 19 h on weekdays and 70 W else make about 1,000 kWh a year
		List<Double> weekday = new ArrayList<>(Collections.nCopies(96, 70.0));
		// The 96 entries are quarter hours, so indices 28 to 75 cover 7 to 19 h. A work day sums
		// to 3.24 kWh and a rest day to 1.68 kWh.
		Collections.fill(weekday.subList(28, 76), 200.0);
		Profile work = new Profile(weekday), rest = new Profile(Collections.nCopies(96, 70.0));
		ElectricalLoadProfiles office = new ElectricalLoadProfiles();
		office.setWinter(work, rest, rest);
		office.setTransition(work, rest, rest);
		office.setSummer(work, rest, rest);
		Zone zone = zone(model, "office", "31001_2020", 2005, 600, 5, 330, 160);
		// The office's usage zone covers its whole heated area, 0.8 × 600 × 5 = 2400 m².
		zone.setAttribute(UsageZone.USAGE_ZONES, new UsageZones(new UsageZone(new UsageType("office"), zone.getHeatedArea(), 30.0, office)));
		return model;
	}

	/** A residential building with one household per number of occupants, the heated area split evenly. */
	private static void home(WeldaNorModel model, String id, int year, double footprint, int storeys, double x, double y,
			Integer... occupants) {
		Zone zone = zone(model, id, "31001_1010", year, footprint, storeys, x, y);
		double area = zone.getHeatedArea() / occupants.length;
		// List.of rejects a null occupant count with a NullPointerException.
		zone.setHouseholds(occupants.length, List.of(occupants), Collections.nCopies(occupants.length, area));
		zone.setAttribute(UsageZone.USAGE_ZONES,
				new UsageZones(new UsageZone(new UsageType("residential"), zone.getHeatedArea(), null, null)));
	}

	/** A building of one part and one zone with four walls of 3 m storeys, a roof and a ground slab. */
	private static Zone zone(WeldaNorModel model, String id, String function, int year, double footprint, int storeys,
			double x, double y) {
		WeldaNorBuildingPart part = new WeldaNorBuildingPart(new WeldaNorBuilding(model, id), id + "_part");
		part.setAttribute(BuildingPartAttribute.BUILDING_FUNCTION, function);
		part.setAttribute(BuildingPartAttribute.YEAR_OF_CONSTRUCTION, year);
		// The heated area is 0.8 × footprint × storeys, e.g. house1 gets 0.8 × 90 × 2 = 144 m².
		Zone zone = new Zone(part, id + "_zone", footprint, storeys, 0.8 * footprint * storeys, x, y);
		for (int side = 0; side < 4; side++)
			new Surface(zone, Surface.Type.WALL, Math.sqrt(footprint) * 3 * storeys);
		new Surface(zone, Surface.Type.ROOF, footprint);
		new Surface(zone, Surface.Type.GROUND, footprint);
		return zone;
	}
}
