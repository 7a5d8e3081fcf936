package com.soltevo.oncloud.operations.managedvolumes

/**
 * Identifier for a volume
 * @param weId working environment id
 * @param svmName svm name
 * @param volName volume name
 */
case class ManagedVolumeId(weId: String, svmName: String, volName: String)
