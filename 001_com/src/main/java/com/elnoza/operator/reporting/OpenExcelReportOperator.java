/*
 * Loads an Excel template with POI's WorkbookFactory and keeps the workbook in a field while the
 * single subprocess runs, so nested operators can reach it through getWorkbook. It then writes the
 * workbook to the output file. Port pair extenders on both sides of the subprocess forward any
 * number of "through" objects: inputs go in before execution and inner results come out after it.
 * The workbook is closed and the field cleared in every case, so getWorkbook returns null between
 * runs.
 */
package com.elnoza.operator.reporting;

import com.elnoza.license.ProductInformation;
import com.elnoza.operator.LicensedOperatorChain;
import com.solrevex.extension.PluginInitAdvancedReportingExtension;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.UserError;
import com.solrevex.operator.ports.PortPairExtender;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

/**
 * Opens an Excel template (.xlsx or .xls), runs its subprocess, whose Excel report operators
 * change the workbook that {@link #getWorkbook()} shares with them, and writes the workbook to the
 * output file. The template itself stays unchanged. The data at the "through" ports is handed into
 * the subprocess and its results out of it.
 */
public class OpenExcelReportOperator extends LicensedOperatorChain {

    public static final String PARAMETER_TEMPLATE_FILE = "template_file";
    public static final String PARAMETER_OUTPUT_FILE = "output_file";

    /**
     * Outer input ports are paired with the subprocess's inner sources; on the next line its inner
     * sinks are paired with the outer output ports.
     */
    private final PortPairExtender inputThroughExtender = new PortPairExtender("through", getInputPorts(), getSubprocess(0).getInnerSources());
    private final PortPairExtender outputThroughExtender = new PortPairExtender("through", getSubprocess(0).getInnerSinks(), getOutputPorts());

    /** The workbook being filled, set only while the subprocess runs. */
    private Workbook workbook;

    public OpenExcelReportOperator(OperatorDescription description) {
        super(description, "Report");
        inputThroughExtender.start();
        outputThroughExtender.start();
        // Each pass-through rule is registered with the transformer, one for each pair of port
        // groups that doWork later copies data across.
        getTransformer().addRule(inputThroughExtender.makePassThroughRule());
        getTransformer().addRule(outputThroughExtender.makePassThroughRule());
    }

    @Override
    public void doWork(boolean licenseValid) throws OperatorException {
        File template = getParameterAsFile(PARAMETER_TEMPLATE_FILE);
        File output = getParameterAsFile(PARAMETER_OUTPUT_FILE);
        // The template is read into memory, so writing the report never changes it.
        try (InputStream in = new FileInputStream(template)) {
            // Runtime exceptions are caught along with IOException, so any failure while parsing
            // the template becomes the same user error naming it.
            workbook = WorkbookFactory.create(in);
        } catch (IOException | RuntimeException e) {
            throw new UserError(this, e, "reporting.template_unreadable", template, e.getMessage());
        }
        try {
            // The order is required: inputs must reach the inner sources before execute, and inner
            // results can only be collected after it.
            inputThroughExtender.passDataThrough();
            getSubprocess(0).execute();
            outputThroughExtender.passDataThrough();
            try (OutputStream out = new FileOutputStream(output)) {
                // The workbook is written in the format it was read in, so an .xls template
                // produces .xls content whatever the output file's extension.
                workbook.write(out);
            } catch (IOException e) {
                throw new UserError(this, e, "reporting.output_unwritable", output, e.getMessage());
            }
        } finally {
            // Closing in finally releases the workbook and resets the field even when the
            // subprocess or the writing fails. A failing close is ignored because by then the
            // output is either written or abandoned.
            try {
                workbook.close();
            } catch (IOException e) {
                // nothing is left to write
            }
            workbook = null;
        }
    }

    /** @return the workbook of the report that is being written, null outside of a run */
    public Workbook getWorkbook() {
        return workbook;
    }

    @Override
    public List<ParameterType> getParameterTypes() {
        List<ParameterType> types = super.getParameterTypes();
        ParameterType type = new ParameterTypeFile(PARAMETER_TEMPLATE_FILE, "The Excel file (.xlsx or .xls) the report starts from.", false,
                new String[] { "xlsx", "xls" });
        type.setExpert(false);
        types.add(type);
        type = new ParameterTypeFile(PARAMETER_OUTPUT_FILE, "The file the report is written to, in the format of the template.", false,
                new String[] { "xlsx", "xls" });
        type.setExpert(false);
        types.add(type);
        return types;
    }

    @Override
    public ProductInformation getProductInformation() {
        return PluginInitAdvancedReportingExtension.PRODUCT_INFORMATION;
    }
}
