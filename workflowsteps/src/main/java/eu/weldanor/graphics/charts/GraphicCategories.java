/*
 * Sums the weights per category and redraws the whole bar series after each addition.
 */
package eu.weldanor.graphics.charts;

import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

import javafx.scene.chart.BarChart;
import javafx.scene.chart.CategoryAxis;
import javafx.scene.chart.NumberAxis;
import javafx.scene.chart.XYChart;

/**
 * A bar chart of the weights summed per category.
 */
public class GraphicCategories extends Graphic<String> {
	private final Map<String, Double> weights = new LinkedHashMap<>();

	public GraphicCategories(String title, String axisLabel, Supplier<Path> location) {
		super(new BarChart<>(new CategoryAxis(), new NumberAxis()), title, axisLabel, "Weight", location);
	}

	public void add(String category, double weight) {
		weights.merge(category, weight, Double::sum);
		// E.g. adding A 2, B 1, A 3 shows A 5.0 then B 1.0: the map keeps first-seen order, and
		// show rebuilds the series each time.
		show(weights.entrySet().stream().map(e -> new XYChart.Data<String, Number>(e.getKey(), e.getValue())).toList());
	}
}
