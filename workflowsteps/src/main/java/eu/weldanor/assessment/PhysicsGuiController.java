/*
 * Supplies the building physics lookups to the generic library pane: from a library to its
 * archetypes, from an archetype to its variants, and from a variant to its constructions and its
 * window. The libraries by name and the selected name go straight to the base controller, which
 * keeps them; these four lookups are all this class adds.
 */
package eu.weldanor.assessment;

import de.pelvera.stuttgart.weldanor2.assessment.PhysicsXmlLib;
import de.pelvera.stuttgart.weldanor2.library.BuildingPhysics.Archetype;
import de.pelvera.stuttgart.weldanor2.library.BuildingPhysics.Construction;
import de.pelvera.stuttgart.weldanor2.library.BuildingPhysics.Variant;
import de.pelvera.stuttgart.weldanor2.library.BuildingPhysics.Window;

import java.util.List;
import java.util.Map;

/**
 * The library pane for building physics libraries.
 */
public class PhysicsGuiController extends GeneralGuiController<String, Archetype, PhysicsXmlLib, Variant, Construction, Window> {

	public PhysicsGuiController(Map<String, PhysicsXmlLib> libraries, String selectedLibrary) {
		super(libraries, selectedLibrary);
	}

	@Override
	protected List<Archetype> archetypes(PhysicsXmlLib library) {
		return library.getArchetypes();
	}

	@Override
	protected List<Variant> variants(Archetype archetype) {
		return archetype.variants;
	}

	@Override
	protected List<Construction> constructions(Variant variant) {
		return variant.constructions;
	}

	@Override
	protected Window window(Variant variant) {
		return variant.window;
	}
}
