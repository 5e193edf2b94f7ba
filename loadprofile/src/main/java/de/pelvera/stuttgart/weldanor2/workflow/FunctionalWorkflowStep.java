/*
 * A template for per-item steps: execute asks getRequirementsFor first, calls process only when
 * nothing is unmet, and otherwise throws an exception listing what is unmet.
 */
package de.pelvera.stuttgart.weldanor2.workflow;

/**
 * A workflow step that processes one item of type T.
 */
public abstract class FunctionalWorkflowStep<T> {

	protected abstract void process(T item) throws WorkflowStepException;

	public abstract Requirements getRequirementsFor(T item);

	/** Runs the step on the item once its requirements are met. */
	public void execute(T item) throws WorkflowStepException {
		Requirements requirements = getRequirementsFor(item);
		if (!requirements.unmet().isEmpty())
			throw new WorkflowStepException("Unmet requirements: " + requirements.unmet());
		process(item);
	}
}
