/*
 * Shows one DAV collection as a repository folder. It keeps two caches, data entries and
 * subfolders, each with its own lock. Each cache is filled lazily from a depth-1 listing of the
 * folder's DAV URL. The create methods first make sure the matching cache is loaded. They then let
 * the new entry's constructor create the remote resource, add it to the cache and fire an added
 * event. refresh drops both caches so the next getter lists the server again. removeEntry and
 * addEntry keep the caches and the repository's listeners in step.
 */
package com.elnoza.repository;

import com.github.sardine.DavResource;
import com.github.sardine.Sardine;
import com.solrevex.operator.IOObject;
import com.solrevex.operator.Operator;
import com.solrevex.repository.BlobEntry;
import com.solrevex.repository.DataEntry;
import com.solrevex.repository.Folder;
import com.solrevex.repository.IOObjectEntry;
import com.solrevex.repository.ProcessEntry;
import com.solrevex.repository.RepositoryException;
import com.solrevex.tools.ProgressListener;

import java.io.IOException;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.xml.namespace.QName;

/** A folder in DAV is any resource whose only resource type is a collection
 */
public class WebDAVFolder extends WebDAVEntry implements Folder {

    /**
     * A resource counts as a folder only when this QName is its one and only resource type; both
     * getters use this test to split the listing.
     */
    public static final QName QNAME_FOLDER = new QName("DAV:", "collection", "d");

    /**
     * Guards {@link #entries}
     */
    protected Object entriesLock = new Object();

    /** Protected by {@link #entriesLock} */
    protected LinkedList<DataEntry> entries = null;

    /**
     * Guards {@link #subfolders}
     */
    protected Object subfoldersLock = new Object();

    /** Protected by {@link #subfoldersLock} */
    protected LinkedList<Folder> subfolders = null;

    /**
     * Constructor for the virtual repository root. Does not create a DAV resource, but is
     * viewed as containing the top level entries
     * 
     */
    public WebDAVFolder(final WebDAVRepository repository, final Sardine sardine, final String url) {
        // The root has no containing folder and an empty owner and description. Unlike the
        // creating constructor, it sends nothing to the server.
        super(repository, sardine, null, url, "folder", "", "", false);
    }

    /**
     * Construct a new WebDAVFolder, creating a directory in the sardine session at the specified
     * path
     * 
     */
    public WebDAVFolder(final WebDAVRepository repository, final Sardine sardine, final WebDAVFolder containingFolder, final String entryName, final String owner,
            final String description, final boolean isReadOnly) throws RepositoryException {
        // Runs before the directory is created, so getDAVURL below already reflects this entry's
        // name and containing folder.
        super(repository, sardine, containingFolder, entryName, "folder", owner, description, isReadOnly);
        try {
            // If the directory cannot be created, construction fails with a RepositoryException,
            // so no folder object exists for a directory the server rejected.
            sardine.createDirectory(getDAVURL());
        } catch (IOException e) {
            throw new RepositoryException("Cannot create direcotry.", e);
        }
    }

    /**
     * This constructor is for lazy loading of directory DAV resources. The parent folder will call
     * it as part of constructing entry lists to describe it's enclosed entries
     */
    public WebDAVFolder(final WebDAVRepository repository, final Sardine sardine, final WebDAVFolder containingFolder, final DavResource entryDescription) {

        // The description comes from the custom property in the parent's listing; owner is passed
        // as null and set from the ACL below.
        super(repository, sardine, containingFolder, entryDescription.getName(), "folder", null,
                entryDescription.getCustomPropsNS().get(WebDAVEntry.QNAME_DESCRIPTION), false);
        // owner is read from the ACL of the resource
        try {
            // If the ACL request fails, the IOException is ignored and construction still
            // completes.
            owner = sardine.getAcl(getDAVURL()).getOwner();
        } catch (IOException e) {
        }

    }

    /**
     * Builds the cache on first use: it lists the folder, skips pure collections, and creates an
     * entry object for each child according to its type property.
     */
    @Override
    public List<DataEntry> getDataEntries() throws RepositoryException {
        // The whole check-and-load runs under entriesLock, so concurrent first calls trigger a
        // single listing.
        synchronized (entriesLock) {
            if (entries == null) {
                entries = new LinkedList<DataEntry>();
                try {
                    // Depth 1 returns the folder itself plus its direct children, and the folder
                    // comes first; the next line drops it.
                    List<DavResource> entryDescriptions = sardine.list(getDAVURL(), 1, true);
                    entryDescriptions.remove(0);// skip the first element, list returns the current path as well
                    for (DavResource entryDescription : entryDescriptions) {
                        // Pure collections are left to getSubfolders. A child whose types are
                        // [collection] is skipped, while one with [collection, other] is not a
                        // folder by this test and goes on to the type switch.
                        if (entryDescription.getResourceTypes().size() == 1 && entryDescription.getResourceTypes().get(0).equals(QNAME_FOLDER)) {
                            // this entry is a folder, so not a data entry
                            continue;
                        }
                        String typeString = entryDescription.getCustomPropsNS().get(WebDAVEntry.QNAME_TYPE);
                        // Children with no type property are skipped without error; any type other
                        // than data, blob or process aborts the listing with a
                        // RepositoryException.
                        if (typeString != null)
                            switch (typeString) {
                                case "data":
                                    // addEntry both appends to the cache and fires an added event,
                                    // so listeners hear about every child each time the cache is
                                    // loaded.
                                    addEntry(new WebDAVObjectEntry(repository, sardine, this, entryDescription));
                                    break;
                                case "blob":
                                    addEntry(new WebDAVBinaryEntry(repository, sardine, this, entryDescription));
                                    break;
                                case "process":
                                    addEntry(new WebDAVProcessEntry(repository, sardine, this, entryDescription));
                                    break;
                                default:
                                    throw new RepositoryException("Unknown data type");
                            }
                    }
                } catch (IOException e) {
                    throw new RepositoryException("Cannot connect to repository.", e);
                }
            }
        }
        // Callers get a read-only view; the cache changes only through the create, add, remove and
        // refresh methods.
        return Collections.unmodifiableList(entries);
    }

    @Override
    public List<Folder> getSubfolders() throws RepositoryException {
        synchronized (subfoldersLock) {
            if (subfolders == null) {
                subfolders = new LinkedList<Folder>();
                try {
                    // This is a second listing of the same URL, so loading both caches costs two
                    // requests.
                    List<DavResource> entryDescriptions = sardine.list(getDAVURL(), 1, true);
                    entryDescriptions.remove(0);// skip the first element, list returns the current path as well
                    for (DavResource entryDescription : entryDescriptions) {
                        // Each subfolder is built from its listing entry and loads its own
                        // children only when asked.
                        if (entryDescription.getResourceTypes().size() == 1 && entryDescription.getResourceTypes().get(0).equals(QNAME_FOLDER)) {
                            // this entry is a folder
                            addEntry(new WebDAVFolder(repository, sardine, this, entryDescription));
                        }
                    }
                } catch (IOException e) {
                    throw new RepositoryException("Cannot connect to repository.", e);
                }
            }
        }
        return Collections.unmodifiableList(subfolders);
    }

    @Override
    public void refresh() throws RepositoryException {
        // The two locks are taken one after the other, never held together, and both caches are
        // null before listeners are told.
        synchronized (entriesLock) {
            entries = null;
        }
        synchronized (subfoldersLock) {
            subfolders = null;
        }
        repository.fireRefreshed(this);
    }

    @Override
    public boolean containsEntry(final String name) throws RepositoryException {
        synchronized (entriesLock) {
            // getDataEntries loads the cache first if needed; the lock is reentrant, so taking it
            // again inside is allowed.
            for (DataEntry entry : getDataEntries()) {
                // Names are compared exactly, so the check is case-sensitive; data entries are
                // searched before subfolders.
                if (entry.getName().equals(name)) {
                    return true;
                }
            }
        }
        synchronized (subfoldersLock) {
            for (Folder entry : getSubfolders()) {
                if (entry.getName().equals(name)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public Folder createFolder(final String name) throws RepositoryException {
        // Loads the subfolder cache so that the add below does not meet a null list.
        getSubfolders();
        // This constructor creates the remote directory, owned by the repository's user name,
        // before the cache is touched, so a server failure leaves the cache unchanged.
        WebDAVFolder folder = new WebDAVFolder(repository, sardine, this, name, repository.getUsername(), null, false);
        synchronized (subfoldersLock) {
            subfolders.add(folder);
        }
        repository.fireEntryAdded(folder, this);
        return folder;
    }

    @Override
    public IOObjectEntry createIOObjectEntry(final String name, final IOObject ioobject, final Operator callingOperator, final ProgressListener progressListener)
            throws RepositoryException {
        // Loads the entry cache first. The entry's constructor uploads the object and its metadata
        // before the entry is cached.
        getDataEntries();
        WebDAVObjectEntry entry = new WebDAVObjectEntry(ioobject, callingOperator, progressListener, repository, sardine, this, name, repository.getUsername(), "",
                System.currentTimeMillis(), false);
        synchronized (entriesLock) {
            entries.add(entry);
        }
        repository.fireEntryAdded(entry, this);
        return entry;
    }

    @Override
    public ProcessEntry createProcessEntry(final String name, final String processXML) throws RepositoryException {
        getDataEntries();
        // Like the other create methods: the constructor stores the process XML remotely, and only
        // then is the entry cached and announced.
        WebDAVProcessEntry entry = new WebDAVProcessEntry(processXML, repository, sardine, this, name, repository.getUsername(), "", System.currentTimeMillis(), false);
        synchronized (entriesLock) {
            entries.add(entry);
        }
        repository.fireEntryAdded(entry, this);
        return entry;
    }

    @Override
    public BlobEntry createBlobEntry(final String name) throws RepositoryException {
        getDataEntries();
        // Blob entries start with an empty description and the current time as their date.
        WebDAVBinaryEntry entry = new WebDAVBinaryEntry(repository, sardine, this, name, repository.getUsername(), "", System.currentTimeMillis(), false);
        synchronized (entriesLock) {
            entries.add(entry);
        }
        repository.fireEntryAdded(entry, this);
        return entry;
    }

    @Override
    public boolean canRefreshChild(final String childName) throws RepositoryException {
        // A child can be refreshed only if a data entry or subfolder with that name exists; this
        // may load both caches.
        return containsEntry(childName);
    }

    /**
     * Removes a nested entry. No action required on the remote side, this call follows after
     * deletion of an entry under this folder.
     * 
     * @param webDAVEntry
     */
    public void removeEntry(WebDAVEntry webDAVEntry) {
        // Listeners get a folder's index among the subfolders. For a data entry they get its index
        // shifted by the subfolder count, as if subfolders came first: with 3 subfolders, data
        // entry 1 is reported as 4.
        int subfolderIndex = -1, entriesIndex = -1;
        // Locks are nested subfolders then entries; both caches must already be loaded, since
        // indexOf is called on each list.
        synchronized (subfoldersLock) {
            subfolderIndex = subfolders.indexOf(webDAVEntry);
            if (subfolderIndex >= 0) {
                subfolders.remove(subfolderIndex);
            }
            synchronized (entriesLock) {
                entriesIndex = entries.indexOf(webDAVEntry);
                if (entriesIndex >= 0) {
                    entries.remove(entriesIndex);
                }
                entriesIndex += subfolders.size();
            }
        }
        // Events are fired after both locks are released; a subfolder match takes priority.
        if (subfolderIndex >= 0) {
            repository.fireEntryRemoved(webDAVEntry, this, subfolderIndex);
        } else if (entriesIndex >= 0) {
            repository.fireEntryRemoved(webDAVEntry, this, entriesIndex);
        }
    }

    /**
     * Adds an entry to the cached entries of this folder and notifies the repository.
     * 
     * @param entry
     */
    public void addEntry(WebDAVEntry entry) {
        // The target cache must already be loaded; the getters call this while filling their own
        // list, under a lock that is reentrant.
        if (entry instanceof WebDAVFolder) {
            synchronized (subfoldersLock) {
                subfolders.add((Folder) entry);
            }
            repository.fireEntryAdded(entry, this);
        } else {
            synchronized (entriesLock) {
                entries.add((DataEntry) entry);
            }
            repository.fireEntryAdded(entry, this);
        }
    }

}
