/*
 * Clones one sheet of the workbook held by the enclosing OpenExcelReportOperator and gives the
 * copy a new name. Any objects on the through ports are handed on unchanged.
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

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

/**
 * This operator clones the parameterized sheet.
 * 
 *
 */
public class CopyExcelSheetOperator extends AbstractExcelReportOperator {

    public static final String PARAMETER_SHEET = "sheet";
    public static final String PARAMETER_NEW_NAME = "new_name";
    /**
     * Needed to pass through all data from input ports to output ports.
     */
    private PortPairExtender throughPairExtender;

    public CopyExcelSheetOperator(OperatorDescription description) {
        super(description);
        // The extender creates paired through ports, and the added rule forwards the meta data of
        // each input port to its paired output port.
        throughPairExtender = new PortPairExtender("through", getInputPorts(), getOutputPorts());
        throughPairExtender.start();
        getTransformer().addRule(throughPairExtender.makePassThroughRule());
    }

    @Override
    public void doWork(boolean isLicensed) throws OperatorException {
        Workbook workbook = getWorkbookFromParent();
        // The sheet parameter is 1-based, so a value of 1 clones POI sheet index 0. The copy's
        // position is then looked up from the returned sheet object rather than assumed.
        Sheet newSheet = workbook.cloneSheet(getParameterAsInt(PARAMETER_SHEET) - 1);
        workbook.setSheetName(workbook.getSheetIndex(newSheet), getParameterAsString(PARAMETER_NEW_NAME));
        // Data is forwarded only after the workbook change succeeded, because any exception above
        // ends doWork first.
        throughPairExtender.passDataThrough();
    }

    @Override
    public List<ParameterType> getParameterTypes() {
        List<ParameterType> parameterTypes = super.getParameterTypes();
        // The index is limited to 1 through 256 and defaults to 1.
        parameterTypes.add(new ParameterTypeInt(PARAMETER_SHEET, "The index of the sheet to clone, counting starts from 1.",
                1, 256, 1, false));
        parameterTypes.add(new ParameterTypeString(PARAMETER_NEW_NAME, "The new name of this sheet.", false, false));
        return parameterTypes;

    }

    @Override
    public ProductInformation getProductInformation() {
        return PluginInitAdvancedReportingExtension.PRODUCT_INFORMATION;
    }

}
