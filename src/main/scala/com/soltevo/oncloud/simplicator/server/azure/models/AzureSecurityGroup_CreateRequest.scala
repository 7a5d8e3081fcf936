package com.soltevo.oncloud.simplicator.server.azure.models

// Security group
case class AzureSecurityGroup_CreateRequest(
                                             location: String,
                                             tags: Map[String, String],
                                             properties: AzureSecurityGroup_Properties
                                    ) {}
