/*
 * Runs its subprocess once per file of a remote file system reached through a named connection,
 * handing each iteration the resolved file object and, if enabled, macros describing the file.
 * doWork resolves the connection and the start directory, then picks one of two iterators that
 * both yield a pair of file name and relative parent path per file. ScanningFileIterator walks the
 * remote tree and filters by glob or regex, while TableBasedFileIterator reads relative paths from
 * an attribute of the optional reference set. The pairs are consumed either in order on this
 * operator by doLoopSynchronously, or by doLoopAsynchronously, which runs one cloned operator per
 * file as concurrent tasks. The file system manager is stored in a field during doWork and shared
 * by the iterators and all tasks.
 */
package com.elnoza.operator.loops;

import com.elnoza.license.ProductInformation;
import com.elnoza.objects.files.RemoteFileObject;
import com.elnoza.objects.files.RemoteFiles;
import com.elnoza.operator.loops.control.SkipIterationException;
import com.elnoza.tools.files.remote.RemoteFileSystemCheck;
import com.elnoza.tools.files.remote.RemoteFileSystemOperations;
import com.elnoza.tools.files.remote.RemoteFileSystemTask;
import com.elnoza.tools.files.remote.RemoteFileSystemTaskFailedException;
import com.elnoza.tools.files.remote.configuration.RemoteFileConnectionConfigurable;
import com.elnoza.tools.files.remote.tasks.DeliverRemoteFileObjectToOutputport;
import com.elnoza.tools.files.remote.tasks.ResolveRemoteFileWithUriTask;
import com.elnoza.vfs2.impl.AdvancedVFS;
import com.solrevex.example.Attribute;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;
import com.solrevex.extension.PluginInitJackhammerExtension;
import com.solrevex.operator.IOObject;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.ProcessStoppedException;
import com.solrevex.operator.UserError;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.ports.Port;
import com.solrevex.operator.ports.PortPairExtender;
import com.solrevex.operator.ports.metadata.AttributeSetPrecondition;
import com.solrevex.operator.ports.metadata.GenerateNewMDRule;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeAttribute;
import com.solrevex.parameter.ParameterTypeBoolean;
import com.solrevex.parameter.ParameterTypeCategory;
import com.solrevex.parameter.ParameterTypeInt;
import com.solrevex.parameter.ParameterTypeLong;
import com.solrevex.parameter.ParameterTypeRegexp;
import com.solrevex.parameter.ParameterTypeString;
import com.solrevex.parameter.PortProvider;
import com.solrevex.parameter.UndefinedParameterError;
import com.solrevex.parameter.conditions.BooleanParameterCondition;
import com.solrevex.parameter.conditions.EqualStringCondition;
import com.solrevex.parameter.conditions.PortConnectedCondition;
import com.solrevex.studio.concurrency.internal.ConcurrencyExecutionServiceProvider;
import com.solrevex.tools.Ontology;
import com.solrevex.tools.config.ConfigurationException;
import com.solrevex.tools.config.ConfigurationManager;
import com.solrevex.tools.config.ParameterTypeConfigurable;

import java.io.IOException;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.FileVisitResult;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.concurrent.Callable;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystemException;
import org.apache.commons.vfs2.FileSystemManager;
import org.apache.commons.vfs2.FileSystemOptions;

/**
 * Loops over file paths from a given remote filesystem.
 * 
 */
public class LoopRemoteFilesOperator extends ParallelLoopingOperatorChain implements PortProvider {

    public static final String KEY_CURRENT_LOCAL_LOCATION = "Current Local Location";
    public static final String KEY_CURRENT_LOCAL_NAME = "Current Local Name";

    /**
     * Assigned at the start of each doWork run from AdvancedVFS and then read by the file
     * resolution tasks of both loop variants, including tasks running on cloned operators.
     */
    private FileSystemManager manager = null;

    public static final String PARAMETER_PATH_ATTRIBUTE = "path_attribute";
    public static final String PARAMETER_DIRECTORY = "directory";
    public static final String PARAMETER_FILTER_TYPE = "filter_type";
    public static final String PARAMETER_FILTER_REGEXP = "filter_by_regex";
    public static final String PARAMETER_FILTER_GLOBB = "filter_by_glob";
    public static final String PARAMETER_ENABLE_MACROS = "enable_macros";
    public static final String PARAMETER_FILE_NAME_MACRO = "macro_for_file_name";
    public static final String PARAMETER_FILE_TYPE_MACRO = "macro_for_file_type";
    public static final String PARAMETER_FOLDER_NAME_MACRO = "macro_for_folder_name";
    public static final String PARAMETER_REMOTE_FILE_CONNECTION = "connection";
    public static final String PARAMETER_FILTER_REGEX_PATH = "filter_path_by_regex";
    public static final String PARAMETER_FILTER_REGEX_NAME = "filter_name_by_regex";
    /**
     * The synchronous loop reads retry count and delay once per file, falling back to 0 when a
     * value is undefined; the parallel loop reads them without that fallback.
     */
    public static final String PARAMETER_NUMBER_OF_RETRIES = "number_of_retries";
    public static final String PARAMETER_DELAY_BEFORE_RETRIES = "delay";

    /**
     * Specifies the filter method that will be applied to the search.
     *
     */
    public enum ScanningFileIteratorFilterMethod {
        /**
         * filtering of names by GLOB (standard, command shell like)
         */
        GLOB("glob"),

        /**
         * filtering of names by regular expression filter
         */
        REGEX("regex"),

        /**
         * filtering of paths AND names by regular expressions. This filter additionally allows to
         * use filename filtering and adressal of folders
         */
        REGEX_PATH_AND_NAME("regex path and name");

        /**
         * there is no String based enum constructor in java, so we have to store the string in
         * every entry.
         */
        private String filterType;

        /**
         * Constructs the enum
         * 
         * @param filterType
         *            a string representation of the given type
         */
        private ScanningFileIteratorFilterMethod(String filterType) {
            this.filterType = filterType;
        }

        /**
         * Returns the string representation of the given enum
         * 
         * @return the enum as string
         */
        public String getFilterType() {
            return filterType;
        }

        /**
         * Returns the enum value represented by this string.
         * 
         * @param value
         *            a string representation of this enum
         * @return the enum value of this string
         */
        public static ScanningFileIteratorFilterMethod getValueOf(String value) {
            // Each constant's string is tested with String.matches, using the argument as the
            // regular expression, and the first constant that matches is returned; null is
            // returned when none does. For the category strings themselves, e.g. "regex", only the
            // constant with that exact string matches, since "regex" and "regex path and name" do
            // not match each other as whole strings.
            for (ScanningFileIteratorFilterMethod method : values()) {
                if (method.getFilterType().matches(value)) {
                    return method;
                }
            }
            return null;
        }

        /**
         * Returns all string representation of this enum. The order matches with the order in
         * values().
         * 
         * @return the string representation of the enum values
         */
        public static String[] getValuesAsString() {
            // The order must line up with the category parameter built from this array, whose
            // default index 0 therefore selects glob filtering.
            return new String[] { GLOB.getFilterType(), REGEX.getFilterType(), REGEX_PATH_AND_NAME.getFilterType() };
        }
    }

    /**
     * Collects all matching files of the remote tree eagerly in its constructor and afterwards
     * only iterates over that list. Each entry is a file name and relative parent path, kept in
     * the order in which the walk visits the files.
     */
    private static final class ScanningFileIterator implements Iterator<String[]> {

        private Iterator<String[]> iterator;

        public ScanningFileIterator(FileObject startDirectory, final String filterPath, final String filterFile, ScanningFileIteratorFilterMethod filterType,
                String rootURIString) throws IOException {
            // Matchers come from the local default file system, and the syntax prefix "glob:" or
            // "regex:" is taken from the filter type string.
            FileSystem fileSystem = FileSystems.getDefault();

            // An empty or null filter switches its check off entirely; the matcher below is still
            // built from the filter text but is then never consulted.
            final boolean ignoreFilterPath = filterPath == null || filterPath.isEmpty();
            final boolean ignoreFilterFile = filterFile == null || filterFile.isEmpty();

            boolean match = false;
            PathMatcher pathMatcher;
            // Path and name mode always uses the regex syntax for the path part, because its own
            // type string is not a matcher syntax, and marks that names are checked separately.
            // The other two modes use their own string as prefix, e.g. glob with filter "*.csv"
            // gives the matcher "glob:*.csv".
            if (filterType.getFilterType().equals(ScanningFileIteratorFilterMethod.REGEX_PATH_AND_NAME.getFilterType())) {
                pathMatcher = fileSystem.getPathMatcher(ScanningFileIteratorFilterMethod.REGEX.getFilterType() + ":" + filterPath);
                match = true;
            } else {
                pathMatcher = fileSystem.getPathMatcher(filterType.getFilterType() + ":" + filterPath);
            }
            final boolean matchFileName = match;

            // Filled by the visitor during the walk; the walk ends before the constructor returns,
            // so hasNext and next never contact the remote system.
            final List<String[]> fileList = new LinkedList<String[]>();
            try {
                RemoteFiles.walkRemoteFileTree(startDirectory, new SimpleFileVisitor<String[]>() {

                    @Override
                    public FileVisitResult visitFile(String[] file, BasicFileAttributes attrs) throws IOException {
                        // file[0] holds the base name and file[1] the relative parent path, the
                        // same layout TableBasedFileIterator returns and both loops join as parent
                        // followed by name.
                        String filePath = file[1];
                        String fileName = file[0];
                        // Matching uses a Path of the local default file system, so path syntax
                        // follows the platform running the process. In path and name mode only
                        // file[1] is matched as the path; file[0] is used as the name.
                        Path currentPath = fileSystem.getPath(filePath);
                        // otherwise the relative path of the file, its name included, is matched.
                        if (!matchFileName) {
                            // Example: with "glob:*.csv" an entry with name "a.csv" and parent
                            // "sub/" is tested as "sub/a.csv" and fails, because a glob star does
                            // not cross a directory boundary, while a file tested as plain "a.csv"
                            // passes.
                            filePath = filePath + fileName;
                            if (ignoreFilterPath || pathMatcher.matches(fileSystem.getPath(filePath))) {
                                fileList.add(file);
                            }
                            // path and name must be matching.
                        } else {
                            // Both checks must pass. The name check uses String.matches, so the
                            // pattern has to cover the whole name, e.g. "a.*b" accepts "a1b" but
                            // not "a1b.txt".
                            if ((ignoreFilterPath || pathMatcher.matches(currentPath)) && (ignoreFilterFile || fileName.matches(filterFile))) {
                                fileList.add(file);
                            }
                        }
                        // The walk is never cut short; files that fail the filter are simply left
                        // out of the list.
                        return FileVisitResult.CONTINUE;
                    }
                }, startDirectory);
            } finally {
                try {
                    // The start directory is closed whether the walk finishes or throws, and a
                    // close error is dropped so it cannot replace the walk's own exception or
                    // discard the finished list.
                    startDirectory.close();
                } catch (FileSystemException e) {
                    // get out silently...
                }
            }
            this.iterator = fileList.iterator();
        }

        @Override
        public boolean hasNext() {
            return iterator.hasNext();
        }

        @Override
        public String[] next() {
            // Checking hasNext first turns exhaustion into a NoSuchElementException with this
            // iterator's own message instead of whatever the list iterator would report.
            if (hasNext()) {
                return iterator.next();
            }
            throw new NoSuchElementException("No more remote files!");
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException();
        }

    }

    /**
     * Reads the reference set row by row: each call to next resolves one row's relative path under
     * the root URI against the remote file system, so an unusable path only fails once the loop
     * reaches that row.
     */
    private final class TableBasedFileIterator implements Iterator<String[]> {

        private final Attribute pathAttribute;
        private final Iterator<Example> setIterator;
        private final FileSystemManager manager;
        private final String rootUri;
        private final FileSystemOptions options;

        private TableBasedFileIterator(Attribute pathAttribute, Iterator<Example> setIterator, FileSystemManager manager, FileSystemOptions options,
                String rootUri) {
            this.pathAttribute = pathAttribute;
            this.setIterator = setIterator;
            this.manager = manager;
            this.options = options;
            this.rootUri = rootUri;
        }

        @Override
        public String[] next() {
            // A missing value in the path attribute yields null instead of a pair; both loops skip
            // null entries, so hasNext counts rows and not existing files.
            Example next = setIterator.next();
            if (Double.isNaN(next.getValue(pathAttribute))) {
                return null;
            }

            String relativePath = next.getNominalValue(pathAttribute);

            try {
                // The root URI ends with a separator, so it is joined to the relative path as it is.
                FileObject locatedFile = manager.resolveFile(rootUri + relativePath, options);

                // Folders and failed resolutions surface as NoSuchElementException, which doWork
                // catches around either loop and turns into a resolve_file user error naming the
                // path attribute parameter.
                if (!locatedFile.isFile()) { // test if we really have
                                             // a file
                    throw new NoSuchElementException("Located Object is a folder and not a file");
                }
                String relativeParent = "";
                // Example: relative path "data/in/a.csv" with base name "a.csv" gives index 8 and
                // parent "data/in/"; if the base name does not occur in the path text, the parent
                // stays empty.
                int lastOccurenceOfBaseName = relativePath.lastIndexOf(locatedFile.getName().getBaseName());
                if (lastOccurenceOfBaseName >= 0) {
                    relativeParent = relativePath.substring(0, lastOccurenceOfBaseName);
                }

                return new String[] { locatedFile.getName().getBaseName(), relativeParent };
            } catch (FileSystemException e) {
                throw new NoSuchElementException("Failed to locate file " + relativePath + ". " + e.getMessage());
            }
        }

        @Override
        public boolean hasNext() {
            return setIterator.hasNext();
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException();
        }
    }

    /**
     * Optional reference set; when it carries data, the file paths come from its rows instead of a
     * directory scan.
     */
    private final InputPort fileSetInputPort = getInputPorts().createPort("reference set");
    /**
     * Inner source of the subprocess on which each iteration's resolved file object is delivered;
     * the file is not resolved at all while this port is unconnected.
     */
    private final OutputPort fileObjectInnerSource = getSubprocess(0).getInnerSources().createPort("file object");

    /**
     * This operator constructor adds the reference set input port and adds the
     * AttributeSetPrecondition for it. It also adds a GenerateNewMDRule for the file object.
     * 
     * @param description
     *            operator description
     */
    public LoopRemoteFilesOperator(OperatorDescription description) {
        super(description, "File Processing");
        // The precondition expects the attribute named by the path attribute parameter, so
        // metadata checks can flag a reference set that lacks it before the process runs.
        fileSetInputPort.addPrecondition(new AttributeSetPrecondition(fileSetInputPort, AttributeSetPrecondition.getAttributesByParameter(this, PARAMETER_PATH_ATTRIBUTE)));
        getTransformer().addRuleAtBeginning(new GenerateNewMDRule(fileObjectInnerSource, RemoteFileObject.class));
    }

    @Override
    public void doWork(boolean isLicensed, boolean parallelizable) throws OperatorException {
        // The license check comes before any connection lookup or file system access.
        if (!isLicensed) {
            throw new UserError(this, "toolkit.license_exceeded_functionality");
        }
        // retrieve connection configurable.
        RemoteFileConnectionConfigurable config = null;
        // A connection name is required: an empty name raises error 205 naming the parameter,
        // while an unknown name or a failed lookup raises retrieve_configurable.
        String configurableName = getParameter(PARAMETER_REMOTE_FILE_CONNECTION);
        if (configurableName != null && !configurableName.isEmpty()) {
            try {
                ConfigurationManager managerInstance = ConfigurationManager.getInstance();
                config = (RemoteFileConnectionConfigurable) managerInstance.lookup("RemoteFileConnection", configurableName, getProcess()
                        .getRepositoryAccessor());
                if (config == null) {
                    throw new UserError(this, "toolkit.remote_files.retrieve_configurable");
                }
            } catch (ConfigurationException e) {
                throw new UserError(this, "toolkit.remote_files.retrieve_configurable");
            }
        } else {
            throw new UserError(this, 205, new Object[] { PARAMETER_REMOTE_FILE_CONNECTION });
        }
        String filePath;
        FileSystemOptions options;
        try {
            filePath = config.getVfsUri();
            options = config.getVfsOptions();
        } catch (UserError ue) {
            // Errors raised while reading the connection's URI or options are reattributed to this
            // operator before being rethrown.
            ue.setOperator(this);
            throw ue;
        }

        // gets the manager for the file system from advanced vfs.
        try {
            // A manager failure stops the run before any path is resolved.
            manager = AdvancedVFS.getManager();
        } catch (FileSystemException e) {
            e.printStackTrace();
            throw new UserError(this, "toolkit.remote_files.file_system_manager_fail", e.getMessage());
        }
        List<IOObject> inputData = inputExtender.getDataOrNull(IOObject.class);
        // Null when no reference set data arrives, which selects the directory scan below.
        ExampleSet set = fileSetInputPort.getDataOrNull(ExampleSet.class);
        Iterator<String[]> fileIterator = null;
        // may be empty!
        String relativeStartDirectory;
        try {
            relativeStartDirectory = getParameterAsString(PARAMETER_DIRECTORY);
        } catch (UndefinedParameterError e) {
            relativeStartDirectory = "";
        }
        String startDirectory;
        // Example: connection URI "root/" and directory "in\\sub" give "root/in/sub". The
        // directory is appended as given, so any separator between the two must come from the
        // connection URI or the directory value.
        if (relativeStartDirectory != null) {
            startDirectory = (filePath + relativeStartDirectory).replace("\\", "/");
        } else {
            startDirectory = filePath.replaceAll("\\\\", "/");
        }

        String rootURIString;
        // The start directory is closed when this block ends; the table iterator keeps only the
        // root URI string, and the scanning iterator completes its walk inside the block.
        try (FileObject startDirectoryFile = manager.resolveFile(startDirectory, options);) {
            // The resolved start directory's public URI, forced to end in a slash, is the root to
            // which every parent-plus-name pair is appended, by the table iterator as well as by
            // both loops; e.g. "root/in/sub" becomes "root/in/sub/".
            rootURIString = startDirectoryFile.getPublicURIString();
            if (!rootURIString.endsWith("/")) {
                rootURIString += "/";
            }
            // With reference set data present, its paths are read relative to the start directory
            // and the filter parameters are not used.
            if (set != null) {
                String pathAttributeName = getParameterAsString(PARAMETER_PATH_ATTRIBUTE);
                Attribute pathAttribute = set.getAttributes().get(pathAttributeName);

                if (pathAttribute == null) {
                    // Error 160 names the path attribute that the reference set does not contain.
                    throw new UserError(this, 160, pathAttributeName);
                }
                Iterator<Example> setIterator = set.iterator();
                fileIterator = new TableBasedFileIterator(pathAttribute, setIterator, manager, options, rootURIString);
            } else {
                // Refreshing drops cached information about the start directory so the walk sees
                // its current contents.
                startDirectoryFile.refresh();
                try {
                    // Glob and regex each take a single pattern applied to the relative path plus
                    // name; any other result of the lookup, null included, selects path and name
                    // filtering with two regular expressions.
                    ScanningFileIteratorFilterMethod filterType = ScanningFileIteratorFilterMethod.getValueOf(getParameterAsString(PARAMETER_FILTER_TYPE));
                    if (filterType == ScanningFileIteratorFilterMethod.GLOB) {

                        fileIterator = new ScanningFileIterator(startDirectoryFile, getParameterAsString(PARAMETER_FILTER_GLOBB), null, filterType,
                                rootURIString);
                    } else if (filterType == ScanningFileIteratorFilterMethod.REGEX) {
                        fileIterator = new ScanningFileIterator(startDirectoryFile, getParameterAsString(PARAMETER_FILTER_REGEXP), null, filterType, rootURIString);
                    } else {
                        fileIterator = new ScanningFileIterator(startDirectoryFile, getParameterAsString(PARAMETER_FILTER_REGEX_PATH),
                                getParameterAsString(PARAMETER_FILTER_REGEX_NAME), filterType, rootURIString);
                    }
                } catch (IOException ioe) {
                    // Any I/O failure during the walk is reported as the directory not being
                    // found, naming the directory parameter.
                    throw new UserError(this, ioe, "io.directory_not_found", getParameterAsString(PARAMETER_DIRECTORY));
                }
            }
        } catch (FileSystemException e) {
            e.printStackTrace();
            throw new UserError(this, "toolkit.remote_files.resolve_file", startDirectory, e.getMessage());
        }

        // With nothing to iterate, the inputs are passed straight to the inner sources and loop
        // ports and the outputs reset, without running the subprocess. A reference set with rows
        // always takes the loop branch, even if every row is later skipped as missing.
        if (fileIterator.hasNext()) {
            try {
                if (parallelizable) {
                    doLoopAsynchronously(inputData, fileIterator, options, rootURIString);
                } else {
                    doLoopSynchronously(inputData, fileIterator, options, rootURIString);
                }
            } catch (NoSuchElementException e) {
                // a path of the reference set naming no file ends the loop with this operator's error
                throw new UserError(this, e, "toolkit.remote_files.resolve_file", getParameterAsString(PARAMETER_PATH_ATTRIBUTE), e.getMessage());
            }
        } else {
            inputExtender.deliver(getDataCopy(inputData));
            loopExtender.deliver(getDataCopy(inputData));
            outputExtender.reset();
        }
    }

    /**
     * Runs the subprocess once per file, in iterator order, on this operator itself. Inputs are
     * delivered once before the first iteration, and after each iteration the loop outputs are
     * delivered back as the next iteration's loop inputs.
     */
    private void doLoopSynchronously(List<IOObject> inputData, Iterator<String[]> iterator, FileSystemOptions options, String rootURIString)
            throws UndefinedParameterError, ProcessStoppedException, OperatorException, UserError {
        inputExtender.deliver(getDataCopy(inputData));
        if (loopExtender.isConnected()) {
            loopExtender.deliver(getDataCopy(inputData));
        }
        while (iterator.hasNext()) {
            String[] fileInfo = iterator.next();
            if (fileInfo == null) {
                continue;
            }

            String relativeFileUrl = fileInfo[1] + fileInfo[0];
            String fileURL = rootURIString + relativeFileUrl;
            int numberOfRetries;
            try {
                // Read for each file; an undefined value falls back to 0 for both the retry count
                // and the delay.
                numberOfRetries = getParameterAsInt(PARAMETER_NUMBER_OF_RETRIES);
            } catch (UndefinedParameterError e) {
                numberOfRetries = 0;
            }
            long delayMillis;
            try {
                delayMillis = getParameterAsLong(PARAMETER_DELAY_BEFORE_RETRIES);
            } catch (UndefinedParameterError e) {
                delayMillis = 0;
            }
            // The check object delivers the resolved file object to the inner source, and the
            // resolve task is run with the delay and retry count read above; a failed task is
            // rethrown as the user error it carries.
            RemoteFileSystemCheck deliverFile = new DeliverRemoteFileObjectToOutputport(manager, fileObjectInnerSource);
            RemoteFileSystemTask resolveTask = new ResolveRemoteFileWithUriTask(manager, fileURL, options, deliverFile);

            try {
                if (fileObjectInnerSource.isConnected()) {
                    RemoteFileSystemOperations.getInstance().performRemoteFileSystemTask(this, resolveTask, delayMillis, numberOfRetries);
                }
            } catch (RemoteFileSystemTaskFailedException e) {
                throw e.getUserError();
            }
            // Macros are set after the file is delivered and before the subprocess runs, so the
            // subprocess sees the current file's values.
            setMacros(fileInfo[0], fileInfo[1]);

            inApplyLoop();
            try {
                // A SkipIterationException from the subprocess bypasses the loop feedback and
                // collection, so the skipped file adds nothing to the outputs and passes no loop
                // data on.
                getSubprocess(0).execute();

                if (loopExtender.isConnected()) {
                    loopExtender.deliver(loopExtender.getData(IOObject.class));
                }
                outputExtender.collect();
            } catch (SkipIterationException si) {
                // fine, just ignore the current iteration when this exception is
                // thrown
            }
        }
    }

    /**
     * Builds one task per file, each running a clone of this operator, and hands all tasks to the
     * concurrency service at once. The iterator is drained on the calling thread first, so table
     * lookup errors arise before any task runs, and every task starts from its own copy of the
     * input data, so iterations pass no loop data to each other.
     */
    private void doLoopAsynchronously(List<IOObject> inputData, Iterator<String[]> iterator, final FileSystemOptions options, final String rootURIString)
            throws OperatorException {
        int currentIteration = 0;
        List<Callable<List<IOObject>>> tasks = new LinkedList<Callable<List<IOObject>>>();
        while (iterator.hasNext()) {
            String[] fileInfo = iterator.next();
            if (fileInfo == null) {
                continue;
            }

            String relativeFilePath = fileInfo[1] + fileInfo[0];
            final String fileUrl = rootURIString + relativeFilePath;
            // A clone per file keeps the ports and subprocess state of concurrently running
            // iterations apart.
            final LoopRemoteFilesOperator copy = (LoopRemoteFilesOperator) cloneOperator(getName(), true);
            // Unlike the synchronous loop, an undefined retry count or delay raises an error here.
            int numberOfRetries = getParameterAsInt(PARAMETER_NUMBER_OF_RETRIES);
            long delayMillis = getParameterAsLong(PARAMETER_DELAY_BEFORE_RETRIES);
            final Operator op = this;
            // The index counts only non-null entries, and the last flag is true for the entry
            // after which the iterator has nothing left.
            Callable<List<IOObject>> task = ConcurrencyExecutionServiceProvider.INSTANCE.getService().prepareOperatorTask(getProcess(), copy, currentIteration++,
                    !iterator.hasNext(), new Callable<List<IOObject>>() {

                        @Override
                        public List<IOObject> call() throws Exception {
                            RemoteFileSystemCheck deliverFile = new DeliverRemoteFileObjectToOutputport(manager, copy.fileObjectInnerSource);
                            RemoteFileSystemTask resolveTask = new ResolveRemoteFileWithUriTask(manager, fileUrl, options, deliverFile);
                            try {
                                if (copy.fileObjectInnerSource.isConnected()) {
                                    RemoteFileSystemOperations.getInstance().performRemoteFileSystemTask(copy, resolveTask, delayMillis, numberOfRetries);
                                }
                            } catch (RemoteFileSystemTaskFailedException e) {
                                UserError ue = e.getUserError();
                                // Inside the callable, this refers to the task, so the captured
                                // operator is used to attribute the error to this operator rather
                                // than to the clone.
                                ue.setOperator(op);
                                throw ue;
                            }
                            copy.inputExtender.deliver(getDataCopy(inputData));
                            copy.setMacros(fileInfo[0], fileInfo[1]);

                            copy.inApplyLoop();

                            try {
                                copy.getSubprocess(0).execute();
                            } catch (SkipIterationException e) {
                                // A skipped iteration returns an empty list, so it fills no output
                                // port when results are merged.
                                return new LinkedList<IOObject>();
                            }

                            return copy.outputExtender.getDataOrNull(IOObject.class);
                        }
                    });
            tasks.add(task);
        }
        List<List<IOObject>> results = ConcurrencyExecutionServiceProvider.INSTANCE.getService().executeOperatorTasks(this, tasks);

        // Results are consumed in the order the service returns them. Each result list is written
        // position by position into the inner input ports of the output pairs and then collected,
        // as if that iteration had run on this operator.
        List<PortPairExtender.PortPair> managedPairs = outputExtender.getManagedPairs();
        for (List<IOObject> loopResults : results) {
            int i = 0;
            for (IOObject result : loopResults) {
                managedPairs.get(i++).getInputPort().receive(result);
            }
            outputExtender.collect();
        }
    }

    /**
     * Does nothing unless macros are enabled, and any macro whose name is left empty is skipped.
     * The folder macro receives the relative parent path and the type macro the text after the
     * last dot of the name, e.g. "report.tar.gz" gives "gz" and a name without a dot gives an
     * empty value.
     */
    private void setMacros(String fileName, String relativeParentUri) throws UndefinedParameterError {
        if (getParameterAsBoolean(PARAMETER_ENABLE_MACROS)) {
            String nameMacro = getParameterAsString(PARAMETER_FILE_NAME_MACRO);
            String typeMacro = getParameterAsString(PARAMETER_FILE_TYPE_MACRO);
            String folderMacro = getParameterAsString(PARAMETER_FOLDER_NAME_MACRO);

            if (nameMacro != null && !nameMacro.isEmpty()) {
                getProcess().getMacroHandler().addMacro(nameMacro, fileName);
            }

            if (folderMacro != null && !folderMacro.isEmpty()) {
                getProcess().getMacroHandler().addMacro(folderMacro, relativeParentUri);
            }
            if (typeMacro != null && !typeMacro.isEmpty()) {
                String fileExtension = FilenameUtils.getExtension(fileName);
                getProcess().getMacroHandler().addMacro(typeMacro, fileExtension);
            }
        }

    }

    @Override
    public List<ParameterType> getParameterTypes() {
        List<ParameterType> types = new LinkedList<ParameterType>();

        ParameterType type = new ParameterTypeConfigurable(PARAMETER_REMOTE_FILE_CONNECTION,
                "Please select a \"Remote File Connection\" which will be used to retrieve the remote filesystem.", "RemoteFileConnection");
        type.setOptional(false);
        types.add(type);

        // Optional; when left empty the scan or the table paths start at the connection's own URI.
        type = new ParameterTypeString(PARAMETER_DIRECTORY, "Select the directory from where to start scanning for files.", true);
        types.add(type);

        type = new ParameterTypeCategory(PARAMETER_FILTER_TYPE,
                "Specifies how to filter file names. "
                        + "You can either use standard, command shell like globb filtering or a regular expression.",
                ScanningFileIteratorFilterMethod.getValuesAsString(), 0, false);
        types.add(type);

        type = new ParameterTypeString(PARAMETER_FILTER_GLOBB,
                "Specifies a globb expression which is used as filter for the file and directory names. "
                        + "It is more simple than regular expressions. A detailed explanation can be found in the help, but it is as used from operating systems."
                        + " Ignored if empty.",
                true, false);
        // Each filter parameter is tied to one filter type value, so only the pattern for the
        // chosen mode depends on the current setting.
        type.registerDependencyCondition(new EqualStringCondition(this, PARAMETER_FILTER_TYPE, false, new String[] { ScanningFileIteratorFilterMethod.GLOB.getFilterType() }));
        types.add(type);

        type = new ParameterTypeRegexp(PARAMETER_FILTER_REGEXP,
                "Specifies a regular expression which is used as filter for the file and directory names, e.g. 'a.*b' for all files starting with 'a' and ending with 'b'."
                        + " Ignored if empty.",
                true, false);
        type.registerDependencyCondition(new EqualStringCondition(this, PARAMETER_FILTER_TYPE, false,
                new String[] { ScanningFileIteratorFilterMethod.REGEX.getFilterType() }));
        types.add(type);

        type = new ParameterTypeRegexp(PARAMETER_FILTER_REGEX_PATH,
                "Specifies a regular expression which is used as filter for the directory names, e.g. "
                        + "'a.*b' for all files placed in a path where the name is starting with 'a' and ending with 'b'. "
                        + "Parameter will be Ignored if empty. The relative path of the parent folder ends with its name and does not end with a path separator (slash or backslash).",
                true, false);
        type.registerDependencyCondition(new EqualStringCondition(this, PARAMETER_FILTER_TYPE, false,
                new String[] { ScanningFileIteratorFilterMethod.REGEX_PATH_AND_NAME.getFilterType() }));
        types.add(type);

        type = new ParameterTypeRegexp(PARAMETER_FILTER_REGEX_NAME,
                "Specifies a regular expression which is used as filter for the file names, e.g. 'a.*b' for all files "
                        + "where the name is starting with 'a' and ending with 'b'. "
                        + "Parameter will be Ignored if empty.",
                true, false);
        type.registerDependencyCondition(new EqualStringCondition(this, PARAMETER_FILTER_TYPE, false,
                new String[] { ScanningFileIteratorFilterMethod.REGEX_PATH_AND_NAME.getFilterType() }));
        types.add(type);

        // Applied before the path attribute is added, so only the connection, directory and filter
        // parameters get this condition; the path attribute below gets the same condition with
        // both flags set.
        for (ParameterType parameterType : types) {
            parameterType.registerDependencyCondition(new PortConnectedCondition(this, this, false, false));
        }

        type = new ParameterTypeAttribute(PARAMETER_PATH_ATTRIBUTE,
                "Select the attribute of the given example set that contains the file paths.",
                fileSetInputPort, new int[] { Ontology.NOMINAL });
        type.setOptional(true);
        type.registerDependencyCondition(new PortConnectedCondition(this, this, true, true));
        types.add(type);

        types.add(new ParameterTypeBoolean(PARAMETER_ENABLE_MACROS,
                "If checked, the operator will set macros with file depending values as name, path or type. "
                        + "This allows to get some control in the subprocess.",
                false));
        
        type = new ParameterTypeString(PARAMETER_FILE_NAME_MACRO,
                "If filled, a macro with this name will be set to the name of the current entry. "
                        + "To get access on the full relative path to the targeted starting directory, combine this with the folder macro. Can be left blank.",
                true);
        type.registerDependencyCondition(new BooleanParameterCondition(this, PARAMETER_ENABLE_MACROS, false, true));
        types.add(type);
        
        type = new ParameterTypeString(PARAMETER_FILE_TYPE_MACRO, "Will be set to the file's extension. Can be left blank.", true);
        type.registerDependencyCondition(new BooleanParameterCondition(this, PARAMETER_ENABLE_MACROS, false, true));
        types.add(type);

        type = new ParameterTypeString(PARAMETER_FOLDER_NAME_MACRO,
                "If filled, a macro with this name will be set to the relative path of the containing folder of the current file to the targeted starting directory. "
                        + "To get access on the full relative path you can combine this with the name macro. Can be left blank.",
                true);
        type.registerDependencyCondition(new BooleanParameterCondition(this, PARAMETER_ENABLE_MACROS, false, true));
        types.add(type);

        // Covers every parameter added so far, the path attribute and macro settings included; the
        // two retry parameters added afterwards set their own flags.
        for (ParameterType currentType : types) {
            currentType.setExpert(false);
        }

        type = new ParameterTypeInt(PARAMETER_NUMBER_OF_RETRIES,
                "Defines how many times operations for each file on the remote filesystem will be retried before an error will be declared.", 0, Integer.MAX_VALUE,
                0, true);
        type.setExpert(false);
        type.setOptional(false);
        types.add(type);

        type = new ParameterTypeLong(PARAMETER_DELAY_BEFORE_RETRIES,
                "Defines the delay in milliseconds before a failed operation on a remote filesystem will be retried."
                        + "(Takes effect if Parameter for the number of retries is higher than 0).",
                0, Long.MAX_VALUE, 0);
        type.setOptional(false);
        type.setExpert(false);
        types.add(type);

        List<ParameterType> superTypes = super.getParameterTypes();
        types.addAll(superTypes);
        // The parent's first parameter is removed from its place and reinserted at index 0, so it
        // precedes even the connection; if remove finds nothing, the list is left as it is.
        type = superTypes.get(0);
        if (types.remove(type)) {
            // move it to the beginning
            types.add(0, type);
        }

        return types;
    }

    @Override
    public Port getPort() {
        // Supplies the reference set port to anything holding this operator as a PortProvider,
        // such as the port connection conditions registered in getParameterTypes.
        return fileSetInputPort;
    }

    @Override
    public ProductInformation getProductInformation() {
        return PluginInitJackhammerExtension.PRODUCT_INFORMATION;
    }
}
