/*
 * A named kind of use, told apart only by its name.
 */
package de.pelvera.stuttgart.weldanor2.preprocessing.usage.library;

/**
 * The kind of use of a usage zone, such as "residential" or "office".
 */
public class UsageType {
	private final String name;

	public UsageType(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
