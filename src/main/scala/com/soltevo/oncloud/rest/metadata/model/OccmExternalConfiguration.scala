/*
 * Swagger-annotated model of external settings: contact email, product page, Intercom and LiveChat
 * identifiers, and a nested pair of feature flags. The companion objects build an all-default
 * instance with both flags off.
 */
package com.soltevo.oncloud.rest.metadata.model

import com.wordnik.swagger.annotations.ApiModel

@ApiModel("OCCM Features Flags")
case class OccmFeaturesFlags(intercom: Boolean, aws_environment_collector: Boolean)
object OccmFeaturesFlags {
  /**
   * This zero-argument overload turns both flags off; the case class's generated two-argument
   * apply still exists alongside it.
   */
  def apply(): OccmFeaturesFlags = {
    new OccmFeaturesFlags(false, false)
  }
}

@ApiModel("OCCM External Configuration")
case class OccmExternalConfiguration(email: String, aws_product_page: String, intercom_prod_app_id: String, intercom_test_app_id: String, livechat_license: String, features: OccmFeaturesFlags)

object OccmExternalConfiguration {
  final val DEFAULT_EMAIL = "feedback@company.example"
  final val DEFAULT_AWS_PRODUCT_PAGE = "https://aws.amazon.com/marketplace/pp/B00OMA42XU"
  final val DEFAULT_INTERCOM_PROD_APP_ID = "<intercom-prod-app-id>"
  final val DEFAULT_INTERCOM_TEST_APP_ID = "<intercom-test-app-id>"
  final val DEFAULT_LIVECHAT_LICENSE = "<livechat-license>"

  /**
   * Being a def, it builds a new instance from the constants above on every access.
   */
  def defaultOccmExternalConfiguration: OccmExternalConfiguration = new OccmExternalConfiguration(DEFAULT_EMAIL, DEFAULT_AWS_PRODUCT_PAGE,
    DEFAULT_INTERCOM_PROD_APP_ID, DEFAULT_INTERCOM_TEST_APP_ID, DEFAULT_LIVECHAT_LICENSE, OccmFeaturesFlags())
}
