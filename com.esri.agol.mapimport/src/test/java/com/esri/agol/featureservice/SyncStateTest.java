/*
 * Checks that host edits, run as undoable operations, mark a feature-service layer's objects in
 * its LayerSyncData, and that undoing them restores the earlier states. The test builds a model
 * with a synced layer of three CLEAN objects and a layer without sync data, and starts the sync
 * service through its startup class. It then applies six edits through one operation history and
 * asserts DIRTY, ADDED, DELETED and NULL states. Last, it undoes step by step; because edits and
 * undos share the global undo context, undo order is the reverse of edit order.
 */
package com.esri.agol.featureservice;

import static org.junit.Assert.*;

import com.procedural.cemodel.AbstractDerivableSource;
import com.procedural.cemodel.CELayer;
import com.procedural.cemodel.CEModel;
import com.procedural.cemodel.CEModelProvider;
import com.procedural.cemodel.ICELayerObject;
import com.procedural.cemodel.LayerSyncData;
import com.procedural.cemodel.LayerSyncData.SyncState;
import com.procedural.ceshape.CEMeshLayer;
import com.procedural.cga.CESingleDerivableSource;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;

import org.corebounce.operations.OperationManager;
import org.corebounce.ui.WorkbenchUtilities;
import org.eclipse.core.commands.operations.IOperationHistory;
import org.eclipse.ui.Workbench;
import org.junit.Test;

public class SyncStateTest {
	/**
	 * Shared operation history; edit() and undo() both go through it, which is what lets undo()
	 * reverse the edits.
	 */
	private static final IOperationHistory H = WorkbenchUtilities.getOperationHistory();

	/** A host edit: an operation of the model's operation factory, executed on the history. */
	private static void edit(String method, Object... params) throws Exception {
		// Finds the operation by name among CEMeshLayer's public methods and executes every
		// overload with that name using the same params; a name matching none executes and asserts
		// nothing.
		for (Method m : CEMeshLayer.class.getMethods())
			if (m.getName().equals(method))
				assertTrue(H.execute(OperationManager.getOperationFactory(CEModel.class).newOperation(m, method,
						IOperationHistory.GLOBAL_UNDO_CONTEXT, params), null, null).isOK());
	}

	private static void undo() throws Exception {
		assertTrue(H.undo(IOperationHistory.GLOBAL_UNDO_CONTEXT, null, null).isOK());
	}

	/**
	 * Adds a layer named L with the given number of triangles; shape i has vertices (i,0,0),
	 * (i+1,0,0) and (i,0,-1), so shape 1's first vertex x is 1.0.
	 */
	private static CEMeshLayer layer(CEModel model, int shapes) {
		CEMeshLayer l = new CEMeshLayer("L");
		model.addLayer(l);
		for (int i = 0; i < shapes; i++)
			l.modify(List.of(new CESingleDerivableSource(model, "S", new float[] { i, 0, 0, i + 1, 0, 0, i, 0, -1 }, new int[] { 0, 1, 2 },
					new int[] { 3 }, null)), null, false);
		return l;
	}

	@Test
	public void editsSetStatesAndUndoRestoresThem() throws Exception {
		CEModel model = new CEModel();
		CEModelProvider.getDefault().setCurrentModel(model, null);
		CEMeshLayer layer = layer(model, 3), plain = layer(model, 1);
		LayerSyncData sd = new LayerSyncData("p", "u", "f", "r", 0, 1, "i");
		layer.setSyncData(sd);
		// Copied so the three original objects stay reachable after the delete and add change the
		// layer's own list.
		List<ICELayerObject> s = List.copyOf(layer.getObjects());
		s.forEach(o -> sd.setObjectState(o, SyncState.CLEAN));
		// The factory is registered before the startup runs, so getService below returns an
		// FSSyncService.
		Workbench.INSTANCE.putServiceFactory(IFSSyncService.class, new FSSyncServiceFactory());
		new FSSyncServiceStartup().earlyStartup();
		FSSyncService srv = (FSSyncService) Workbench.INSTANCE.getService(IFSSyncService.class);
		try {
			edit("setAttribute", s.get(0), "NAME", "a");
			edit("setAttribute", s.get(0), "NAME", "b");
			edit("move", s.get(1), 5.0, 0.0);
			edit("delete", s.get(2));
			edit("add", layer, new double[] { 0, 0, 1, 0, 0, 1 });
			// An edit on the layer without sync data, whose object must stay NULL.
			edit("setAttribute", plain.getObjects().get(0), "NAME", "x");
			// After the third object is deleted and one is added, the new object sits at index 2.
			ICELayerObject added = layer.getObjects().get(2);
			// Two attribute edits on the same object give DIRTY once; the second adds no other
			// state.
			assertEquals(List.of(SyncState.DIRTY, SyncState.DIRTY, SyncState.ADDED), List.of(srv.getState(s.get(0)), srv.getState(s.get(1)),
					srv.getState(added)));
			assertFalse(layer.getObjects().contains(s.get(2)));
			// The deleted object is no longer in the layer, so its state is read from the sync
			// data by UUID.
			assertEquals(SyncState.DELETED, sd.getObjectState(s.get(2).getUUID()));
			assertEquals(SyncState.NULL, srv.getState(plain.getObjects().get(0)));

			// Newest first, four undos reverse the plain-layer edit, the add, the delete and the
			// move; both attribute edits remain.
			for (int i = 0; i < 4; i++) undo();
			assertFalse(layer.getObjects().contains(added));
			// Undoing the add drops the object's entry entirely rather than leaving it in some
			// state.
			assertFalse(sd.getObjectsState().containsKey(added.getUUID()));
			assertTrue(layer.getObjects().contains(s.get(2)));
			// Shape 1's first vertex x is back at 1.0, as built by layer(), once the move by 5 is
			// undone.
			assertEquals(1.0f, ((AbstractDerivableSource) s.get(1)).getVertexAttr()[0][0], 0);
			assertEquals(List.of(SyncState.DIRTY, SyncState.CLEAN, SyncState.CLEAN), s.stream().map(srv::getState).toList());
			undo(); // the second attribute edit: still DIRTY
			// The attribute map holds the first edit's value again.
			assertEquals(Map.of("NAME", "a"), model.getAttributeMap().get((AbstractDerivableSource) s.get(0)));
			assertEquals(SyncState.DIRTY, srv.getState(s.get(0)));
			// Undoing the first edit returns the object to CLEAN, the state set before any edit.
			undo();
			assertEquals(SyncState.CLEAN, srv.getState(s.get(0)));
		} finally {
			// In finally, so the service is disposed even when an assertion fails.
			srv.dispose();
		}
	}
}
