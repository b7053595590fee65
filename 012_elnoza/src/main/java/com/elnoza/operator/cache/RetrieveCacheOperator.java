/*
 * Looks up a previously stored cache entry and hands its objects to a growing set of output ports,
 * while passing any "through" inputs to their paired outputs unchanged. Two paths share the same
 * lookup steps. The meta data rule added in the constructor runs at design time, fetching only the
 * stored meta data and reporting problems as port errors. At run time, doWork fetches the actual
 * objects and raises user errors instead. Both paths resolve the same repository location and key,
 * apply the same validity window and map payload items to the managed output ports in order.
 */
package com.elnoza.operator.cache;

import com.elnoza.cache.CacheEntry;
import com.elnoza.cache.CacheEntryKey;
import com.elnoza.cache.CacheEntryMetaData;
import com.elnoza.cache.CacheManager;
import com.elnoza.license.ProductInformation;
import com.elnoza.operator.LicensedOperator;
import com.solrevex.extension.PluginInitJackhammerExtension;
import com.solrevex.operator.IOObject;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.ProcessSetupError;
import com.solrevex.operator.UserError;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.ports.OutputPortExtender;
import com.solrevex.operator.ports.PortPairExtender;
import com.solrevex.operator.ports.Ports;
import com.solrevex.operator.ports.metadata.MDTransformationRule;
import com.solrevex.operator.ports.metadata.MetaData;
import com.solrevex.operator.ports.metadata.MetaDataError;
import com.solrevex.operator.ports.metadata.SimpleMetaDataError;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeBoolean;
import com.solrevex.parameter.ParameterTypeEnumeration;
import com.solrevex.parameter.ParameterTypeInt;
import com.solrevex.parameter.ParameterTypeRepositoryLocation;
import com.solrevex.parameter.ParameterTypeString;
import com.solrevex.parameter.UndefinedParameterError;
import com.solrevex.parameter.conditions.BooleanParameterCondition;
import com.solrevex.repository.Entry;
import com.solrevex.repository.MalformedRepositoryLocationException;
import com.solrevex.repository.RepositoryException;
import com.solrevex.repository.RepositoryLocation;

import java.util.Iterator;
import java.util.List;

public class RetrieveCacheOperator extends LicensedOperator {

	public static final String PARAMETER_CACHE_NAME = "cache_name";
	public static final String PARAMETER_CACHING_PROCESS = "caching_process";
    public static final String PARAMETER_CACHE_DEPENDENCIES = "cache_dependencies";
	public static final String PARAMETER_RESTRICT_VALIDITY = "restrict_validity";
	public static final String PARAMETER_VALIDITY_PERIOD = "validity_period";
	public static final String PARAMETER_THROW_ERROR_ON_MISS = "throw_error_on_miss";
    /**
     * Field initializers run before the constructor body, so both extenders exist when start() is
     * called on them there.
     */
    private OutputPortExtender outputExtender = new OutputPortExtender("output", (Ports) this.getOutputPorts());

    /**
     * Pairs each connected "through" input with an output; whatever arrives is handed on as is
     * after the cache lookup.
     */
    private PortPairExtender extender = new PortPairExtender("through", this.getInputPorts(), this.getOutputPorts());

	public RetrieveCacheOperator(OperatorDescription description) {
		super(description);

		outputExtender.start();
        extender.start();

        getTransformer().addRule(new MDTransformationRule() {

			// Attaches an error to the first managed output port only, and does nothing if the
			// extender manages no ports yet.
			private void registerError(String key, Object... args) {
                Iterator<OutputPort> iterator = outputExtender.getManagedPorts().iterator();
                if (iterator.hasNext()) {
                    OutputPort port = iterator.next();
                    MetaDataError error = new SimpleMetaDataError(ProcessSetupError.Severity.ERROR, outputExtender.getManagedPorts().iterator().next(), key, args);
                    port.addError(error);

                }
            }

			@Override
			public void transformMD() {
                try {
			        // check for mandatory parameters
			        String cacheName = RetrieveCacheOperator.this.getParameterAsString(PARAMETER_CACHE_NAME);
			        // Without a cache name no key can be built, so the rule stops here and
			        // delivers no meta data.
			        if (cacheName == null || cacheName.isEmpty()) {
			            registerError("cache_name_missing");
					return;
				}

					RepositoryLocation location = null;
					// try to load the cached result in this or other process
                    String cachingProcessName = RetrieveCacheOperator.this.getParameterAsString(PARAMETER_CACHING_PROCESS);
                    // An unset caching process means the cache of this process itself; otherwise
                    // the name is resolved next to this process's own repository entry, or taken
                    // alone when this process has no location.
                    if (cachingProcessName == null) {
                        location = RetrieveCacheOperator.this.getProcess().getRepositoryLocation();
                    } else {
                        RepositoryLocation parentLocation = RetrieveCacheOperator.this.getProcess().getRepositoryLocation();
                        if (parentLocation != null) {
                            location = new RepositoryLocation(parentLocation.parent(), cachingProcessName);
					} else {
                            location = new RepositoryLocation(cachingProcessName);
					}
					}
					if (location != null) {
						Entry entry = location.locateEntry();
                        // Only a named caching process that cannot be found counts as an early
                        // miss; when the current process has no repository entry, the lookup still
                        // goes on with that location.
                        if (entry == null && cachingProcessName != null && cachingProcessName.length() != 0) {
                            if (RetrieveCacheOperator.this.getParameterAsBoolean(PARAMETER_THROW_ERROR_ON_MISS)) {
                                registerError("cache_miss");
						}
						return;
					}
					}
					// check if the caching process is contained in entry and if the caching
					// process has the given cache
					CacheEntryKey key =
                            new CacheEntryKey(location, RetrieveCacheOperator.this.getProcess().getMacroHandler(),
                                    cacheName, ParameterTypeEnumeration.transformString2Enumeration(RetrieveCacheOperator.this.getParameterAsString(PARAMETER_CACHE_DEPENDENCIES)));
					// Only the stored meta data is fetched here, so design-time checks do not load
					// the cached objects.
					CacheEntryMetaData cacheEntry = CacheManager.retrieveMetaData(key);
	
					// check if the validity is ok
                    if (cacheEntry != null && RetrieveCacheOperator.this.getParameterAsBoolean(PARAMETER_RESTRICT_VALIDITY)) {
                        // The entry is stale once its timestamp plus the period lies before the
                        // current time in milliseconds: stored at 10000 with a period of 500, it
                        // is discarded when checked at 10600, since 10500 < 10600.
                        if (cacheEntry.timestamp + RetrieveCacheOperator.this.getParameterAsInt(PARAMETER_VALIDITY_PERIOD) < System.currentTimeMillis()) {
							cacheEntry = null;
						}
					}
					
					// if in cache and valid - deliver result
					if (cacheEntry != null) {
                        // Payload item n goes to managed port n; items beyond the port count are
                        // dropped, and ports beyond the payload get no meta data.
                        Iterator<OutputPort> portIterator = outputExtender.getManagedPorts().iterator();
						for (MetaData metadata: cacheEntry.payload) {
							if (portIterator.hasNext()) {
								portIterator.next().deliverMD(metadata);
							}
						}
                    } else if (RetrieveCacheOperator.this.getParameterAsBoolean(PARAMETER_THROW_ERROR_ON_MISS)) {
                        registerError("cache_miss");
					}
				} catch (RepositoryException e1) {
                    // A repository failure while locating the entry is reported as a
                    // missing-rights error.
                    registerError("no_user_rights");
				} catch (UndefinedParameterError e1) {

				} catch (MalformedRepositoryLocationException e) {
                    // The error names the caching_process parameter as the source of the bad
                    // location.
                    registerError("illegal_repository_location", RetrieveCacheOperator.PARAMETER_CACHING_PROCESS);
                }
			}

		});

        // Added after the cache rule, so the pass-through meta data is produced by its own rule,
        // separately from the cache lookup.
        getTransformer().addRule(extender.makePassThroughRule());


	}

	@Override
    public void doWork(boolean isLicensed) throws OperatorException {
        // Every unlicensed call stops here, before any parameter is read or any cache is touched.
        if (!isLicensed) {
            throw new UserError(this, "toolkit.license_exceeded_functionality");
        }

		// check for mandatory parameters
        String cacheName = getParameterAsString(PARAMETER_CACHE_NAME);
		if (cacheName == null || cacheName.isEmpty()) {
			// Same mandatory check as in the meta data rule, but it fails the run instead of only
			// marking the port.
			throw new UserError(this, 205, PARAMETER_CACHE_NAME);
		}

		RepositoryLocation location = null;
		// try to load the cached result in this or other process
        String cachingProcessName = getParameterAsString(PARAMETER_CACHING_PROCESS);
		// Location resolution repeats the meta data rule step by step, so design-time checks and
		// the run agree on where the cache lives.
		if (cachingProcessName == null) {
			location = getProcess().getRepositoryLocation();
		} else {
			RepositoryLocation parentLocation = getProcess().getRepositoryLocation();
			if (parentLocation != null) {
				location = new RepositoryLocation(parentLocation.parent(), cachingProcessName);
			} else {
				location = new RepositoryLocation(cachingProcessName);
			}
		}
		try {
			if (location != null) {
				Entry entry = location.locateEntry();
                if (entry == null && cachingProcessName != null && cachingProcessName.length() != 0) {
                    if (getParameterAsBoolean(PARAMETER_THROW_ERROR_ON_MISS)) {
						throw new UserError(this, "toolkit.cache_miss");
					}
					// On a tolerated miss the through data is still forwarded; the cache output
					// ports stay empty.
					extender.passDataThrough();
					return;
				}
			}
			// check if the caching process is contained in entry and if the caching
			// process has the given cache
            CacheEntryKey key = new CacheEntryKey(location, getProcess().getMacroHandler(), cacheName, ParameterTypeEnumeration.transformString2Enumeration(getParameterAsString(PARAMETER_CACHE_DEPENDENCIES)));
			// Unlike the meta data rule, this fetches the full entry with its stored objects.
			CacheEntry cacheEntry = CacheManager.retrieve(key);

			// check if the validity is ok
            if (cacheEntry != null && getParameterAsBoolean(PARAMETER_RESTRICT_VALIDITY)) {
                // Same staleness test as at design time; a stale entry is handled exactly like a
                // miss below.
                if (cacheEntry.timestamp + getParameterAsInt(PARAMETER_VALIDITY_PERIOD) < System.currentTimeMillis()) {
					cacheEntry = null;
				}
			}

			// if in cache and valid - deliver result
			if (cacheEntry != null) {
                int objectsDeliverd = 0;
                Iterator<OutputPort> portIterator = outputExtender.getManagedPorts().iterator();
				// Objects go to ports in payload order, one per port; surplus objects are skipped,
				// and null items are delivered but not counted.
				for (IOObject object: cacheEntry.payload) {
					if (portIterator.hasNext()) {
						portIterator.next().deliver(object);
                        if (object != null) {
                            objectsDeliverd++;
                        }
					}
				}
                // Unlicensed (already refused above), more than one object would be a trial limit.
                // Example: payload [a, null, b] counts 2, while [a, null] counts 1.
                if (!isLicensed && objectsDeliverd > 1) {
                    throw new UserError(this, "toolkit.license_exceeded_cache_size");
                }
            } else if (getParameterAsBoolean(PARAMETER_THROW_ERROR_ON_MISS)) {
				throw new UserError(this, "toolkit.cache_miss");
			}
		} catch (RepositoryException e1) {
			// The absolute location of the cache entry is added to the message so the user sees
			// which entry lacked access rights.
			throw new UserError(this, e1, "toolkit.no_user_rights_on_cache_entry", new Object[] { location.getAbsoluteLocation() });
		}

        // Runs after a successful delivery and after a tolerated cache miss, so the through ports
        // receive data in both cases.
        extender.passDataThrough();
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();
		// Optional: leaving it empty makes the operator read from the cache of the process it runs
		// in.
		types.add(new ParameterTypeRepositoryLocation(PARAMETER_CACHING_PROCESS,
                "Select the process that generated the cache entry you want to clear. You may select nothing to retrieve from the cache of this process.", true,
				false, true));
		types.add(
                new ParameterTypeString(PARAMETER_CACHE_NAME, "The name of this cache. All caches are bound to the process they are created in, but can be shared within a process.",
				false, false));
        types.add(
                new ParameterTypeEnumeration(PARAMETER_CACHE_DEPENDENCIES,
                        "If the cache should depend on changing values of macros/process variables, you can add their names to this list. Cache will then be specific to these values. Can be used for making user or query specific caches in Web Apps.",
                        new ParameterTypeString(PARAMETER_CACHE_DEPENDENCIES,
                        "The name of the macro/process variable that this cache should be sensitive to.")));
        types.add(
                new ParameterTypeBoolean(PARAMETER_RESTRICT_VALIDITY,
                        "If the cache content may outdate, you can restrict the validity here. This ensures that no outdated data will be delivered, but rather an error will be signaled or nothing returned..",
				false, false));
        // Ranges from 0 to Integer.MAX_VALUE milliseconds and is shown only while
        // restrict_validity is checked.
        ParameterType type = new ParameterTypeInt(PARAMETER_VALIDITY_PERIOD,
                "The number of miliseconds this cache remains valid after the results have been generated. Can be used to refresh the cache when queried after a given time.", 0,
				Integer.MAX_VALUE, true);
        type.registerDependencyCondition(new BooleanParameterCondition(this, PARAMETER_RESTRICT_VALIDITY, true, true));
		types.add(type);
        // Defaults to true, so a miss fails the run unless the user turns this off.
        types.add(new ParameterTypeBoolean(PARAMETER_THROW_ERROR_ON_MISS,
                "Throw an error rather than return no result if the query results in a cache miss.", true, false));
		return types;
	}

	@Override
	public ProductInformation getProductInformation() {
		return PluginInitJackhammerExtension.PRODUCT_INFORMATION;
	}

}
