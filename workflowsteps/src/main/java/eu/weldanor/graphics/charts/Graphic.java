/*
 * Wraps a JavaFX XY chart with a title, axis labels, a single series and a button that saves that
 * series as CSV. Subclasses either append to the series through data() or replace it whole through
 * show(). saveCsv reads whichever series is first at that moment.
 */
package eu.weldanor.graphics.charts;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.Node;
import javafx.scene.chart.XYChart;
import javafx.scene.control.Button;
import javafx.scene.layout.VBox;

/**
 * A chart of one series whose data can be saved as CSV into a location.
 */
public abstract class Graphic<X> {
	protected final XYChart<X, Number> chart;
	/**
	 * Held as a supplier so the folder is read at save time, which picks up any later change of
	 * location.
	 */
	private final Supplier<Path> location;

	protected Graphic(XYChart<X, Number> chart, String title, String xLabel, String yLabel, Supplier<Path> location) {
		this.chart = chart;
		this.location = location;
		chart.setTitle(title);
		chart.getXAxis().setLabel(xLabel);
		chart.getYAxis().setLabel(yLabel);
		chart.setLegendVisible(false);
		chart.setAnimated(false);
		// data() always reads series 0, so this empty series must exist before any point is added.
		chart.getData().add(new XYChart.Series<>());
	}

	protected ObservableList<XYChart.Data<X, Number>> data() {
		return chart.getData().get(0).getData();
	}

	/** Replaces the points; a new series keeps a bar chart's categories in step with its data. */
	protected void show(List<XYChart.Data<X, Number>> points) {
		chart.getData().setAll(List.of(new XYChart.Series<>(FXCollections.observableArrayList(points))));
	}

	/** Writes the data as "&lt;title&gt;.csv" into the location. */
	public Path saveCsv() throws IOException {
		Path file = location.get().resolve(chart.getTitle() + ".csv");
		// The header is the x label and the y label, then one x;y line per point, e.g. 2.5;10.0.
		Files.write(file, Stream.concat(Stream.of(chart.getXAxis().getLabel() + ";" + chart.getYAxis().getLabel()),
				data().stream().map(d -> d.getXValue() + ";" + d.getYValue())).collect(Collectors.toList()));
		return file;
	}

	/** The chart with a button that saves its data. */
	public Node getNode() {
		Button save = new Button("Save CSV");
		save.setOnAction(e -> {
			try {
				saveCsv();
			} catch (IOException ex) {
				throw new UncheckedIOException(ex);
			}
		});
		return new VBox(chart, save);
	}
}
