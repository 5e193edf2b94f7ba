/*
 * Keeps one observable, insertion-ordered set of zones that every added map draws from, so adding
 * a zone updates all maps at once.
 */
package eu.weldanor.graphics;

import de.pelvera.stuttgart.weldanor2.datastructure.Zone;

import eu.weldanor.graphics.maps.Maps;

import java.util.LinkedHashSet;

import javafx.collections.FXCollections;
import javafx.collections.ObservableSet;
import javafx.scene.Node;
import javafx.scene.layout.FlowPane;

/**
 * The maps of a step and the zones they show.
 */
public class MapController {
	private final ObservableSet<Zone> zones = FXCollections.observableSet(new LinkedHashSet<>());
	private final FlowPane maps = new FlowPane(8, 8);

	public void addBuilding(Zone zone) {
		zones.add(zone);
	}

	@SafeVarargs
	public final void addGraphic(Maps<Zone>... graphics) {
		// Each map gets the same live set and listens to it, so zones added after this call still
		// reach the map.
		for (Maps<Zone> map : graphics)
			maps.getChildren().add(map.getNode(zones));
	}

	ObservableSet<Zone> getZones() {
		return zones;
	}

	Node getNode() {
		maps.setPrefWrapLength(1200);
		return maps;
	}
}
