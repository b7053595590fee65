/*
 * Reads one Java-serialized object from the incoming file object and delivers it as an IOObject.
 * The anonymous ObjectInputStream subclass checks every class as it is resolved: the first must be
 * an IOObject type, and each later one must pass isReadableInside. A proxy class seen before any
 * class is rejected. Read and class-lookup failures become UserErrors.
 */
package com.elnoza.operator.io;

import com.elnoza.license.ProductInformation;
import com.elnoza.operator.LicensedOperator;
import com.solrevex.extension.PluginInitJackhammerExtension;
import com.solrevex.operator.IOObject;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.UserError;
import com.solrevex.operator.nio.file.FileObject;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;

import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;

public class ReadObjectOperator extends LicensedOperator {

	private InputPort fileInputPort = getInputPorts().createPort("file object in", FileObject.class);
	private OutputPort objectOutputPort = getOutputPorts().createPort("object out");

	public ReadObjectOperator(OperatorDescription description) {
		super(description);
		// Declares for metadata that the output carries an IOObject before anything is read.
		getTransformer().addGenerationRule(objectOutputPort, IOObject.class);

	}

	@Override
	public void doWork(boolean isLicensed) throws OperatorException {
		FileObject fileObject = fileInputPort.getData(FileObject.class);
		// rootResolved lives in this one stream instance, so each run starts its check afresh.
		try (ObjectInputStream out = new ObjectInputStream(fileObject.openStream()) {

			private boolean rootResolved;

			@Override
			protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
				Class<?> cl = super.resolveClass(desc);
				// The stream resolves the top object's class before the classes of its
				// superclasses and fields, so the first call here is the root.
				if (!rootResolved) {
					rootResolved = true;
					if (!IOObject.class.isAssignableFrom(cl)) {
						throw new InvalidClassException(desc.getName(), "fileObject must be serialized ioobject");
					}
				} else if (!isReadableInside(cl)) {
					throw new InvalidClassException(desc.getName(), "an ioobject may only hold classes of the jdk and the extensions");
				}
				return cl;
			}

			@Override
			protected Class<?> resolveProxyClass(String[] interfaces) throws IOException, ClassNotFoundException {
				// A proxy ahead of any class would be the root itself, so it cannot be an IOObject
				// class.
				if (!rootResolved) {
					throw new InvalidClassException("proxy", "fileObject must be serialized ioobject");
				}
				return super.resolveProxyClass(interfaces);
			}
		}) {
			Object readObject = out.readObject();
			// A serialized null resolves no class and is passed on as null.
			if (readObject == null) {
				objectOutputPort.deliver(null);
			} else if (readObject instanceof IOObject) {
				objectOutputPort.deliver((IOObject) readObject);
			} else {
				// Reached by a root that resolves no class, such as a plain String, which is read
				// without calling resolveClass.
				throw new UserError(this, "fileObject must be serielized ioobject");
			}
		} catch (IOException e) {
			throw new UserError(this, e, "error during read", e);
		} catch (ClassNotFoundException e) {
			throw new UserError(this, e, "fileObject must be serialized ioobject and extensions must be installed");
		}
	}


	/** @return whether a serialized ioobject may hold the class: the jdk's, the host's, the extensions' and the matrices' */
	public static boolean isReadableInside(Class<?> cl) {
		// Unwraps arrays so that, for example, int[][] is judged as int and passes as primitive.
		while (cl.isArray()) {
			cl = cl.getComponentType();
		}
		ClassLoader loader = cl.getClassLoader();
		// A null loader means the bootstrap loader, which holds the core JDK classes.
		return cl.isPrimitive() || loader == null || loader == ClassLoader.getPlatformClassLoader() || cl.getName().startsWith("com.solrevex.")
				|| cl.getName().startsWith("com.elnoza.") || cl.getName().startsWith("Jama.");
	}

	@Override
	public ProductInformation getProductInformation() {
		return PluginInitJackhammerExtension.PRODUCT_INFORMATION;
	}

}
