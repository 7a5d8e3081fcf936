/*
 * Error response that adds disk details to the inherited message and root-cause text: a disk
 * count, a disk Capacity, an aggregate name and whether that aggregate is new. The constructor
 * sets all four once, and they are read only through getters.
 */
package com.soltevo.oncloud.rs.common.exception;

import com.soltevo.oncloud.rest.common.model.Capacity;

public class AdditionalDisksShouldBeAddedResponse extends ErrorResponse {
    private final int numOfDisks;
    private final Capacity diskSize;
    private final String aggregateName;
    private final boolean newAggregate;

    public AdditionalDisksShouldBeAddedResponse(int numOfDisks, Capacity diskSize, String aggregateName, boolean newAggregate, String message, Throwable throwable) {
        // The parent keeps the message and turns the throwable into its root-cause message.
        super(message, throwable);
        this.numOfDisks = numOfDisks;
        this.diskSize = diskSize;
        this.aggregateName = aggregateName;
        this.newAggregate = newAggregate;
    }

    public int getNumOfDisks() {
        return numOfDisks;
    }

    public Capacity getDiskSize() {
        return diskSize;
    }

    public String getAggregateName() {
        return aggregateName;
    }

    public boolean isNewAggregate() {
        return newAggregate;
    }
}
