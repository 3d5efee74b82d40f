/*
 * Supplies the base ParseExceptionConverter with policy-specific parameter names, operators and
 * value suggestions, all drawn from PolicyCondition.Parameter. The repository is passed through so
 * that policy names can be suggested as values.
 */
package com.peldavik.ui.webconsole.client.ui.policies.filter;

import com.peldavik.ui.webconsole.client.data.PolicyRepository;
import com.peldavik.ui.webconsole.client.parser.filter.ParseExceptionConverter;
import com.peldavik.ui.webconsole.client.parser.filter.TokenId;

import java.util.Collection;

public class PolicyParseErrorConverter extends ParseExceptionConverter {
    private PolicyRepository policyRepository;

    public PolicyParseErrorConverter(PolicyRepository policyRepository) {
        this.policyRepository = policyRepository;
    }

    @Override
    protected Collection<String> getSupportedParameters(boolean excludeGrammarDefined) {
        return PolicyCondition.Parameter.getListOfImages(excludeGrammarDefined);
    }

    /**
     * Precondition: parameterImage must name a known Parameter, because parseImageIgnoreCase
     * returns null for any other image. The same holds for getValueSuggestions below.
     */
    @Override
    protected Collection<String> getSupportedOperators(String parameterImage) {
        return PolicyCondition.Parameter.parseImageIgnoreCase(parameterImage)
                .getListOfSupportedOperatorImages();
    }

    @Override
    protected Collection<String> getValueSuggestions(String parameterImage,
            TokenId operatorTokenId) {
        return PolicyCondition.Parameter.parseImageIgnoreCase(parameterImage)
                .getValueSuggestions(operatorTokenId, policyRepository);
    }
}
