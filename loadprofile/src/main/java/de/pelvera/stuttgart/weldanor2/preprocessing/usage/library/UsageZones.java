/*
 * Copies the given usages into a resizable list, so more can be added later.
 */
package de.pelvera.stuttgart.weldanor2.preprocessing.usage.library;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The usages of a zone, stored on it under UsageZone.USAGE_ZONES.
 */
public class UsageZones extends ArrayList<UsageZone> {
	public UsageZones(UsageZone... usages) {
		super(Arrays.asList(usages));
	}
}
