/*
 * Stores the input object at a repository location derived from the running process's own
 * location, with its /processes/ segment swapped for /results/. It can add a version folder built
 * from the process_start macro and an optional comment. The object is stored through
 * RepositoryAccessSynchronizationService, which reports progress back to this operator. The object
 * is then returned unchanged so the writer can pass it on.
 */
package com.elnoza.operator.io;

import com.elnoza.repository.RepositoryAccessSynchronizationService;
import com.solrevex.operator.IOObject;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.ProcessStoppedException;
import com.solrevex.operator.UserError;
import com.solrevex.operator.io.AbstractWriter;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeBoolean;
import com.solrevex.parameter.ParameterTypeString;
import com.solrevex.parameter.conditions.BooleanParameterCondition;
import com.solrevex.repository.RepositoryException;
import com.solrevex.repository.RepositoryLocation;
import com.solrevex.tools.ProgressListener;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * The operator saves the object connected to the input port to the results directory of the
 * current project. Optionally it is stored in a versioned subfolder named after the process start
 * time.
 */
public class StoreResultOperator extends AbstractWriter<IOObject> {

	public static final String PARAMETER_RESULT_NAME = "result_name";
	public static final String PARAMETER_ENABLE_VERSIONING = "enable_versioning";
	public static final String PARAMETER_COMMENT = "comment";

	public StoreResultOperator(OperatorDescription description) {
		super(description, IOObject.class);
	}

	@Override
	public IOObject write(IOObject object) throws OperatorException {
		// The process must have been saved to a repository; an unsaved process has no location and
		// fails with error 317, which names the intended result.
		RepositoryLocation location = getProcess().getRepositoryLocation();
		if (location == null) {
			throw new UserError(this, 317, getParameterAsString(PARAMETER_RESULT_NAME));
		}

		// check if we have a process in the project or not
		if (!location.getPath().contains("/processes/")) {
			throw new UserError(this, "toolkit.process_not_in_project_layout");
		}
		// Every "/processes/" occurrence is replaced, so "/p/processes/a" becomes "/p/results/a",
		// and with result name "r" the entry is stored at "/p/results/a/r".
		String resultPath = location.getPath().replaceAll("/processes/", "/results/");

		if (getParameterAsBoolean(PARAMETER_ENABLE_VERSIONING)) {
			// get the time of the process start
			String processStartString = getProcess().getMacroHandler().getMacro("process_start");

			// process start time is in the format "yyyy_MM_dd-a_hh_mm_ss"
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy_MM_dd-a_hh_mm_ss");
			Date date;
			try {
				// An unparsable macro value falls back to the current time instead of failing the
				// operator.
				date = sdf.parse(processStartString);
			} catch (ParseException e) {
				date = new Date();
			}

			// format the start time for the name of the version subfolder
			sdf = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss");
			String startTimePath = sdf.format(date);

			resultPath += "/" + startTimePath;

			if (isParameterSet(PARAMETER_COMMENT)) {
				// With versioning, the entry ends up at results path/timestamp - comment/result
				// name, and the comment is trimmed of surrounding whitespace first.
				resultPath += " - " + getParameterAsString(PARAMETER_COMMENT).trim();
			}
		}

		try {
			RepositoryLocation entryLocation = RepositoryLocation.getRepositoryLocation(resultPath + "/" + getParameterAsString(PARAMETER_RESULT_NAME), this);
			// Only the total and the percentage are forwarded to the operator's progress; messages
			// and the completion call are dropped.
			RepositoryAccessSynchronizationService.store(object, entryLocation, this, new ProgressListener() {

				@Override
				public void setTotal(int total) {
					getProgress().setTotal(total);
				}

				@Override
				public void setMessage(String message) {

				}

				@Override
				public void setCompleted(int percentage) {
					try {
						getProgress().setCompleted(percentage);
					} catch (ProcessStoppedException e) {
					}

				}

				@Override
				public void complete() {
				}
			});
		} catch (RepositoryException e) {
			// Repository failures become error 315, carrying the result name and the underlying
			// message.
			throw new UserError(this, e, 315, getParameterAsString(PARAMETER_RESULT_NAME), e.getMessage());
		}

		return object;
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();

		types.add(new ParameterTypeString(PARAMETER_RESULT_NAME,
				"The name of the entry. It will be saved in the results directory of this project.", false));
		types.add(new ParameterTypeBoolean(PARAMETER_ENABLE_VERSIONING,
				"If checked the result will be stored in a subfolder with a timestamp defined by the process start time.", false));

		ParameterType parameterType;
		types.add(parameterType = new ParameterTypeString(PARAMETER_COMMENT,
				"A comment appended to the directory of the version subfolder. Can be used to indicate what was changed.", true));
		// The comment field is shown only while enable_versioning is true.
		parameterType.registerDependencyCondition(new BooleanParameterCondition(this, PARAMETER_ENABLE_VERSIONING, false, true));

		for (ParameterType type : types) {
			// The loop also covers the parameters inherited from AbstractWriter, so every
			// parameter of this operator is non-expert.
			type.setExpert(false);
		}

		return types;
	}
}
