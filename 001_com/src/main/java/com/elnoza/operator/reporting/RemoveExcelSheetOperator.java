/*
 * Deletes one sheet, chosen by its 1-based number, from the workbook of the enclosing
 * OpenExcelReportOperator, and passes the through-port objects on unchanged. The removal happens
 * on the shared workbook, so later operators in the same report see the shortened sheet list.
 */
package com.elnoza.operator.reporting;

import com.elnoza.license.ProductInformation;
import com.solrevex.extension.PluginInitAdvancedReportingExtension;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.ports.PortPairExtender;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeInt;

import java.util.List;

import org.apache.poi.ss.usermodel.Workbook;

/**
 * This operator removes the parameterized sheet
 * 
 *
 */
public class RemoveExcelSheetOperator extends AbstractExcelReportOperator {

    public static final String PARAMETER_SHEET = "sheet";
    /**
     * Needed to pass through all data from input ports to output ports.
     */
    private PortPairExtender throughPairExtender;

    public RemoveExcelSheetOperator(OperatorDescription description) {
        super(description);
        // Paired through ports are created here, and the pass-through rule forwards their meta
        // data.
        throughPairExtender = new PortPairExtender("through", getInputPorts(), getOutputPorts());
        throughPairExtender.start();
        getTransformer().addRule(throughPairExtender.makePassThroughRule());
    }

    @Override
    public void doWork(boolean isLicensed) throws OperatorException {
        Workbook workbook = getWorkbookFromParent();
        // A parameter of 1 removes POI index 0. Sheets after the removed one move down by one, so
        // sheet numbers set in later operators refer to the shifted positions.
        workbook.removeSheetAt(getParameterAsInt(PARAMETER_SHEET) - 1);
        throughPairExtender.passDataThrough();
    }

    @Override
    public List<ParameterType> getParameterTypes() {
        List<ParameterType> parameterTypes = super.getParameterTypes();
        // The sheet number is limited to 1 through 256 and defaults to 1.
        parameterTypes.add(new ParameterTypeInt(PARAMETER_SHEET, "The index of the sheet to clone, counting starts from 1.",
                1, 256, 1, false));
        return parameterTypes;
    }

    @Override
    public ProductInformation getProductInformation() {
        return PluginInitAdvancedReportingExtension.PRODUCT_INFORMATION;
    }

}
