/*
 * Deletes one named cache entry, either for the current process or for another process selected by
 * a repository location, and forwards every input to the matching output unchanged. The run needs
 * a valid license and a non-empty cache name. It resolves which process's location the key belongs
 * to, builds the key from that location, the macro handler, the name and the dependency names, and
 * removes it. Data is passed through only after the removal succeeds.
 */
package com.elnoza.operator.cache;

import com.elnoza.cache.CacheEntryKey;
import com.elnoza.cache.CacheManager;
import com.elnoza.license.ProductInformation;
import com.elnoza.operator.LicensedOperator;
import com.solrevex.extension.PluginInitJackhammerExtension;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.UserError;
import com.solrevex.operator.ports.PortPairExtender;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeEnumeration;
import com.solrevex.parameter.ParameterTypeRepositoryLocation;
import com.solrevex.parameter.ParameterTypeString;
import com.solrevex.repository.RepositoryException;
import com.solrevex.repository.RepositoryLocation;

import java.util.List;

/**
 * <p>
 * An operator that removes a named cache entry of this or another process. Its inputs are passed
 * through unchanged.
 * </p>
 * 
 * 
 */
public class ClearCacheOperator extends LicensedOperator {

    public static final String PARAMETER_CACHE_NAME = "cache_name";
    public static final String PARAMETER_CACHING_PROCESS = "caching_process";
    public static final String PARAMETER_CACHE_DEPENDENCIES = "cache_dependencies";

    /**
     * A single extender pairs each input port with an output port, so any number of objects can
     * flow through.
     */
    private PortPairExtender extender = new PortPairExtender("through", getInputPorts(), getOutputPorts());

    public ClearCacheOperator(OperatorDescription description) {
        super(description);
        extender.start();

        getTransformer().addRule(extender.makePassThroughRule());
    }

    @Override
    public void doWork(boolean isLicensed) throws OperatorException {
        if (!isLicensed) {
            throw new UserError(this, "toolkit.license_exceeded_functionality");
        }
        String cacheName = getParameterAsString(PARAMETER_CACHE_NAME);
        if (cacheName == null || cacheName.isEmpty()) {
            throw new UserError(this, 205, PARAMETER_CACHE_NAME);
        }
        String cachingProcessName = getParameterAsString(PARAMETER_CACHING_PROCESS);
        RepositoryLocation location = null;
        // With no process selected, the key uses this process's own location, which may be null
        // for an unsaved process. A selected name is resolved relative to this process's parent
        // folder, or used as an absolute location when this process has no location.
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
        // When a location exists, looking up its entry happens first. A RepositoryException from
        // the lookup or removal becomes a user error reporting that location.
        try {
            if (location != null) {
                location.locateEntry();
            }
            // The cache name and dependency list must match those of the caching operator for the
            // same entry to be addressed.
            CacheEntryKey key = new CacheEntryKey(location, getProcess().getMacroHandler(), cacheName,
                    ParameterTypeEnumeration.transformString2Enumeration(getParameterAsString(PARAMETER_CACHE_DEPENDENCIES)));
            CacheManager.remove(key);
        } catch (RepositoryException e) {
            throw new UserError(this, e, "toolkit.no_user_rights_on_cache_entry", location.getAbsoluteLocation());
        }
        // Inputs are forwarded only after the removal, so a failed removal delivers nothing.
        extender.passDataThrough();
    }

    @Override
    public List<ParameterType> getParameterTypes() {
        List<ParameterType> types = super.getParameterTypes();
        types.add(new ParameterTypeRepositoryLocation(
                PARAMETER_CACHING_PROCESS,
                "Select the process that generated the cache entry you want to clear. You may select nothing to clear the cache of this process.",
                true, false, true));
        types.add(new ParameterTypeString(
                PARAMETER_CACHE_NAME,
                "The name of this cache. All caches are bound to the process they are created in, but can be shared within a process.",
                false, false));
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
