package com.esri.agol.featureservice;

import java.util.List;

/**
 * Implementations settle conflicts in place by setting each change's operation; a false result
 * means they remain unresolved.
 */
public interface IConflictResolver {

    /**
     * Resolves the conflicting changes in <code>conflicts</code>.
     * 
     * Updates {@link ChangeSet.Change#setOperation(ChangeSet.Operation)} for each {@link ChangeSet.Change} in
     * <code>conflicts</code>.
     * 
     * @param conflicts
     *            The list of {@link ChangeSet.Change}s with conflicts, not null.
     * @return Returns true if the conflicts are resolved, false otherwise.
     */
    public boolean resolveConflicts(List<ChangeSet.Change> conflicts);
}
