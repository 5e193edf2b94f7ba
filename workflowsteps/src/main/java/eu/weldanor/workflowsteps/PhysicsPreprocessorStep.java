/*
 * Assigns standardized building physics to every part of each building and then charts, maps and
 * exports the results. stream() builds one physics processor from the selected library, the
 * building-type strategy, the scenario flag and the current item of the higher workflow. That
 * processor writes its results into the parts. display() reads them back as part attributes and
 * zone values to fill two histograms, two category charts and two maps. The strategy sits in one
 * property shared by the getter, the setter and the combo box. initGraphicsUI must run before
 * display, because display feeds the charts it creates.
 */
package eu.weldanor.workflowsteps;

import de.pelvera.stuttgart.weldanor2.assessment.PhysicsXmlLib;
import de.pelvera.stuttgart.weldanor2.datastructure.WeldaNorBuilding;
import de.pelvera.stuttgart.weldanor2.datastructure.WeldaNorBuildingPart;
import de.pelvera.stuttgart.weldanor2.datastructure.WeldaNorModel;
import de.pelvera.stuttgart.weldanor2.datastructure.Surface;
import de.pelvera.stuttgart.weldanor2.datastructure.Zone;
import de.pelvera.stuttgart.weldanor2.datastructure.attributes.BuildingPartAttribute;
import de.pelvera.stuttgart.weldanor2.library.BuildingPhysics;
import de.pelvera.stuttgart.weldanor2.physprocessing.BuildingTypeAssignment.BuildingTypeStrategy;
import de.pelvera.stuttgart.weldanor2.physprocessing.PhysicsProcessor;
import de.pelvera.stuttgart.weldanor2.utils.CSVData;

import eu.weldanor.assessment.GeneralGuiController;
import eu.weldanor.assessment.PhysicsGuiController;
import eu.weldanor.assessment.WorkflowStepAssessment;
import eu.weldanor.graphics.ColorGradient;
import eu.weldanor.graphics.charts.GraphicCategories;
import eu.weldanor.graphics.charts.GraphicHistogram;
import eu.weldanor.graphics.maps.Maps;
import eu.weldanor.graphics.maps.MapsWeldaNorBuilding;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.ComboBox;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;

/**
 * Workflow step to add standardized building physics
 * @see PhysicsProcessor
 */
public class PhysicsPreprocessorStep extends WorkflowStepAssessment<WeldaNorBuilding, WeldaNorBuilding, WeldaNorModel, PhysicsXmlLib> {
	/**
	 * The four charts stay null until initGraphicsUI assigns them, and display() adds values to
	 * them by these references.
	 */
	private GraphicHistogram yearHistogram;
	private GraphicHistogram uvHistogram;
	private GraphicCategories btGraph;
	private GraphicCategories variantGraph;
	/**
	 * stream() reads this value once per call, so a change made afterwards affects only later
	 * calls.
	 */
	private SimpleObjectProperty<BuildingTypeStrategy> buildingTypeStrategyProperty
			= new SimpleObjectProperty<>(BuildingTypeStrategy.GERMAN_BUILDING_TYPES_ASSIGNMENT);

	/**
	 * The library, the higher-level model and the processor are resolved once per call, before
	 * mapping. All buildings in the stream share that one processor.
	 */
	protected Stream<WeldaNorBuilding> stream(Stream<WeldaNorBuilding> inputs) throws Exception {
		PhysicsXmlLib dataLib = libraries.get(getSelectedLibrary());
		WeldaNorModel model = higherWorkflowCurrentItem();
		PhysicsProcessor preproc = new PhysicsProcessor(dataLib, getBuildingTypeStrategy(), isUseScenario(), model);
		// The mapping is lazy, so executeFor runs one building at a time, only as the returned
		// stream is consumed.
		return inputs.map(building -> {
			for (WeldaNorBuildingPart part : building.getWeldaNorBuildingParts()) {
				// Every part is processed here, whereas the counter below counts only the parts
				// returned by includedBuildingParts.
				preproc.executeFor(part);
			}
			return building;
		});
	}

	@Override
	protected void conditionallyIncrementCounter(WeldaNorBuilding building) {
		// The counter advances once per included part, not once per building. A building with
		// three included parts adds three.
		building.includedBuildingParts().forEach(part -> incrementCounter());
	}

	@Override
	protected List<PhysicsXmlLib> generateDefaultLibraries() {
		// One default library per BuildingPhysics.Library constant.
		return Arrays.asList(BuildingPhysics.Library.values()).stream()
				.map(PhysicsXmlLib::new).collect(Collectors.toList());
	}

	@Override
	protected GeneralGuiController<?, ?, PhysicsXmlLib, ?, ?, ?> createController() {
		// The controller gets the same library list and selection that stream() uses to pick
		// dataLib.
		return new PhysicsGuiController(libraries, getSelectedLibrary());
	}

	@Override
	public Optional<Pane> createSpecialParametersGui() {
		// Expects the parent to supply a pane. The strategy selector is inserted at index 0 so it
		// appears above the library controls.
		Pane libraryGUI = super.createSpecialParametersGui().get();
		ComboBox<BuildingTypeStrategy> buildingStrategyCB = new ComboBox<>(FXCollections.observableArrayList(BuildingTypeStrategy.values()));
		// The bidirectional binding means setBuildingTypeStrategy also updates the combo box, and
		// a choice in the combo box is what stream() later reads.
		buildingStrategyCB.valueProperty().bindBidirectional(buildingTypeStrategyProperty);
		// The label and the combo box are spaced 8 px apart, and the row is indented 12 px on the
		// left.
		HBox hBox = new HBox(8);
		hBox.setPadding(new Insets(0,0,0,12));
		hBox.setAlignment(Pos.BASELINE_LEFT);
		hBox.getChildren().add(createLabelWithTooltip("buildingTypeStrategy"));
		hBox.getChildren().add(buildingStrategyCB);
		libraryGUI.getChildren().add(0, hBox);
		return Optional.of(libraryGUI);
	}

	/**
	 * GUI initialization
	 */
	@Override
	protected void initGraphicsUI() {
		super.initGraphicsUI();
		yearHistogram = new GraphicHistogram("Year of construction", "year of construction", "-", 0, this::getLocation);
		btGraph = new GraphicCategories("Building type", "Building types", this::getLocation);
		variantGraph = new GraphicCategories("Variant distribution", "Variants", this::getLocation);
		uvHistogram = new GraphicHistogram("U value", "U value", "W/(m²·K)", 1, this::getLocation);
		// All four charts are registered together here. display() later adds values to each of
		// them through the fields.
		graphics.getGraphicController().addGraphic(btGraph, yearHistogram, variantGraph, uvHistogram);
		Maps<Zone> yocMap = new MapsWeldaNorBuilding("Year of construction");
		yocMap.setDescription("The year of construction of the building");
		// Year of construction and U-value are shown only per building, so the raster and density
		// views are switched off.
		yocMap.getRaster().disable();
		yocMap.getDensity().disable();
		// The colour scale spans 1800 to 2000. The U-value map below uses 0 to 4 W/(m²·K).
		yocMap.initValues(yocMap.getBuildingView(), 1800, 2000, "Year of construction", "");
		// YEAR_OF_CONSTRUCTION is expected to be stored as an Integer.
		yocMap.setValueFunction(zone -> ((Integer) zone.getPartOf()
				.getAttribute(BuildingPartAttribute.YEAR_OF_CONSTRUCTION)).doubleValue());
		yocMap.getBuildingView().setGradient(ColorGradient.SUNLITWAVE);
		Maps<Zone> uvMap = new MapsWeldaNorBuilding("U-Value");
		uvMap.setDescription("The mean U-value of a building");
		uvMap.getRaster().disable();
		uvMap.getDensity().disable();
		uvMap.initValues(uvMap.getBuildingView(), 0, 4, "U-Value", "W/(m²·K)");
		// Each building is coloured by its zone's mean U-value, the same number used by
		// uvHistogram and by the Mean U-Value CSV column.
		uvMap.setValueFunction(Zone::getMeanUValue);
		uvMap.getBuildingView().setGradient(ColorGradient.ENERGIEAUSWEIS);
		graphics.getMapController().addGraphic(uvMap, yocMap);
	}

	@Override
	protected void display(WeldaNorBuilding unitProcessed) {
		for (WeldaNorBuildingPart part : unitProcessed.getWeldaNorBuildingParts()) {
			for (Zone zone : part.getZones()) {
				// Every zone is registered with both controllers, excluded ones too. The GML id is
				// added once per zone, so a part with two zones adds it twice.
				graphics.getGraphicController().add(part.getGmlId());
				graphics.getMapController().addBuilding(zone);
				if (!zone.isExcluded()) {
					// Each chart value is weighted by heated area. A 200 m² zone therefore counts
					// twice as much as a 100 m² zone.
					double area = zone.getHeatedArea();
					add(yearHistogram, ((Integer) zone.getPartOf()
							.getAttribute(BuildingPartAttribute.YEAR_OF_CONSTRUCTION)).doubleValue(), area);
					add(uvHistogram, zone.getMeanUValue(), area);
					// Building type and physics variant serve as categories exactly as the
					// attribute objects are stored.
					add(btGraph, zone.getPartOf().getAttribute(BuildingPartAttribute.BUILDING_TYPE), area);
					add(variantGraph, zone.getPartOf().getAttribute(BuildingPartAttribute.PHYSICS_VARIANT), area);
				}
			}
		}
	}

	@Override
	public List<CSVData<Zone>> buildingResults() {
		// Each CSVData pairs a column header with a function evaluated per zone. Columns appear in
		// list order, and attributes are written as stored.
		List<CSVData<Zone>> result = new ArrayList<>();
		result.add(new CSVData<>("Function code", zone -> zone.getPartOf().getAttribute(BuildingPartAttribute.BUILDING_FUNCTION)));
		result.add(new CSVData<>("Building type", zone -> zone.getPartOf().getAttribute(BuildingPartAttribute.BUILDING_TYPE)));
		result.add(new CSVData<>("year of Construction", zone -> zone.getPartOf().getAttribute(BuildingPartAttribute.YEAR_OF_CONSTRUCTION)));
		result.add(new CSVData<>("Variant ID", zone -> zone.getPartOf().getAttribute(BuildingPartAttribute.PHYSICS_VARIANT)));
		result.add(new CSVData<>("Mean U-Value", zone -> zone.getMeanUValue()));
		result.add(new CSVData<>("Building Effective Thermal Capacity", zone -> zone.getPartOf().getAttribute(BuildingPartAttribute.EFFECTIVE_THERMAL_CAPACITY)));
		return result;
	}

	@Override
	public List<CSVData<Surface>> surfaceResults() {
		// These columns are evaluated per surface, in list order.
		List<CSVData<Surface>> result = new ArrayList<>();
		result.add(new CSVData<>("Surface Type", surface -> surface.getType()));
		result.add(new CSVData<>("Surface Construction Type", surface -> surface.getConstructionTypeId()));
		result.add(new CSVData<>("Window Ratio", surface -> surface.getWindowRatio()));
		// Wall and window areas split the exposed area by the window ratio. For example, 20 m²
		// with a ratio of 0.25 gives a wall of 15 m² and a window of 5 m².
		result.add(new CSVData<>("Wall area (without window)", surface -> surface.getSunWindExposedArea() * (1.0 - surface.getWindowRatio())));
		result.add(new CSVData<>("Window area", surface -> surface.getSunWindExposedArea() * surface.getWindowRatio()));
		// This is the wall's own U-value. The window U-value and g-value come from separate
		// getters below.
		result.add(new CSVData<>("Wall U-Value (without window)", surface -> surface.getUValue()));
		// The three window columns pass through getWindowAttributeIfAvailable, so a surface
		// without window data gives blank cells there. The wall and area columns do not.
		result.add(new CSVData<>("Window Construction Type", surface -> getWindowAttributeIfAvailable(surface.getWindowTypeId())));
		result.add(new CSVData<>("Window U-Value", surface -> getWindowAttributeIfAvailable(surface.getWindowUValue())));
		result.add(new CSVData<>("Window G-Value", surface -> getWindowAttributeIfAvailable(surface.getWindowGValue())));
		return result;
	}

	/**
	 * Turns a missing window value into an empty string, so the CSV cell is blank instead of null.
	 */
	private Object getWindowAttributeIfAvailable(Object value) {
		if (value != null) {
			return value;
		} else {
			return "";
		}
	}

	/**
	 * Defaults to GERMAN_BUILDING_TYPES_ASSIGNMENT until set here or in the combo box.
	 */
	public BuildingTypeStrategy getBuildingTypeStrategy() {
		return buildingTypeStrategyProperty.get();
	}
	/**
	 * The bidirectional binding carries this value into the combo box as well, and the next
	 * stream() call uses it.
	 */
	public void setBuildingTypeStrategy(BuildingTypeStrategy buildingTypeStrategy) {
		this.buildingTypeStrategyProperty.set(buildingTypeStrategy);
	}

}
