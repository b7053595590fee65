/*
 * Design-time metadata for a JSON parser specification, holding the example set definition that
 * the specification will produce. Operators read it through getExampleSetDefinition to announce
 * their output columns before anything runs.
 */
package com.elnoza.metadata;

import com.elnoza.objects.JSONParserSpecificationObject;
import com.solrevex.operator.ports.metadata.AttributeMetaData;
import com.solrevex.operator.ports.metadata.CompatibilityLevel;
import com.solrevex.operator.ports.metadata.ExampleSetMetaData;
import com.solrevex.operator.ports.metadata.MetaData;

public class JSONParserSpecificationMetaData extends MetaData {

    private static final long serialVersionUID = -3235055208174198055L;
    /**
     * Starts empty, so a specification created with the public no-argument constructor describes a
     * set with no attributes.
     */
    private ExampleSetMetaData emd = new ExampleSetMetaData();

    public JSONParserSpecificationMetaData() {
        super(JSONParserSpecificationObject.class);
    }

    public JSONParserSpecificationMetaData(JSONParserSpecificationObject object, boolean shorten) {
        // Takes its definition from a creator freshly built by the object's builder.
        this(object.getExampleSetCreator().getMetaData());
    }

    private JSONParserSpecificationMetaData(ExampleSetMetaData emd) {
        this();
        this.emd = emd;
    }

    public void addAttribute(String name, int type) {
        emd.addAttribute(new AttributeMetaData(name, type));
    }

    public ExampleSetMetaData getExampleSetDefinition() {
        return emd;
    }

    @Override
    public MetaData clone() {
        // Clones the definition too, so changes to the copy don't reach this instance.
        return new JSONParserSpecificationMetaData(emd.clone());
    }

    public boolean isCompatible(MetaData isData, CompatibilityLevel level) {
        // Accepts any metadata whose object class is JSONParserSpecificationObject or a subclass
        // of it.
        return JSONParserSpecificationObject.class.isAssignableFrom(isData.getObjectClass());
    }

}
