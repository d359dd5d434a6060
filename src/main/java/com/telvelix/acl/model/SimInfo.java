/*
 * SIM capabilities: a nullable fpop flag and the provider networks the SIM supports, with one
 * check per provider.
 */
package com.telvelix.acl.model;

import com.google.common.collect.Lists;

import java.util.List;

public class SimInfo {

    private Boolean fpop;
    /**
     * Starts empty, so each supports check returns false until networks are set. Passing null to
     * setNetworks makes those checks throw.
     */
    private List<Provider> networks = Lists.newArrayList();

    public Boolean isFpop() {
        return fpop;
    }

    public void setFpop(Boolean fpop) {
        this.fpop = fpop;
    }

    public List<Provider> getNetworks() {
        return networks;
    }

    public void setNetworks(List<Provider> networks) {
        this.networks = networks;
    }

    public boolean supportsFogg() {
        return networks.contains(Provider.FOGG);
    }

    public boolean supportsXmobility() {
        return networks.contains(Provider.XMOBILITY);
    }

    public boolean supportsSprint() {
        return networks.contains(Provider.SPRINT);
    }

    public boolean supportsZoom() {
        return networks.contains(Provider.ZOOM);
    }

}
