// Stand-in for Eclipse's IFolder (needs OSGi): a workspace folder.
package org.eclipse.core.resources;

public interface IFolder extends IResource {
	IFile getFile(String name);

	IFolder getFolder(String name);
}
