/*
 * Walks a remote folder tree depth first and reports each entry to a standard FileVisitor. The
 * entry is the name paired with the parent's path relative to a root, and its attributes are built
 * from the remote object. Visitor results control the recursion: TERMINATE stops the walk, and the
 * skip results prune subtrees or remaining siblings.
 */
package com.elnoza.objects.files;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.FileVisitor;
import java.nio.file.NoSuchFileException;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;

import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileType;

/**
 * Walks remote file trees.
 */
public final class RemoteFiles {

	private RemoteFiles() {}

	/**
	 * Visits the folder and everything inside it, depth first. Each entry is given to the visitor as
	 * { name, path of its parent folder relative to the root }, the path empty for entries of the
	 * root and else ending with "/".
	 *
	 * @param start
	 *            the folder to walk
	 * @param visitor
	 *            receives the folders and files
	 * @param root
	 *            the folder the paths are relative to
	 * @throws NoSuchFileException
	 *             if the start is no folder
	 */
	public static void walkRemoteFileTree(FileObject start, FileVisitor<String[]> visitor, FileObject root) throws IOException {
		// Only a folder can start a walk, so a single file is never given to the visitor here.
		if (start.getType() != FileType.FOLDER) {
			throw new NoSuchFileException(start.getName().getFriendlyURI(), null, "no folder");
		}
		walk(start, visitor, root);
	}

	private static FileVisitResult walk(FileObject file, FileVisitor<String[]> visitor, FileObject root) throws IOException {
		// Attributes are read before the visitor is called, so one failing remote lookup aborts
		// the walk with an IOException.
		String[] entry = { file.getName().getBaseName(), relativeParent(file, root) };
		BasicFileAttributes attributes = new RemoteFileAttributes(file);
		if (file.getType() != FileType.FOLDER) {
			return visitor.visitFile(entry, attributes);
		}
		FileVisitResult result = visitor.preVisitDirectory(entry, attributes);
		// Either skip result from preVisitDirectory skips this folder's children and its
		// postVisitDirectory call. Returning CONTINUE means the parent still goes on with this
		// folder's siblings.
		if (result == FileVisitResult.SKIP_SUBTREE || result == FileVisitResult.SKIP_SIBLINGS) {
			return FileVisitResult.CONTINUE;
		}
		if (result == FileVisitResult.TERMINATE) {
			return result;
		}
		for (FileObject child : file.getChildren()) {
			result = walk(child, visitor, root);
			if (result == FileVisitResult.TERMINATE) {
				return result;
			}
			// SKIP_SIBLINGS from a child stops the remaining children, but this folder's
			// postVisitDirectory still runs.
			if (result == FileVisitResult.SKIP_SIBLINGS) {
				break;
			}
		}
		// The exception argument is always null; the visitor's result goes back to the parent's
		// loop.
		return visitor.postVisitDirectory(entry, null);
	}

	private static String relativeParent(FileObject file, FileObject root) throws IOException {
		// The root itself gets an empty parent path.
		if (file.getName().equals(root.getName())) {
			return "";
		}
		String parent = root.getName().getRelativeName(file.getName().getParent());
		// With root /data, the file /data/a/b.txt has parent a and so gets "a/", while /data/x.txt
		// has parent "." and so gets "".
		return ".".equals(parent) ? "" : parent + "/";
	}

	/** The attributes a remote file shows: type, size and time of last change. */
	private static final class RemoteFileAttributes implements BasicFileAttributes {

		private final boolean folder;
		private final long size;
		private final FileTime modified;

		private RemoteFileAttributes(FileObject file) throws IOException {
			folder = file.getType() == FileType.FOLDER;
			// Folders report size 0 without reading any content.
			size = folder ? 0 : file.getContent().getSize();
			// A single remote timestamp serves as last-modified, last-access and creation time.
			modified = FileTime.fromMillis(file.getContent().getLastModifiedTime());
		}

		@Override
		public FileTime lastModifiedTime() {
			return modified;
		}

		@Override
		public FileTime lastAccessTime() {
			return modified;
		}

		@Override
		public FileTime creationTime() {
			return modified;
		}

		@Override
		public boolean isRegularFile() {
			return !folder;
		}

		@Override
		public boolean isDirectory() {
			return folder;
		}

		@Override
		public boolean isSymbolicLink() {
			return false;
		}

		@Override
		public boolean isOther() {
			return false;
		}

		@Override
		public long size() {
			return size;
		}

		@Override
		public Object fileKey() {
			// Remote entries have no file key, so a visitor cannot use keys to spot the same file
			// twice.
			return null;
		}
	}
}
