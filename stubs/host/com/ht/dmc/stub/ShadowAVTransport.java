/*
 * Replacement for the AVTransport part of the native UPnP control library htdmc (see
 * ShadowController). Each native action that the app calls goes to the renderer, and the
 * renderer's answer comes back through the matching private on... callback from another thread,
 * only once the calling thread waits in waitEventForResponse, as a network answer would. A
 * renderer that can't be reached answers with result -1.
 */
package com.ht.dmc.stub;

import com.ht.dmc.services.AVTransport;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;

@Implements(AVTransport.class)
public class ShadowAVTransport extends ShadowController {
	/** Longer than Controller.TIMEOUT: past it, the caller no longer waits for this answer. */
	private static final long ANSWER_DEADLINE = 35000;

	@RealObject
	private AVTransport transport;

	@Implementation
	protected int getTransportInfo(String udn, int instanceId) {
		return send(udn, "onGetTransportInfo", new Class<?>[] {int.class, String.class, String.class, String.class},
				"GetTransportInfo");
	}

	@Implementation
	protected int stop(String udn, int instanceId) {
		return send(udn, "onStop", new Class<?>[] {int.class}, "Stop");
	}

	@Implementation
	protected int setAVTransportURI(String udn, int instanceId, String currentURI, String currentURIMetaData) {
		return send(udn, "onSetAVTransportURI", new Class<?>[] {int.class}, "SetAVTransportURI", currentURI,
				currentURIMetaData == null ? "" : currentURIMetaData);
	}

	@Implementation
	protected int play(String udn, int instanceId, String speed) {
		return send(udn, "onPlay", new Class<?>[] {int.class}, "Play", speed);
	}

	@Implementation
	protected int getMediaInfo(String udn, int instanceId) {
		return send(udn, "onGetMediaInfo", new Class<?>[] {int.class, int.class, String.class, String.class,
				String.class, String.class, String.class, String.class, String.class, String.class}, "GetMediaInfo");
	}

	private int send(final String udn, final String callback, final Class<?>[] types, final String... request) {
		final Thread caller = Thread.currentThread();
		new Thread("htdmc-" + request[0]) {
			public void run() {
				String[] answer = request(udn, request);
				Object[] values = new Object[types.length];
				for (int i = 0; i < types.length; i++) {
					String field = answer != null && i < answer.length ? answer[i] : "";
					if (types[i] == int.class) {
						values[i] = field.isEmpty() ? (i == 0 ? -1 : 0) : Integer.parseInt(field);
					} else {
						values[i] = field;
					}
				}
				if (awaitWaiting(caller)) {
					ReflectionHelpers.callInstanceMethod(AVTransport.class, transport, callback,
							ClassParameter.fromComponentLists(types, values));
				}
			}
		}.start();
		return 0;
	}

	/** True once the caller waits on this transport's monitor, as waitEventForResponse does. */
	private boolean awaitWaiting(Thread caller) {
		ThreadMXBean threads = ManagementFactory.getThreadMXBean();
		int monitor = System.identityHashCode(transport);
		long deadline = System.currentTimeMillis() + ANSWER_DEADLINE;
		while (caller.isAlive() && System.currentTimeMillis() < deadline) {
			ThreadInfo info = threads.getThreadInfo(caller.getId());
			if (info != null && info.getLockInfo() != null && info.getLockInfo().getIdentityHashCode() == monitor
					&& (info.getThreadState() == Thread.State.WAITING || info.getThreadState() == Thread.State.TIMED_WAITING)) {
				return true;
			}
			try {
				Thread.sleep(1);
			} catch (InterruptedException e) {
				return false;
			}
		}
		return false;
	}
}
