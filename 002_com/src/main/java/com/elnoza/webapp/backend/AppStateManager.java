/*
 * Keeps web app state in a MapDB database that is opened once, in the static initializer. Objects,
 * their metadata, session objects and string variables are each stored under a detailed key.
 * Separate name maps keep, per app location and user, a sorted set of the stored names or
 * variables so they can be listed without scanning. Each store or remove call updates the value
 * map and its name set together. The serializers call back into getMostSpecificStreamer to choose
 * how a payload is written, using the streamer map filled here.
 */
package com.elnoza.webapp.backend;

import com.elnoza.webapp.Variable;
import com.elnoza.webapp.backend.streamers.NullIOObjectStreamer;
import com.elnoza.webapp.backend.streamers.StandardStreamer;
import com.elnoza.webapp.backend.streamers.Streamer;
import com.solrevex.extension.PluginInitWebAppBuilderExtension;
import com.solrevex.operator.IOObject;
import com.solrevex.operator.ports.metadata.MetaData;

import java.io.File;
import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.Executors;

import org.mapdb.DB;
import org.mapdb.DBException;
import org.mapdb.DBMaker;
import org.mapdb.HTreeMap;

public class AppStateManager {
    /**
     * Maps a registered base class to the streamer for values of that class or any subclass;
     * getMostSpecificStreamer searches it.
     */
    private static Map<Class<? extends Serializable>, Streamer> streamerMap = new HashMap<>();



    /**
     * App objects by full key; values pass through IOObjectStoreSerializer.
     */
    private static HTreeMap<ObjectEntryKey, ObjectEntry> webAppObjectMap;
    private static HTreeMap<ObjectEntryKey, ObjectEntryMetaData> webAppObjectMetadataMap;
    /**
     * For each app location and user, the sorted names of stored app objects; the session id is
     * not part of this key, so names from all sessions of a user share one set.
     */
    private static HTreeMap<AppEntryKey, TreeSet<String>> webAppObjectNamesMap;
    private static HTreeMap<ObjectEntryKey, ObjectEntry> webSessionObjectMap;
    private static HTreeMap<ObjectEntryKey, ObjectEntryMetaData> webSessionObjectMetadataMap;
    private static HTreeMap<AppEntryKey, TreeSet<String>> webSessionObjectNamesMap;
    private static HTreeMap<VariableEntryKey, VariableEntry> webAppVariableMap;
    private static HTreeMap<AppEntryKey, TreeSet<Variable>> webAppVariableNamesMap;
    /**
     * Guards the one-time database setup in the static initializer.
     */
    private static Object lock = new Object();


    static {
        synchronized (lock) {
            // The setup runs only while webAppObjectMap is unset, so the maps are created once.
            if (webAppObjectMap == null) {
                try {
                    // Creates and fills the streamer map.
                    streamerMap.put(IOObject.class, new StandardStreamer<IOObject>());

                    // MetaData values get their own entry, so getMostSpecificStreamer never hands
                    // them the IOObject streamer.
                    streamerMap.put(MetaData.class, new NullIOObjectStreamer());

                    // The data directory parameter decides between a database file that persists
                    // across runs and a temporary file.
                    String path = PluginInitWebAppBuilderExtension.getParameterValue("rmx_webapp_builder.data_directory");
                    DB webObjectDB;
                    // A null or empty path falls through to the temporary database below.
                    if (!"".equals(path) && path != null) {
                        try {
                            webObjectDB = DBMaker.fileDB(new File(path, "rm-web-app.objects")).transactionDisable().cacheLRUEnable().cacheSize(128)
                                    .serializerClassLoader(AppStateManager.class.getClassLoader()).fileMmapEnableIfSupported().closeOnJvmShutdown().make();
                        } catch (DBException dbE) {
                            // The existing file could not be opened, so it is deleted and a new db is created.
                            new File(path, "rm-web-app.objects").delete();
                            // Second attempt after deleting the unreadable file; earlier stored
                            // state is lost, and a failure here reaches the outer catch.
                            webObjectDB = DBMaker.fileDB(new File(path, "rm-web-app.objects")).transactionDisable().cacheLRUEnable().cacheSize(128)
                                    .serializerClassLoader(AppStateManager.class.getClassLoader()).fileMmapEnableIfSupported().closeOnJvmShutdown().make();
                        }
                    } else {
                        // Temporary database with a smaller cache; its files are deleted when it
                        // closes.
                        webObjectDB = DBMaker.tempFileDB().transactionDisable().cacheLRUEnable().cacheSize(16)
                                .serializerClassLoader(AppStateManager.class.getClassLoader()).fileMmapEnableIfSupported().deleteFilesAfterClose()
                                .closeOnJvmShutdown().make();
                    }

                    // makeOrGet reopens the existing map of this name in a persisted file instead
                    // of creating an empty one.
                    webAppObjectMap = webObjectDB.hashMapCreate("web-app-objects").executorEnable()
                            .executorEnable(Executors.newScheduledThreadPool(1)).executorPeriod(1000)
                            .valueSerializer(new IOObjectStoreSerializer()).makeOrGet();
                    webAppObjectMetadataMap = webObjectDB.hashMapCreate("web-app-object-actualMetadata").executorEnable()
                            .executorEnable(Executors.newScheduledThreadPool(1)).executorPeriod(1000)
                            .valueSerializer(new MetaDataStoreSerializer()).makeOrGet();
                    // Name maps and variable maps use MapDB's default serialization, since their
                    // values are plain sets and entries.
                    webAppObjectNamesMap = webObjectDB.hashMapCreate("web-app-object-names").makeOrGet();


                    webSessionObjectMap = webObjectDB.hashMapCreate("web-session-objects").executorEnable()
                            .executorEnable(Executors.newScheduledThreadPool(1)).executorPeriod(1000)
                            .valueSerializer(new IOObjectStoreSerializer()).makeOrGet();
                    webSessionObjectMetadataMap = webObjectDB.hashMapCreate("web-session-object-actualMetadata").executorEnable()
                            .executorEnable(Executors.newScheduledThreadPool(1)).executorPeriod(1000)
                            .valueSerializer(new MetaDataStoreSerializer()).makeOrGet();
                    webSessionObjectNamesMap = webObjectDB.hashMapCreate("web-session-object-names").makeOrGet();


                    webAppVariableMap = webObjectDB.hashMapCreate("web-app-variables").makeOrGet();
                    webAppVariableNamesMap = webObjectDB.hashMapCreate("web-app-variable-names").makeOrGet();


                } catch (Exception e) {
                    // without its database no app state can be kept
                    throw new IllegalStateException("The app state database cannot be created: " + e.getMessage(), e);
                }
            }
        }
    }

    /**
     * Empties all eight maps, for every app and user.
     */
    public static void clearAll() {
        webAppObjectMap.clear();
        webAppObjectMetadataMap.clear();
        webAppObjectNamesMap.clear();
        webAppVariableMap.clear();
        webAppVariableNamesMap.clear();
        webSessionObjectMap.clear();
        webSessionObjectMetadataMap.clear();
        webSessionObjectNamesMap.clear();
    }

    /**
     * Writes the object, derives its metadata with the same timestamp, then adds the object name
     * to the set of its app location and user.
     */
    public static void storeAppObject(final ObjectEntryKey key, final ObjectEntry entry) {
        webAppObjectMap.put(key, entry);
        webAppObjectMetadataMap.put(key, new ObjectEntryMetaData(entry));
        AppEntryKey appKey = new AppEntryKey(key.appLocation, key.userName);
        // No set yet for this app and user means this is the first name stored there, so a new set
        // is started.
        TreeSet<String> treeSet = webAppObjectNamesMap.get(appKey);
        if (treeSet == null) {
            treeSet = new TreeSet<String>();
        }
        treeSet.add(key.appObjectName);
        // The changed set is put back so the map holds the new name.
        webAppObjectNamesMap.put(appKey, treeSet);
    }

    public static ObjectEntry retrieveAppObject(final ObjectEntryKey key) {
        return webAppObjectMap.get(key);
    }

    public static ObjectEntryMetaData retrieveAppObjectMetaData(final ObjectEntryKey key) {
        return webAppObjectMetadataMap.get(key);
    }

    /**
     * Drops the object and its name; when no name set exists, an empty one is put for this app and
     * user.
     */
    public static void removeAppObject(final ObjectEntryKey key) {
        webAppObjectMap.remove(key);
        AppEntryKey appKey = new AppEntryKey(key.appLocation, key.userName);
        TreeSet<String> treeSet = webAppObjectNamesMap.get(appKey);
        if (treeSet == null) {
            treeSet = new TreeSet<String>();
        }
        treeSet.remove(key.appObjectName);
        webAppObjectNamesMap.put(appKey, treeSet);
    }

    // SESSION OBJECTS

    public static ObjectEntry retrieveSessionObject(final ObjectEntryKey key) {
        return webSessionObjectMap.get(key);
    }

    /**
     * Same steps as storeAppObject, applied to the session maps.
     */
    public static void storeSessionObject(final ObjectEntryKey key, final ObjectEntry entry) {
        webSessionObjectMap.put(key, entry);
        webSessionObjectMetadataMap.put(key, new ObjectEntryMetaData(entry));
        AppEntryKey appKey = new AppEntryKey(key.appLocation, key.userName);
        TreeSet<String> treeSet = webSessionObjectNamesMap.get(appKey);
        if (treeSet == null) {
            treeSet = new TreeSet<String>();
        }
        treeSet.add(key.appObjectName);
        webSessionObjectNamesMap.put(appKey, treeSet);
    }

    /**
     * Returns a read-only view of the stored names, or an empty list when none were stored for
     * this app and user.
     */
    public static Collection<String> getSessionObjects(final AppEntryKey appEntryKey) {
        TreeSet<String> objects = AppStateManager.webSessionObjectNamesMap.get(appEntryKey);
        if (objects == null) {
            return Collections.<String>emptyList();
        } else {
            return Collections.unmodifiableCollection(objects);
        }
    }

    public static void removeSessionObject(final ObjectEntryKey key) {
        webSessionObjectMap.remove(key);
        AppEntryKey appKey = new AppEntryKey(key.appLocation, key.userName);
        TreeSet<String> treeSet = webSessionObjectNamesMap.get(appKey);
        if (treeSet == null) {
            treeSet = new TreeSet<String>();
        }
        treeSet.remove(key.appObjectName);
        webSessionObjectNamesMap.put(appKey, treeSet);
    }


    public static int getNumberOfAppObjectObjectEntries() {
        return webAppObjectMap.size();
    }

    public static Collection<String> getAppObjects(final AppEntryKey appEntryKey) {
        TreeSet<String> objects = AppStateManager.webAppObjectNamesMap.get(appEntryKey);
        if (objects == null) {
            return Collections.<String>emptyList();
        } else {
            return Collections.unmodifiableCollection(objects);
        }
    }

    public static Collection<Variable> getVariables(final AppEntryKey appEntryKey) {
        TreeSet<Variable> variables = AppStateManager.webAppVariableNamesMap.get(appEntryKey);
        if (variables == null) {
            return Collections.<Variable>emptyList();
        } else {
            return Collections.unmodifiableCollection(variables);
        }
    }


    /**
     * Wraps the value in a VariableEntry stamped with the current time and records the key's
     * variable in the sorted variable set of its app and user.
     */
    public static void store(final VariableEntryKey key, final String value) {
        webAppVariableMap.put(key, new VariableEntry(value));
        AppEntryKey appKey = new AppEntryKey(key.appLocation, key.userName);
        TreeSet<Variable> treeSet = webAppVariableNamesMap.get(appKey);
        if (treeSet == null) {
            treeSet = new TreeSet<Variable>();
        }
        treeSet.add(key.variable);
        webAppVariableNamesMap.put(appKey, treeSet);
    }


    public static VariableEntry retrieve(final VariableEntryKey key) {
        return webAppVariableMap.get(key);
    }


    /**
     * Drops the variable value and its entry in the variable set; a missing set becomes an empty
     * one.
     */
    public static void remove(final VariableEntryKey key) {
        webAppVariableMap.remove(key);
        AppEntryKey appKey = new AppEntryKey(key.appLocation, key.userName);
        TreeSet<Variable> treeSet = webAppVariableNamesMap.get(appKey);
        if (treeSet == null) {
            treeSet = new TreeSet<Variable>();
        }
        treeSet.remove(key.variable);
        webAppVariableNamesMap.put(appKey, treeSet);
    }


    public static int getNumberOfVariableEntries() {
        return webAppVariableMap.size();
    }



    /**
     * Null payloads get a fresh NullIOObjectStreamer, so serializers can write entries whose
     * payload is null.
     */
    static Streamer getMostSpecificStreamer(final Serializable object) {
        if (object == null) {
            return new NullIOObjectStreamer();
        }

        // Closest matching super class, e.g. ExampleSet to IO-Object.
        @SuppressWarnings("unchecked")
        Class<? extends Serializable> targetClass = (Class<? extends Serializable>) object.getClass();
        Class<? extends Serializable> bestClass = null;

        // Among all registered classes that the object's class can be assigned to, keeps the most
        // specific one: an example set matches only IOObject and gets its streamer, while a
        // MetaData instance gets the NullIOObjectStreamer.
        for (Map.Entry<Class<? extends Serializable>, Streamer> entry : streamerMap.entrySet()) {
            Class<? extends Serializable> currentClass = entry.getKey();

            if (currentClass.isAssignableFrom(targetClass)) {
                // A class that bestClass is assignable from is a subclass of it, and so closer to
                // the object's class.
                if (bestClass == null || bestClass.isAssignableFrom(currentClass)) {
                    bestClass = currentClass;
                }
            }
        }

        // When no registered class matches, bestClass stays null and the HashMap lookup returns
        // null.
        return streamerMap.get(bestClass);
    }
}
