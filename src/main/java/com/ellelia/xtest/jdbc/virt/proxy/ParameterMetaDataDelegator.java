package com.ellelia.xtest.jdbc.virt.proxy;

import com.ellelia.virtualize.config.jdbc.IConfigurationProvider;

import java.sql.ParameterMetaData;

/**
 * Forwards to the parameter metadata that it was given.
 */
public class ParameterMetaDataDelegator extends Delegator {

	public ParameterMetaDataDelegator(final ParameterMetaData metaData, final IConfigurationProvider provider) {
		super(new Class[] { ParameterMetaData.class }, new AbstractJDBCResourceCreator<ParameterMetaData>() {
			protected ParameterMetaData createResource() {
				return metaData;
			}

			public void close() {
				// the metadata belongs to its statement
			}
		}, provider);
	}
}
