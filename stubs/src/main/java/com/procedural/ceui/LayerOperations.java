// Stand-in for CityEngine's LayerOperations: undoable layer operations on a scene.
package com.procedural.ceui;

import com.procedural.cemodel.CELayer;
import com.procedural.cemodel.CEModel;

import org.corebounce.operations.OperationManager;
import org.corebounce.ui.WorkbenchUtilities;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.operations.IOperationHistory;

public class LayerOperations {
	public static class NewState {
		final CEModel model;
		final CELayer layer;

		public NewState(CEModel model, CELayer layer) {
			this.model = model;
			this.layer = layer;
		}
	}

	/** Adds the layer as an undoable operation of the model's operation factory, executed on the operation history. */
	public static void addLayer(OperationManager.OP op, CEModel model, NewState state) {
		try {
			WorkbenchUtilities.getOperationHistory().execute(OperationManager.getOperationFactory(CEModel.class).newOperation(
					LayerOperations.class.getDeclaredMethod("add", NewState.class), "Add Layer",
					IOperationHistory.GLOBAL_UNDO_CONTEXT, new Object[] { state }), null, null);
		} catch (NoSuchMethodException | ExecutionException e) {
			throw new IllegalStateException(e);
		}
	}

	private static Runnable add(NewState s) {
		s.model.addLayer(s.layer);
		return () -> s.model.getLayers().remove(s.layer);
	}
}
