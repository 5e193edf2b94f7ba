/*
 * Wraps a list of energy items as passed, without copying it, and names the zone attribute key
 * LOAD_PROFILE.
 */
package de.pelvera.stuttgart.weldanor2.datastructure.energy;

import java.util.List;

/**
 * An electrical load profile, stored on a zone under LOAD_PROFILE.
 */
public class LoadProfile {
	public static final String LOAD_PROFILE = "loadProfile";
	private final List<EnergyItem> data;

	public LoadProfile(List<EnergyItem> data) {
		this.data = data;
	}

	public List<EnergyItem> getData() {
		return data;
	}
}
