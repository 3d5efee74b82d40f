/*
 * Supplies the service-specific parameter names, operators and value suggestions that the base
 * ParseExceptionConverter uses when it builds parse errors. All of them come from
 * ServiceCondition.Parameter, and the repository is used only for value suggestions.
 */
package com.peldavik.ui.webconsole.client.ui.services.filter;

import com.peldavik.ui.webconsole.client.data.ServiceRepository;
import com.peldavik.ui.webconsole.client.parser.filter.ParseExceptionConverter;
import com.peldavik.ui.webconsole.client.parser.filter.TokenId;

import java.util.Collection;

/**
 * Class to convert parse errors to {@link com.peldavik.ui.webconsole.client.parser.filter.QueryParseException}.
 */
public class ServiceParseErrorConverter extends ParseExceptionConverter {
    private ServiceRepository serviceRepository;

    public ServiceParseErrorConverter(ServiceRepository serviceRepository) {
        this.serviceRepository = serviceRepository;
    }

    @Override
    protected Collection<String> getSupportedParameters(boolean throwParameters) {
        // The throwParameters flag is ignored, and the full list of parameter images is always
        // returned.
        return ServiceCondition.Parameter.getListOfImages();
    }

    @Override
    protected Collection<String> getSupportedOperators(String parameterImage) {
        // parseImageIgnoreCase returns null for an unknown image, so this method and
        // getValueSuggestions need an image that matches a Parameter.
        return ServiceCondition.Parameter.parseImageIgnoreCase(parameterImage).getListOfSupportedOperatorImages();
    }

    @Override
    protected Collection<String> getValueSuggestions(String parameterImage, TokenId operatorTokenId) {
        return ServiceCondition.Parameter.parseImageIgnoreCase(parameterImage).
                getValueSuggestions(operatorTokenId, serviceRepository);
    }
}
