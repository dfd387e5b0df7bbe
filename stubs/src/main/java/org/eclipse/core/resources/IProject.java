// Stand-in for Eclipse's IProject (needs OSGi): a project folder of the workspace; names may be relative paths.
package org.eclipse.core.resources;

public interface IProject extends IResource {
	IFile getFile(String name);

	IFolder getFolder(String name);
}
