/*
 * Chooses a building type string, which must equal an archetype's buildingType for physics to be
 * found.
 */
package de.pelvera.stuttgart.weldanor2.physprocessing;

/**
 * Strategies that assign a building part its building type.
 */
public final class BuildingTypeAssignment {
	public enum BuildingTypeStrategy {
		/**
		 * Residential functions (ALKIS codes 31001_1xxx) by households: SFH up to 2, MFH up to 12,
		 * AB above; every other function NRB.
		 */
		GERMAN_BUILDING_TYPES_ASSIGNMENT;

		public String assign(String function, int households) {
			if (function == null || !function.startsWith("31001_1"))
				return "NRB";
			// With a residential function, 2 households give SFH, 3 give MFH and 13 give AB.
			return households <= 2 ? "SFH" : households <= 12 ? "MFH" : "AB";
		}
	}
}
