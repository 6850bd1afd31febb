package com.ellelia.xtest.jdbc.virt.proxy;

import com.ellelia.virtualize.config.jdbc.IConfigurationProvider;
import com.ellelia.virtualize.config.jdbc.IJDBCResourceCreator;
import com.ellelia.virtualize.config.proxy.Assert;
import com.ellelia.virtualize.config.proxy.SQLQuery;
import com.ellelia.xtest.jdbc.virt.proxy.event.IProxyListener;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.Vector;

/**
 * This class forwards all method calls in the JDBC interface to either a real database connection object
 * or a virtual payload db object.
 */
@SuppressWarnings("nls")
public class Delegator implements InvocationHandler {

	/**
	 * The Object methods are looked up once so that invoke can match them with Method.equals. If
	 * the lookup fails, class initialization fails with NoSuchMethodError.
	 */
	private static Method _hashCodeMethod;
	private static Method _equalsMethod;
	private static Method _toStringMethod;
	protected IConfigurationProvider _provider;
	
	static {
		try {
			_hashCodeMethod = Object.class.getMethod("hashCode", new Class[] {});
			_equalsMethod = Object.class.getMethod("equals", new Class[]{Object.class});
			_toStringMethod = Object.class.getMethod("toString", new Class[] {});
		} catch (NoSuchMethodException ex) {
			throw new NoSuchMethodError(ex.getMessage());
		}
	}
	
	protected Class<?>[] _interfaces = null;
	protected Vector<IProxyListener> _listeners = null;
	protected IJDBCResourceCreator<?> _creator = null;
	protected SQLQuery _sqlQuery;
	
	public Delegator(final Class<?>[] interfaceClass, final IJDBCResourceCreator<?> creator, final IConfigurationProvider provider) {
		_interfaces = interfaceClass;
		_creator = creator;
		// Vector is synchronized, so listeners can be added or removed while calls are being
		// dispatched.
		_listeners = new Vector<IProxyListener>(1);
		_provider = provider;
	}
	
	public final IJDBCResourceCreator<?> getCreator() {
		return _creator;
	}
	
	/**
	 * This dispatches the same way as invoke but calls the resource directly, so no methodInvoked
	 * or methodFinished events fire for delegated calls.
	 */
	public Object invokeNoLog(final Object proxy, final Method m, final Object[] args) throws Throwable {
		
		try {
			/*
			 * If the method comes from the Object class then this handler
			 * will handle it.
			 */
			Class<?> declaringClass = m.getDeclaringClass();
			
			// hashCode, equals and toString are answered here from the proxy itself and never
			// reach the real resource.
			if (declaringClass == Object.class) {
				if ( m.equals(_hashCodeMethod) ) {
					invokeHashCodeProxyListeners();
					return proxyHashCode(proxy);
				} else if (m.equals(_equalsMethod) ) {
					invokeEqualsProxyListeners();
					return proxyEquals(proxy, args[0]);
				} else if (m.equals(_toStringMethod) ) {
					invokeToStringProxyListeners();
					return proxyToString(proxy);
				} else {
					Assert.assertTrace("Unexpected method dispatched: " + m.getName());
					throw new InternalError("unexpected Object method dispatched: " + m);
				}
			}
			
			/*
			 * For every method invocation of the interface that we were proxied to we
			 * will forward the invocation on to the target resource, so long as the method
			 * invocation is allowable.
			 */
			for (Class<?> delegatedInterface : _interfaces) {
				// A call is allowed when its declaring interface is the same as, or a supertype
				// of, a proxied interface. For example, Statement.close is allowed on a
				// PreparedStatement proxy.
				if (declaringClass.isAssignableFrom(delegatedInterface)) {
					try {
						return m.invoke(_creator.get(_provider), args);
					} catch (InvocationTargetException ex) {
						// The reflection wrapper is removed so the caller sees the resource's own
						// exception, for example its SQLException.
						throw ex.getTargetException();
					}
				}
			}
			
			// A method from any other interface is still forwarded. The only difference is an
			// extra debug message.
			logInvokeNotAssignable(m, args);
			return m.invoke(_creator.get(_provider), args);
			
        } catch (Throwable th) {
        	// Every failure is reported to the provider and then rethrown unchanged.
        	_provider.error(th.getMessage(), th);
        	throw th;
        }
		
	}

	public Object invoke(final Object proxy, final Method m, final Object[] args) throws Throwable {

        try {
        	/*
        	 * If the method comes from the Object class then this handler
        	 * will handle it.
        	 */
        	Class<?> declaringClass = m.getDeclaringClass();

        	if (declaringClass == Object.class) {
        		if (m.equals(_hashCodeMethod)) {
        			invokeHashCodeProxyListeners();
        			return proxyHashCode(proxy);
        		} else if (m.equals(_equalsMethod)) {
        			invokeEqualsProxyListeners();
        			// A null argument array is passed on as a null comparison target instead of
        			// being indexed.
        			return proxyEquals(proxy, (args == null ? null : args[0]));
        		} else if (m.equals(_toStringMethod)) {
        			invokeToStringProxyListeners();
        			return proxyToString(proxy);
        		} else {
        			Assert.assertTrace("Unexpected method dispatched: " + m.getName());
        			throw new InternalError("unexpected Object method dispatched: " + m);
        		}
        	}

        	/*
        	 * For every method invocation of the interface that we were proxied to we
        	 * will forward the invocation on to the target resource, so long as the method
        	 * invocation is allowable.
        	 */
        	for (Class<?> delegatedInterface : _interfaces) {
        		if (declaringClass.isAssignableFrom(delegatedInterface)) {
        			return invokeDelegated(proxy, m, args);
        		}
        	}
        	
        	logInvokeNotAssignable(m, args);
        	return invokeDelegated(proxy, m, args);

        } catch (Throwable th) {
        	_provider.error(th.getMessage(), th);
        	throw th;
        }
		
	}
		
	/**
	 * Calls the method on the virtual object. Reflection failures, exceptions thrown by the method
	 * and AbstractMethodError are logged at debug level and replaced by a default: false for
	 * boolean, 0 for int, null otherwise.
	 */
	public Object invokeVirt(final Object virt, final Method m, final Object[] args) throws Throwable {
		
		Object result = null;
		try {
        	result = m.invoke(virt, args);
        } catch (IllegalArgumentException e) {
        	_provider.debug("Unsupported method called: " + m.getName() + " args: " + getMethodArgs(args));
        	result = ((boolean.class == m.getReturnType()) ? Boolean.FALSE :
        		(int.class == m.getReturnType()) ? Integer.valueOf(0) : null);
        } catch (IllegalAccessException e) {
        	_provider.debug("Unsupported method called: " + m.getName() + " args: " + getMethodArgs(args));
        	result = ((boolean.class == m.getReturnType()) ? Boolean.FALSE :
        		(int.class == m.getReturnType()) ? Integer.valueOf(0) : null);
        } catch (InvocationTargetException e) {
        	_provider.debug("Unsupported method called: " + m.getName() + " args: " + getMethodArgs(args));
        	result = ((boolean.class == m.getReturnType()) ? Boolean.FALSE :
        		(int.class == m.getReturnType()) ? Integer.valueOf(0) : null);
        } catch (AbstractMethodError e) {
        	_provider.debug("Unsupported method called: " + m.getName() + " args: " + getMethodArgs(args));
        	result = ((boolean.class == m.getReturnType()) ? Boolean.FALSE :
        		(int.class == m.getReturnType()) ? Integer.valueOf(0) : null);
        }
        return result;
	}
	
	/**
	 * Only argument class names are listed, never values, and the trailing separator is kept. For
	 * example, {"a", null} gives "(java.lang.String, null, )".
	 */
	private static String getMethodArgs(Object[] args) {
		StringBuilder builder = new StringBuilder();
		builder.append("(");
		if (args != null) {
			for (Object arg : args) {
				if (arg == null) {
					builder.append("null, ");
				} else {
					builder.append(arg.getClass().getName()).append(", ");
				}
			}
		}
		builder.append(")");
		
		return builder.toString();
	}
	
	/**
	 * Reports that a method is being invoked but the class specified in method is not assignable
	 * to any of the interfaces defined at construction of this delegator.
	 */
	private void logInvokeNotAssignable(final Method m, Object[] args) {
		StringBuilder message = new StringBuilder();
		message.append("Invoking method not declared in assignable interfaces: [ ");
		
		for (Class<?> delegatedInterface : _interfaces) {
			message.append(delegatedInterface.getName()).append(" ");
		}
		
		message.append("]");
		_provider.debug(message.toString(), "invoke", this, m, args);
	}
	
	/**
	 * Invokes the method on the resource that this delegator is proxying.
	 * Also fires all proxy listeners for invocation of this delegator.
	 */
	protected Object invokeDelegated(final Object proxy, final Method m, final Object[] args)
			throws Throwable {
		
		Object resource = null;
		try {
			resource = _creator.get(_provider);
			
			// Listeners are told before the call. The returned keys are matched to listeners by
			// index in fireMethodFinished.
			String[] aMethodInvocationKeys = fireMethodInvoked(resource, m, args);
			
			// If this call throws, fireMethodFinished is skipped, so listeners get methodInvoked
			// without a matching finish.
			Object methodResult = m.invoke(resource, args);
			
			fireMethodFinished(m, resource, args, methodResult, aMethodInvocationKeys);
			return methodResult;
		} catch (InvocationTargetException ex) {
			_provider.debug(ex.getTargetException(), "invoke", this, resource, args);
			throw ex.getTargetException();
		}
	}
	
	protected Integer proxyHashCode(final Object proxy) {
		// Identity hash, so the value does not depend on the underlying resource.
		return Integer.valueOf(System.identityHashCode(proxy));
	}
	
	protected Boolean proxyEquals(final Object proxy, final Object other) {
		// Reference equality, so two proxies over the same resource are never equal.
		return (proxy == other ? Boolean.TRUE : Boolean.FALSE);
	}

	protected String proxyToString(final Object proxy) {
		return proxy.getClass().getName() + '@' + Integer.toHexString(System.identityHashCode(proxy));
	}
	
	/*
	 * Proxy Listener Methods ----------------------------------------------------------------------
	 */
	
	/**
	 * Adds a proxy listener.
	 * @param listener - The proxy listener to add
	 */
	public void addProxyListener(final IProxyListener listener) {
		_listeners.addElement(listener);
	}
	
	/**
	 * Removes a proxy listener.
	 * @param listener - The proxy listener to remove.
	 */
	public void removeProxyListener(final IProxyListener listener) {
		_listeners.removeElement(listener);
	}
	
	/**
	 * Returns an enumeration of proxy listeners.
	 * @return An enumeration of proxy listeners.
	 */
	public final Enumeration<IProxyListener> getProxyListeners() {
		return _listeners.elements();
	}
	
	/**
	 * Fires the method invocation to all proxy listeners.
	 * @param obj - The object the method is invoked on.
	 * @param method - The method that was invoked.
	 * @param args - The arguments passed to the delegator.
	 * @return An array of method invocation keys, to be used in the method finished callbacks.
	 */
	public String[] fireMethodInvoked(final Object obj, final Method method, final Object[] args) {
		/* Fire methodInvoked to all registered proxy listeners. */
		IProxyListener[] listeners = _listeners.toArray(new IProxyListener[0]);
		String[] aMethodInvocationKeys = new String[listeners.length];
		for (int i=0; i<listeners.length; i++) {
			aMethodInvocationKeys[i] = listeners[i].methodInvoked(obj, method, args, _sqlQuery);
		}
		
		return aMethodInvocationKeys;
	}
	
	/**
	 * Fires the method finished to all proxy listeners.
	 * @param m - The method that was invoked.
	 * @param invokedObject - The object that was invoked.
	 * @param args - The arguments passed to that method.
	 * @param result - The result of the method invocation.
	 * @param aMethodInvocationKeys - The method invocation keys obtained by calling
	 * 	fireMethodInvoked(Object, Method, Object[]).
	 */
	public void fireMethodFinished(final Method m, final Object invokedObject,
			final Object[] args, final Object result, String[] aMethodInvocationKeys) {
		
		/* Fire the methodFinished event to all proxy listeners. */
		IProxyListener[] listeners = _listeners.toArray(new IProxyListener[0]);
		for (int i=0; i<listeners.length && i<aMethodInvocationKeys.length; i++) {
			listeners[i].methodFinished(m, invokedObject, args, result, aMethodInvocationKeys[i], _sqlQuery);
		}
	}
	
	/**
	 * Invokes the toString on all proxy listeners.
	 */
	public void invokeToStringProxyListeners() {
		for (IProxyListener listener : _listeners.toArray(new IProxyListener[0])) {
			listener.invokeToString();
		}
	}
	
	/**
	 * Invokes the hashcode on all proxy listeners.
	 */
	public void invokeHashCodeProxyListeners() {
		for (IProxyListener listener : _listeners.toArray(new IProxyListener[0])) {
			listener.invokeHashCode();
		}
	}
	
	/**
	 * Invokes the equals on all proxy listeners.
	 */
	public void invokeEqualsProxyListeners() {
		for (IProxyListener listener : _listeners.toArray(new IProxyListener[0])) {
			listener.invokeEquals();
		}
	}
	
	public void setSqlQuery( SQLQuery sql ){
		// This query is passed with every listener event and is copied into the child delegators
		// for result sets and metadata.
		_sqlQuery = sql;
	}
	
	public SQLQuery getSqlQuery(){
		return _sqlQuery;
	}
}
