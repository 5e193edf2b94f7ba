/*
 * Draws a set of items onto a square canvas in one of three views, chosen in a choice box. Each
 * View holds its own scaling, gradient, colour range and legend. A shared value function gives
 * each item's raw number, which the view multiplies by its scaling. getNode fills the choice box
 * once from the enabled views, so disable views before calling it. Every redraw reads the current
 * values, levels and ranges, and one happens on each change of the item set or of the chosen view.
 */
package eu.weldanor.graphics.maps;

import eu.weldanor.graphics.ColorGradient;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Function;

import javafx.collections.ObservableSet;
import javafx.collections.SetChangeListener;
import javafx.scene.Node;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Label;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;

/**
 * A map of items in three views: each building coloured by its value, a raster of 100 m cells
 * holding the sum of the values over the cell's area in m², and that raster in density classes.
 */
public abstract class Maps<T> {
	private static final double CELL = 100;
	private static final double SIZE = 360;
	private final String title;
	private final View buildingView = new View("Buildings");
	private final View raster = new View("Raster");
	private final View density = new View("Density");
	/**
	 * Until set, no item has a value: buildings are drawn grey and no cells are drawn.
	 */
	private Function<T, Double> value = item -> null;
	private String description = "";
	/**
	 * Empty levels put every cell in class -1, so the density view draws nothing.
	 */
	private double[] levels = {};

	protected Maps(String title) {
		this.title = title;
	}

	public class View {
		private final String name;
		private Function<T, Double> scaling = item -> 1.0;
		private ColorGradient gradient = ColorGradient.AUTUMN;
		private boolean enabled = true;
		private double min;
		private double max = 1;
		private String legend = "";

		View(String name) {
			this.name = name;
		}

		public void setScaling(Function<T, Double> scaling) {
			this.scaling = scaling;
		}

		public void setGradient(ColorGradient gradient) {
			this.gradient = gradient;
		}

		public void disable() {
			enabled = false;
		}

		/** The item's value times the scaling, null without a value. */
		Double scaled(T item) {
			Double v = value.apply(item);
			// E.g. a value of 50 with scaling 2 gives 100; a null value stays null.
			return v == null ? null : v * scaling.apply(item);
		}

		Color color(double v) {
			return gradient.at((v - min) / (max - min));
		}

		@Override
		public String toString() {
			return name;
		}
	}

	/** The position in metres and the width of an item. */
	protected abstract double x(T item);

	protected abstract double y(T item);

	protected abstract double width(T item);

	public View getRaster() {
		return raster;
	}

	public View getBuildingView() {
		return buildingView;
	}

	public View getDensity() {
		return density;
	}

	/** The range of values that the view's gradient spans, and its legend. */
	public void initValues(View view, double min, double max, String title, String unit) {
		view.min = min;
		view.max = max;
		view.legend = title + " [" + unit + "]: " + min + " – " + max;
	}

	/** The density classes start at the levels; a cell below the first is left out. */
	public void initDensity(String title, String unit, double... levels) {
		this.levels = levels;
		density.legend = title + " [" + unit + "], classes from " + Arrays.toString(levels);
	}

	public void setValueFunction(Function<T, Double> value) {
		this.value = value == null ? item -> null : value;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void views(Consumer<View> action) {
		List.of(buildingView, raster, density).forEach(action);
	}

	/** Per cell (column, row): the sum of the view's scaled values of its items over its area. */
	Map<List<Long>, Double> cells(View view, Collection<T> items) {
		Map<List<Long>, Double> cells = new HashMap<>();
		for (T item : items) {
			Double v = view.scaled(item);
			// E.g. an item at x 250, y -30 falls in cell (2, -1) because floor rounds down, and a
			// scaled value of 20000 adds 2.0 per m². The raster view colours these per-m² sums
			// against its own min and max.
			if (v != null)
				cells.merge(List.of((long) Math.floor(x(item) / CELL), (long) Math.floor(y(item) / CELL)), v / (CELL * CELL),
						Double::sum);
		}
		return cells;
	}

	/** The index of the last level that the value reaches, -1 below the first. */
	int densityClass(double v) {
		int c = -1;
		// E.g. levels 10, 50, 100: 5 gives -1, 60 gives 1 and 100 gives 2. The loop stops at the
		// first level not reached, so no level after it ever counts.
		while (c + 1 < levels.length && v >= levels[c + 1])
			c++;
		return c;
	}

	/** The map of the items in the chosen view, redrawn as items are added. */
	public Node getNode(ObservableSet<T> items) {
		ChoiceBox<View> views = new ChoiceBox<>();
		views(v -> {
			if (v.enabled)
				views.getItems().add(v);
		});
		Canvas canvas = new Canvas(SIZE, SIZE);
		Label legend = new Label();
		Runnable draw = () -> {
			legend.setText(views.getValue().legend);
			draw(canvas.getGraphicsContext2D(), views.getValue(), items);
		};
		// Starts with the first enabled view; with all three disabled the list is empty and get(0)
		// throws.
		views.setValue(views.getItems().get(0));
		views.valueProperty().addListener((o, old, v) -> draw.run());
		items.addListener((SetChangeListener<T>) change -> draw.run());
		draw.run();
		return new VBox(4, new Label(title), views, canvas, legend, new Label(description));
	}

	private void draw(GraphicsContext g, View view, Collection<T> items) {
		g.setFill(Color.WHITE);
		g.fillRect(0, 0, SIZE, SIZE);
		if (items.isEmpty())
			return;
		double minX = items.stream().mapToDouble(this::x).min().orElseThrow() - CELL;
		double minY = items.stream().mapToDouble(this::y).min().orElseThrow() - CELL;
		// The frame is the items' bounding box plus one cell on each side, widened to the longer
		// span so x and y share one scale. E.g. x 0–330 and y 0–230 give minX = minY = -100 and an
		// extent of 530, about 0.68 pixels per metre.
		double extent = Math.max(items.stream().mapToDouble(this::x).max().orElseThrow() + CELL - minX,
				items.stream().mapToDouble(this::y).max().orElseThrow() + CELL - minY);
		double scale = SIZE / extent;
		if (view == buildingView) {
			for (T item : items) {
				Double v = view.scaled(item);
				double w = width(item) * scale;
				g.setFill(v == null ? Color.LIGHTGRAY : view.color(v));
				// Squares are centred on the item's position, and the canvas y is flipped so
				// larger y is drawn higher.
				g.fillRect((x(item) - minX) * scale - w / 2, SIZE - (y(item) - minY) * scale - w / 2, w, w);
			}
			return;
		}
		cells(view, items).forEach((cell, v) -> {
			int c = densityClass(v);
			if (view == density && c < 0)
				return;
			// Density colours space the classes evenly: with three levels, classes 0, 1, 2 take
			// shares 0, 0.5, 1. With one level the divisor 1 keeps class 0 at share 0.
			g.setFill(view == density ? view.gradient.at(c / Math.max(1.0, levels.length - 1)) : view.color(v));
			g.fillRect((cell.get(0) * CELL - minX) * scale, SIZE - ((cell.get(1) + 1) * CELL - minY) * scale, CELL * scale,
					CELL * scale);
		});
	}
}
