/*
 * Suggestion parameter that lists web app objects of the owner operator. It keeps a meta data
 * provider in step with the chosen object name. A dependency condition that always reports true
 * does the syncing each time it is evaluated.
 */
package com.elnoza.parameter;

import com.solrevex.operator.Operator;
import com.solrevex.parameter.ParameterTypeSuggestion;
import com.solrevex.parameter.UndefinedParameterError;
import com.solrevex.parameter.conditions.ParameterCondition;

public class ParameterTypeWebAppObject extends ParameterTypeSuggestion {



    /**
     * One provider per parameter instance; attribute parameters can share it through
     * getMetaDataProvider.
     */
    private WebAppObjectMetaDataProvider metaDataProvider = new WebAppObjectMetaDataProvider();

    public ParameterTypeWebAppObject(String key, String description, Operator owner, boolean optional) {
        super(key, description, new WebAppObjectsSuggestionProvider(owner), optional);
        // keeps the meta data provider in sync with the selected object; never hides the parameter
        registerDependencyCondition(new ParameterCondition(owner, false) {

            @Override
            public boolean isConditionFullfilled() {
                try {
                    // Only a set value is pushed. An UndefinedParameterError is swallowed, leaving
                    // the provider on its previous object.
                    if (parameterHandler.isParameterSet(key)) {
                        metaDataProvider.setObjectName(parameterHandler.getParameterAsString(key));
                    }
                } catch (UndefinedParameterError e) {
                }

                // Always true, so registering this condition never hides or disables the
                // parameter.
                return true;
            }
        });
    }

    public WebAppObjectMetaDataProvider getMetaDataProvider() {
        return metaDataProvider;
    }

}
