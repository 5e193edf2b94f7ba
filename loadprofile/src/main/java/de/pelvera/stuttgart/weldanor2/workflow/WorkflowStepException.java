/*
 * A checked exception for step failures, built from a message or wrapping a cause.
 */
package de.pelvera.stuttgart.weldanor2.workflow;

public class WorkflowStepException extends Exception {
	public WorkflowStepException(String message) {
		super(message);
	}

	public WorkflowStepException(Throwable cause) {
		super(cause);
	}
}
