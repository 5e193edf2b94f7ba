/*
 * Runs a step's computation and sends its outputs to on-screen charts and maps. run collects all
 * outputs from the subclass's stream and then hands them to the FX thread. If the GUI exists they
 * are shown at once through display; otherwise they wait in undisplayed. getGui builds the
 * graphics, marks the GUI as up and replays that buffer, so outputs appear whether run or getGui
 * comes first. guiUp and undisplayed are only touched on the FX thread.
 */
package eu.weldanor.graphics;

import de.pelvera.stuttgart.weldanor2.datastructure.Surface;
import de.pelvera.stuttgart.weldanor2.datastructure.Zone;
import de.pelvera.stuttgart.weldanor2.utils.CSVData;

import eu.weldanor.graphics.charts.GraphicCategories;
import eu.weldanor.graphics.charts.GraphicHistogram;
import eu.weldanor.graphics.charts.GraphicLineChart;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.FutureTask;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.application.Platform;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.scene.control.ProgressBar;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;

/**
 * A workflow step that turns inputs I into outputs O and shows them in charts and maps. H is the
 * item of the enclosing workflow, Void at the top.
 */
public abstract class WorkflowStepWithWeldaNorGraphics<I, O, H> {
	protected WeldaNorGraphics graphics;
	private final DoubleProperty progress = new SimpleDoubleProperty();
	private final List<O> undisplayed = new ArrayList<>();
	private Path location = Path.of(".");
	private H higherItem;
	private boolean guiUp;

	protected abstract Stream<O> stream(Stream<I> inputs) throws Exception;

	/** Shows one output in the charts and maps; runs on the FX thread. */
	protected abstract void display(O output);

	/** Creates the charts and maps; subclasses add theirs after calling this. */
	protected void initGraphicsUI() {
		graphics = new WeldaNorGraphics(this);
	}

	/**
	 * Runs the step on the inputs within the higher item. The outputs are displayed on the FX thread
	 * once the GUI is up.
	 */
	public List<O> run(List<I> inputs, H higherItem) throws Exception {
		// Kept for higherWorkflowCurrentItem; each run overwrites the item of the run before.
		this.higherItem = higherItem;
		List<O> outputs;
		// Collecting fully first means display never sees a partial result. Try-with-resources
		// closes the stream even when collecting fails.
		try (Stream<O> stream = stream(inputs.stream())) {
			outputs = stream.collect(Collectors.toList());
		}
		FutureTask<Void> show = new FutureTask<>(() -> {
			if (guiUp)
				outputs.forEach(this::display);
			else
				undisplayed.addAll(outputs);
		}, null);
		if (Platform.isFxApplicationThread())
			show.run();
		else
			Platform.runLater(show);
		// Blocks until the FX thread has displayed or buffered the outputs; an exception from
		// display comes back wrapped in an ExecutionException.
		show.get();
		return outputs;
	}

	/** The step's GUI: its parameters, progress, charts and maps. Call on the FX thread. */
	public Pane getGui() {
		// Must come first: getNode and the replayed display calls both use the new graphics.
		initGraphicsUI();
		ProgressBar bar = new ProgressBar();
		bar.progressProperty().bind(progress);
		VBox gui = new VBox(8);
		createSpecialParametersGui().ifPresent(gui.getChildren()::add);
		gui.getChildren().addAll(bar, graphics.getNode());
		// Set only once the graphics are in place. The buffer is then replayed and emptied, so no
		// output is shown twice.
		guiUp = true;
		undisplayed.forEach(this::display);
		undisplayed.clear();
		return gui;
	}

	public Optional<Pane> createSpecialParametersGui() {
		return Optional.empty();
	}

	public List<CSVData<Zone>> buildingResults() {
		return List.of();
	}

	public List<CSVData<Surface>> surfaceResults() {
		return List.of();
	}

	protected void add(GraphicHistogram histogram, double value, double weight) {
		histogram.add(value, weight);
	}

	protected void add(GraphicLineChart chart, double x, double y) {
		chart.add(x, y);
	}

	protected void add(GraphicCategories categories, String category, double weight) {
		categories.add(category, weight);
	}

	/** The step's working folder. */
	public Path getLocation() {
		return location;
	}

	public void setLocation(Path location) {
		this.location = location;
	}

	/** -1 while running without a share, 1 when done. */
	protected void setProgress(double value) {
		// Posted to the FX thread because progress drives a ProgressBar, so this may be called
		// from a worker thread.
		Platform.runLater(() -> progress.set(value));
	}

	protected H higherWorkflowCurrentItem() {
		return higherItem;
	}
}
