/*
 * Offers two buttons that write CSV files of the step's results for the zones the map controller
 * holds. Each export asks the step for its result columns. It turns each zone, or each surface of
 * each zone, into a semicolon-separated row led by the zone's GML id. Header and rows go to a file
 * named after the step class. preventSurfaceExport removes the surface button from the panel.
 */
package eu.weldanor.graphics;

import de.pelvera.stuttgart.weldanor2.datastructure.Surface;
import de.pelvera.stuttgart.weldanor2.datastructure.Zone;
import de.pelvera.stuttgart.weldanor2.utils.CSVData;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.layout.HBox;

/**
 * Exports the step's building and surface results of the zones on its maps as CSV into its location.
 */
public class VisualizationPanelController {
	private final WorkflowStepWithWeldaNorGraphics<?, ?, ?> step;
	private final MapController maps;
	private final Button surfaceExport = button("Export surface results", this::exportSurfaceResults);
	private final HBox panel = new HBox(8, button("Export building results", this::exportBuildingResults), surfaceExport);

	VisualizationPanelController(WorkflowStepWithWeldaNorGraphics<?, ?, ?> step, MapController maps) {
		this.step = step;
		this.maps = maps;
	}

	private static Button button(String text, Callable<?> export) {
		Button button = new Button(text);
		button.setOnAction(e -> {
			try {
				export.call();
			} catch (Exception ex) {
				// Checked failures come out as an unchecked exception thrown from the FX event
				// handler, with the button text in its message.
				throw new IllegalStateException(text + " failed", ex);
			}
		});
		return button;
	}

	public void preventSurfaceExport() {
		panel.getChildren().remove(surfaceExport);
	}

	public Path exportBuildingResults() throws IOException {
		List<CSVData<Zone>> columns = step.buildingResults();
		return write("buildings", columns, maps.getZones().stream().map(zone -> row(zone, columns, zone)));
	}

	public Path exportSurfaceResults() throws IOException {
		List<CSVData<Surface>> columns = step.surfaceResults();
		return write("surfaces", columns,
				maps.getZones().stream().flatMap(zone -> zone.getSurfaces().stream().map(s -> row(zone, columns, s))));
	}

	private static <T> String row(Zone zone, List<CSVData<T>> columns, T item) {
		// E.g. zone z1 with the column values 3.5 and null gives z1;3.5; because a null value
		// becomes an empty field.
		return Stream.concat(Stream.of(zone.getGmlId()), columns.stream().map(c -> Objects.toString(c.getValue(item), "")))
				.collect(Collectors.joining(";"));
	}

	/** Writes "&lt;step&gt;_&lt;name&gt;.csv": a zone column, then the results' columns. */
	private Path write(String name, List<? extends CSVData<?>> columns, Stream<String> rows) throws IOException {
		// E.g. a step of class EnergyPlusStep writes EnergyPlusStep_buildings.csv into its current
		// location.
		Path file = step.getLocation().resolve(step.getClass().getSimpleName() + "_" + name + ".csv");
		String header = Stream.concat(Stream.of("Zone"), columns.stream().map(CSVData::getHeader)).collect(Collectors.joining(";"));
		// Files.write uses UTF-8 and creates or truncates the file, so each export replaces the
		// previous one.
		Files.write(file, Stream.concat(Stream.of(header), rows).collect(Collectors.toList()));
		return file;
	}

	Node getNode() {
		return panel;
	}
}
