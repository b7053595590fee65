/*
 * Attribute-selection parameter whose meta data comes from a WebAppObjectMetaDataProvider instead
 * of an input port. The provider can be swapped later with setProvider. Both getMetaDataProvider
 * and getMetaData read the field, so a swap takes effect on the next call. A static helper lists
 * the attributes of the provider's current meta data.
 */
package com.elnoza.parameter;

import com.solrevex.operator.ports.metadata.AttributeMetaData;
import com.solrevex.operator.ports.metadata.ExampleSetMetaData;
import com.solrevex.operator.ports.metadata.MetaData;
import com.solrevex.operator.ports.metadata.ModelMetaData;
import com.solrevex.parameter.MetaDataProvider;
import com.solrevex.parameter.ParameterTypeAttribute;
import com.solrevex.tools.Ontology;

import java.util.ArrayList;
import java.util.List;

public class ParameterTypeWebAppObjectAttribute extends ParameterTypeAttribute {

    private WebAppObjectMetaDataProvider provider;

    public ParameterTypeWebAppObjectAttribute(String key, String description, WebAppObjectMetaDataProvider metaDataProvider, boolean optional) {
        super(key, description, metaDataProvider, optional, new int[] { Ontology.ATTRIBUTE_VALUE });
        // Kept locally because the overrides below read this field, not the provider handed to the
        // superclass.
        this.provider = metaDataProvider;
    }



    @Override
    public MetaDataProvider getMetaDataProvider() {
        // Returns the field, so a provider set through setProvider replaces the one given at
        // construction.
        return provider;
    }

    @Override
    public MetaData getMetaData() {
        // Stays null when no provider is set or the provider has not loaded meta data yet.
        MetaData metaData = null;
        if (getMetaDataProvider() != null) {
            metaData = getMetaDataProvider().getMetaData();
        }
        return metaData;
    }

    public static List<AttributeMetaData> getAttributesMetaData(WebAppObjectMetaDataProvider provider) {
        ArrayList<AttributeMetaData> attributes = new ArrayList<>();
        MetaData metaData = provider.getMetaData();
        // Meta data of any other kind yields an empty list.
        if (metaData != null) {

            if (metaData instanceof ExampleSetMetaData) {
                ExampleSetMetaData emd = (ExampleSetMetaData) metaData;
                attributes.addAll(emd.getAllAttributes());
            } else if (metaData instanceof ModelMetaData) {
                ModelMetaData mmd = (ModelMetaData) metaData;
                ExampleSetMetaData emd = mmd.getTrainingSetMetaData();
                if (emd != null) {
                    attributes.addAll(emd.getAllAttributes());
                }
            }
        }
        return attributes;
    }

    /**
     * Only swaps the reference; no change listener is registered on the new provider.
     */
    public void setProvider(WebAppObjectMetaDataProvider metaDataProvider) {
        this.provider = metaDataProvider;

    }
}
