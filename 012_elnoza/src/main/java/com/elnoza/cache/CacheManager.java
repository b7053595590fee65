package com.elnoza.cache;

import com.elnoza.cache.streamers.DefaultIOObjectStreamer;
import com.elnoza.cache.streamers.IOObjectStreamer;
import com.elnoza.cache.streamers.NullIOObjectStreamer;
import com.solrevex.extension.PluginInitJackhammerExtension;
import com.solrevex.operator.IOObject;
import com.solrevex.tools.ParameterService;

import java.io.File;
import java.io.FileFilter;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import org.mapdb.DB;
import org.mapdb.DBMaker;
import org.mapdb.HTreeMap;

/**
 * The {@link CacheManager} is the persistence layer of the jackhammer extension. It utilizes the
 * mapdb library.
 *
 */
public class CacheManager {
	
	
	

	/**
	 * Caches contain a serializer for every class extending IOObject. The serializer should be used
	 * in the way, that they serialize every element but user our inbuild serialization technique to
	 * serialize the IOObject.
	 * <p>
	 * KEY: Class Extending IOObject, Value IOOBjectcacheSerializer for that specific IOObject class
	 * </p>
	 */
	private static Map<Class<? extends IOObject>, IOObjectStreamer> streamerMap = new HashMap<>();
	
	/**
	 * the hashmap for the cached entries
	 */
	private static HTreeMap<CacheEntryKey, CacheEntry> cacheObjectMap;

	/**
	 * Caches the current generation ID of an operator
	 */
	private static HTreeMap<CacheEntryKey, Integer> cacheObjectGenerationMap;
	
	/**
	 * the metadata data cache
	 */
	private static HTreeMap<CacheEntryKey, CacheEntryMetaData> cacheMetadataMap;

	/**
	 * Guards the one-time setup in the static initializer below.
	 */
	private static Object lock = new Object();
	/**
	 * Cleared when setup fails; every accessor then does nothing and returns null, -1 or false
	 * instead of touching the maps.
	 */
	private static boolean enableCache = true;

	static {
		// make sure we only initialize this once
		synchronized (lock) {
			if (cacheObjectMap == null) {
				try {

					// register the default streamer for all IOObjects
					streamerMap.put(IOObject.class, new DefaultIOObjectStreamer());

					DBMaker.Maker dbMaker = null;
					DB cacheDB = null;

					// Reading the parameters for the cache from the user parameter
					String directoryName = PluginInitJackhammerExtension.getParameterValue("rmx_toolkit.data_directory");

					// A missing or empty parameter falls back to the JVM temp directory.
					if ("".equals(directoryName) || directoryName == null) {
						directoryName = System.getProperty("java.io.tmpdir");
					}

					File targetDirectory = new File(directoryName);

					// If the directory does not exist or cannot be read, listFiles returns null,
					// the loop below throws, and the catch disables the cache.
					File[] files = targetDirectory.listFiles(new FileFilter() {

						@Override
						public boolean accept(File pathname) {
							// Matches the files this class creates, such as
							// rm-toolkit-12345.cache, so caches from earlier sessions are removed
							// on startup.
							return pathname.isFile() && pathname.getName().matches("rm-toolkit-[0-9]*.cache");
						}
					});

					// try to delete old files (rather than store them over an over again)
					for (File file : files) {
						try {
							// delete reports failure by returning false, which is ignored; only a
							// SecurityException is thrown.
							file.delete();
						} catch (SecurityException e) {
							// ignore files that cannot be deleted
						}
					}

					// create a new cache file for this session
					dbMaker = DBMaker
							.fileDB(new File(targetDirectory, "rm-toolkit-" + System.currentTimeMillis() + ".cache"));

					// configure the instance cache and the class loader used for deserialization
					dbMaker.cacheLRUEnable().cacheSize(16).serializerClassLoader(CacheManager.class.getClassLoader());

					// Use memory mapped files if requested
					if ("true".equals(PluginInitJackhammerExtension.getParameterValue("rmx_toolkit.use_memory_mapped_files"))) {
						// Only the exact value "true" turns memory mapping on.
						dbMaker.fileMmapEnableIfSupported();
					}

					// currently no transactions needed
					dbMaker.closeOnJvmShutdown();
					// With transactions disabled, writes go straight to the file and no commit is
					// needed.
					dbMaker.transactionDisable();
					cacheDB = dbMaker.make();

					// Entries expire once the store grows past getMaximumCacheSize(); a
					// single-thread executor checks expiry every 1000 ms. The counter makes size()
					// cheap, and values go through IOObjectCacheSerializer.
					cacheObjectMap = cacheDB.hashMapCreate("cache").counterEnable()
							.expireStoreSize(getMaximumCacheSize() / (1024.0 * 1024 * 1024)).executorEnable()
							.executorEnable(Executors.newScheduledThreadPool(1)).executorPeriod(1000)
							.valueSerializer(new IOObjectCacheSerializer()).makeOrGet();

					// The generation and metadata maps have no expiry, so their keys may outlive
					// the entries evicted from cacheObjectMap.
					cacheObjectGenerationMap = cacheDB.hashMapCreate("generation-cache").makeOrGet();
					
					cacheMetadataMap = cacheDB.hashMapCreate("metadata-cache").makeOrGet();
				} catch (Exception e) {
					enableCache = false;
					System.out.println("Jackhammer Extension: Disabled Cache due to error");
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Store a key along with an entry
	 * 
	 * @param key
	 *            the key of the entry
	 * @param entry
	 *            the entry to store
	 * @param generationHash
	 *            the generation hash of the entry
	 */
	public static synchronized void store(CacheEntryKey key, CacheEntry entry, int generationHash) {
		if (enableCache) {
			// Synchronized so the three maps are written together for the same key; the reading
			// methods are not synchronized.
			cacheObjectMap.put(key, entry);
			cacheObjectGenerationMap.put(key, generationHash);
			cacheMetadataMap.put(key, new CacheEntryMetaData(entry));
		}
	}

	/**
	 * Retrieve an object using the key
	 * 
	 * @param key
	 *            the key of the object
	 * @return the cached entry or {@code null} if none exists or the cache is disabled
	 */
	public static CacheEntry retrieve(CacheEntryKey key) {
		if (enableCache) {
			return cacheObjectMap.get(key);
		} else {
			return null;
		}
	}
	
	public static CacheEntryMetaData retrieveMetaData(CacheEntryKey key) {
		if (enableCache) {
			return cacheMetadataMap.get(key);
		} else {
			return null;
		}
	}

	/**
	 * Remove an object form cache
	 * 
	 * @param key
	 *            the key
	 */
	public static synchronized void remove(CacheEntryKey key) {
		if (enableCache) {
			cacheObjectMap.remove(key);
			// The metadata entry is kept, so retrieveMetaData still returns it after removal.
			cacheObjectGenerationMap.remove(key);
		}
	}

	/**
	 * The number of cache entries currently in the Map
	 * 
	 * @return the number
	 */
	public static int getNumberOfCacheEntries() {
		if (enableCache) {
			return cacheObjectMap.size();
		} else {
			// -1 tells a disabled cache apart from an empty one, which returns 0.
			return -1;
		}
	}

	/**
	 * Check if a generation has changed
	 * 
	 * @param key
	 * @param generationHash
	 * @return {@code true} if the stored generation hash equals the given one
	 */
	public static boolean checkCompatibility(CacheEntryKey key, int generationHash) {
		if (enableCache) {
			Integer integer = cacheObjectGenerationMap.get(key);
			// A key that was never stored, or was removed, has no hash and never matches.
			return integer != null && integer == generationHash;
		} else {
			return false;
		}
	}

	/**
	 * Retrieve the maximum possible size of the cache in bytes.
	 * <p>
	 * The value is read from the parameter <i>rmx_toolkit.maximal_cache_size</i> which is expected to be in 
	 * megabyte.
	 * </p>
	 * @return the size of the cache in bytes
	 */
	public static long getMaximumCacheSize() {
		try {
			// For example, "512" gives 512 * 1024 * 1024 = 536,870,912 bytes. The long literal
			// keeps values above 2047 MB from overflowing int. A non-numeric or null value falls
			// back to 1 GB.
			return Integer.valueOf(ParameterService.getParameterValue("rmx_toolkit.maximal_cache_size")) * 1024L * 1024;
		} catch (NumberFormatException nfe) {
			return 1024 * 1024 * 1024;
		}
	}

	/**
	 * Retrieve the most specific registered {@link IOObjectStreamer} for the provided
	 * {@link IOObject} instance.
	 * 
	 * @param ioObjectInstance
	 * @return the {@link IOObjectStreamer} to use with this object
	 */
	static IOObjectStreamer getMostSpecificStreamer(IOObject ioObjectInstance) {
		// Null objects get a new NullIOObjectStreamer rather than a registered one.
		if (ioObjectInstance == null) {
			return new NullIOObjectStreamer();
		}
		Class<? extends IOObject> targetClass = ioObjectInstance.getClass();
		Class<? extends IOObject> bestClass = null;

		// Because IOObject itself is always registered, every instance finds some match. Among
		// unrelated matching types, HashMap iteration order decides.
		for (Map.Entry<Class<? extends IOObject>, IOObjectStreamer> entry : streamerMap.entrySet()) {
			Class<? extends IOObject> currentClass = entry.getKey();
			// if we found a streamer that fits, this streamer must be assigned to the class
			// or a superclass
			if (currentClass.isAssignableFrom(targetClass)) {
				// we have no streamer so far, or the new one is a subclass and thus more
				// specific
				if (bestClass == null || bestClass.isAssignableFrom(currentClass)) {
					bestClass = currentClass;
				}
			}
		}
		return streamerMap.get(bestClass);
	}

}
