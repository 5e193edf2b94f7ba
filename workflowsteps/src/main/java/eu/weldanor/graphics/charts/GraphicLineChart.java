/*
 * Plots x,y pairs as a plain line with no point symbols and appends straight to the base class's
 * single series. Its y tick labels show a fixed number of decimals.
 */
package eu.weldanor.graphics.charts;

import java.nio.file.Path;
import java.util.function.Supplier;

import javafx.scene.chart.LineChart;
import javafx.scene.chart.NumberAxis;
import javafx.scene.chart.XYChart;
import javafx.util.StringConverter;

/**
 * A line through points in the order they are added; the y axis shows the given decimals.
 */
public class GraphicLineChart extends Graphic<Number> {

	public GraphicLineChart(int decimals, Supplier<Path> location, String title, String xLabel, String yLabel, String unit) {
		super(new LineChart<>(new NumberAxis(), new NumberAxis()), title, xLabel, yLabel + " [" + unit + "]", location);
		((LineChart<Number, Number>) chart).setCreateSymbols(false);
		((NumberAxis) chart.getYAxis()).setTickLabelFormatter(new StringConverter<>() {
			@Override
			public String toString(Number n) {
				// Only changes how the ticks read; the axis still picks its own tick values.
				return String.format("%." + decimals + "f", n.doubleValue());
			}

			@Override
			public Number fromString(String s) {
				// Parses with Double.valueOf, which expects a dot as the decimal mark.
				return Double.valueOf(s);
			}
		});
	}

	public void add(double x, double y) {
		data().add(new XYChart.Data<>(x, y));
	}
}
