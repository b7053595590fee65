/*
 * Walks the data entries below a repository folder, depth first. A folder's own entries come
 * before those of its subfolders, and the first subfolder is finished, including its own
 * subfolders, before the second begins. The deque serves as a stack of folders still to visit, and
 * advance keeps a live iterator over the current folder's data entries. Folders themselves are
 * never returned.
 */
package com.elnoza.tools;

import com.solrevex.repository.DataEntry;
import com.solrevex.repository.Entry;
import com.solrevex.repository.Folder;
import com.solrevex.repository.RepositoryException;
import com.solrevex.repository.RepositoryLocation;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * Walks the data entries under a repository folder and its subfolders: a folder's entries first,
 * then those of each subfolder in turn.
 */
public class RepositoryIterator implements Iterator<Entry> {

	private final Deque<Folder> folders = new ArrayDeque<>();
	/**
	 * Starts empty so that the first call to advance loads the root folder.
	 */
	private Iterator<DataEntry> entries = new ArrayList<DataEntry>().iterator();

	/**
	 * @throws RepositoryException
	 *             where the location names no folder or cannot be read
	 */
	public RepositoryIterator(RepositoryLocation folderLocation) throws RepositoryException {
		Entry entry = folderLocation.locateEntry();
		if (!(entry instanceof Folder)) {
			throw new RepositoryException("Not a repository folder: " + folderLocation);
		}
		folders.add((Folder) entry);
		// After this call and after every call to next, either entries has another element or no
		// folders remain, so hasNext only needs to look at entries.
		advance();
	}

	private void advance() throws RepositoryException {
		// Folders without data entries are skipped, because the loop keeps polling until an entry
		// appears or the stack runs out.
		while (!entries.hasNext() && !folders.isEmpty()) {
			Folder folder = folders.poll();
			entries = folder.getDataEntries().iterator();
			List<Folder> subfolders = folder.getSubfolders();
			// Pushed in reverse order, so the first subfolder ends up at the head and is polled
			// first. A root holding r1 with subfolders X (holding x1) and Y (holding y1) yields
			// r1, x1, y1.
			for (int i = subfolders.size() - 1; i >= 0; i--) {
				folders.push(subfolders.get(i));
			}
		}
	}

	@Override
	public boolean hasNext() {
		return entries.hasNext();
	}

	@Override
	public Entry next() {
		if (!entries.hasNext()) {
			throw new NoSuchElementException();
		}
		Entry entry = entries.next();
		try {
			// Advancing happens right after taking an entry, so a folder that cannot be read fails
			// the next() call that returns the entry before it.
			advance();
		} catch (RepositoryException e) {
			// Iterator.next cannot throw checked exceptions, so the repository error is wrapped as
			// an unchecked one.
			throw new IllegalStateException("Cannot read repository folder: " + e.getMessage(), e);
		}
		return entry;
	}
}
