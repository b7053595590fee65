/*
 * Sets a new name on one sheet, chosen by its 1-based number, in the workbook shared by the
 * enclosing OpenExcelReportOperator. Objects on the through ports are handed on unchanged after
 * the rename.
 */
package com.elnoza.operator.reporting;

import com.elnoza.license.ProductInformation;
import com.solrevex.extension.PluginInitAdvancedReportingExtension;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.ports.PortPairExtender;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeInt;
import com.solrevex.parameter.ParameterTypeString;

import java.util.List;

import org.apache.poi.ss.usermodel.Workbook;

/**
 * This operator changes the name of the parameterized sheet.
 * 
 *
 */
public class RenameExcelSheetOperator extends AbstractExcelReportOperator {

    public static final String PARAMETER_SHEET = "sheet";
    public static final String PARAMETER_NEW_NAME = "new_name";
    /**
     * Needed to pass through all data from input ports to output ports.
     */
    private PortPairExtender throughPairExtender;

    public RenameExcelSheetOperator(OperatorDescription description) {
        super(description);
        // The paired through ports and their pass-through rule let this operator sit inside a data
        // flow without changing the data.
        throughPairExtender = new PortPairExtender("through", getInputPorts(), getOutputPorts());
        throughPairExtender.start();
        getTransformer().addRule(throughPairExtender.makePassThroughRule());
    }

    @Override
    public void doWork(boolean isLicensed) throws OperatorException {
        Workbook workbook = getWorkbookFromParent();
        // Subtracting one turns the user's 1-based sheet number into POI's 0-based index. For
        // example, sheet 3 renames index 2.
        workbook.setSheetName(getParameterAsInt(PARAMETER_SHEET)-1, getParameterAsString(PARAMETER_NEW_NAME));
        throughPairExtender.passDataThrough();
    }

    @Override
    public List<ParameterType> getParameterTypes() {
        List<ParameterType> parameterTypes = super.getParameterTypes();
        // The number is limited to 1 through 256 and defaults to 1; the new name is a required
        // string.
        parameterTypes.add(new ParameterTypeInt(PARAMETER_SHEET, "The index of the sheet, counting starts from 1.", 1, 256, 1, false));
        parameterTypes.add(new ParameterTypeString(PARAMETER_NEW_NAME, "The new name of this sheet.", false, false));
        return parameterTypes;

    }

    @Override
    public ProductInformation getProductInformation() {
        return PluginInitAdvancedReportingExtension.PRODUCT_INFORMATION;
    }

}
