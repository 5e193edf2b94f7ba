/*
 * A thermal zone whose geometry is fixed at construction; it registers itself on its part.
 * Surfaces, household data and an optional exclusion reason are added afterwards. The physics step
 * fills the surfaces' U-values, and getMeanUValue decides whether EnergyPlus simulates the zone.
 * Exclusion removes the zone from later steps and from its building's included parts.
 */
package de.pelvera.stuttgart.weldanor2.datastructure;

import de.pelvera.stuttgart.weldanor2.datastructure.attributes.HeatedAreaPerHouseholdDistribution;

import java.util.ArrayList;
import java.util.List;

/**
 * A thermal zone of a building part, with its surfaces, households and map position in metres.
 */
public class Zone extends WeldaNorObject {
	private final WeldaNorBuildingPart part;
	private final double footprintArea;
	private final int storeysAboveGround;
	private final double heatedArea;
	private final double x;
	private final double y;
	private final List<Surface> surfaces = new ArrayList<>();
	/**
	 * Null until setHouseholds is called; PhysicsProcessor counts a null as no households.
	 */
	private Integer numberOfHouseholds;
	private List<Integer> occupantsDistribution;
	private HeatedAreaPerHouseholdDistribution heatedAreaPerHouseholdDistribution;
	/**
	 * Null means included, so exclude(null) makes the zone count as included again.
	 */
	private ExclusionReason exclusionReason;

	/** Creates the zone and adds it to the part. */
	public Zone(WeldaNorBuildingPart part, String gmlId, double footprintArea, int storeysAboveGround, double heatedArea,
			double x, double y) {
		super(gmlId);
		this.part = part;
		this.footprintArea = footprintArea;
		this.storeysAboveGround = storeysAboveGround;
		this.heatedArea = heatedArea;
		this.x = x;
		this.y = y;
		part.getZones().add(this);
	}

	/** Sets the number of households, the occupants and the heated area in m² of each. */
	public void setHouseholds(int numberOfHouseholds, List<Integer> occupants, List<Double> heatedAreaPerHousehold) {
		// The household count is not checked against the list sizes. The occupants list is kept as
		// passed, while the areas are copied into a new distribution.
		this.numberOfHouseholds = numberOfHouseholds;
		this.occupantsDistribution = occupants;
		this.heatedAreaPerHouseholdDistribution = new HeatedAreaPerHouseholdDistribution(heatedAreaPerHousehold);
	}

	public WeldaNorBuildingPart getPartOf() {
		return part;
	}

	public boolean isExcluded() {
		return exclusionReason != null;
	}

	public void exclude(ExclusionReason reason) {
		exclusionReason = reason;
	}

	public ExclusionReason getExclusionReason() {
		return exclusionReason;
	}

	public Double getFootprintArea() {
		return footprintArea;
	}

	public Integer getStoreysAboveGround() {
		return storeysAboveGround;
	}

	public double getHeatedArea() {
		return heatedArea;
	}

	public double getX() {
		return x;
	}

	public double getY() {
		return y;
	}

	public List<Surface> getSurfaces() {
		return surfaces;
	}

	public Integer getNumberOfHouseholds() {
		return numberOfHouseholds;
	}

	public List<Integer> getOccupantsDistribution() {
		return occupantsDistribution;
	}

	public HeatedAreaPerHouseholdDistribution getHeatedAreaPerHouseholdDistribution() {
		return heatedAreaPerHouseholdDistribution;
	}

	public int getNumberOfOccupants() {
		// Sums the occupants over all households: [2, 3] gives 5, and the result is 0 before
		// setHouseholds is called.
		return occupantsDistribution == null ? 0 : occupantsDistribution.stream().mapToInt(Integer::intValue).sum();
	}

	/**
	 * Mean U-value of the surfaces weighted by area, walls and windows apart; null while no surface
	 * has a U-value.
	 */
	public Double getMeanUValue() {
		double uTimesArea = 0;
		double area = 0;
		for (Surface s : surfaces) {
			if (s.getUValue() == null)
				continue;
			// The window area is a share of the exposed area. For 100 m² at ratio 0.2, that gives
			// 20 m² of window and 80 m² opaque. With U 0.5 and window U 1.3, the mean is (80·0.5 +
			// 20·1.3) / 100 = 0.66. Without a window U-value only the 80 m² count, giving 0.5.
			double window = s.getSunWindExposedArea() * s.getWindowRatio();
			uTimesArea += s.getUValue() * (s.getSunWindExposedArea() - window);
			area += s.getSunWindExposedArea() - window;
			if (s.getWindowUValue() != null) {
				uTimesArea += s.getWindowUValue() * window;
				area += window;
			}
		}
		return area == 0 ? null : uTimesArea / area;
	}
}
