// Stand-in for CityEngine's CEFolder: the standard folders of a CityEngine project.
package com.procedural.cityengine.version;

import org.corebounce.io.WorkspaceResources;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;

public enum CEFolder {
	MAPS("maps");

	private final String name;

	CEFolder(String name) {
		this.name = name;
	}

	public IFolder createFolder(IProject project) throws CoreException {
		IFolder folder = project.getFolder(name);
		WorkspaceResources.createFolder(folder);
		return folder;
	}
}
