package com.elnoza.parameter;

import com.elnoza.webapp.DevelopmentSession;
import com.elnoza.webapp.backend.ObjectEntry;
import com.elnoza.webapp.backend.ObjectEntryMetaData;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.ports.MetaDataChangeListener;
import com.solrevex.operator.ports.metadata.MetaData;
import com.solrevex.parameter.MetaDataProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Holds the meta data of one named web app object from the development session. Listeners are told
 * whenever it is reloaded.
 */
public class WebAppObjectMetaDataProvider implements MetaDataProvider {

    private MetaData ioObjectMetaData;
    private String objectName;

    private List<MetaDataChangeListener> listeners = new ArrayList<MetaDataChangeListener>();

    /**
     * Returns the meta data or <code>null</code>.
     */
    @Override
    public MetaData getMetaData() {
        return ioObjectMetaData;
    }

    /**
     * Registers a listener that is informed whenever the meta data is reloaded for a new object
     * name.
     */
    public void addMetaDataChangeListener(MetaDataChangeListener l) {
        listeners.add(l);
    }

    public void removeMetaDataChangeListener(MetaDataChangeListener l) {
        listeners.remove(l);
    }

    public void setObjectName(String name) {
        // Reloads only when the name changes and a development session exists; the same name twice
        // does nothing.
        if (!Objects.equals(objectName, name) && DevelopmentSession.isSessionAvailable()) {
            try {
                DevelopmentSession session = DevelopmentSession.getSession();
                // only reload the meta data if the object is known to the development session
                if (session != null && session.getAppObjectEntry(name) != null) {
                    ObjectEntryMetaData entryMetaData = session.getAppObjectEntryMetaData(name);
                    // When no meta data is cached for the entry, or its payload did not survive
                    // the store (meta data is written with the null streamer), it is built from
                    // the session entry itself.
                    if (entryMetaData == null || entryMetaData.payload == null) {
                        ObjectEntry sessionEntry = session.getAppObjectEntry(name);
                        entryMetaData = new ObjectEntryMetaData(sessionEntry);
                    }
                    ioObjectMetaData = entryMetaData.payload;
                    // Listeners fire only after a reload, not when the object is unknown.
                    listeners.forEach(l -> l.informMetaDataChanged(getMetaData()));
                }
            } catch (OperatorException e) {
                e.printStackTrace();
                // keeps the previously known meta data
            }
        }
        // The name is stored even when no reload happened or it failed, so the same name is not
        // retried until it changes.
        objectName = name;
    }
}
