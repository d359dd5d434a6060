package com.telvelix.acl.requests;

import com.telvelix.acl.model.Country;
import com.telvelix.acl.requests.auth.TelveLixRequest;

import java.util.List;

/**
 * Request a list of supported countries.
 */
public class SupportedCountriesRequest extends TelveLixRequest<List<Country>> {

    public SupportedCountriesRequest() {
        // The double cast works around erasure: List.class cannot be typed as List<Country>
        // directly.
        super((Class<List<Country>>) (Class) List.class);
    }

    @Override
    public List<Country> loadDataFromNetwork() throws Exception {
        // Unlike the authorized requests, this call takes no auth token.
        return getService().getSupportedCountries();
    }

}
