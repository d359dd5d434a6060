package com.telvelix.acl.model;

import java.util.List;

/**
 * Voicemails of the account, each wrapped as a Vm.
 */
public class VmListResponse {
    /**
     * Stays null when the response carries no list, so callers must check it.
     */
    private List<Vm> vmList;

    public List<Vm> getVmList() {
        return vmList;
    }
}
