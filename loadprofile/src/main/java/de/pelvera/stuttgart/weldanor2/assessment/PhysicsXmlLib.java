/*
 * Loads one bundled building physics library through JAXB when it is constructed, and looks up
 * archetypes by building type and year of construction. The parsed content is kept for the
 * object's lifetime. Its name serves as toString, so it shows up in messages such as exclusion
 * reasons.
 */
package de.pelvera.stuttgart.weldanor2.assessment;

import de.pelvera.stuttgart.weldanor2.library.BuildingPhysics;
import de.pelvera.stuttgart.weldanor2.library.BuildingPhysics.Archetype;

import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.JAXBException;

import java.util.List;
import java.util.Optional;

/**
 * A building physics library loaded from its bundled XML; its name is its toString.
 */
public class PhysicsXmlLib {
	private final BuildingPhysics physics;

	public PhysicsXmlLib(BuildingPhysics.Library library) {
		try {
			physics = (BuildingPhysics) JAXBContext.newInstance(BuildingPhysics.class).createUnmarshaller()
					.unmarshal(library.getResource());
		} catch (JAXBException e) {
			throw new IllegalStateException("Cannot read building physics library " + library, e);
		}
	}

	public List<Archetype> getArchetypes() {
		return physics.archetypes;
	}

	/** The archetype of the building type whose range of years holds year. */
	public Optional<Archetype> findArchetype(String buildingType, int year) {
		// Both bounds are inclusive, and the first match in library order wins. With ranges
		// 1958–1968 and 1969–1978, the year 1969 picks the second.
		return physics.archetypes.stream()
				.filter(a -> a.buildingType.equals(buildingType) && a.fromYear <= year && year <= a.toYear).findFirst();
	}

	@Override
	public String toString() {
		return physics.name;
	}
}
