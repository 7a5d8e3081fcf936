/*
 * Filters the generated Swagger documentation so that every operation stays listed, while
 * parameters marked internal or typed AsyncResponse are left out.
 */
package com.soltevo.oncloud.rest2

import java.util
import com.wordnik.swagger.core.filter.SwaggerSpecFilter
import com.wordnik.swagger.model.{Operation, ApiDescription, Parameter}

class OncloudSwaggerSpecFilter extends SwaggerSpecFilter {
  override def isOperationAllowed(operation: Operation, api: ApiDescription,
                                  params: util.Map[String, util.List[String]],
                                  cookies: util.Map[String, String], headers: util.Map[String, util.List[String]]): Boolean ={
    true
  }

  override def isParamAllowed(parameter: Parameter, operation: Operation, api: ApiDescription,
                              params: util.Map[String, util.List[String]],
                              cookies: util.Map[String, String], headers: util.Map[String, util.List[String]]): Boolean = {
    // A parameter with no paramAccess at all still passes, because None differs from
    // Some("internal"); the AsyncResponse check compares the dataType name as a plain string.
    parameter.paramAccess != Some("internal") && parameter.dataType != "AsyncResponse"
  }
}
