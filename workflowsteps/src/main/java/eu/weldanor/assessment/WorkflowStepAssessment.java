/*
 * Assesses units against one library picked from a default set that the subclass supplies, and
 * counts the units it processed. The constructor fills the name-keyed map and preselects its first
 * entry. createSpecialParametersGui later ties the selected name to the subclass's controller and
 * a check box to the scenario flag. run first lets the base step produce and show the outputs,
 * then hands every input to conditionallyIncrementCounter, which by default counts each one.
 */
package eu.weldanor.assessment;

import eu.weldanor.graphics.WorkflowStepWithWeldaNorGraphics;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.ResourceBundle;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;

/**
 * A graphics step that assesses units I with a library L chosen from its default libraries, and
 * counts the units it processed.
 */
public abstract class WorkflowStepAssessment<I, O, H, L> extends WorkflowStepWithWeldaNorGraphics<I, O, H> {
	private static final ResourceBundle LABELS = ResourceBundle.getBundle("eu.weldanor.assessment.labels");
	/** The libraries by name. */
	protected final Map<String, L> libraries = new LinkedHashMap<>();
	private final StringProperty selectedLibrary = new SimpleStringProperty();
	private final BooleanProperty useScenario = new SimpleBooleanProperty();
	private int counter;

	protected WorkflowStepAssessment() {
		// Keys are each library's toString, in generation order; a later library with the same
		// text replaces the earlier value but keeps the first one's position.
		generateDefaultLibraries().forEach(library -> libraries.put(library.toString(), library));
		// Needs at least one default library: on an empty map next() throws
		// NoSuchElementException.
		selectedLibrary.set(libraries.keySet().iterator().next());
	}

	/**
	 * Runs inside the constructor, before any subclass field initialisers, so it can't rely on
	 * subclass fields.
	 */
	protected abstract List<L> generateDefaultLibraries();

	protected abstract GeneralGuiController<?, ?, L, ?, ?, ?> createController();

	/** The name of the selected library, the first until another is chosen. */
	public String getSelectedLibrary() {
		return selectedLibrary.get();
	}

	public boolean isUseScenario() {
		return useScenario.get();
	}

	/** The number of units processed so far. */
	public int getCounter() {
		return counter;
	}

	protected void incrementCounter() {
		counter++;
	}

	protected void conditionallyIncrementCounter(I unit) {
		incrementCounter();
	}

	@Override
	public List<O> run(List<I> inputs, H higherItem) throws Exception {
		List<O> outputs = super.run(inputs, higherItem);
		// Counting comes after super.run, so a run that throws counts nothing; the count rises
		// once per input, whatever number of outputs there were.
		inputs.forEach(this::conditionallyIncrementCounter);
		return outputs;
	}

	/** The controller's library pane with the scenario check box. */
	@Override
	public Optional<Pane> createSpecialParametersGui() {
		GeneralGuiController<?, ?, L, ?, ?, ?> controller = createController();
		// From here on the selection follows the controller and can't be set directly; a second
		// call rebinds it to the new controller.
		selectedLibrary.bind(controller.selectedLibraryName());
		CheckBox scenario = new CheckBox();
		scenario.selectedProperty().bindBidirectional(useScenario);
		Pane pane = controller.getPane(createLabelWithTooltip("library"));
		pane.getChildren().add(new HBox(8, createLabelWithTooltip("useScenario"), scenario));
		return Optional.of(pane);
	}

	/** A label with text and tooltip from the bundle eu.weldanor.assessment.labels. */
	protected Label createLabelWithTooltip(String key) {
		Label label = new Label(LABELS.getString(key));
		label.setTooltip(new Tooltip(LABELS.getString(key + ".tooltip")));
		return label;
	}
}
