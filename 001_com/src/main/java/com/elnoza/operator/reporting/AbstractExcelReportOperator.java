package com.elnoza.operator.reporting;

import com.elnoza.license.ProductInformation;
import com.elnoza.operator.LicensedOperator;
import com.solrevex.extension.PluginInitAdvancedReportingExtension;
import com.solrevex.operator.OperatorChain;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.UserError;

import org.apache.poi.ss.usermodel.Workbook;

/**
 * 
 * As the {@link Workbook} object should be shared between opening and closing to write the file at
 * the end, all operator that modify the workbook are built depending on the
 * {@link OpenExcelReportOperator}.
 * 
 * This abstract class supplies the method to retrieve the {@link Workbook} object from the parent
 * operator.
 * 
 *
 */
public abstract class AbstractExcelReportOperator extends LicensedOperator {


    public AbstractExcelReportOperator(OperatorDescription description) {
        super(description);
    }

    /**
     * Because the summit child operators should share the workbook with the super operator of the
     * report, we have to extract it from its parent. This can be a parental operator of direct
     * parent.
     * 
     * 
     * @return the workbook object from the parent.
     * @throws UserError if no enclosing {@link OpenExcelReportOperator} exists
     */
    protected Workbook getWorkbookFromParent() throws UserError {
        // The walk starts at the direct parent and moves outward, so the operator also works
        // inside nested subprocesses. If several open operators are nested, the nearest one
        // supplies the workbook.
        OperatorChain parent = getParent();
        // walk up the parental chain until we reach the open operator
        while (parent != null && (!(parent instanceof OpenExcelReportOperator))) {
            parent = parent.getParent();
        }
        if (parent != null) {
            return ((OpenExcelReportOperator) parent).getWorkbook();
        } else {
            // Reached only when no ancestor is an OpenExcelReportOperator, for example when the
            // operator sits at the top level of a process.
            throw new UserError(this, "reporting.operator_misplaced");
        }
    }

    @Override
    public ProductInformation getProductInformation() {
        return PluginInitAdvancedReportingExtension.PRODUCT_INFORMATION;
    }
}
