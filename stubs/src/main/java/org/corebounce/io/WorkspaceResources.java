// Stand-in for corebounce's WorkspaceResources: workspace resources as files of the host's workspace directory (-data).
package org.corebounce.io;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public final class WorkspaceResources {
	private static Path root = Path.of("");

	// Host hook: the workspace directory.
	public static void setWorkspace(File dir) {
		root = dir.toPath();
	}

	public static IProject getProject(String name) {
		return new Project(name);
	}

	public static void createFolder(IFolder folder) throws CoreException {
		try {
			Files.createDirectories(toFile(folder).toPath());
		} catch (IOException e) {
			throw error(e);
		}
	}

	public static File toFile(IResource resource) {
		return root.resolve(((Res) resource).path).toFile();
	}

	private static CoreException error(IOException e) {
		return new CoreException(new Status(IStatus.ERROR, "org.eclipse.core.resources", e.toString(), e));
	}

	private static class Res implements IResource {
		final String path;

		Res(String path) {
			this.path = path;
		}

		@Override
		public boolean exists() {
			// Checks the disk directly, unlike Eclipse's IResource.exists(), which reports the
			// workspace tree and misses a file made on disk until the workspace is refreshed.
			return toFile(this).exists();
		}

		@Override
		public IProject getProject() {
			return new Project(path.split("/")[0]);
		}

		@Override
		public IPath getProjectRelativePath() {
			return IPath.fromPortableString(path).removeFirstSegments(1);
		}

		public IFile getFile(String name) {
			return new FileRes(path + '/' + name);
		}

		public IFolder getFolder(String name) {
			return new Folder(path + '/' + name);
		}

		@Override
		public boolean equals(Object o) {
			return o != null && o.getClass() == getClass() && ((Res) o).path.equals(path);
		}

		@Override
		public int hashCode() {
			return path.hashCode();
		}

		@Override
		public String toString() {
			// Gives "/" plus the path, while Eclipse resources put a type letter such as "L"
			// before the full path.
			return '/' + path;
		}
	}

	private static final class Project extends Res implements IProject {
		Project(String path) {
			super(path);
		}
	}

	private static final class Folder extends Res implements IFolder {
		Folder(String path) {
			super(path);
		}
	}

	private static final class FileRes extends Res implements IFile {
		FileRes(String path) {
			super(path);
		}

		@Override
		public void create(InputStream source, boolean force, IProgressMonitor monitor) throws CoreException {
			try {
				Files.copy(source, toFile(this).toPath());
			} catch (IOException e) {
				throw error(e);
			}
		}

		@Override
		public void delete(boolean force, IProgressMonitor monitor) throws CoreException {
			try {
				Files.deleteIfExists(toFile(this).toPath());
			} catch (IOException e) {
				throw error(e);
			}
		}
	}
}
