/*
 * Registers the server's REST surface with the JAX-RS runtime by subclassing Application.
 * getClasses names the resource classes, which the runtime creates itself. getSingletons hands
 * over ready-made provider instances: the exception mapper, the Jackson context resolver, the
 * request and response filters, the validation interceptor and the Swagger listing providers. Both
 * methods build Scala Sets, and the imported setAsJavaSet conversion turns them implicitly into
 * the java.util.Set that the Application contract returns.
 */
package com.soltevo.oncloud.server

import javax.ws.rs.core.Application

import com.soltevo.oncloud.audit.AuditBinding
import com.soltevo.oncloud.cache.CacheCanceller
import com.soltevo.oncloud.common.exception.GeneralExceptionMapper
import com.soltevo.oncloud.modules.security.SecuredFilter
import com.soltevo.oncloud.rest.JacksonContextResolver
import com.soltevo.oncloud.rest._
import com.soltevo.oncloud.rest.activeDirectory.ActiveDirectoryResource
import com.soltevo.oncloud.rest.async.PendingAsyncResponseResource
import com.soltevo.oncloud.rest.azure.AzureVsaAggregatesResource
import com.soltevo.oncloud.rest.cloudSync.{CloudSyncFilter, CloudSyncResource}
import com.soltevo.oncloud.rest.cost.CostsResource
import com.soltevo.oncloud.rest.encryption.{CertificateResource, CsrResource, KeyManagerCaCertificateResource, KeyManagersResource}
import com.soltevo.oncloud.rest.entities.WorkingEnvironmentsResource
import com.soltevo.oncloud.rest.expands.ConverterProvider
import com.soltevo.oncloud.rest.ha._
import com.soltevo.oncloud.rest.keystore.KeyStoreResource
import com.soltevo.oncloud.rest.occm._
import com.soltevo.oncloud.rest.onprem._
import com.soltevo.oncloud.rest.replication.{ReplicationMetadataResource, ReplicationResource}
import com.soltevo.oncloud.rest.role.RolesResource
import com.soltevo.oncloud.rest.setup.SetupResource
import com.soltevo.oncloud.rest.tenant.TenantsResource
import com.soltevo.oncloud.rest.user.UsersResource
import com.soltevo.oncloud.rest.validation.ValidationInterceptor
import com.soltevo.oncloud.rest2.audit.AuditResource
import com.soltevo.oncloud.rest2.authentication.AuthenticationResource
import com.soltevo.oncloud.rest.volumeView.{VolumeViewGeneralResource, VolumeViewInstancesResource, VolumeViewVolumesResource}
import com.soltevo.oncloud.rest.vsa._
import com.soltevo.oncloud.security.AuthenticationFilter
import com.soltevo.oncloud.setup.InitialSetupFilter
import com.wordnik.swagger.jaxrs.listing.{ApiDeclarationProvider, ResourceListingProvider}
import org.jboss.resteasy.plugins.interceptors.encoding.GZIPEncodingInterceptor

import scala.collection.JavaConversions.setAsJavaSet

class RestResources extends Application {

  /**
   * This set is non-empty, so the runtime serves only the classes listed here, and a new resource
   * class must be added or its paths are not routed. The runtime creates these classes itself, by
   * default once per request, so they carry no state from one call to the next.
   */
  override def getClasses(): java.util.Set[Class[_]] = {
    // A Set drops duplicates, so listing a class twice does no harm, and the order of entries
    // means nothing.
    Set[Class[_]](
      classOf[ActiveDirectoryResource],
      classOf[AwsHaAggregatesResource],
      classOf[AwsHaDiscoveryResource],
      classOf[AwsHaEncryptionResource],
      classOf[AwsHaMetadataResource],
      classOf[AwsHaVolumesResource],
      classOf[AwsHaWorkingEnvironmentsResource],
      classOf[AzureVsaAggregatesResource],
      classOf[AzureVsaDiscoveryResource],
      classOf[AsupResource],
      classOf[AuditResource],
      classOf[AuthenticationResource],
      classOf[AzureVsaMetadataResource],
      classOf[AzureVsaVolumesResource],
      classOf[AzureVsaWorkingEnvironmentsResource],
      classOf[CertificateResource],
      classOf[CloudSyncResource],
      classOf[ClientLogsResource],
      classOf[ConfigResource],
      classOf[CostsResource],
      classOf[CsrResource],
      classOf[KeyManagerCaCertificateResource],
      classOf[KeyManagersResource],
      classOf[KeyStoreResource],
      classOf[OnPremAggregatesResource],
      classOf[OnPremMetadataResource],
      classOf[OnPremVolumesResource],
      classOf[OnPremWorkingEnvironmentsResource],
      classOf[PendingAsyncResponseResource],
      classOf[ReplicationMetadataResource],
      classOf[ReplicationResource],
      classOf[RolesResource],
      classOf[SetupResource],
      classOf[SystemResource],
      classOf[TenantsResource],
      classOf[UsersResource],
      classOf[VsaAggregatesResource],
      classOf[VsaDiscoveryResource],
      classOf[VsaEncryptionResource],
      classOf[VsaMetadataResource],
      classOf[VsaVolumesResource],
      classOf[VsaWorkingEnvironmentsResource],
      classOf[WorkingEnvironmentsResource],
      classOf[VolumeViewGeneralResource],
      classOf[VolumeViewInstancesResource],
      classOf[VolumeViewVolumesResource]
    )
  }

  /**
   * Each object here is one instance reused for every request the runtime dispatches, so any state
   * it keeps is shared between concurrent requests.
   */
  override def getSingletons(): java.util.Set[AnyRef] = {
    // The filters sit in no particular sequence and a Set keeps none, so the order in which they
    // run does not come from their position in this list.
    Set[AnyRef](
      new ApiDeclarationProvider,
      new ResourceListingProvider,
      new GeneralExceptionMapper,
      new JacksonContextResolver,
      new AuditBinding,
      new AuthenticationFilter,
      new InitialSetupFilter,
      new CloudSyncFilter,
      new InjectionFilter,
      new PreMatchFilter,
      new DelayedExceptionFilter,
      new PermissionCheckFilter,
      new SecuredFilter,
      new SwaggerResponseModifierFilter,
      new ValidationInterceptor,
      new ConverterProvider,
      new CacheCanceller,
      new GZIPEncodingInterceptor
    )
  }
}
