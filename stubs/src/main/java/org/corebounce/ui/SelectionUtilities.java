// Stand-in for corebounce's SelectionUtilities: the elements of a selection.
package org.corebounce.ui;

import java.util.LinkedHashSet;
import java.util.Set;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;

public class SelectionUtilities {
	@SuppressWarnings("unchecked")
	public static <T> Set<T> elements(ISelection selection) {
		Set<T> result = new LinkedHashSet<>();
		if (selection instanceof IStructuredSelection)
			for (Object o : ((IStructuredSelection) selection).toList())
				result.add((T) o);
		return result;
	}
}
