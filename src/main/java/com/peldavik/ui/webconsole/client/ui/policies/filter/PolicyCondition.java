/*
 * Represents one condition of a policy filter query, built from a parsed condition block. The
 * constructor first checks the parameter and then the operator through PolicyParseErrorConverter,
 * which throws QueryParseException. Only after both checks pass does it store the negation, the
 * operator and the value text. policyName conditions are tested locally against each PolicyRule by
 * evaluate. effectivePolicy conditions always pass locally; instead, a function value of global(),
 * tenant(...) or volume(...) produces an EffectivePolicyQuery that callers read through
 * getEffectivePolicyQuery. The nested Parameter enum describes each filterable field, its allowed
 * operators and its value suggestions, which the error converter uses.
 */
package com.peldavik.ui.webconsole.client.ui.policies.filter;

import com.google.common.base.Strings;
import com.peldavik.ui.webconsole.client.data.PolicyRepository;
import com.peldavik.ui.webconsole.client.parser.filter.QueryParseException;
import com.peldavik.ui.webconsole.client.parser.filter.TokenId;
import com.peldavik.ui.webconsole.client.parser.filter.tree.Condition;
import com.peldavik.ui.webconsole.client.parser.filter.tree.ConditionUtil;
import com.peldavik.ui.webconsole.client.parser.filter.tree.Evaluator;
import com.peldavik.ui.webconsole.shared.StringUtil;
import com.peldavik.ui.webconsole.shared.policies.PolicyRule;
import com.peldavik.webconsole.parser.filter.Parser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import javax.annotation.Nullable;

public class PolicyCondition implements Condition<PolicyRule> {
    private PolicyRepository policyRepository;

    private Parameter parameter;
    private boolean isNegated;
    private Parser.Operator operator;
    private String value;
    private EffectivePolicyQuery effectivePolicyQuery;

    /**
     * Function forms accepted as effectivePolicy values. The description strings are offered as
     * suggestions, and the GLOBAL one is also matched exactly by the constructor.
     */
    enum EffectivePolicyFunction {
        GLOBAL("global()"),
        VOLUME("volume(<volumeUUID>)"),
        TENANT("tenant(<tenantUuid>)");

        private String description;

        EffectivePolicyFunction(String description) {
            this.description = description;
        }

        public String getDescription() {
            return description;
        }
    }

    /**
     * Filterable fields. definedInGrammar marks a keyword the parser grammar already knows, so
     * getListOfImages(true) leaves it out and returns only "policyName".
     */
    public enum Parameter {
        POLICY_NAME("policyName", Arrays.asList(TokenId.EQUALS_OPERATOR,
                TokenId.NOT_EQUALS_OPERATOR, TokenId.IN_OPERATOR), false),
        EFFECTIVE_POLICY("effectivePolicy", Arrays.asList(TokenId.EQUALS_OPERATOR), true);

        private String image;
        private List<TokenId> supportedOperators;
        private boolean definedInGrammar;

        Parameter(String image, List<TokenId> supportedOperators, boolean definedInGrammar) {
            this.image = image;
            this.supportedOperators = supportedOperators;
            this.definedInGrammar = definedInGrammar;
        }

        public boolean isDefinedInGrammar() {
            return definedInGrammar;
        }

        public String getImage() {
            return image;
        }

        public List<TokenId> getSupportedOperators() {
            return supportedOperators;
        }

        public List<String> getListOfSupportedOperatorImages() {
            List<String> result = new ArrayList<>();
            for (TokenId tokenId : getSupportedOperators()) {
                result.add(tokenId.getDescription());
            }

            return result;
        }

        /**
         * POLICY_NAME suggests every name from the repository, each quoted through
         * StringUtil.quote. EFFECTIVE_POLICY suggests the three fixed function templates. Any
         * constant without a case throws IllegalStateException.
         */
        public Collection<String> getValueSuggestions(TokenId tokenId, PolicyRepository policyRepository) {
            switch (this) {
                case POLICY_NAME:
                    List<String> policyNames = new ArrayList<>();
                    for (String policyName : policyRepository.getPolicyNames()) {
                        policyNames.add(StringUtil.quote(policyName));
                    }
                    return policyNames;
                case EFFECTIVE_POLICY:
                    return Arrays.asList(EffectivePolicyFunction.GLOBAL.getDescription(),
                            EffectivePolicyFunction.VOLUME.getDescription(),
                            EffectivePolicyFunction.TENANT.getDescription());
                default:
                    throw new IllegalStateException("Unsupported parameter: " + this);
            }
        }

        @Nullable
        public static Parameter parseImageIgnoreCase(String image) {
            if (Strings.isNullOrEmpty(image)) {
                return null;
            }
            for (Parameter parameter : Parameter.values()) {
                if (parameter.getImage().equalsIgnoreCase(image)) {
                    return parameter;
                }
            }
            return null;
        }

        public static List<String> getListOfImages(boolean excludeGrammarDefined) {
            Parameter values[] = Parameter.values();
            List<String> ret = new ArrayList<>(values.length);
            for (Parameter parameter : values) {
                if (excludeGrammarDefined && parameter.isDefinedInGrammar()) {
                    continue;
                }
                ret.add(parameter.getImage());
            }
            return ret;
        }
    }

    public PolicyCondition(Parser.ConditionBlock conditionBlock, PolicyRepository policyRepository) throws QueryParseException {
        this.policyRepository = policyRepository;

        ConditionUtil.checkPreconditions(conditionBlock);

        PolicyParseErrorConverter errorConverter = new PolicyParseErrorConverter(policyRepository);
        errorConverter.throwExceptionIfParameterIsNotSupported(conditionBlock.getParameter().getImage(),
                        conditionBlock.getParameter()
                        .getCoordinates().getBeginColumn());
        this.parameter = PolicyCondition.Parameter.parseImageIgnoreCase(conditionBlock.getParameter().getImage());

        this.isNegated = conditionBlock.isEffectivelyNegated();

        // The operator is converted to a TokenId to check it against the parameter's list. For
        // example, IN is allowed on policyName but not on effectivePolicy, whose list holds only
        // EQUALS.
        TokenId tokenId = TokenId.convertOperatorToTokenId(conditionBlock.getOperator().getOperator());
        errorConverter.throwExceptionIfOperatorIsNotSupported(
                conditionBlock.getParameter().getImage(),
                conditionBlock.getOperator().getImage(), tokenId,
                conditionBlock.getOperator().getCoordinates().getBeginColumn());
        this.operator = conditionBlock.getOperator().getOperator();

        Parser.ConditionValue conditionValue = conditionBlock.getValue();

        this.value = ConditionUtil.extractValue(conditionValue);

        // Only function-typed values produce a query, and global() must match exactly. For tenant
        // and volume, the prefix and every ")" are removed and the rest is trimmed, so "tenant( t1
        // )" gives the UUID "t1". Any other function text leaves effectivePolicyQuery null.
        if (conditionValue.getType() == Parser.ConditionValue.Type.FUNCTION) {
            if (this.value.equals(EffectivePolicyFunction.GLOBAL.getDescription())) {
                this.effectivePolicyQuery = EffectivePolicyQuery.createGlobalQuery();
            } else if (this.value.startsWith("tenant(")) {
                this.effectivePolicyQuery = EffectivePolicyQuery.createTenantQuery(
                        this.value.replace("tenant(", "").replace(")", "").trim());
            } else if (this.value.startsWith("volume(")) {
                this.effectivePolicyQuery = EffectivePolicyQuery.createVolumeQuery(
                        this.value.replace("volume(", "").replace(")", "").trim());
            }
        }
    }

    @Override
    public boolean evaluate(PolicyRule policy) {
        // A null policy never matches, even when the condition is negated.
        if (policy == null) {
            return false;
        }
        switch (parameter) {
        case POLICY_NAME: {
            // Compares the rule name with the stored value through Evaluator, which applies both
            // the operator and the negation.
            return Evaluator.evaluate(
                    policy.getName(), this.isNegated, this.operator, this.value);
        }
        case EFFECTIVE_POLICY: {
            // Not evaluated locally; every entry matches
            return true;
        }
        default:
            throw new IllegalStateException("Unknown policy filter parameter: " + parameter);
        }
    }

    /**
     * Null unless this is an effectivePolicy condition whose value matched one of the three
     * function forms.
     */
    public EffectivePolicyQuery getEffectivePolicyQuery() {
        return effectivePolicyQuery;
    }
}
