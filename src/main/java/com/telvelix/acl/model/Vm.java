package com.telvelix.acl.model;

/**
 * Represents the voice mail details
 */
public class Vm {
    /**
     * Wraps the voice mail data one level down under the key "vm".
     */
    private VmData vm;

    public VmData getVm() {
        return vm;
    }

    public void setVm(VmData vm) {
        this.vm = vm;
    }
}
