/*
 * Collects chart nodes into a wrapping flow pane and counts the distinct buildings in a label
 * above them; getNode hands both to the step's graphics container.
 */
package eu.weldanor.graphics;

import eu.weldanor.graphics.charts.Graphic;

import java.util.LinkedHashSet;
import java.util.Set;

import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.VBox;

/**
 * The charts of a step and the buildings they cover.
 */
public class GraphicController {
	private final Set<String> buildings = new LinkedHashSet<>();
	private final Label covered = new Label();
	private final FlowPane charts = new FlowPane(8, 8);

	public void addGraphic(Graphic<?>... graphics) {
		for (Graphic<?> graphic : graphics)
			charts.getChildren().add(graphic.getNode());
	}

	/** Records a building that the charts cover. */
	public void add(String gmlId) {
		// The set ignores duplicate ids, so the label changes only for a new building and stays
		// empty until the first one.
		if (buildings.add(gmlId))
			covered.setText("Buildings: " + buildings.size());
	}

	Node getNode() {
		charts.setPrefWrapLength(1200);
		return new VBox(4, covered, charts);
	}
}
