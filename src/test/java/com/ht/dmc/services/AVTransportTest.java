/*
 * Checks that AVTransport keeps a Play answer that arrives before the caller waits for it. The
 * test registers the event first, delivers the answer by calling onPlay(0) directly, and only then
 * waits.
 */
package com.ht.dmc.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class AVTransportTest {
	@Test
	public void anAnswerThatComesBeforeTheWaitIsKept() {
		AVTransport transport = new AVTransport("uuid:renderer", null);
		transport.insertEvent(Controller.EVENT_PLAY);
		// a near renderer answers Play before the caller starts waiting
		ReflectionHelpers.callInstanceMethod(transport, "onPlay", ClassParameter.from(int.class, 0));
		long start = System.currentTimeMillis();
		transport.waitEventForResponse(Controller.EVENT_PLAY);
		// If the early answer were lost, the wait would not return this quickly. The two flags
		// below show that the answer was recorded, with a result of 0.
		assertTrue(System.currentTimeMillis() - start < 5000);
		assertTrue(transport.interrupted[Controller.EVENT_PLAY]);
		assertEquals(0, transport.result[Controller.EVENT_PLAY]);
	}
}
