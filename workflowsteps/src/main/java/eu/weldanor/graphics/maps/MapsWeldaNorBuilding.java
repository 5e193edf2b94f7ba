/*
 * Places each zone at its x and y and draws it as a square with the same area as its footprint.
 */
package eu.weldanor.graphics.maps;

import de.pelvera.stuttgart.weldanor2.datastructure.Zone;

/**
 * A map of zones, each drawn at its map position as a square of its footprint.
 */
public class MapsWeldaNorBuilding extends Maps<Zone> {
	public MapsWeldaNorBuilding(String title) {
		super(title);
	}

	@Override
	protected double x(Zone zone) {
		return zone.getX();
	}

	@Override
	protected double y(Zone zone) {
		return zone.getY();
	}

	@Override
	protected double width(Zone zone) {
		// E.g. 400 m² gives a 20 m side.
		return Math.sqrt(zone.getFootprintArea());
	}
}
