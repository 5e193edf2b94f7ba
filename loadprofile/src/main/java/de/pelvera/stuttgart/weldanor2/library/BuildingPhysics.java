/*
 * Maps the building physics XML onto public fields through JAXB. The named root holds archetypes,
 * each for a building type and an inclusive range of years. Each archetype holds variants, and a
 * variant holds constructions by surface type plus one window. PhysicsXmlLib unmarshals the XML,
 * and PhysicsProcessor copies a chosen variant onto surfaces.
 */
package de.pelvera.stuttgart.weldanor2.library;

import de.pelvera.stuttgart.weldanor2.datastructure.Surface;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * The content of one building physics library: archetypes of a building type and a range of years
 * of construction, each with variants of constructions and a window.
 */
@XmlRootElement(name = "buildingPhysics")
public class BuildingPhysics {
	/** The bundled libraries, each an XML resource beside this class. */
	public enum Library {
		GERMANY("germany.xml"), GERMANY_SIMPLIFIED("germany_simplified.xml");

		private final String resource;

		Library(String resource) {
			this.resource = resource;
		}

		public URL getResource() {
			// The name has no leading slash, so Class.getResource resolves it in this class's
			// package.
			return BuildingPhysics.class.getResource(resource);
		}
	}

	@XmlAttribute
	public String name;
	@XmlElement(name = "archetype")
	public List<Archetype> archetypes = new ArrayList<>();

	public static class Archetype {
		@XmlAttribute
		public String buildingType;
		@XmlAttribute
		public int fromYear;
		@XmlAttribute
		public int toYear;
		@XmlElement(name = "variant")
		public List<Variant> variants = new ArrayList<>();

		@Override
		public String toString() {
			return buildingType + " " + fromYear + "–" + toYear;
		}
	}

	public static class Variant {
		@XmlAttribute
		public String id;
		/** In Wh/(m²·K). */
		@XmlAttribute
		public double effectiveThermalCapacity;
		@XmlElement(name = "construction")
		public List<Construction> constructions = new ArrayList<>();
		@XmlElement
		public Window window;

		@Override
		public String toString() {
			return id + ", " + effectiveThermalCapacity + " Wh/(m²·K)";
		}
	}

	public static class Construction {
		@XmlAttribute
		public String id;
		/**
		 * Read from the attribute text by constant name, such as WALL, and compared with a
		 * surface's type in PhysicsProcessor.
		 */
		@XmlAttribute
		public Surface.Type type;
		@XmlAttribute
		public double u;

		@Override
		public String toString() {
			return type + " " + id + ", U " + u;
		}
	}

	public static class Window {
		@XmlAttribute
		public String id;
		@XmlAttribute
		public double u;
		@XmlAttribute
		public double g;
		/**
		 * The window share of each wall's exposed area; it becomes the surface's window ratio.
		 */
		@XmlAttribute
		public double ratio;

		@Override
		public String toString() {
			return "Window " + id + ", U " + u + ", g " + g + ", ratio " + ratio;
		}
	}
}
