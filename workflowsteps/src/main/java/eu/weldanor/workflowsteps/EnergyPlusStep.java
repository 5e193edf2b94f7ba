/*
 * Runs an EnergyPlus simulation on each incoming model and shows the per-zone results in a heating
 * histogram, two load duration curves and two demand maps. initGraphicsUI builds the charts and
 * maps, which display later fills. stream hands each model to a new processor and passes the same
 * model on, so display reads results stored on the model's zones. The two flags are handed to each
 * processor.
 */
package eu.weldanor.workflowsteps;

import de.pelvera.stuttgart.weldanor2.datastructure.WeldaNorBuilding;
import de.pelvera.stuttgart.weldanor2.datastructure.WeldaNorBuildingPart;
import de.pelvera.stuttgart.weldanor2.datastructure.WeldaNorModel;
import de.pelvera.stuttgart.weldanor2.datastructure.Zone;
import de.pelvera.stuttgart.weldanor2.datastructure.attributes.ZoneAttribute;
import de.pelvera.stuttgart.weldanor2.energyplus.EnergyPlusProcessor;

import eu.weldanor.graphics.ColorGradient;
import eu.weldanor.graphics.WorkflowStepWithWeldaNorGraphics;
import eu.weldanor.graphics.charts.GraphicHistogram;
import eu.weldanor.graphics.charts.GraphicLineChart;
import eu.weldanor.graphics.maps.Maps;
import eu.weldanor.graphics.maps.MapsWeldaNorBuilding;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Stream;

/**
 * WeldaNor workflow step running EnergyPlus and displaying the result in several graphics.
 */
public class EnergyPlusStep extends WorkflowStepWithWeldaNorGraphics<WeldaNorModel, WeldaNorModel, Void> {
	private static final String ENERGY_DENSITY_UNIT = "MWh/(ha·a)";
	private GraphicHistogram heatingHistogram;
	private GraphicLineChart heatingLoadDurationCurve;
	private GraphicLineChart coolingLoadDurationCurve;
	/**
	 * Read inside the stream lambda when each model is processed, so a change takes effect for
	 * models processed afterwards.
	 */
	private boolean windDependentConvection = false;
	private boolean keepRunFolders = true;

	@Override
	protected void display(WeldaNorModel model) {
		// Collects zones that have a heating result; only these feed the load duration curves.
		List<Zone> simulated = new ArrayList<>();
		for (WeldaNorBuilding building : model.getWeldaNorBuildings()) {
			for (WeldaNorBuildingPart part : building.getWeldaNorBuildingParts()) {
				for (Zone zone : part.getZones()) {
					// Excluded zones are left off the map, histogram and curves alike.
					if (zone.isExcluded())
						continue;
					graphics.getMapController().addBuilding(zone);
					double area = EnergyPlusProcessor.heatedArea(zone);
					Double demand = EnergyPlusProcessor.yearlyHeating(zone);
					if (demand != null)
						simulated.add(zone);
					// The histogram needs a positive heated area as well as a result, which avoids
					// dividing by zero; for example, 15000 kWh over 100 m² gives 150 kWh/(m²·a).
					if (area > 0 && demand != null)
						add(heatingHistogram, demand/area, area);
				}
			}
		}
		// With no simulated zone, hourlySum is not called and both curves stay empty.
		if (!simulated.isEmpty()) {
			addLoadDurationCurve(heatingLoadDurationCurve, EnergyPlusProcessor.hourlySum(simulated, ZoneAttribute.HOURLY_SPACE_HEATING));
			addLoadDurationCurve(coolingLoadDurationCurve, EnergyPlusProcessor.hourlySum(simulated, ZoneAttribute.HOURLY_SPACE_COOLING));
		}
	}

	@Override
	protected void initGraphicsUI() {
		super.initGraphicsUI();

		graphics.getVizualizationPanelController().preventSurfaceExport();
		heatingHistogram = new GraphicHistogram("Specific heating demand", "Specific heating demand",
				"kWh/(m²·a)", 0, this::getLocation);
		heatingLoadDurationCurve = new GraphicLineChart(1, this::getLocation, "Heating load duration curve", "Hours", "Heating load", "kW");
		coolingLoadDurationCurve = new GraphicLineChart(1, this::getLocation, "Cooling load duration curve", "Hours", "Cooling load", "kW");
		graphics.getGraphicController().addGraphic(heatingHistogram, coolingLoadDurationCurve, heatingLoadDurationCurve);
		// Each call builds one map titled after its demand kind, with values taken from the given
		// per-zone function.
		addDemandMap("Cooling", EnergyPlusProcessor::yearlyCooling);
		addDemandMap("Heating", EnergyPlusProcessor::yearlyHeating);
	}

	private void addDemandMap(String demand, Function<Zone, Double> yearlyKWh) {
		Maps<Zone> map = new MapsWeldaNorBuilding(demand + " demand");
		map.initValues(map.getRaster(), 0, 1000, demand + " density", ENERGY_DENSITY_UNIT);
		map.initValues(map.getBuildingView(), 0, 300, demand + " demand", "kWh/(m²·a)");
		map.initDensity(demand + " density", ENERGY_DENSITY_UNIT, 1, 100, 200, 400, 1000);
		// Zones without a result show as zero rather than null.
		map.setValueFunction(z -> {
			Double v = yearlyKWh.apply(z);
			return v == null ? 0 : v;
		});
		// Multiplying by 1/area turns yearly kWh into kWh/(m²·a), matching the building view's
		// unit; a zone with no heated area gets 0.
		map.getBuildingView().setScaling(z -> {
			double a = EnergyPlusProcessor.heatedArea(z);
			return a > 0 ? 1 / a : 0;
		});
		map.getRaster().setScaling(b -> 10.0);
		map.getDensity().setScaling(b -> 10.0);
		map.views(v -> v.setGradient(ColorGradient.AUTUMN));
		map.getBuildingView().setGradient(ColorGradient.ENERGIEAUSWEIS);
		graphics.getMapController().addGraphic(map);
	}

	private void addLoadDurationCurve(GraphicLineChart curve, double[] hourlyKWh) {
		// Sorting a clone leaves the caller's array unchanged.
		double[] ascending = hourlyKWh.clone();
		Arrays.sort(ascending);
		int hours = ascending.length;
		// Reads from the top of the sorted copy, so loads fall as hours rise, and keeps every 24th
		// value. With 8760 hours this gives points at 1, 25, …, 8737.
		for (int hour = 0; hour < hours; hour+=24 )
			add(curve, hour+1 , ascending[hours-1-hour]);
		// Adds a last point at the full hour count with the smallest load, so the curve reaches
		// the end of the hour axis.
		add(curve, hours, ascending[0]);
	}

	protected Stream<WeldaNorModel> stream(Stream<WeldaNorModel> inputs) throws Exception {
		return inputs.map(model -> {
			// Progress is set to -1 before the run, updated by the processor through setProgress,
			// and set to 1 once executeFor has finished.
			setProgress(-1);
			EnergyPlusProcessor ep = new EnergyPlusProcessor(getLocation(), this::setProgress,
					windDependentConvection, keepRunFolders);
			ep.executeFor(model);
			setProgress(1);
			return model;
		});
	}

	public boolean isWindDependentConvection() {
		return windDependentConvection;
	}
	public void setWindDependentConvection(boolean windDependentConvection) {
		this.windDependentConvection = windDependentConvection;
	}

	public boolean isKeepRunFolders() {
		return keepRunFolders;
	}
	public void setKeepRunFolders(boolean keepRunFolders) {
		this.keepRunFolders = keepRunFolders;
	}
}
