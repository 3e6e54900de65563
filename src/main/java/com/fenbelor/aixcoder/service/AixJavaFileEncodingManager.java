/*
 * Keeps a map from canonical path to file encoding for a project. The constructor fills it by
 * scanning the .java files under the project's base directory on the local file system, then
 * registers a listener that keeps it current. dispose removes that listener, and getAll returns a
 * copy of the current values. With no base path, or a base directory that cannot be found, nothing
 * is scanned and no listener is registered.
 */
package com.fenbelor.aixcoder.service;

import com.aixcoder.common.FileEncoding;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileCopyEvent;
import com.intellij.openapi.vfs.VirtualFileEvent;
import com.intellij.openapi.vfs.VirtualFileListener;
import com.intellij.openapi.vfs.VirtualFileManager;
import com.intellij.openapi.vfs.VirtualFileMoveEvent;
import com.intellij.openapi.vfs.VirtualFilePropertyEvent;
import com.intellij.openapi.vfs.VirtualFileSystem;
import com.intellij.openapi.vfs.encoding.EncodingProjectManager;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class AixJavaFileEncodingManager implements Disposable {

	public AixJavaFileEncodingManager(Project project) {
		epm = EncodingProjectManager.getInstance(project);
		init(project);
	}


	private final EncodingProjectManager epm;

	/**
	 * A later entry for the same canonical path replaces the earlier one.
	 */
	private final Map<String, FileEncoding> fileEncodings = new HashMap<>();

	private VirtualFileSystem listenedFs;

	private VirtualFileListener listener;

	public List<FileEncoding> getAll() {
		return new ArrayList<>(fileEncodings.values());
	}

	private void init(Project project) {
		String projectPath = project.getBasePath();
		if (projectPath == null) {
			return;
		}
		VirtualFileSystem fs = VirtualFileManager.getInstance().getFileSystem("file");
		VirtualFile root = fs.findFileByPath(projectPath);
		if (root == null) {
			return;
		}
		recursivelyResolve(root);
		// Events are recorded for any file the local file system reports, without the .java filter
		// or the size limits of the scan.
		VirtualFileListener vfl = new VirtualFileListener() {
			@Override
			public void fileCreated(@NotNull VirtualFileEvent event) {
				put(event);
			}


			@Override
			public void fileDeleted(@NotNull VirtualFileEvent event) {
				fileEncodings.remove(event.getFile().getCanonicalPath());
			}

			@Override
			public void fileMoved(@NotNull VirtualFileMoveEvent event) {
				// The old entry is removed by rebuilding its path from the old parent and the file
				// name; the new path is then stored by put.
				fileEncodings.remove(event.getOldParent().getCanonicalPath() + "/" + event.getFileName());
				put(event);
			}

			@Override
			public void fileCopied(@NotNull VirtualFileCopyEvent event) {
				put(event);
			}

			@Override
			public void propertyChanged(@NotNull VirtualFilePropertyEvent event) {
				put(event);
			}

			private void put(VirtualFileEvent event) {
				Charset encoding = epm.getEncoding(event.getFile(), true);
				String path = event.getFile().getCanonicalPath();
				fileEncodings.put(path, new FileEncoding(path, encoding));
			}
		};
		fs.addVirtualFileListener(vfl);
		listenedFs = fs;
		listener = vfl;
	}

	private void recursivelyResolve(@NotNull VirtualFile dirVf) {
		var children = dirVf.getChildren();
		// Checked on entry to each directory. Once the map holds more than 1000 entries, or a
		// directory has more than 100 children, that directory and everything under it are
		// skipped, so a directory with 150 children adds nothing. Files within one directory's
		// loop can still push the map past 1000.
		if (fileEncodings.size() > 1000 || children.length > 100) {
			return;
		}
		for (VirtualFile child : children) {
			if (child.isDirectory()) {
				recursivelyResolve(child);
			} else {
				if (!child.exists()) {
					continue;
				}
				String path = child.getCanonicalPath();
				if (path == null || !path.endsWith(".java")) {
					continue;
				}
				Charset encoding = epm.getEncoding(child, true);
				// Files whose encoding cannot be resolved are left out of the map.
				if (encoding == null) {
					continue;
				}
				fileEncodings.put(path, new FileEncoding(path, encoding));
			}
		}
	}

	@Override
	public void dispose() {
		if (listenedFs != null && listener != null) {
			listenedFs.removeVirtualFileListener(listener);
			listenedFs = null;
			listener = null;
		}
	}
}
