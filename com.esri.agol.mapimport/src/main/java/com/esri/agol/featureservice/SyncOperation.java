/*
 * Wraps another undoable operation and forwards execute, redo, dispose and parameter access to it,
 * while collecting the sync state each layer object had before the operation changed it. Callers
 * record those states through addPreviousState. After a successful undo of the wrapped operation,
 * the recorded states are written back into the objects' layer sync data.
 */
package com.esri.agol.featureservice;

import com.procedural.cemodel.ICELayerObject;
import com.procedural.cemodel.LayerSyncData;

import java.lang.reflect.Method;
import java.util.Map;

import org.corebounce.collections.IdentityHashMap;
import org.corebounce.operations.Operation;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.operations.IUndoContext;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;

/**
 * An SyncOperation is responsible for storing the previous sync states of all objects affected by the operation.
 */
public class SyncOperation extends Operation {

	private final Operation delegate;
	/**
	 * Created lazily on the first recorded state; it stays null for operations that changed no
	 * sync state, which undo treats as nothing to restore.
	 */
	private Map<ICELayerObject, LayerSyncData.SyncState> previousStates;
	/**
	 * Holds the layer sync data captured when an object's earlier state was NULL, so undo restores
	 * into that sync data instead of looking it up from the layer again.
	 */
	private Map<ICELayerObject, LayerSyncData> syncDatas;

	public SyncOperation(Method method, String label, IUndoContext context, Object[] params, Operation delegate) {
		super(method, label, context, params);
		this.delegate = delegate;
	}

	@Override
	public IStatus execute(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
		return delegate.execute(monitor, info);
	}

	@Override
	public IStatus undo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
		IStatus result = delegate.undo(monitor, info);
		// States are restored only when the delegate's undo reports OK, so a failed undo leaves
		// the sync states as the delegate left them.
		if (result.isOK() && previousStates != null) {
			for (Map.Entry<ICELayerObject, LayerSyncData.SyncState> e : previousStates.entrySet()) {
				ICELayerObject obj = e.getKey();
				LayerSyncData syncData;
				if (e.getValue() == LayerSyncData.SyncState.NULL)
					syncData = syncDatas.get(obj);
				else
					syncData = obj.getLayer().getSyncData();
				syncData.setObjectState(obj, e.getValue());
			}
		}
		return result;
	}

	@Override
	public IStatus redo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
		return delegate.redo(monitor, info);
	}

	@Override
	public void dispose() {
		delegate.dispose();
	}

	void addPreviousState(ICELayerObject obj, LayerSyncData.SyncState state) {
		if (previousStates == null)
			previousStates = new IdentityHashMap<>();
		// Only the first state recorded per object is kept, so repeated changes within one
		// operation still undo back to the state from before the whole operation.
		if (!previousStates.containsKey(obj)) {
			previousStates.put(obj, state);
			if (state == LayerSyncData.SyncState.NULL) {
				if (syncDatas == null)
					syncDatas = new IdentityHashMap<>();
				syncDatas.put(obj, obj.getLayer().getSyncData());
			}
		}
	}

	@Override
	public Object[] getParams() {
		return delegate.getParams();
	}
}
