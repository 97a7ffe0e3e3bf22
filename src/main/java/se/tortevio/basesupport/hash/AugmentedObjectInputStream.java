package se.tortevio.basesupport.hash;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Deserializes while tolerating serialVersionUID differences: when the stream's UID differs from
 * the local class's, the local descriptor is used instead of failing.
 */
public class AugmentedObjectInputStream extends ObjectInputStream {

	private static final Logger log = LogManager.getLogger(AugmentedObjectInputStream.class);

	public AugmentedObjectInputStream(InputStream tmpStream) throws IOException {
		super(tmpStream);
	}

	/**
	 * Add workaround for changed serial version uid in serialized classes.
	 */
	@Override
	protected ObjectStreamClass readClassDescriptor() throws IOException, ClassNotFoundException {
		ObjectStreamClass resultClassDescriptor = super.readClassDescriptor(); // initially streams descriptor
		// Class.forName throws ClassNotFoundException if the class cannot be loaded; lookup
		// returns null for non-serializable classes.
		ObjectStreamClass localClassDescriptor =
				ObjectStreamClass.lookup(Class.forName(resultClassDescriptor.getName())); // the class in the local JVM
		if (localClassDescriptor != null) { // only if class implements serializable
			final long localUID = localClassDescriptor.getSerialVersionUID();
			final long streamUID = resultClassDescriptor.getSerialVersionUID();
			if (streamUID != localUID) { // check for serialVersionUID mismatch.
				log.debug("L44494 : Overriding serialized class: local serialVersionUID = " + localUID
						+ " local streamVersionUID = " + streamUID);
				// Field data is then read against the local class's descriptor.
				resultClassDescriptor = localClassDescriptor; // Use local class descriptor for deserialization
			}
		}
		return resultClassDescriptor;
	}

}
