/*
 * Turns one parsed condition of a service filter query into a test on a ServiceDescriptor. The
 * nested Parameter enum lists the fields that can be filtered and the operators each one accepts.
 * It also supplies names, operator texts and value suggestions to ServiceParseErrorConverter. The
 * constructor has that converter check the parameter and the operator before it stores the
 * parameter, the negation, the operator and the value. evaluate then reads the matching field of a
 * descriptor and passes it, with those stored parts, to Evaluator.
 */
package com.peldavik.ui.webconsole.client.ui.services.filter;

import com.google.common.base.Strings;
import com.peldavik.ui.webconsole.client.data.ServiceRepository;
import com.peldavik.ui.webconsole.client.parser.filter.QueryParseException;
import com.peldavik.ui.webconsole.client.parser.filter.TokenId;
import com.peldavik.ui.webconsole.client.parser.filter.tree.Condition;
import com.peldavik.ui.webconsole.client.parser.filter.tree.ConditionUtil;
import com.peldavik.ui.webconsole.client.parser.filter.tree.Evaluator;
import com.peldavik.ui.webconsole.shared.StringUtil;
import com.peldavik.ui.webconsole.shared.services.ServiceDescriptor;
import com.peldavik.webconsole.parser.filter.Parser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import javax.annotation.Nullable;

/**
 * Representation of service filter condition
 */
public class ServiceCondition implements Condition<ServiceDescriptor> {
    /**
     * Each constant pairs the name written in queries (its image) with the operators allowed for
     * it. All three constants accept the same three operators: equals, not-equals and in.
     */
    public enum Parameter {
        SERVICE_UUID("serviceUuid", Arrays.asList(TokenId.EQUALS_OPERATOR, TokenId.NOT_EQUALS_OPERATOR,
                TokenId.IN_OPERATOR)),
        HOSTNAME("hostname", Arrays.asList(TokenId.EQUALS_OPERATOR, TokenId.NOT_EQUALS_OPERATOR,
                TokenId.IN_OPERATOR)),
        SERVICE_TYPE("serviceType", Arrays.asList(TokenId.EQUALS_OPERATOR, TokenId.NOT_EQUALS_OPERATOR,
                TokenId.IN_OPERATOR));

        private String image;
        private List<TokenId> supportedOperators;

        Parameter(String image, List<TokenId> supportedOperators) {
            this.image = image;
            this.supportedOperators = supportedOperators;
        }

        public String getImage() {
            return image;
        }

        public List<TokenId> getSupportedOperators() {
            return supportedOperators;
        }

        /**
         * Maps each supported operator to its token description, in the order of the list given to
         * the constructor, so each constant here yields three strings.
         */
        public List<String> getListOfSupportedOperatorImages() {
            List<String> result = new ArrayList<>();
            for (TokenId op : getSupportedOperators()) {
                result.add(op.getDescription());
            }
            return result;
        }

        /**
         * Suggestions depend only on the parameter, and operatorToken is not read. UUIDs come from
         * the keys of the repository's complete data map, hostnames come from the repository, and
         * service types come from the enum.
         */
        public Collection<String> getValueSuggestions(TokenId operatorToken, ServiceRepository repository) {
            Collection<String> zeroArgs;
            switch (this) {
                case SERVICE_UUID:
                    return repository.getCompleteDataMap().keySet();
                case HOSTNAME:
                    return repository.getHostnames();
                case SERVICE_TYPE:
                    zeroArgs = new ArrayList<>();
                    for (ServiceDescriptor.ServiceType type : ServiceDescriptor.ServiceType.values()) {
                        // The CLIENT type is never offered as a suggestion.
                        if (type == ServiceDescriptor.ServiceType.CLIENT) {
                            continue;
                        }
                        // Each type name is lower-cased and then passed through StringUtil.quote
                        // before it is added.
                        zeroArgs.add(StringUtil.quote(type.getName().toLowerCase()));
                    }
                    return zeroArgs;
                default:
                    throw new IllegalStateException("Unsupported service parameter: " + this);
            }
        }

        /**
         * Converts image to {@link ServiceCondition.Parameter}, ignoring case.
         * @return proper parameter for image provided, returns null if parameter
         * does not exists
         */
        @Nullable
        public static Parameter parseImageIgnoreCase(String imageProvided) {
            // A null or empty image returns null before the loop runs.
            if (Strings.isNullOrEmpty(imageProvided)) {
                return null;
            }

            // A linear scan with a case-insensitive match, so "HostName" resolves to HOSTNAME.
            for (Parameter param : values()) {
                if (param.getImage().equalsIgnoreCase(imageProvided)) {
                    return param;
                }
            }
            return null;
        }

        /**
         * Returns the images in declaration order. The converter uses this list as the full set of
         * supported parameters.
         */
        public static List<String> getListOfImages() {
            Parameter[] values = values();
            List<String> result = new ArrayList<>(values.length);
            for (Parameter param : values) {
                result.add(param.getImage());
            }
            return result;
        }
    }
    /**
     * All four fields are set once in the constructor and read only by evaluate.
     */
    private Parameter parameter;
    private boolean isNegated;
    private Parser.Operator operator;
    private String value;

    public ServiceCondition(Parser.ConditionBlock conditionBlock, ServiceRepository repository)
            throws QueryParseException {
        // Runs the shared precondition check before the parameter, operator and value are read
        // from the block.
        ConditionUtil.checkPreconditions(conditionBlock);

        ServiceParseErrorConverter exceptionConverter = new ServiceParseErrorConverter(repository);
        // The parameter is checked before parseImageIgnoreCase runs. That method returns null for
        // an unknown image, which would leave parameter null for the switch in evaluate.
        exceptionConverter.throwExceptionIfParameterIsNotSupported(conditionBlock.getParameter().getImage(),
                conditionBlock.getParameter().getCoordinates().getBeginColumn());
        parameter = Parameter.parseImageIgnoreCase(conditionBlock.getParameter().getImage());
        // Stores the block's effective negation, so evaluate needs no further negation logic.
        isNegated = conditionBlock.isEffectivelyNegated();

        TokenId operatorTokenId = TokenId.convertOperatorToTokenId(conditionBlock.getOperator().getOperator());
        // Checks the operator against the parameter's supported list using its TokenId. The
        // operator's begin column is passed along for the error position.
        exceptionConverter.throwExceptionIfOperatorIsNotSupported(conditionBlock.getParameter().getImage(),
                conditionBlock.getOperator().getImage(), operatorTokenId,
                conditionBlock.getOperator().getCoordinates().getBeginColumn());
        operator = conditionBlock.getOperator().getOperator();

        value = ConditionUtil.extractValue(conditionBlock.getValue());
    }

    @Override
    public boolean evaluate(ServiceDescriptor s) {
        // A null descriptor never matches, whatever the operator or negation.
        if (s == null) {
            return false;
        }
        String serviceParameter;
        switch (parameter) {
            case SERVICE_UUID:
                serviceParameter = s.getServiceUuid();
                break;
            case HOSTNAME:
                // HOSTNAME is compared against the descriptor's service name.
                serviceParameter = s.getServiceName();
                break;
            case SERVICE_TYPE:
                // A descriptor without a service type is compared as the empty string rather than
                // null.
                if (s.getServiceType() == null) {
                    serviceParameter = "";
                } else {
                    serviceParameter = s.getServiceType().getName();
                }
                break;
            default:
                throw new IllegalStateException("Unknown service filter parameter: " + parameter);
        }
        return Evaluator.evaluate(serviceParameter, isNegated, operator,  value);
    }
}
