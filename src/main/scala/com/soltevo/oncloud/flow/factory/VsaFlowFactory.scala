/*
 * Maps a VSA working environment to the flow or executor that runs one operation for its cloud
 * kind, choosing among AWS, AWS HA and Azure implementations by the vsaType string. Each method
 * builds a fresh executor bound to the given environment (and to the request, where one is passed)
 * and wraps it in the matching flow type. The object keeps no state, so its methods can be called
 * in any order. Two dispatch styles appear: some methods resolve vsaType through
 * VsaWorkingEnvironmentType.withName, others compare it with each value's toString in guards. The
 * two creation methods return a function instead, so the executor kind is fixed by the request
 * while the environment and encryption info arrive later.
 */
package com.soltevo.oncloud.flow.factory

import _root_.com.soltevo.oncloud.azure.{DiscoveredAzureVSAResponse, RecoverAzureVSARequest}
import com.soltevo.oncloud.config.metadata.MetadataVersion
import com.soltevo.oncloud.flow._
import com.soltevo.oncloud.flow.executor._
import com.soltevo.oncloud.flow.executor.awsha._
import com.soltevo.oncloud.modules.encryption.EncryptionModule.OntapEncryptionInfo
import com.soltevo.oncloud.rest.CaptainValidator.ValidationResult
import com.soltevo.oncloud.rest.ha.{CreateAwsHaWorkingEnvironmentRequest, DiscoveredAwsHaResponse}
import com.soltevo.oncloud.rest.vsa._
import com.soltevo.oncloud.simplicator.client.zapi.Messages.OntapVersion
import com.soltevo.oncloud.workingenvironment.execution.vsa._
import com.soltevo.oncloud.workingenvironment.model.{ VsaWorkingEnvironment, VsaWorkingEnvironmentType}

import scala.concurrent.Future

/**
  * Abstract factory to return the flow from the VSA we receive as parameter.
  */
object VsaFlowFactory {

  /**
   * Each case wraps a new executor holding vsa in a SupportRegistrationFlow. The match lists only
   * the three kinds, so a resolved value outside them ends in a MatchError.
   */
  def vsaSupportRegistration(vsa: VsaWorkingEnvironment): SupportRegistrationFlow = {
    VsaWorkingEnvironmentType.withName(vsa.vsaType) match {
      case VsaWorkingEnvironmentType.AWS => new SupportRegistrationFlow(new AwsVsaSupportRegistrationExecutor(vsa))
      case VsaWorkingEnvironmentType.AZURE => new SupportRegistrationFlow(new AzureVsaSupportRegistrationExecutor(vsa))
      case VsaWorkingEnvironmentType.AWSHA => new SupportRegistrationFlow(new AwsHaVsaSupportRegistrationExecutor(vsa))
    }
  }

  /**
   * Delegates to the per-cloud helpers below, so callers get the same StopVsaFlow whether they
   * dispatch by type here or call awsVsaStopper and the others directly.
   */
  def vsaStopper(vsa: VsaWorkingEnvironment): StopVsaFlow = {
    VsaWorkingEnvironmentType.withName(vsa.vsaType) match {
      case VsaWorkingEnvironmentType.AWS => awsVsaStopper(vsa)
      case VsaWorkingEnvironmentType.AWSHA => awsHaStopper(vsa)
      case VsaWorkingEnvironmentType.AZURE => azureVsaStopper(vsa)
    }
  }

  /**
   * Builds the same executor per kind as deleteFlowByWe. The two differ only in how vsaType is
   * matched: resolved through withName here, compared as a string there.
   */
  def vsaDeleter(vsa: VsaWorkingEnvironment): DeleteVsaFlow = {
    VsaWorkingEnvironmentType.withName(vsa.vsaType) match {
      case VsaWorkingEnvironmentType.AWS => new DeleteVsaFlow(new AwsVsaDeleteFlowExecutor(vsa))
      case VsaWorkingEnvironmentType.AWSHA => new DeleteVsaFlow(new AwsHaDeleteFlowExecutor(vsa))
      case VsaWorkingEnvironmentType.AZURE => new DeleteVsaFlow(new AzureVsaDeleteFlowExecutor(vsa))
    }
  }

  /**
   * Mirrors vsaStopper, routing each kind to its starter helper.
   */
  def vsaStarter(vsa: VsaWorkingEnvironment): StartVsaFlow = {
    VsaWorkingEnvironmentType.withName(vsa.vsaType) match {
      case VsaWorkingEnvironmentType.AWS => awsVsaStarter(vsa)
      case VsaWorkingEnvironmentType.AWSHA => awsHaStarter(vsa)
      case VsaWorkingEnvironmentType.AZURE => azureVsaStarter(vsa)
    }
  }

  /**
   * Routes to the describe helpers defined further down, one per cloud kind.
   */
  def vsaDescriber(vsa: VsaWorkingEnvironment): DescribeVsaFlow = {
    VsaWorkingEnvironmentType.withName(vsa.vsaType) match {
      case VsaWorkingEnvironmentType.AWS => awsDescribeVsaWorkingEnvironment(vsa)
      case VsaWorkingEnvironmentType.AWSHA => awsHaDescribeVsaWorkingEnvironment(vsa)
      case VsaWorkingEnvironmentType.AZURE => azureDescribeVsaWorkingEnvironment(vsa)
    }
  }

  /**
   * The stop and start helpers are public and each builds a new executor on every call, so two
   * calls never share executor state.
   */
  def awsVsaStopper(vsa: VsaWorkingEnvironment) = new StopVsaFlow(new AwsVsaStopFlowExecutor(vsa))

  def awsVsaStarter(vsa: VsaWorkingEnvironment) = new StartVsaFlow(new AwsVsaStartFlowExecutor(vsa))

  def awsHaStopper(vsa: VsaWorkingEnvironment) = new StopVsaFlow(new AwsHaStopFlowExecutor(vsa))

  def awsHaStarter(vsa: VsaWorkingEnvironment) = new StartVsaFlow(new AwsHaStartFlowExecutor(vsa))

  def azureVsaStopper(vsa: VsaWorkingEnvironment) = new StopVsaFlow(new AzureVsaStopFlowExecutor(vsa))

  def azureVsaStarter(vsa: VsaWorkingEnvironment) = new StartVsaFlow(new AzureVsaStartFlowExecutor(vsa))

  /**
   * Returns the flow without starting it, leaving the caller to drive it. The type arguments fix
   * the discovered response type and the result type for plain AWS.
   */
  def awsVsaDiscoverer(region: String) = {
    new DiscoveryVsaFlow[DiscoveredVsaResponse, DiscoveredWorkingEnvironmentRequest](new AwsVsaDiscoveryExecutor(region))
  }

  /**
   * This overload takes the region from the request and immediately calls startValidationFlow with
   * a validator built from the whole request. It therefore returns that call's Future rather than
   * a flow.
   */
  def awsVsaDiscoverer(request: RecoverVsaRequest): Future[DiscoveredWorkingEnvironmentRequest] = {
    new DiscoveryVsaFlow[DiscoveredVsaResponse, DiscoveredWorkingEnvironmentRequest](new AwsVsaDiscoveryExecutor(request.region))
      .startValidationFlow(new AwsVsaDiscoverValidatorExecutor(request))
  }
  
  /**
   * The HA variant keeps the same result type as plain AWS but parses DiscoveredAwsHaResponse.
   */
  def awsHaDiscoverer(region: String) = {
    new DiscoveryVsaFlow[DiscoveredAwsHaResponse, DiscoveredWorkingEnvironmentRequest](new AwsHaDiscoveryExecutor(region))
  }

  def awsHaDiscoverer(request: RecoverVsaRequest):Future[DiscoveredWorkingEnvironmentRequest] = {
    new DiscoveryVsaFlow[DiscoveredAwsHaResponse, DiscoveredWorkingEnvironmentRequest](new AwsHaDiscoveryExecutor(request.region))
      .startValidationFlow(new AwsHaDiscoverValidatorExecutor(request))
  }

 /**
  * Azure discovery has its own response and result types, so its flows cannot be mixed with the
  * AWS ones.
  */
 def azureVsaDiscoverer(region: String) = {
   new DiscoveryVsaFlow[DiscoveredAzureVSAResponse, AzureDiscoveredWorkingEnvironmentRequest](new AzureVsaDiscoveryExecutor(region))
  }

  // Takes RecoverAzureVSARequest, not RecoverVsaRequest, and otherwise follows the same
  // start-and-validate path as the AWS overloads.
  def azureVsaDiscoverer(request: RecoverAzureVSARequest): Future[AzureDiscoveredWorkingEnvironmentRequest] = {
    new DiscoveryVsaFlow[DiscoveredAzureVSAResponse, AzureDiscoveredWorkingEnvironmentRequest](new AzureVsaDiscoveryExecutor(request.region))
      .startValidationFlow(new AzureVsaDiscoverValidatorExecutor(request))
  }

  def awsDescribeVsaWorkingEnvironment(vsa: VsaWorkingEnvironment) = new DescribeVsaFlow(new AwsDescribeFlowExecutor(vsa))

  def awsHaDescribeVsaWorkingEnvironment(vsa: VsaWorkingEnvironment) = new DescribeVsaFlow(new AwsHaDescribeFlowExecutor(vsa))

  def azureDescribeVsaWorkingEnvironment(vsa: VsaWorkingEnvironment) =  new DescribeVsaFlow(new AzureDescribeVsaFlowExecutor(vsa))

  // These aggregate builders are what flowByWe selects among.
  def awsAggregateFlows(vsa: VsaWorkingEnvironment) = new AggregateFlows(new AwsVsaAggregateFlowExecutor(vsa))

  def awsHaAggregateFlows(vsa: VsaWorkingEnvironment) = new AggregateFlows(new AwsHaAggregateFlowExecutor(vsa))

  def azureAggregateFlows(vsa: VsaWorkingEnvironment) = new AggregateFlows(new AzureVsaAggregateFlowExecutor(vsa))

  // The request is handed to each executor together with vsa, and there is no wildcard case, so
  // only the three listed kinds are handled.
  def vsaChangeInstanceTypeFlow(vsa: VsaWorkingEnvironment, request: LicenseAndInstanceTypeModificationRequest) = {
    VsaWorkingEnvironmentType.withName(vsa.vsaType) match {
      case VsaWorkingEnvironmentType.AWS => new ChangeInstanceTypeFlow(new AwsVsaChangeInstanceTypeExecutor(vsa, request))
      case VsaWorkingEnvironmentType.AWSHA => new ChangeInstanceTypeFlow(new AwsHaChangeInstanceTypeExecutor(vsa, request))
      case VsaWorkingEnvironmentType.AZURE => new ChangeInstanceTypeFlow(new AzureVsaChangeInstanceTypeExecutor(vsa, request))
    }
  }

  // The wildcard sends AWS, Azure and any other resolved kind to the shared base executor, and
  // only AWSHA gets its own. The request goes to the flow rather than to the executor.
  def vsaUpdateOntapCloudFlow(vsa: VsaWorkingEnvironment, request: UpdateSystemImageRequest) = {
    VsaWorkingEnvironmentType.withName(vsa.vsaType) match {
      case VsaWorkingEnvironmentType.AWSHA => new UpdateOntapCloudFlow(new AwsHaUpdateOntapCloudExecutor(vsa), request)
      case _ =>  new UpdateOntapCloudFlow(new UpdateOntapCloudBaseExecutor(vsa), request)
    }
  }

  // The statusValidator Future is passed through unchanged to the flow; this method neither awaits
  // nor inspects it.
  def vsaChangeInstanceTypeValidationFlow(vsa: VsaWorkingEnvironment, request: LicenseAndInstanceTypeModificationRequest,
                                          statusValidator: Future[ValidationResult]) = {
    VsaWorkingEnvironmentType.withName(vsa.vsaType) match {
      case VsaWorkingEnvironmentType.AWS => new ChangeLicenseAndInstanceTypeValidationFlow(new AwsVsaChangeLicenseAndInstanceTypeValidationFlowExecutor(vsa, request), statusValidator)
      case VsaWorkingEnvironmentType.AWSHA => new ChangeLicenseAndInstanceTypeValidationFlow(new AwsHaChangeLicenseAndInstanceTypeValidationFlowExecutor(vsa, request), statusValidator)
      case VsaWorkingEnvironmentType.AZURE => new ChangeLicenseAndInstanceTypeValidationFlow(new AzureVsaChangeLicenseAndInstanceTypeValidationFlowExecutor(vsa, request), statusValidator)
    }
  }

  // Compares vsaType against each kind's toString, which is exact string equality. A string
  // matching none of the guards raises a MatchError. The doubled parentheses around vsa only group
  // the argument.
  def asupFlowByWe(vsa: VsaWorkingEnvironment) = {
    vsa.vsaType match {
      case awsVal if awsVal == VsaWorkingEnvironmentType.AWS.toString => new AsupVsaInfoCollectionFlow(new AwsAsupVsaCollectorFlowExecutor((vsa)))
      case awsHAVal if awsHAVal == VsaWorkingEnvironmentType.AWSHA.toString => new AsupVsaInfoCollectionFlow(new AwsHaAsupVsaCollectorFlowExecutor((vsa)))
      case azureVal if azureVal == VsaWorkingEnvironmentType.AZURE.toString => new AsupVsaInfoCollectionFlow(new AzureAsupVsaCollectorFlowExecutor((vsa)))
    }
  }

  // Dispatches by string to the aggregate builders above.
  def flowByWe(vsa: VsaWorkingEnvironment) = {
    vsa.vsaType match {
      case awsVal if awsVal == VsaWorkingEnvironmentType.AWS.toString => VsaFlowFactory.awsAggregateFlows(vsa)
      case awsHAVal if awsHAVal == VsaWorkingEnvironmentType.AWSHA.toString => VsaFlowFactory.awsHaAggregateFlows(vsa)
      case azureVal if azureVal == VsaWorkingEnvironmentType.AZURE.toString => VsaFlowFactory.azureAggregateFlows(vsa)
    }
  }

  def deleteFlowByWe(vsa: VsaWorkingEnvironment) = {
    vsa.vsaType match {
      case awsVal if awsVal == VsaWorkingEnvironmentType.AWS.toString => new DeleteVsaFlow(new AwsVsaDeleteFlowExecutor(vsa))
      case awsHAVal if awsHAVal == VsaWorkingEnvironmentType.AWSHA.toString => new DeleteVsaFlow(new AwsHaDeleteFlowExecutor(vsa))
      case azureVal if azureVal == VsaWorkingEnvironmentType.AZURE.toString => new DeleteVsaFlow(new AzureVsaDeleteFlowExecutor(vsa))
    }
  }

  // Returns the executor itself, not a flow wrapping it, typed as the shared
  // ActionRequiredExecutor.
  def actionRequiredExecutorByWe(vsa: VsaWorkingEnvironment): ActionRequiredExecutor = {
    vsa.vsaType match {
      case awsVal if awsVal == VsaWorkingEnvironmentType.AWS.toString => new AwsActionRequiredExecutor(vsa)
      case awsHAVal if awsHAVal == VsaWorkingEnvironmentType.AWSHA.toString => new AwsHaActionRequiredExecutor(vsa)
      case azureVal if azureVal == VsaWorkingEnvironmentType.AZURE.toString => new AzureActionRequiredExecutor(vsa)
    }
  }

  // Only AWS and AWSHA have a case, so an Azure environment, or any other string, raises a
  // MatchError here.
  def encryptionFlowByWe(vsa: VsaWorkingEnvironment) = {
    vsa.vsaType match {
      case awsVal if awsVal == VsaWorkingEnvironmentType.AWS.toString => new EncryptionFlows(new AwsVsaEncryptionFlowExecutor(vsa))
      case awsHAVal if awsHAVal == VsaWorkingEnvironmentType.AWSHA.toString => new EncryptionFlows(new AwsHaEncryptionFlowExecutor(vsa))
    }
  }

  // A version string containing ".A.A." returns true without being parsed. Otherwise only the
  // first two parsed components are compared against 8.4.0, with the third forced to 0. For
  // example, components 8 and 3 build 8.3.0, which is below 8.4.0 and gives false, while 9 and 1
  // build 9.1.0 and give true.
  protected def is84OntapVersionAndAbove(ontapVersion: String) : Boolean =
    if (ontapVersion.contains(".A.A.")) true else {
    val ontapRequestedVersion = MetadataVersion.parse(ontapVersion).version
    // The `||` short-circuits, so a first component of zero or less returns true before the second
    // component is read. The comparison needs at least two parsed components.
    ontapRequestedVersion.head <= 0 ||
      new OntapVersion(ontapRequestedVersion.head, ontapRequestedVersion(1), 0) >= new OntapVersion(8, 4, 0)
    }
  /**
    * Create a VSA flow for working environment creation. Selecting between the directions when we move to 8.4 and on.
    *
    * @return Create vsa flow for working environment creation.
    */
  def createVsaFlowByRequestMetadata(request: CreateVSAWorkingEnvironmentRequest): (VsaWorkingEnvironment,Option[OntapEncryptionInfo]) => CreateVSAFlow[VsaWorkingEnvironment] = {
    (vsa, encryptionInfo) =>
      // The version check runs inside the returned function, so it is re-evaluated against the
      // captured request each time the function is applied. Both branches build AWS single-node
      // executors whatever vsa is passed.
      if (is84OntapVersionAndAbove(request.vsaMetadata.ontapVersion))
        new CreateVSAFlow(new AwsVsa84CreateFlowExecutor(vsa, request, encryptionInfo))
      else
        new CreateVSAFlow(new AwsVsaCreateFlowExecutor(vsa, request, encryptionInfo))
  }

  // The returned function closes over the request. Its floating-IP flag chooses the executor when
  // the function is applied to the environment and encryption info.
  def createAwsHaFlowByHaMode(request: CreateAwsHaWorkingEnvironmentRequest): (VsaWorkingEnvironment,Option[OntapEncryptionInfo]) => CreateVSAFlow[VsaWorkingEnvironment] = {
    (vsa, encryptionInfo) =>
      if (request.haParams.failoverModeFloatingIp)
        new CreateVSAFlow(new AwsHaCreateFlowExecutor(vsa, request, encryptionInfo))
      else
        // A false failoverModeFloatingIp selects the private-IPs executor. It receives the same
        // three arguments as the floating-IP one.
        new CreateVSAFlow(new AwsHaPrivateIpsCreateFlowExecutor(vsa, request, encryptionInfo))
  }
}
