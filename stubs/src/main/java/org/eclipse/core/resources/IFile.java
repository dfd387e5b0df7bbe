// Stand-in for Eclipse's IFile (needs OSGi): a workspace file.
package org.eclipse.core.resources;

import java.io.InputStream;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;

public interface IFile extends IResource {
	void create(InputStream source, boolean force, IProgressMonitor monitor) throws CoreException;

	void delete(boolean force, IProgressMonitor monitor) throws CoreException;
}
