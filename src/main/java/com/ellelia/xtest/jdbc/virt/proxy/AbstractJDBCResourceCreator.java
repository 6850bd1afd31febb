package com.ellelia.xtest.jdbc.virt.proxy;

import com.ellelia.virtualize.config.jdbc.IConfigurationProvider;
import com.ellelia.virtualize.config.jdbc.IJDBCResourceCreator;

/**
 * Creates the resource when it is first asked for, and hands out that same one after.
 */
public abstract class AbstractJDBCResourceCreator<T> implements IJDBCResourceCreator<T> {
	protected T _resource;

	protected abstract T createResource() throws Throwable;

	public T get(IConfigurationProvider provider) throws Throwable {
		if (_resource == null) {
			_resource = createResource();
		}
		return _resource;
	}
}
