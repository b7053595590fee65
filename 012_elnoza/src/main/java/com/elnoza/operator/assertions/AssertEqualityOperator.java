/*
 * Checks that two process objects match and fails the run with a user error when they do not. The
 * public entry point first rejects unlicensed runs, then flattens two collections into ordered
 * streams and pairs their members, or passes two single objects straight through. A private helper
 * does the real comparison: example sets are compared by shape, attribute names and types, then
 * cell by cell; any other object is compared by its serialized bytes. The operator produces no
 * output; success is simply the absence of an exception.
 */
package com.elnoza.operator.assertions;

import com.elnoza.license.ProductInformation;
import com.elnoza.operator.LicensedOperator;
import com.solrevex.example.Attribute;
import com.solrevex.example.Attributes;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;
import com.solrevex.extension.PluginInitJackhammerExtension;
import com.solrevex.operator.IOObject;
import com.solrevex.operator.IOObjectCollection;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.UserError;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.metadata.MetaData;
import com.solrevex.operator.tools.IOObjectSerializer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.Iterator;

import org.apache.commons.lang.SerializationUtils;

/**
 * <p>
 * An operator for asserting equality between two {@link IOObject}s
 * </p>
 * 
 * 
 */
public class AssertEqualityOperator extends LicensedOperator {

    public AssertEqualityOperator(OperatorDescription description) {
        super(description);
    }

    /**
     * Both ports are created by field initializers, which run after the super constructor and
     * before the constructor body, so they exist by the time the operator is used. The first port
     * holds the reference object and the second the object compared against it.
     */
    private InputPort inputA = getInputPorts().createPort("object", IOObject.class);
    private InputPort inputB = getInputPorts().createPort("compare to object", IOObject.class);

    @Override
    public void doWork(boolean isLicensed) throws OperatorException {
        // Without a valid, maintained license the operator refuses to run at all.
        if (!isLicensed) {
            throw new UserError(this, "toolkit.license_exceeded_functionality");
        }
        IOObject objectA = inputA.getData(IOObject.class);
        IOObject objectB = inputB.getData(IOObject.class);
        // When both inputs are collections, the nested members are walked in recursive order and
        // compared pairwise. A size mismatch is caught on either side: B ending early fails inside
        // the loop, and B having leftovers fails after it. For example, three members against four
        // fails at the final check. A collection paired with a non-collection falls to the
        // single-object path.
        if (objectA instanceof IOObjectCollection && objectB instanceof IOObjectCollection) {
            IOObjectCollection<?> objectCollectionA = (IOObjectCollection<?>) objectA;
            IOObjectCollection<?> objectCollectionB = (IOObjectCollection<?>) objectB;
            Iterator<IOObject> iteratorA = objectCollectionA.getObjectsRecursive().iterator();
            Iterator<IOObject> iteratorB = objectCollectionB.getObjectsRecursive().iterator();
            while (iteratorA.hasNext()) {
                if (!iteratorB.hasNext()) {
                    throw new UserError(this, "toolkit.objects_not_equal");
                }
                compareSingleObjects(iteratorA.next(), iteratorB.next());
            }
            if (iteratorB.hasNext()) {
                throw new UserError(this, "toolkit.objects_not_equal");
            }
        } else {
            compareSingleObjects(objectA, objectB);
        }
    }

    /**
     * Throws on the first difference found. Example sets get a structural and cell-wise check, and
     * every other type goes through a serialization round trip.
     */
    private void compareSingleObjects(IOObject objectA, IOObject objectB) throws UserError {
        if (objectA instanceof ExampleSet && objectB instanceof ExampleSet) {
            ExampleSet originalSet = (ExampleSet) objectA;
            ExampleSet comparingSet = (ExampleSet) objectB;
            // The row count and the attribute count are both compared up front, so the later
            // parallel iterations never run one iterator past its end.
            if (originalSet.size() != comparingSet.size()) {
                throw new UserError(this, "toolkit.data_sets_are_not_equal_in_size");
            }
            Attributes originalAttributes = originalSet.getAttributes();
            Attributes comparingAttributes = comparingSet.getAttributes();
            if (originalAttributes.size() != comparingAttributes.size()) {
                throw new UserError(this, "toolkit.data_sets_are_not_equal_in_size");
            }

            // Attributes are compared position by position, so the same attributes in a different
            // order count as unequal even though the value loop below looks them up by name.
            Iterator<Attribute> itOriginal = originalAttributes.iterator();
            Iterator<Attribute> itComparing = comparingAttributes.iterator();
            while (itOriginal.hasNext()) {
                Attribute originalAttribute = itOriginal.next();
                Attribute comparingAttribute = itComparing.next();
                if (!originalAttribute.getName().equals(comparingAttribute.getName())) {
                    throw new UserError(this, "toolkit.data_sets_are_not_equal_in_attributes");
                }
                if (originalAttribute.getValueType() != comparingAttribute.getValueType()) {
                    throw new UserError(this, "toolkit.data_sets_are_not_equal_in_attributes");
                }
            }

            // The row number is 1-based and is reported with the attribute name in the mismatch
            // error.
            int row = 1;
            Iterator<Example> itOriginalExample = originalSet.iterator();
            Iterator<Example> itComparingExample = comparingSet.iterator();
            while (itOriginalExample.hasNext()) {
                Example originalExample = itOriginalExample.next();
                Example comparingExample = itComparingExample.next();
                originalAttributes = originalExample.getAttributes();
                for (Attribute attribute : originalAttributes) {
                    if (attribute.isNominal()) {
                        // Nominal values are compared as their string forms, with the comparing
                        // attribute resolved by name in the second set.
                        if (!(originalExample.getValueAsString(attribute)
                                .equals(comparingExample.getValueAsString(comparingAttributes.get(attribute.getName()))))) {
                            throw new UserError(this, "toolkit.data_sets_are_not_equal", attribute.getName(), row);
                        }
                    } else {
                        double originalValue = originalExample.getValue(attribute);
                        double compareValue = comparingExample.getValue(comparingAttributes.get(attribute.getName()));
                        // A plain != treats two NaN values (missing numerics) as different, so the
                        // inner check lets a NaN/NaN pair pass. For example, 1.0 against 1.0
                        // passes, NaN against NaN passes, and 1.0 against NaN throws.
                        if (originalValue != compareValue) {
                            if (!(Double.isNaN(originalValue) && Double.isNaN(compareValue))) {
                                throw new UserError(this, "toolkit.data_sets_are_not_equal", attribute.getName(), row);
                            }
                        }
                    }
                }
                row++;
            }
        } else {
            if (!objectA.getClass().equals(objectB.getClass())) {
                throw new UserError(this, "toolkit.objects_not_same_class");
            } else {
                // History, annotations and source are cleared on the input objects themselves
                // before any copy is taken, so these fields never affect the byte comparison. It
                // also means the objects leave this operator without them.
                objectA.getProcessingHistory().clear();
                objectA.getAnnotations().clear();
                objectA.setSource(null);

                objectB.getProcessingHistory().clear();
                objectB.getAnnotations().clear();
                objectB.setSource(null);
                objectA.getUserData("");
                objectB.getUserData("");

                MetaData.forIOObject(objectA);
                MetaData.forIOObject(objectB);

                // serialize and compare and throw exception if not equal
                IOObjectSerializer serializer = IOObjectSerializer.getInstance();
                ByteArrayOutputStream outA = new ByteArrayOutputStream();
                ByteArrayOutputStream outB = new ByteArrayOutputStream();
                try {

                    // Each object is written by the platform serializer, read back, then written
                    // again with Java serialization. The two resulting byte arrays must match in
                    // length and in every byte. An IOException from this chain becomes a "could
                    // not be compared" user error rather than an inequality.
                    serializer.serialize(outA, objectA.copy());
                    serializer.serialize(outB, objectB.copy());

                    Serializable readA = (Serializable) serializer.deserialize(new ByteArrayInputStream(outA.toByteArray()));
                    Serializable readB = (Serializable) serializer.deserialize(new ByteArrayInputStream(outB.toByteArray()));

                    byte[] dataA = SerializationUtils.serialize(readA);
                    byte[] dataB = SerializationUtils.serialize(readB);
                    if (dataA.length != dataB.length) {
                        throw new UserError(this, "toolkit.objects_not_equal");
                    }
                    for (int i = 0; i < dataA.length; i++) {
                        if (dataA[i] != dataB[i]) {
                            throw new UserError(this, "toolkit.objects_not_equal");
                        }
                    }
                } catch (IOException e) {
                    throw new UserError(this, e, "toolkit.object_could_not_be_compared");
                }
            }
        }
    }

    @Override
    public ProductInformation getProductInformation() {
        return PluginInitJackhammerExtension.PRODUCT_INFORMATION;
    }

}
