/*
 * Tests Delegator over a CharSequence resource, with a listener that records events. The resource
 * is made only on the first forwarded call. hashCode, equals and toString are answered by the
 * handler and reported to the listener. Forwarded calls are reported with the SQL and the
 * listener's key, while invokeNoLog reports nothing. A method of an undeclared interface is still
 * forwarded, with a debug message. A failure is rethrown and logged. invokeVirt gives defaults
 * when its target cannot answer.
 */
package com.ellelia.xtest.jdbc.virt.proxy;

import static org.junit.jupiter.api.Assertions.*;

import com.ellelia.virtualize.config.proxy.SQLQuery;
import com.ellelia.xtest.jdbc.virt.proxy.event.IProxyListener;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;

@SuppressWarnings("nls")
class DelegatorTest {
	private final PollingConfigurationProvider _provider = TestServer.provider("delegator", "off");
	private final List<String> _events = new CopyOnWriteArrayList<>();
	/**
	 * Counts the createResource calls.
	 */
	private int _created;

	private Delegator delegator(String text) {
		// CharSequence is the only interface declared to the delegator; the second test also puts
		// Comparable on the proxy.
		Delegator d = new Delegator(new Class[] { CharSequence.class }, new AbstractJDBCResourceCreator<CharSequence>() {
			protected CharSequence createResource() {
				_created++;
				return text;
			}

			public void close() {
			}
		}, _provider);
		d.setSqlQuery(new SQLQuery("SELECT 1"));
		d.addProxyListener(new IProxyListener() {
			public String methodInvoked(Object obj, Method method, Object[] args, SQLQuery sql) {
				_events.add("invoked " + method.getName() + " " + sql);
				// Every call gets the fixed key "key", so each finish event ends with it.
				return "key";
			}

			public void methodFinished(Method m, Object invoked, Object[] args, Object result, String key, SQLQuery sql) {
				_events.add("finished " + m.getName() + " " + result + " " + key);
			}

			public void invokeToString() {
				_events.add("toString");
			}

			public void invokeHashCode() {
				_events.add("hashCode");
			}

			public void invokeEquals() {
				_events.add("equals");
			}
		});
		return d;
	}

	@Test
	void forwardsToTheResourceMadeOnFirstCallAndAnswersObjectMethodsItself() throws Throwable {
		Delegator d = delegator("hello");
		CharSequence proxy = (CharSequence) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class[] { CharSequence.class }, d);
		assertEquals(0, _created);
		// The proxy's hash is its identity hash; no resource is made for it.
		assertEquals(System.identityHashCode(proxy), proxy.hashCode());
		// equals is false even though the resource is "hello", so equals does not reach the
		// resource.
		assertFalse(proxy.equals("hello"));
		// toString has the shape of Object.toString: it ends in "@" and the identity hash in hex.
		assertTrue(proxy.toString().endsWith("@" + Integer.toHexString(System.identityHashCode(proxy))));
		assertEquals(0, _created);
		assertEquals(List.of("hashCode", "equals", "toString"), _events);

		assertEquals(5, proxy.length());
		assertEquals('e', proxy.charAt(1));
		assertEquals(1, _created);
		// Events 0 to 2 are the Object methods, so length's call and finish are events 3 and 4;
		// two forwarded calls made the resource once.
		assertEquals(List.of("invoked length SELECT 1", "finished length 5 key"), _events.subList(3, 5));

		_events.clear();
		Method length = CharSequence.class.getMethod("length");
		// invokeNoLog forwards the call and gets 5 without telling the listener.
		assertEquals(5, d.invokeNoLog(proxy, length, null));
		assertEquals(List.of(), _events);
	}

	@Test
	void forwardsOtherInterfacesWithDebugMessageAndRethrowsFailures() {
		List<String> log = TestServer.log(_provider);
		@SuppressWarnings("unchecked")
		Comparable<String> proxy = (Comparable<String>) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class[] { CharSequence.class, Comparable.class }, delegator("b"));
		assertTrue(proxy.compareTo("a") > 0);
		// compareTo belongs to Comparable, which was not declared. It still reaches "b", so the
		// result is greater than 0 against "a", and a debug line names the declared interfaces.
		assertTrue(log.stream().anyMatch(m -> m.contains("not declared in assignable interfaces: [ java.lang.CharSequence ]")));

		// charAt(7) on "b" throws the resource's own exception, not a wrapper, and a SEVERE line
		// is logged.
		assertThrows(StringIndexOutOfBoundsException.class, () -> ((CharSequence) proxy).charAt(7));
		assertTrue(log.stream().anyMatch(m -> m.startsWith("SEVERE")), log.toString());
	}

	@Test
	void virtualCallGivesDefaultForUnsupportedCall() throws Throwable {
		Delegator d = delegator("virt");
		// invokeVirt calls its given target directly: "virt".length() is 4.
		assertEquals(4, d.invokeVirt("virt", CharSequence.class.getMethod("length"), null));
		// Object has no isEmpty or size, and List.of() has no index 3, yet invokeVirt returns
		// false, 0 and null rather than throwing.
		assertEquals(false, d.invokeVirt(new Object(), List.class.getMethod("isEmpty"), null));
		assertEquals(0, d.invokeVirt(new Object(), List.class.getMethod("size"), null));
		assertNull(d.invokeVirt(List.of(), List.class.getMethod("get", int.class), new Object[] { 3 }));
		assertEquals(0, _created);
	}
}
