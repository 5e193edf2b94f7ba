/*
 * Owns one chart controller, one map controller and one export panel that reads the map
 * controller's zones, and stacks their nodes vertically.
 */
package eu.weldanor.graphics;

import javafx.scene.Node;
import javafx.scene.layout.VBox;

/**
 * The charts, maps and export panel of a step.
 */
public class WeldaNorGraphics {
	private final GraphicController graphicController = new GraphicController();
	private final MapController mapController = new MapController();
	private final VisualizationPanelController vizualizationPanelController;

	WeldaNorGraphics(WorkflowStepWithWeldaNorGraphics<?, ?, ?> step) {
		// The panel shares this map controller, so its exports cover exactly the zones shown on
		// the maps.
		vizualizationPanelController = new VisualizationPanelController(step, mapController);
	}

	public GraphicController getGraphicController() {
		return graphicController;
	}

	public MapController getMapController() {
		return mapController;
	}

	public VisualizationPanelController getVizualizationPanelController() {
		return vizualizationPanelController;
	}

	Node getNode() {
		return new VBox(8, graphicController.getNode(), mapController.getNode(), vizualizationPanelController.getNode());
	}
}
