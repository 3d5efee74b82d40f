/*
 * Supplies the device-specific lists that ParseExceptionConverter uses, all drawn from
 * DeviceCondition.Parameter; the repository is needed only for value suggestions.
 */
package com.peldavik.ui.webconsole.client.ui.devices.filter;

import com.peldavik.ui.webconsole.client.data.DeviceRepository;
import com.peldavik.ui.webconsole.client.parser.filter.ParseExceptionConverter;
import com.peldavik.ui.webconsole.client.parser.filter.TokenId;

import java.util.Collection;

public class DeviceParseErrorConverter extends ParseExceptionConverter {

    private DeviceRepository repository;

    public DeviceParseErrorConverter(DeviceRepository repository) {
        this.repository = repository;
    }

    /**
     * The parameter text must name a known Parameter, because the lookup result is used directly.
     */
    @Override
    protected Collection<String> getSupportedOperators(String parameter) {
        return DeviceCondition.Parameter.parseImageIgnoreCase(parameter).getListOfSupportedOperatorImages();
    }

    @Override
    protected Collection<String> getValueSuggestions(String parameter, TokenId operator) {
        return DeviceCondition.Parameter.parseImageIgnoreCase(parameter).getValueSuggestions(operator, repository);
    }

    @Override
    protected Collection<String> getSupportedParameters(boolean nameSpaceParametersOnly) {
        return DeviceCondition.Parameter.getListOfImages();
    }
}
