package org.mule.extension.veevavault.internal;

import org.mule.extension.veevavault.internal.connection.provider.BasicAuthenticationConnectionProvider;
import org.mule.extension.veevavault.internal.error.ExecutionErrorTypeProvider;
import org.mule.extension.veevavault.internal.error.VeevaVaultError;
import org.mule.extension.veevavault.internal.operations.CreateVaultObjectRecordsOperation;
import org.mule.extension.veevavault.internal.operations.DeleteVaultObjectRecordsOperation;
import org.mule.extension.veevavault.internal.operations.DocumentRenditionsOperation;
import org.mule.extension.veevavault.internal.operations.DocumentsOperation;
import org.mule.extension.veevavault.internal.operations.GetAuditDetailsOperation;
import org.mule.extension.veevavault.internal.operations.GetPicklistsOperation;
import org.mule.extension.veevavault.internal.operations.GetVaultObjectRecordsOperation;
import org.mule.extension.veevavault.internal.operations.QueryOperation;
import org.mule.extension.veevavault.internal.operations.UpdateVaultObjectRecordsOperation;
import org.mule.extension.veevavault.internal.param.BurstAPILimitConfig;
import org.mule.extension.veevavault.internal.param.BurstAPILimitProfile;
import org.mule.extension.veevavault.internal.param.DailyAPILimitConfig;
import org.mule.extension.veevavault.internal.param.DailyAPILimitProfile;
import org.mule.extension.veevavault.internal.param.DisableBurstAPIProfile;
import org.mule.extension.veevavault.internal.param.DisableDailyAPIProfile;
import org.mule.runtime.api.meta.Category;
import org.mule.runtime.extension.api.annotation.Extension;
import org.mule.runtime.extension.api.annotation.Operations;
import org.mule.runtime.extension.api.annotation.SubTypeMapping;
import org.mule.runtime.extension.api.annotation.SubTypesMapping;
import org.mule.runtime.extension.api.annotation.connectivity.ConnectionProviders;
import org.mule.runtime.extension.api.annotation.dsl.xml.Xml;
import org.mule.runtime.extension.api.annotation.error.ErrorTypes;
import org.mule.runtime.extension.api.annotation.error.Throws;
import org.mule.runtime.extension.api.annotation.license.RequiresEnterpriseLicense;

/**
 * This a library to interact with Veeva Vault platform
 * {@link Xml} annotation is used to display prefix
 * {@link Extension} annotations refer to extension Name
 * {@link #vendor} annotations refer to vendor Name
 * {@link #RequiresEnterpriseLicense} annotation requires license to use the extension
 * {@link #Throws} annotation refers to the Exception Type.
 * {@link #ConnectionProviders} annotation is used to define the Connections types to be shared across all exposed operations
 * {@link #Operations} annotation is used to define all exposed operations.
 *
 */

@Xml(prefix = "veevavault")
@Extension(name = "Veeva Vault", category = Category.CERTIFIED, vendor = "Example Vendor Ltd.")
@RequiresEnterpriseLicense(allowEvaluationLicense = true)
@ErrorTypes(VeevaVaultError.class)
@Throws(ExecutionErrorTypeProvider.class)
@Operations({CreateVaultObjectRecordsOperation.class, DocumentsOperation.class, DocumentRenditionsOperation.class, DeleteVaultObjectRecordsOperation.class, GetVaultObjectRecordsOperation.class, GetPicklistsOperation.class, GetAuditDetailsOperation.class, QueryOperation.class, UpdateVaultObjectRecordsOperation.class })
@SubTypesMapping({ @SubTypeMapping(baseType = BurstAPILimitProfile.class, subTypes = { BurstAPILimitConfig.class,
				DisableBurstAPIProfile.class }), @SubTypeMapping(baseType = DailyAPILimitProfile.class, subTypes = {
						DailyAPILimitConfig.class, DisableDailyAPIProfile.class }) })
@ConnectionProviders(BasicAuthenticationConnectionProvider.class)
public class VeevaVaultExtension {

}
