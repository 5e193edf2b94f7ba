/*
 * The root of the object tree: it holds the buildings that register themselves on construction and
 * model-wide attributes such as the refurbishment scenario.
 */
package de.pelvera.stuttgart.weldanor2.datastructure;

import java.util.ArrayList;
import java.util.List;

/**
 * A city model; its gml id is the city name.
 */
public class WeldaNorModel extends WeldaNorObject {
	private final List<WeldaNorBuilding> buildings = new ArrayList<>();

	public WeldaNorModel(String cityName) {
		super(cityName);
	}

	public String getCityName() {
		return getGmlId();
	}

	public List<WeldaNorBuilding> getWeldaNorBuildings() {
		return buildings;
	}
}
