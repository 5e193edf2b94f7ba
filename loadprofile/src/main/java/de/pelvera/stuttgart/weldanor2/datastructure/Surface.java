/*
 * Describes one outer surface of a zone. The constructor fixes its type and exposed area and
 * registers it on the zone. Construction and window data arrive later through the two setters, as
 * PhysicsProcessor does.
 */
package de.pelvera.stuttgart.weldanor2.datastructure;

/**
 * An outer surface of a zone with its construction and, on walls, its window.
 */
public class Surface {
	/**
	 * The library XML names construction types by these constant names, and PhysicsProcessor
	 * matches them to surfaces by identity.
	 */
	public enum Type {
		WALL, ROOF, GROUND
	}

	private final Type type;
	private final double sunWindExposedArea;
	private String constructionTypeId;
	/**
	 * Null until a construction is set; a surface without it is left out of the zone's mean
	 * U-value and out of the EnergyPlus input.
	 */
	private Double uValue;
	/**
	 * The window share of the exposed area. It is 0 by default, so a surface never given a window
	 * stays fully opaque.
	 */
	private double windowRatio;
	private String windowTypeId;
	private Double windowUValue;
	private Double windowGValue;

	/** Creates the surface and adds it to the zone. */
	public Surface(Zone zone, Type type, double sunWindExposedArea) {
		this.type = type;
		this.sunWindExposedArea = sunWindExposedArea;
		zone.getSurfaces().add(this);
	}

	public void setConstruction(String constructionTypeId, Double uValue) {
		this.constructionTypeId = constructionTypeId;
		this.uValue = uValue;
	}

	public void setWindow(double windowRatio, String windowTypeId, Double windowUValue, Double windowGValue) {
		this.windowRatio = windowRatio;
		this.windowTypeId = windowTypeId;
		this.windowUValue = windowUValue;
		this.windowGValue = windowGValue;
	}

	public Type getType() {
		return type;
	}

	public double getSunWindExposedArea() {
		return sunWindExposedArea;
	}

	public String getConstructionTypeId() {
		return constructionTypeId;
	}

	public Double getUValue() {
		return uValue;
	}

	public double getWindowRatio() {
		return windowRatio;
	}

	public String getWindowTypeId() {
		return windowTypeId;
	}

	public Double getWindowUValue() {
		return windowUValue;
	}

	public Double getWindowGValue() {
		return windowGValue;
	}
}
