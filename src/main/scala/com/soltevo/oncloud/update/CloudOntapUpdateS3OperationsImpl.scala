/*
 * A concrete class that mixes in the trait unchanged, so it can be instantiated directly.
 */
package com.soltevo.oncloud.update

class CloudOntapUpdateS3OperationsImpl() extends CloudOntapUpdateS3Operations
