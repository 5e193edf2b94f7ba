/*
 * none() gives an immutable empty list, which lets execute pass the item through.
 */
package de.pelvera.stuttgart.weldanor2.workflow;

import java.util.List;

/**
 * What an item lacks before a workflow step can process it; empty when nothing is missing.
 */
public record Requirements(List<String> unmet) {
	public static Requirements none() {
		return new Requirements(List.of());
	}
}
