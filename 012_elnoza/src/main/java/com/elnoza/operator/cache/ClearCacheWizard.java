/*
 * Clears a caching operator's cache as soon as its configuration button is used, with no dialog
 * shown. It rebuilds the key from that operator's current cache name and dependencies and removes
 * the entry.
 */
package com.elnoza.operator.cache;

import com.elnoza.cache.CacheEntryKey;
import com.elnoza.cache.CacheManager;
import com.solrevex.gui.wizards.AbstractConfigurationWizardCreator;
import com.solrevex.gui.wizards.ConfigurationListener;
import com.solrevex.operator.Operator;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeEnumeration;
import com.solrevex.parameter.UndefinedParameterError;

public class ClearCacheWizard extends AbstractConfigurationWizardCreator {

    private static final long serialVersionUID = 4774333804247004553L;

    @Override
    public String getI18NKey() {
        return "clear_cache";
    }

    @Override
    public void createConfigurationWizard(ParameterType type, ConfigurationListener listener) {
        try {
            // The listener is the caching operator itself, which registers this wizard with itself
            // when building its parameters.
            Operator cachingOperator = ((Operator) listener);
            String cacheName = cachingOperator.getParameterAsString(CachingOperator.PARAMETER_CACHE_NAME);
            CacheEntryKey key = new CacheEntryKey(cachingOperator, cacheName, ParameterTypeEnumeration
                    .transformString2Enumeration(cachingOperator.getParameterAsString(CachingOperator.PARAMETER_CACHE_DEPENDENCIES)));
            CacheManager.remove(key);
        } catch (UndefinedParameterError e) {
            // parameters not set, so there is no cache entry to clear
        }
    }
}
