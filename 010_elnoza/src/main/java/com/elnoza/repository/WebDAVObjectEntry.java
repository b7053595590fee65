/*
 * Stores an IOObject as two DAV resources next to the entry's URL. The serialized object goes to
 * the ".ioobject" resource and its XML metadata to the ".metadata" resource. Type, class,
 * description and revision are patched as properties onto the ".ioobject" resource. An entry is
 * either created by uploading an object, where the first constructor calls storeData, or built
 * lazily from a folder listing. A lazily built entry reads content only when retrieveData,
 * retrieveMetaData or getObjectClass is called.
 */
package com.elnoza.repository;

import com.gc.iotools.stream.os.OutputStreamToInputStream;
import com.github.sardine.DavResource;
import com.github.sardine.Sardine;
import com.solrevex.operator.IOObject;
import com.solrevex.operator.Operator;
import com.solrevex.operator.ports.metadata.MetaData;
import com.solrevex.operator.tools.IOObjectSerializer;
import com.solrevex.repository.IOObjectEntry;
import com.solrevex.repository.RepositoryException;
import com.solrevex.tools.ProgressListener;
import com.solrevex.tools.XMLSerialization;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

/** Repository entry storing an IOObject and its metadata as DAV resources
 * 
 *
 */
public class WebDAVObjectEntry extends WebDAVEntry implements IOObjectEntry {

    /** Extension for metadata, including dot (.) */
    private static final String SUFFIX_METADATA = ".metadata";

    /** Extension for ioobjects, including dot (.) */
    private static final String SUFFIX_IOOBJECT = ".ioobject";

    /** Qualified name for class property of the stored object */
    public static final QName QNAME_CLASS = new QName("http://oldworldcomputing.com/namespaces/dav-repository", "class", "dr");

    /** Qualified name for metadata property of metadata entity */
    public static final QName QNAME_METADATA = new QName("http://oldworldcomputing.com/namespaces/dav-repository", "metadata", "dr");

    /** Qualified name for revision property of the stored object */
    public static final QName QNAME_REVISION = new QName("http://oldworldcomputing.com/namespaces/dav-repository", "revision", "dr");

    /** Character encoding for XML metadata serialization */
    public static final Charset META_DATA_ENCODING = Charset.forName("UTF-8");

    /**
     * Milliseconds since the epoch: the caller's value for new entries, the resource's creation
     * time for listed ones.
     */
    private long date;

    /**
     * Never assigned in this class, so it stays 0 and storeData writes "0" as the revision
     * property.
     */
    private int revision;

    /**
     * Set only by the lazy constructor from the listed content length; a newly created entry
     * reports 0.
     */
    private long size;

    /**
     * A cached class; null means it is not known yet, so getObjectClass asks the server again on
     * every call until a class loads.
     */
    private Class objectClass = null;

    /** Create a new entry */
    public WebDAVObjectEntry(final IOObject object, final Operator operator, final ProgressListener listener, final WebDAVRepository repository, final Sardine sardine,
            final WebDAVFolder containingFolder, final String entryName, final String owner, final String description, final long date, final boolean isReadOnly)
                    throws RepositoryException {
        // The date is set before storeData runs, and the upload happens in the constructor, so a
        // failed store means no entry object is created.
        super(repository, sardine, containingFolder, entryName, "data", owner, description, isReadOnly);
        this.date = date;
        storeData(object, operator, listener);
    }

    /** Lazy load existing entry. Defer loading of metadata and data until requested. */
    public WebDAVObjectEntry(final WebDAVRepository repository, final Sardine sardine, final WebDAVFolder containingFolder, final DavResource resource) {
        // The type is read from the listed resource's type property; the folder builds this kind
        // of entry only for type "data".
        super(repository, sardine, containingFolder, resource.getName(), resource.getCustomPropsNS().get(WebDAVEntry.QNAME_TYPE), null,
                resource.getCustomPropsNS().get(WebDAVEntry.QNAME_DESCRIPTION), false);
        // owner is read from the ACL of the resource
        try {
            // If the ACL request fails, the IOException is ignored.
            owner = sardine.getAcl(getDAVURL()).getOwner();
        } catch (IOException e) {
        }
        // Size and date come from the same listing the folder parsed, with no extra request.
        this.size = resource.getContentLength();
        this.date = resource.getCreation().getTime();
    }

    @Override
    public long getDate() {
        return date;
    }

    @Override
    public int getRevision() {
        return revision;
    }

    @Override
    public long getSize() {
        return size;
    }

    @Override
    public IOObject retrieveData(ProgressListener l) throws RepositoryException {
        // Reads the ".ioobject" resource with a GET; the stream is closed by try-with-resources
        // and the listener is not used.
        try (InputStream in = sardine.get(getDAVURL() + SUFFIX_IOOBJECT)) {
            return (IOObject) IOObjectSerializer.getInstance().deserialize(in);
        } catch (IOException e) {
            throw new RepositoryException("Cannot read from DAV Resource.", e);
        }
    }

    @Override
    public MetaData retrieveMetaData() throws RepositoryException {
        // Metadata lives in its own resource, so it can be read without downloading the object.
        try (InputStream in = sardine.get(getDAVURL() + SUFFIX_METADATA)) {
            return (MetaData) XMLSerialization.getXMLSerialization().fromXML(in);
        } catch (IOException e) {
            throw new RepositoryException("Cannot read from DAV Resource.", e);
        }
    }

    @Override
    public Class<? extends IOObject> getObjectClass() {
        if (objectClass == null) {
            try {
                // Depth-0 PROPFIND on ".ioobject" asking only for the class property; anything
                // other than exactly one resource leaves the class unknown.
                List<DavResource> resource = sardine.propfind(getDAVURL() + SUFFIX_IOOBJECT, 0, Collections.singleton(QNAME_CLASS));
                if (resource.size() == 1) {
                    DavResource t = resource.get(0);
                    String className = t.getCustomPropsNS().get(QNAME_CLASS);
                    try {
                        // Loaded through this class's own class loader; a ClassNotFoundException
                        // leaves the field null.
                        objectClass = this.getClass().getClassLoader().loadClass(className);
                    } catch (ClassNotFoundException e) {
                    }
                }
            } catch (IOException e) {
            }
        }
        return objectClass;
    }

    @Override
    public void storeData(final IOObject data, final Operator callingOperator, final ProgressListener l) throws RepositoryException {
        // The library runs doRead with an input stream fed by whatever is written to out, so the
        // PUT sends what the serializer writes. Closing out at the end of the try block ends that
        // input.
        try (OutputStreamToInputStream<Void> out = new OutputStreamToInputStream<Void>() {

            @Override
            protected Void doRead(final InputStream istream) throws Exception {
                sardine.put(getDAVURL() + SUFFIX_IOOBJECT, istream);
                return null;
            }
        }) {
            // Any failure in serializing or in the PUT becomes a RepositoryException, and the
            // metadata and properties are then not written.
            IOObjectSerializer.getInstance().serialize(out, data);
        } catch (Exception e) {
            throw new RepositoryException("Couldn't store data in DAV", e);
        }
        Map<QName, String> properties = new HashMap<>();
        // Metadata is derived from the object being stored, not read from an existing entry.
        MetaData metaData = MetaData.forIOObject(data);
        try (OutputStreamToInputStream<Void> out = new OutputStreamToInputStream<Void>() {

            @Override
            protected Void doRead(InputStream istream) throws Exception {
                sardine.put(getDAVURL() + SUFFIX_METADATA, istream);
                return null;
            }
        }) {
            XMLSerialization.getXMLSerialization().writeXML(metaData, out);
        } catch (Exception e) {
            throw new RepositoryException("Couldn't serialize metadata for storage.", e);
        }
        // Properties are patched only after both uploads succeed. They go onto the ".ioobject"
        // resource, where getObjectClass reads the class name.
        properties.put(QNAME_TYPE, type);
        properties.put(QNAME_CLASS, data.getClass().getName());
        properties.put(QNAME_DESCRIPTION, description);
        properties.put(QNAME_REVISION, Integer.toString(revision));
        try {
            // A failed PATCH leaves the object and metadata already uploaded but raises a
            // RepositoryException.
            sardine.patch(getDAVURL() + SUFFIX_IOOBJECT, properties);
        } catch (IOException e) {
            throw new RepositoryException("Couldn't store metadata in DAV.", e);
        }
    }
}
