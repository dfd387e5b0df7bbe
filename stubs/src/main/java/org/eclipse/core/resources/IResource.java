// Stand-in for Eclipse's IResource (needs OSGi): a handle on a file or folder of the workspace.
package org.eclipse.core.resources;

import org.eclipse.core.runtime.IPath;

public interface IResource {
	boolean exists();

	IProject getProject();

	IPath getProjectRelativePath();
}
