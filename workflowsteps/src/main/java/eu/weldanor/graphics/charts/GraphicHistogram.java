/*
 * Stores every value with its weight. On each addition it rebuilds all bins from scratch and
 * replaces the bar series.
 */
package eu.weldanor.graphics.charts;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import javafx.scene.chart.BarChart;
import javafx.scene.chart.CategoryAxis;
import javafx.scene.chart.NumberAxis;
import javafx.scene.chart.XYChart;

/**
 * A histogram of weighted values in at most ten equal bins from the least to the greatest value, each at
 * least one step of the shown decimals wide so that no two bins share a label.
 */
public class GraphicHistogram extends Graphic<String> {
	private static final int BINS = 10;
	private final List<double[]> values = new ArrayList<>();
	private final String format;
	private final double step;

	public GraphicHistogram(String title, String axisLabel, String unit, int decimals, Supplier<Path> location) {
		super(new BarChart<>(new CategoryAxis(), new NumberAxis()), title, axisLabel + " [" + unit + "]", "Weight", location);
		format = "%." + decimals + "f";
		// With 1 decimal the labels use %.1f and the narrowest bin is 0.1 wide.
		step = Math.pow(10, -decimals);
	}

	public void add(double value, double weight) {
		values.add(new double[] { value, weight });
		double min = values.stream().mapToDouble(v -> v[0]).min().orElseThrow();
		double range = values.stream().mapToDouble(v -> v[0]).max().orElseThrow() - min;
		double width = Math.max(range / BINS, step);
		// E.g. with 0 decimals and values 2 and 5: range 3, width max(0.3, 1) = 1, and three bins
		// 2–3, 3–4, 4–5. The value 5 lands at index 3 and is capped to bin 2. A single value gives
		// range 0, a width of one step and one bin.
		double[] weights = new double[Math.max(1, Math.min(BINS, (int) Math.ceil(range / width)))];
		for (double[] v : values)
			weights[Math.min(weights.length - 1, (int) ((v[0] - min) / width))] += v[1];
		List<XYChart.Data<String, Number>> bins = new ArrayList<>();
		// Labels use String.format with the default locale, so the decimal mark follows that
		// locale.
		for (int bin = 0; bin < weights.length; bin++)
			bins.add(new XYChart.Data<>(String.format(format, min + bin * width) + "–" + String.format(format, min + (bin + 1) * width),
					weights[bin]));
		show(bins);
	}
}
