/*
 * Holds the status of a service order. The no-argument constructor leaves the status null until
 * setStatus is called.
 */
package com.telvelix.acl.model;

public class ServiceOrderStatus {

    private ServiceStatus status;

    public ServiceOrderStatus() {
    }

    public ServiceOrderStatus(final ServiceStatus status) {
        this.status = status;
    }

    public void setStatus(final ServiceStatus status) {
        this.status = status;
    }

    public ServiceStatus getStatus() {
        return status;
    }

}
