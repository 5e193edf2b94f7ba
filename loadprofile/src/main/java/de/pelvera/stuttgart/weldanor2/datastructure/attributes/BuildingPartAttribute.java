/*
 * Enum keys under which building part values are stored in, and read from, the shared attribute
 * map.
 */
package de.pelvera.stuttgart.weldanor2.datastructure.attributes;

/**
 * Keys of building part attributes: YEAR_OF_CONSTRUCTION an Integer, BUILDING_FUNCTION, BUILDING_TYPE
 * and PHYSICS_VARIANT Strings, EFFECTIVE_THERMAL_CAPACITY a Double in Wh/(m²·K).
 */
public enum BuildingPartAttribute {
	YEAR_OF_CONSTRUCTION, BUILDING_FUNCTION, BUILDING_TYPE, PHYSICS_VARIANT, EFFECTIVE_THERMAL_CAPACITY
}
