/*
 * Tracks a sync state for each object in layers that carry sync data, by listening to model
 * changes and marking touched objects as added, dirty or deleted. It registers on the active
 * model's change core, moves that registration when the active model switches, listens to the
 * operation history, and installs a SyncOperationFactory built around the factory previously
 * registered for CEModel. A sync operation about to execute is remembered so that each object's
 * prior state is recorded on it. During an undo no states change. dispose reverses each
 * registration and restores the earlier factory.
 */
package com.esri.agol.featureservice;

import com.procedural.cemodel.CELayer;
import com.procedural.cemodel.CEModel;
import com.procedural.cemodel.CEModelProvider;
import com.procedural.cemodel.ICEActiveCEModelChangeListener;
import com.procedural.cemodel.ICELayerObject;
import com.procedural.cemodel.LayerSyncData;
import com.procedural.cemodel.LayerSyncData.SyncState;
import com.procedural.ceui.tools.MoveTool;
import com.procedural.ceui.tools.RotateTool;
import com.procedural.ceui.tools.ScaleTool;

import java.util.Collection;

import org.corebounce.adapters.ChangeCore;
import org.corebounce.adapters.ChangeCore.Change;
import org.corebounce.adapters.IChangeUnit;
import org.corebounce.lib3d2.ui.tools.AbstractToolDispatcher;
import org.corebounce.lib3d2.ui.tools.AdvancedToolDispatcher;
import org.corebounce.operations.IOperationFactory;
import org.corebounce.operations.OperationManager;
import org.corebounce.ui.WorkbenchUtilities;
import org.corebounce.ui.hid.ITool;
import org.eclipse.core.commands.operations.IOperationHistoryListener;
import org.eclipse.core.commands.operations.OperationHistoryEvent;

public class FSSyncService implements IFSSyncService, IChangeUnit<CEModel>, ICEActiveCEModelChangeListener, IOperationHistoryListener {
    /**
     * Set when an undo is about to run and cleared once it ends or fails, so the undo's own model
     * changes leave sync states alone.
     */
    private boolean undoing = false;
    /**
     * The sync operation announced as about to execute; addChange gives it each object's state
     * before changing that state.
     */
    private SyncOperation currentOperation;
    /**
     * Factory registered for CEModel before this service replaced it; dispose puts it back.
     */
    private IOperationFactory delegateFactory;

    public FSSyncService() {
        CEModelProvider.getDefault().addActiveCEModelChangedListener(this);
        // Registers with the model that is already active, so it is tracked without waiting for a
        // switch.
        activeModelChanged(null, CEModelProvider.getDefault().getCurrentModel());
        WorkbenchUtilities.getOperationHistory().addOperationHistoryListener(this);
        delegateFactory = OperationManager.getOperationFactory(CEModel.class);
        OperationManager.setOperationFactory(CEModel.class, new SyncOperationFactory(delegateFactory));
    }

    public void dispose() {
        WorkbenchUtilities.getOperationHistory().removeOperationHistoryListener(this);
        // Passing null as the new model only removes this unit from the current model's change
        // core.
        activeModelChanged(CEModelProvider.getDefault().getCurrentModel(), null);
        CEModelProvider.getDefault().removeActiveCEModelChangedListener(this);
        OperationManager.setOperationFactory(CEModel.class, delegateFactory);
    }

    /**
     * Unlike getState, this expects the object's layer to have sync data.
     */
    void setState(ICELayerObject object, SyncState state) {
        LayerSyncData sd = object.getLayer().getSyncData();
        sd.setObjectState(object, state);
    }

    public SyncState getState(ICELayerObject object) {
        LayerSyncData sd = object.getLayer().getSyncData();
        // Objects in layers without sync data report NULL.
        return sd == null ? SyncState.NULL : sd.getObjectState(object);
    }

    /**
     * Returns false on every path and only acts when the value is a layer with sync data.
     */
    @Override
    public boolean addChange(Change change, CEModel source, Object value, Collection<? extends Object> objects) {
        if (!(value instanceof CELayer))
            return false;
        LayerSyncData sd = ((CELayer)value).getSyncData();
        if (sd == null)
            return false;

        if (!undoing) {
            if (source.getUI() != null) {
                AbstractToolDispatcher dispatcher = source.getUI().getToolDispatcher();
                if (dispatcher instanceof AdvancedToolDispatcher) {
                    AdvancedToolDispatcher adispatcher = (AdvancedToolDispatcher) dispatcher;
                    // Skipped while the dispatcher shields updates during a move, scale or rotate
                    // drag, so intermediate drag steps mark nothing.
                    if (adispatcher.shieldUpdates()) {
                        ITool t = dispatcher.getDraggedTool();
                        if ( (t instanceof MoveTool) || (t instanceof ScaleTool) || (t instanceof RotateTool))
                            return false;
                    }
                }
            }
            for (Object obj : objects) {
                if (!(obj instanceof ICELayerObject))
                    continue;
                ICELayerObject obji = (ICELayerObject)obj;
                SyncState state = sd.getObjectState(obji);
                if (currentOperation != null)
                    currentOperation.addPreviousState(obji, state);
                // A pre-delete always marks DELETED; otherwise NULL becomes ADDED and CLEAN
                // becomes DIRTY. ADDED, DIRTY and DELETED stay as they are, so an edited CLEAN
                // object becomes DIRTY and keeps that state on further edits.
                if (change == Change.PRE_DELETE)
                    sd.setObjectState(obji, SyncState.DELETED);
                else if (state == SyncState.NULL)
                    sd.setObjectState(obji, SyncState.ADDED);
                else if (state == SyncState.CLEAN)
                    sd.setObjectState(obji, SyncState.DIRTY);
            }
        }
        return false;
    }

    @Override
    public void commitChanges() {
    }

    @Override
    public void activeModelChanged(CEModel oldModel, CEModel newModel) {
        if (oldModel != null)
            oldModel.getChangeCore().remove(this);
        // Clears the undo flag and the remembered operation so neither carries over to the new
        // model.
        undoing = false;
        currentOperation = null;
        if (newModel != null)
            newModel.getChangeCore().insert(this, ChangeCore.ANY_CHANGE);
    }

    @Override
    public void historyNotification(OperationHistoryEvent event) {
        switch(event.getEventType()) {
        // Only sync operations are remembered. Other operations leave any current one in place.
        case OperationHistoryEvent.ABOUT_TO_EXECUTE:
            if (event.getOperation() instanceof SyncOperation)
                currentOperation = (SyncOperation) event.getOperation();
            break;
        case OperationHistoryEvent.ABOUT_TO_UNDO:
            undoing = true;
            break;
        // Undo completion, failure and normal completion all clear both the flag and the
        // operation.
        case OperationHistoryEvent.UNDONE:
        case OperationHistoryEvent.OPERATION_NOT_OK:
        case OperationHistoryEvent.DONE:
            undoing = false;
            currentOperation = null;
            break;
        }
    }



}
