/*
 * Cost rows and the record of monthly cost retrievals. Only Persistence.DaoFactory refers to these
 * DAOs in this code base (the cost facade and the cost update actor that would fill and read them
 * are not part of it), so the entities hold no more than their ids and the DAOs give the generic
 * entity access.
 */
package com.soltevo.oncloud.cost

import javax.persistence.{Entity, Table}

import com.soltevo.oncloud.common.dao.BaseEntityDaoImpl
import com.soltevo.oncloud.common.model.BaseEntity

@Entity
@Table(catalog = "oncloud")
class Cost extends BaseEntity

@Entity
@Table(catalog = "oncloud")
class MonthlyCostRetrieval extends BaseEntity

class CostDao extends BaseEntityDaoImpl[Cost]

class MonthlyCostRetrievalDao extends BaseEntityDaoImpl[MonthlyCostRetrieval]
