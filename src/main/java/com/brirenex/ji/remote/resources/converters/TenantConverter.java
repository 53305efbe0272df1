/*
 * Copies tenant data one to one between the server-side Tenant and the ClientTenant transfer
 * object, in both directions. Each direction sets the same nine fields: alias, id, parent id,
 * description, folder URI, name, note, URI and theme. The two-argument toServer makes a new
 * TenantImpl and hands it to the three-argument form, which writes into whatever Tenant it is
 * given.
 */
package com.brirenex.ji.remote.resources.converters;

import com.brirenex.jasperserver.api.metadata.common.domain.util.ToClientConversionOptions;
import com.brirenex.jasperserver.api.metadata.common.domain.util.ToClientConverter;
import com.brirenex.jasperserver.api.metadata.user.domain.Tenant;
import com.brirenex.jasperserver.api.metadata.user.domain.client.TenantImpl;
import com.brirenex.jasperserver.dto.authority.ClientTenant;
import com.brirenex.jasperserver.remote.exception.IllegalParameterValueException;
import com.brirenex.jasperserver.remote.exception.MandatoryParameterNotFoundException;
import com.brirenex.jasperserver.remote.resources.converters.ToServerConversionOptions;
import com.brirenex.jasperserver.remote.resources.converters.ToServerConverter;

import org.springframework.stereotype.Service;

@Service
public class TenantConverter implements ToClientConverter<Tenant, ClientTenant, ToClientConversionOptions>,
		ToServerConverter<ClientTenant, Tenant, ToServerConversionOptions> {
	/**
	 * Reads the server tenant without a null check, so a null tenant throws NullPointerException;
	 * the options are not read.
	 */
	@Override
	public ClientTenant toClient(Tenant server, ToClientConversionOptions options) {
		ClientTenant client = new ClientTenant();
		client.setAlias(server.getAlias());
		client.setId(server.getId());
		client.setParentId(server.getParentId());
		client.setTenantDesc(server.getTenantDesc());
		client.setTenantFolderUri(server.getTenantFolderUri());
		client.setTenantName(server.getTenantName());
		client.setTenantNote(server.getTenantNote());
		client.setTenantUri(server.getTenantUri());
		client.setTheme(server.getTheme());
		return client;
	}

	@Override
	public String getClientResourceType() {
		return ClientTenant.class.getName();
	}

	@Override
	public Tenant toServer(ClientTenant client, ToServerConversionOptions options)
			throws IllegalParameterValueException, MandatoryParameterNotFoundException {
		// Passes null options, which the three-argument form never reads.
		return toServer(client, new TenantImpl(), null);
	}

	@Override
	public Tenant toServer(ClientTenant clientObject, Tenant result, ToServerConversionOptions options)
			throws IllegalParameterValueException, MandatoryParameterNotFoundException {

		// Every field is overwritten, nulls included, so a client object that leaves a field unset
		// clears that field on an existing Tenant.
		result.setAlias(clientObject.getAlias());
		result.setId(clientObject.getId());
		result.setParentId(clientObject.getParentId());
		result.setTenantDesc(clientObject.getTenantDesc());
		result.setTenantFolderUri(clientObject.getTenantFolderUri());
		result.setTenantName(clientObject.getTenantName());
		result.setTenantNote(clientObject.getTenantNote());
		result.setTenantUri(clientObject.getTenantUri());
		result.setTheme(clientObject.getTheme());

		// Returns the same instance that was passed in, now updated, not a copy.
		return result;
	}

	@Override
	public String getServerResourceType() {
		return Tenant.class.getName();
	}
}
