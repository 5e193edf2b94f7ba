/*
 * Builds a JavaFX pane holding a choice box of library keys and a tree that is rebuilt whenever
 * the choice changes. Subclasses supply the four accessors that walk a library down to each
 * variant's constructions and window. The constructor adds the listener and then sets the initial
 * value, so the accessors are already called during construction. Subclass implementations
 * therefore cannot rely on their own instance fields.
 */
package eu.weldanor.assessment;

import java.util.List;
import java.util.Map;

import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Label;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;

/**
 * The library pane: a choice of libraries L by key K and a tree of the chosen library's archetypes
 * A, their variants V, and each variant's constructions C and window W.
 */
public abstract class GeneralGuiController<K, A, L, V, C, W> {
	private final Map<K, L> libraries;
	private final ChoiceBox<K> choice;
	private final TreeView<Object> tree = new TreeView<>();

	protected GeneralGuiController(Map<K, L> libraries, K selectedLibrary) {
		this.libraries = libraries;
		choice = new ChoiceBox<>(FXCollections.observableArrayList(libraries.keySet()));
		// This must precede setValue so that the initial selection builds the tree. A null
		// selectedLibrary fires no change, and the tree stays empty.
		choice.valueProperty().addListener((o, old, key) -> showTree(key));
		choice.setValue(selectedLibrary);
		tree.setShowRoot(false);
		tree.setPrefHeight(160);
	}

	protected abstract List<A> archetypes(L library);

	protected abstract List<V> variants(A archetype);

	protected abstract List<C> constructions(V variant);

	protected abstract W window(V variant);

	private void showTree(K key) {
		// The root holds the key but is hidden, so the archetypes show as the top level.
		TreeItem<Object> root = new TreeItem<>(key);
		for (A a : archetypes(libraries.get(key))) {
			TreeItem<Object> archetype = child(root, a);
			for (V v : variants(a)) {
				TreeItem<Object> variant = child(archetype, v);
				constructions(v).forEach(c -> child(variant, c));
				// The window is added after the constructions, so it is always the last child of a
				// variant.
				child(variant, window(v));
			}
		}
		// Replaces the whole tree, so new items start collapsed and no earlier expansion is kept.
		tree.setRoot(root);
	}

	private static TreeItem<Object> child(TreeItem<Object> parent, Object value) {
		TreeItem<Object> item = new TreeItem<>(value);
		parent.getChildren().add(item);
		return item;
	}

	/** The name of the chosen library. */
	public ObservableValue<String> selectedLibraryName() {
		// A live view that follows every change of the choice; a null choice maps to null.
		return choice.valueProperty().map(Object::toString);
	}

	public Pane getPane(Label label) {
		// The label and choice sit in a row above the tree, with 8 px spacing in both boxes.
		return new VBox(8, new HBox(8, label, choice), tree);
	}
}
