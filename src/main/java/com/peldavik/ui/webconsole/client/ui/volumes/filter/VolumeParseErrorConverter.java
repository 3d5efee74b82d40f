/*
 * Supplies the volume-specific vocabulary to ParseExceptionConverter: parameter images, each
 * parameter's operator descriptions and its value suggestions, all taken from
 * VolumeCondition.Parameter. The three resolvers are stored only to be handed to the value
 * suggestions.
 */
package com.peldavik.ui.webconsole.client.ui.volumes.filter;

import com.peldavik.ui.webconsole.client.data.LabelResolver;
import com.peldavik.ui.webconsole.client.data.TenantResolver;
import com.peldavik.ui.webconsole.client.data.VolumeRepository;
import com.peldavik.ui.webconsole.client.parser.filter.ParseExceptionConverter;
import com.peldavik.ui.webconsole.client.parser.filter.TokenId;

import java.util.Collection;

public class VolumeParseErrorConverter extends ParseExceptionConverter {

    private TenantResolver tenantRepository;
    private VolumeRepository volumeRepository;
    private LabelResolver labelRepository;

    public VolumeParseErrorConverter(TenantResolver tenantRepository,
                                                       VolumeRepository volumeRepository, LabelResolver labelRepository) {
        this.tenantRepository = tenantRepository;
        this.volumeRepository = volumeRepository;
        this.labelRepository = labelRepository;
    }
    
    @Override
    protected Collection<String> getSupportedParameters(boolean fromGlobalFilter) {
        // The fromGlobalFilter flag is ignored, so the same list of images is returned either way.
        return VolumeCondition.Parameter.getListOfImages();
    }

    @Override
    protected Collection<String> getSupportedOperators(String provideParameter) {
        // The parameter image is resolved ignoring case before its operator descriptions are
        // listed.
        return VolumeCondition.Parameter.parseImageIgnoreCase(provideParameter).getListOfSupportedOperatorImages();
    }

    @Override
    protected Collection<String> getValueSuggestions(String provideParameter, TokenId operator) {
        // Delegates to the matching Parameter constant, passing this converter's resolvers so
        // suggestions reflect their current tenants, volumes and labels.
        return VolumeCondition.Parameter.parseImageIgnoreCase(provideParameter).
                getValueSuggestions(operator, tenantRepository, volumeRepository, labelRepository);
    }

}
