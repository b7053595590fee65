/*
 * Outputs a one-row example set with the email, key, validity flag and maintenance flag that
 * LicenseManager reports for one fixed identifier. The static creator supplies the schema for the
 * meta data rule in the constructor. doWork fills the creator obtained from getInstance, commits
 * once and delivers the finished set.
 */
package com.elnoza.operator.statistics.tools;

import com.elnoza.license.LicenseManager;
import com.elnoza.process.ports.metadata.GenerateFixedExampleSetMDRule;
import com.elnoza.tools.ExampleSetCreator;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.tools.Ontology;

public class StatisticsLicenseOperator extends Operator {

    private OutputPort licensePort = getOutputPorts().createPort("license output");

    public static final String ATTRIBUTE_EMAIL = "EMail";

    public static final String ATTRIBUTE_LICENSE_KEY = "LicenseKey";

    public static final String ATTRIBUTE_LICENSE_VALID = "Valid";

    public static final String ATTRIBUTE_LICENSE_MAINTAINED = "Maintained";

    /**
     * Shared by all instances; the two binominal columns receive the boolean results of the
     * license checks.
     */
    private static ExampleSetCreator exampleSetCreator = new ExampleSetCreator(
            new String[] { ATTRIBUTE_EMAIL, ATTRIBUTE_LICENSE_KEY, ATTRIBUTE_LICENSE_VALID, ATTRIBUTE_LICENSE_MAINTAINED },
            new int[] { Ontology.POLYNOMINAL, Ontology.POLYNOMINAL, Ontology.BINOMINAL, Ontology.BINOMINAL });

    public StatisticsLicenseOperator(OperatorDescription description) {
        super(description);
        getTransformer().addRule(new GenerateFixedExampleSetMDRule(licensePort, exampleSetCreator.getMetaData()));
    }

    @Override
    public void doWork() throws OperatorException {
        ExampleSetCreator creator = exampleSetCreator.getInstance();

        creator.setValue(ATTRIBUTE_EMAIL, LicenseManager.getEmailAddress("rmx_statistics"));
        creator.setValue(ATTRIBUTE_LICENSE_KEY, LicenseManager.getLicenseKey("rmx_statistics"));
        creator.setValue(ATTRIBUTE_LICENSE_VALID, LicenseManager.isLicenseValid("rmx_statistics"));
        creator.setValue(ATTRIBUTE_LICENSE_MAINTAINED, LicenseManager.isLicenseValidAndMaintained("rmx_statistics"));

        // A single commit, so the delivered set always holds exactly one example.
        creator.commit();

        licensePort.deliver(creator.finish());
    }

}
