/*
 * Checks that SdFactory.create returns a new instance of the class registered under a name on each
 * call, and null for an unregistered name.
 */
package evvero.mobile.core;

import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SdFactoryTest {

	@Test
	public void createsNewInstancesOfRegisteredTypesOnly() {
		SdFactory.add("point", PointF64.class);
		Object point = SdFactory.create("point");
		assertTrue(point instanceof PointF64);
		assertNotSame(point, SdFactory.create("point"));
		assertNull(SdFactory.create("unknown"));
	}
}
