/*
 * Runs a single inner subprocess and keeps its outputs in a named cache, so later runs with a
 * compatible key can deliver the stored results without executing it again. Ports added on the
 * outside are mirrored into the subprocess by two extenders: input data is passed in, and inner
 * results are collected, stored and delivered to matching outer outputs. The cache key combines
 * this operator, the cache name and the listed dependency names. A hash of the operator's XML
 * gates reuse, an optional validity period can expire entries, and unlicensed use is limited to
 * one connected result.
 */
package com.elnoza.operator.cache;

import com.elnoza.cache.CacheEntry;
import com.elnoza.cache.CacheEntryKey;
import com.elnoza.cache.CacheManager;
import com.elnoza.license.LicenseManager;
import com.elnoza.license.ProductInformation;
import com.elnoza.operator.LicensedOperatorChain;
import com.solrevex.extension.PluginInitJackhammerExtension;
import com.solrevex.operator.IOObject;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.ProcessSetupError.Severity;
import com.solrevex.operator.UserError;
import com.solrevex.operator.ports.PortPairExtender;
import com.solrevex.operator.ports.PortPairExtender.PortPair;
import com.solrevex.operator.ports.metadata.MDTransformationRule;
import com.solrevex.operator.ports.metadata.SimpleMetaDataError;
import com.solrevex.operator.ports.metadata.SubprocessTransformRule;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeBoolean;
import com.solrevex.parameter.ParameterTypeConfiguration;
import com.solrevex.parameter.ParameterTypeEnumeration;
import com.solrevex.parameter.ParameterTypeInt;
import com.solrevex.parameter.ParameterTypeString;
import com.solrevex.parameter.conditions.BooleanParameterCondition;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * <p>
 * An operator chain that stores the results of its subprocess in a named cache and delivers the
 * cached results on later runs instead of executing the subprocess again.
 * </p>
 * 
 * 
 */
public class CachingOperator extends LicensedOperatorChain {

    public static final String PARAMETER_CACHE_NAME = "cache_name";
    public static final String PARAMETER_CACHE_DEPENDENCIES = "cache_dependencies";
    public static final String PARAMETER_RESTRICT_VALIDITY = "restrict_validity";
    public static final String PARAMETER_VALIDITY_PERIOD = "validity_period";

    /**
     * The input extender links outer input ports to the subprocess's inner sources. The output
     * extender links inner sinks to outer output ports, so each managed output pair stands for one
     * cached result slot.
     */
    private PortPairExtender inputExtender = new PortPairExtender("input", getInputPorts(), getSubprocess(0).getInnerSources());
    private PortPairExtender outputExtender = new PortPairExtender("output", getSubprocess(0).getInnerSinks(), getOutputPorts());

    public CachingOperator(OperatorDescription description) {
        super(description, "Cached Process");
        inputExtender.start();
        outputExtender.start();

        // The rules run in data-flow order: outer inputs into the subprocess, through the
        // subprocess, then inner results out. This keeps metadata propagation matching execution.
        getTransformer().addRule(inputExtender.makePassThroughRule());
        getTransformer().addRule(new SubprocessTransformRule(getSubprocess(0)));
        getTransformer().addRule(outputExtender.makePassThroughRule());
        // This extra metadata rule is added only when the license check fails at construction
        // time. It then marks every output pair with an error once more than one inner result port
        // is connected, flagging the cache-size limit before the process runs.
        if (!LicenseManager.isLicenseValid("rmx_toolkit")) {
            getTransformer().addRule(new MDTransformationRule() {

                @Override
                public void transformMD() {
                    int numberOfConnected = 0;
                    for (PortPair pair : outputExtender.getManagedPairs()) {
                        if (pair.getInputPort().isConnected()) {
                            numberOfConnected++;
                        }
                    }
                    if (numberOfConnected > 1) {
                        for (PortPair pair : outputExtender.getManagedPairs()) {
                            pair.getInputPort().addError(
                                    new SimpleMetaDataError(Severity.ERROR, pair.getInputPort(), "toolkit.license_exceeded_cache_size", new Object[0]));
                            pair.getOutputPort().addError(
                                    new SimpleMetaDataError(Severity.ERROR, pair.getInputPort(), "toolkit.license_exceeded_cache_size", new Object[0]));
                        }
                    }
                }
            });
        }
    }

    @Override
    public void doWork(boolean licenseValid) throws OperatorException {
        String cacheName = getParameterAsString(PARAMETER_CACHE_NAME);
        if (cacheName == null || cacheName.isEmpty()) {
            throw new UserError(this, 205, PARAMETER_CACHE_NAME);
        }
        // The hash of the operator's full XML ties a cache entry to this exact configuration. If
        // the XML cannot be produced, the hash stays 0 and is still used for the check and the
        // store.
        int generationHash = 0;
        try {
            String operatorXML = getXML(true, true);
            generationHash = operatorXML.hashCode();
        } catch (Exception e) {
            // ignore
        }
        CacheEntryKey key = new CacheEntryKey(this, cacheName, ParameterTypeEnumeration.transformString2Enumeration(getParameterAsString(PARAMETER_CACHE_DEPENDENCIES)));
        CacheEntry cacheEntry = null;
        // An entry is retrieved only if the cache manager accepts this key with the current
        // generation hash; otherwise the subprocess is recomputed.
        if (CacheManager.checkCompatibility(key, generationHash)) {
            cacheEntry = CacheManager.retrieve(key);
        }
        if (cacheEntry != null) {
            if (getParameterAsBoolean(PARAMETER_RESTRICT_VALIDITY)) {
                // The entry expires when its timestamp plus the period is earlier than now. For
                // example, timestamp 1000, period 500 and current time 1600 give 1500 < 1600, so
                // the entry is discarded and recomputed. With a period of 0, any entry older than
                // the current millisecond expires.
                if (cacheEntry.timestamp + getParameterAsInt(PARAMETER_VALIDITY_PERIOD) < System.currentTimeMillis()) {
                    cacheEntry = null;
                }
            }
        }
        int payloadSize = 0;
        if (cacheEntry != null) {
            for (IOObject object : cacheEntry.payload) {
                if (object != null) {
                    payloadSize++;
                }
            }

        }
        // The subprocess runs on a cache miss, and also whenever an unlicensed run finds more than
        // one non-null cached result. This means an unlicensed run never delivers multi-result
        // entries from the cache.
        if (cacheEntry == null || (!licenseValid && payloadSize > 1)) {
            inputExtender.passDataThrough();
            getSubprocess(0).execute();
            List<IOObject> results = new LinkedList<IOObject>();
            for (PortPair pair : outputExtender.getManagedPairs()) {
                // One slot is recorded per managed output pair, with null for pairs that received
                // nothing, so payload positions stay aligned with output ports on later
                // deliveries.
                results.add(pair.getInputPort().getDataOrNull(IOObject.class));
            }
            cacheEntry = new CacheEntry(results);
            // An ArrayIndexOutOfBoundsException from storing is reported as the entry exceeding
            // the cache manager's maximum size.
            try {
                CacheManager.store(key, cacheEntry, generationHash);
            } catch (ArrayIndexOutOfBoundsException e) {
                throw new UserError(this, e, "toolkit.cache.object_exceeds_max_size", CacheManager.getMaximumCacheSize());
            }
        }
        // Payload entries are delivered to output ports in order, including null slots. Entries
        // beyond the number of current output pairs are dropped, and ports beyond the payload
        // length receive nothing.
        Iterator<PortPair> portIterator = outputExtender.getManagedPairs().iterator();
        for (IOObject object : cacheEntry.payload) {
            if (portIterator.hasNext()) {
                portIterator.next().getOutputPort().deliver(object);
            }
        }


    }

    @Override
    public List<ParameterType> getParameterTypes() {
        List<ParameterType> types = super.getParameterTypes();
        types.add(new ParameterTypeString(
                PARAMETER_CACHE_NAME,
                "The name of this cache. All caches are bound to the process they are created in, but can be shared within a process.",
                false, false));
        ParameterType type = new ParameterTypeConfiguration(ClearCacheWizard.class, this);
        type.setDescription("Clears the cache.");
        types.add(type);
        types.add(new ParameterTypeBoolean(PARAMETER_RESTRICT_VALIDITY,
                "If a cache needs to be refreshed after a certain time, you can check this parameter.", false, false));
        type =
                new ParameterTypeInt(
                        PARAMETER_VALIDITY_PERIOD,
                        "The number of miliseconds this cache remains valid after the results have been generated. Can be used to refresh the cache when queried after a given time.",
                        0, Integer.MAX_VALUE);
        type.setExpert(true);
        // The validity period is only shown when restrict_validity is enabled.
        type.registerDependencyCondition(new BooleanParameterCondition(this, PARAMETER_RESTRICT_VALIDITY, true, true));
        type.setOptional(true);
        types.add(type);
        types.add(new ParameterTypeEnumeration(
                PARAMETER_CACHE_DEPENDENCIES,
                "If the cache should depend on changing values of macros/process variables, you can add their names to this list. Cache will then be specific to these values. Can be used for making user or query specific caches in Web Apps.",
                new ParameterTypeString("cache_dependencies",
                        "The name of the macro/process variable that this cache should be sensitive to.")));
        return types;
    }

    @Override
    public ProductInformation getProductInformation() {
        return PluginInitJackhammerExtension.PRODUCT_INFORMATION;
    }


}
