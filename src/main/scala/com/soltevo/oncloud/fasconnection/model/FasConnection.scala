/*
 * The connection a FAS working environment is reached through. The code refers to it only as the
 * target of FasWorkingEnvironment.fasConnection, so it holds no more than its ids.
 */
package com.soltevo.oncloud.fasconnection.model

import javax.persistence.{Entity, Table}

import com.soltevo.oncloud.common.model.BaseEntity

@Entity
@Table(catalog = "oncloud")
class FasConnection extends BaseEntity
