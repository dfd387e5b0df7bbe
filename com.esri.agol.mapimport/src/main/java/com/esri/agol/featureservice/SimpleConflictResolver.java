/*
 * Resolves sync conflicts by asking the user, one dialog per conflicting change, whether to keep
 * the local or the server version. Each change is sorted into one of five conflict types by its
 * server and local states. A first pass counts the changes of each type, so the dialog can offer
 * to apply a decision to the remaining conflicts of that type. Counts and remembered decisions
 * live on the instance and are not reset between calls.
 */
package com.esri.agol.featureservice;

import com.esri.agol.featureservice.ChangeSet.Change;
import com.esri.agol.featureservice.ChangeSet.Operation;
import com.esri.agol.mapimport.I18N;
import com.procedural.cemodel.LayerSyncData.SyncState;

import java.text.MessageFormat;
import java.util.List;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.MessageDialogWithToggle;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

public class SimpleConflictResolver implements IConflictResolver {
    /**
     * The button order fixes the results: index 0 keeps local, 1 keeps server and 2 cancels.
     */
    private static final String[] BUTTONS = new String[] { I18N.KEEP_LOCAL_VERSION.value(), I18N.KEEP_SERVER_VERSION.value(), IDialogConstants.CANCEL_LABEL };
    private static final int MODIFIED_BOTH = 0;
    private static final int MODIFIED_LOCAL_DELETED_SERVER = 1;
    private static final int MODIFIED_SERVER_DELETED_LOCAL = 2;
    private static final int ADDED_SERVER_MODIFIED_LOCAL = 3;
    private static final int ADDED_SERVER_DELETED_LOCAL = 4;

    static class ConflictType {
        final String message;
        /**
         * Operation applied when the server version is kept: UPDATE when both sides modified or
         * the server added, DELETE when the server deleted, ADD when the local copy was deleted.
         */
        final Operation keepServerOperation;
        /**
         * Set when the user ticks the toggle; later changes of this type then skip the dialog.
         */
        Operation defaultOperation;
        /**
         * Number of changes of this type still to be asked about, counted in the first pass.
         */
        int count;

        public ConflictType(String message, Operation serverOperation) {
            this.message = message;
            this.keepServerOperation = serverOperation;
        }
    }

    private ConflictType[] conflictTypes = new ConflictType[5];

    public SimpleConflictResolver() {
        conflictTypes[MODIFIED_BOTH] = new ConflictType(I18N.SHAPE_HAS_BEEN_MODIFIED_ON_SERVER_AND_LOCALLY.value(), Operation.UPDATE);
        conflictTypes[MODIFIED_LOCAL_DELETED_SERVER] = new ConflictType(I18N.SHAPE_HAS_BEEN_DELETED_ON_SERVER_BUT_IS_MODIFIED_LOCALLY.value(), Operation.DELETE);
        conflictTypes[MODIFIED_SERVER_DELETED_LOCAL] = new ConflictType(I18N.SHAPE_HAS_BEEN_MODIFIED_ON_SERVER_BUT_IS_DELETED_LOCALLY.value(), Operation.ADD);
        conflictTypes[ADDED_SERVER_MODIFIED_LOCAL] = new ConflictType(I18N.SHAPE_HAS_BEEN_ADDED_ON_SERVER_BUT_IS_MODIFIED_LOCALLY.value(), Operation.UPDATE);
        conflictTypes[ADDED_SERVER_DELETED_LOCAL] = new ConflictType(I18N.SHAPE_HAS_BEEN_ADDED_ON_SERVER_BUT_IS_DELETED_LOCALLY.value(), Operation.ADD);
    }
    
    @Override
    public boolean resolveConflicts(List<Change> conflicts) {
        // Counting comes first so the toggle text can say how many similar conflicts remain.
        for (Change change : conflicts) {
            getConflictType(change).count++;
        }

        for (Change change : conflicts) {
            // Stops at the first change left without an operation; changes after it keep their
            // previous operation.
            if (!resolve(change)) {
                return false;
            }
        }

        return true;
    }

    /**
     * A server ADDED state splits on whether the local copy was deleted, and so does DIRTY; a
     * server DELETED state maps to one type whatever the local state is, and other server states
     * give null.
     */
    private ConflictType getConflictType(Change change) {
        switch (change.getServerState()) {
            case ADDED:
                if (change.getLocalState() == SyncState.DELETED) {
                    return conflictTypes[ADDED_SERVER_DELETED_LOCAL];
                } else {
                    return conflictTypes[ADDED_SERVER_MODIFIED_LOCAL];
                }
            case DIRTY:
                if (change.getLocalState() == SyncState.DELETED) {
                    return conflictTypes[MODIFIED_SERVER_DELETED_LOCAL];
                } else {
                    return conflictTypes[MODIFIED_BOTH];
                }
            case DELETED:
                return conflictTypes[MODIFIED_LOCAL_DELETED_SERVER];
            default:
                break;
        }

        return null;
    }

    private boolean resolve(Change change) {
        ConflictType type = getConflictType(change);
        Operation o = type.defaultOperation;

        if (o == null) {
            // Specific dialog that just changes the operation of the change
            Shell shell = Display.getDefault().getActiveShell();
            String message = MessageFormat.format(type.message, change.getShapeName()); 

            // Example with three conflicts of one type: at the first prompt the count drops from 3
            // to 2, and the toggle offers the decision for 2 more. If the toggle is ticked, the
            // other two take defaultOperation with no dialog. If not, the second prompt leaves a
            // count of 1, and the last change gets the plain dialog.
            if (type.count > 1) {
                type.count--;

                String toggleMessage = I18N.USE_THIS_DECISION_FOR_REMAINING_SIMILAR_CONFLICTS.value(type.count);
                MessageDialogWithToggle dlg = new MessageDialogWithToggle(shell, I18N.SYNCHRONIZATION_CONFLICT.value(), null, message, MessageDialog.QUESTION, BUTTONS, 0, toggleMessage,
                        false);
                int result = dlg.open();

                // With custom labels, the toggle dialog returns IDialogConstants.INTERNAL_ID plus
                // the button index, unlike the plain dialog below, which returns the index itself.
                if (result == IDialogConstants.INTERNAL_ID) { // Keep local version
                    o = Operation.KEEP;
                } else if (result == IDialogConstants.INTERNAL_ID + 1) { // Keep server version
                    o = type.keepServerOperation;
                }

                // A ticked toggle combined with Cancel stores null, so this type keeps asking.
                if (dlg.getToggleState()) {
                    type.defaultOperation = o;
                }
            } else {
                MessageDialog dlg = new MessageDialog(shell, I18N.SYNCHRONIZATION_CONFLICT.value(), null, message, MessageDialog.QUESTION, BUTTONS, 0);
                int result = dlg.open();
                
                if (result == 0) { // Keep local version
                    o = Operation.KEEP;
                } else if (result == 1) { // Keep server version
                    o = type.keepServerOperation;
                }
            }
        }

        // Cancel or closing the dialog leaves o null; null is then set on the change and reported
        // as unresolved.
        change.setOperation(o);
        return o != null;
    }
}
