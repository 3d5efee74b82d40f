/*
 * Turns one parsed filter clause (parameter, operator, value) into a predicate over
 * DeviceDescriptor objects. The nested Parameter enum lists each filterable attribute with its
 * query word and allowed operators, and also produces value suggestions from a DeviceRepository.
 * DeviceInfoType lists the flag words accepted by the "device" parameter. The constructor checks a
 * ConditionBlock through DeviceParseErrorConverter and stores the parameter, operator, value and
 * negation. evaluate then reads the device field chosen by the parameter and hands the comparison
 * to Evaluator.
 */
package com.peldavik.ui.webconsole.client.ui.devices.filter;

import static com.peldavik.ui.webconsole.client.parser.filter.TokenId.EQUALS_OPERATOR;
import static com.peldavik.ui.webconsole.client.parser.filter.TokenId.GREATER_THAN_OPERATOR;
import static com.peldavik.ui.webconsole.client.parser.filter.TokenId.GREATER_THAN_OR_EQUALS_OPERATOR;
import static com.peldavik.ui.webconsole.client.parser.filter.TokenId.HAS_OPERATOR;
import static com.peldavik.ui.webconsole.client.parser.filter.TokenId.IN_OPERATOR;
import static com.peldavik.ui.webconsole.client.parser.filter.TokenId.IS_OPERATOR;
import static com.peldavik.ui.webconsole.client.parser.filter.TokenId.LESS_THAN_OPERATOR;
import static com.peldavik.ui.webconsole.client.parser.filter.TokenId.LESS_THAN_OR_EQUALS_OPERATOR;
import static com.peldavik.ui.webconsole.client.parser.filter.TokenId.NOT_EQUALS_OPERATOR;
import static com.peldavik.ui.webconsole.shared.StringUtil.quote;

import com.google.common.base.Strings;
import com.peldavik.ui.webconsole.client.data.DeviceRepository;
import com.peldavik.ui.webconsole.client.parser.filter.QueryParseException;
import com.peldavik.ui.webconsole.client.parser.filter.TokenId;
import com.peldavik.ui.webconsole.client.parser.filter.tree.Condition;
import com.peldavik.ui.webconsole.client.parser.filter.tree.ConditionUtil;
import com.peldavik.ui.webconsole.client.parser.filter.tree.Evaluator;
import com.peldavik.ui.webconsole.shared.StringUtil;
import com.peldavik.ui.webconsole.shared.devices.DeviceContent;
import com.peldavik.ui.webconsole.shared.devices.DeviceContent.ContentType;
import com.peldavik.ui.webconsole.shared.devices.DeviceDescriptor;
import com.peldavik.ui.webconsole.shared.devices.DeviceDescriptor.DeviceGroupType;
import com.peldavik.ui.webconsole.shared.devices.DeviceDescriptor.DeviceHardwareType;
import com.peldavik.ui.webconsole.shared.devices.DeviceDescriptor.DeviceStatus;
import com.peldavik.ui.webconsole.shared.devices.DeviceDescriptor.MountState;
import com.peldavik.webconsole.parser.filter.Parser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nullable;

public class DeviceCondition implements Condition<DeviceDescriptor> {

    /**
     * Flag words usable after the "device" parameter, each tied to the one operator that
     * introduces it: ERRORS, SMART_ERRORS and FILE_ERRORS go with HAS_OPERATOR, the rest with
     * IS_OPERATOR.
     */
    public enum DeviceInfoType {
        EMPTY("empty", TokenId.IS_OPERATOR), AVAILABLE("available", TokenId.IS_OPERATOR),
        ERRORS("errors", TokenId.HAS_OPERATOR), SMART_ERRORS("smart errors", TokenId.HAS_OPERATOR), FILE_ERRORS("file errors", TokenId.HAS_OPERATOR),
        FORMATTED("formatted", TokenId.IS_OPERATOR), MOUNTED("mounted", TokenId.IS_OPERATOR);
        
        /**
         * Text that evaluate compares case-insensitively with the condition value, and that
         * getValueSuggestions offers in quotes.
         */
        private String name;
        /**
         * Lets getValueSuggestions offer only the flags that fit the operator already typed.
         */
        private TokenId associatedOperator;
        
        private DeviceInfoType(String name, TokenId operator) {
            this.name = name;
            this.associatedOperator = operator;
        }
        
        public String getName() {
            return name;
        }
        
        public TokenId getAssociatedOperator() {
            return associatedOperator;
        }
    }
    
    /**
     * Filterable device attributes; the image is the word written in the query and the list holds
     * the operators allowed after it. Text attributes take equals, not-equals and IN, the two
     * space attributes take equality and ordering comparisons, and DEVICE_INFO takes only HAS and
     * IS.
     */
    public enum Parameter {
        ID("id", Arrays.asList(EQUALS_OPERATOR, NOT_EQUALS_OPERATOR, IN_OPERATOR)),
        MODE("mode", Arrays.asList(EQUALS_OPERATOR, NOT_EQUALS_OPERATOR, IN_OPERATOR)),
        HOSTNAME("hostname", Arrays.asList(EQUALS_OPERATOR, NOT_EQUALS_OPERATOR, IN_OPERATOR)),
        DEVICE_TYPE("deviceType", Arrays.asList(EQUALS_OPERATOR, NOT_EQUALS_OPERATOR, IN_OPERATOR)),
        MEDIA_TYPE("mediaType", Arrays.asList(EQUALS_OPERATOR, NOT_EQUALS_OPERATOR, IN_OPERATOR)),
        USAGE("usage", Arrays.asList(EQUALS_OPERATOR, NOT_EQUALS_OPERATOR,
                GREATER_THAN_OPERATOR, GREATER_THAN_OR_EQUALS_OPERATOR, LESS_THAN_OPERATOR, LESS_THAN_OR_EQUALS_OPERATOR)),
        USED_CAPACITY("usedCapacity", Arrays.asList(EQUALS_OPERATOR, NOT_EQUALS_OPERATOR,
                GREATER_THAN_OPERATOR, GREATER_THAN_OR_EQUALS_OPERATOR, LESS_THAN_OPERATOR, LESS_THAN_OR_EQUALS_OPERATOR)),
        TAG("tag", Arrays.asList(EQUALS_OPERATOR, NOT_EQUALS_OPERATOR, IN_OPERATOR)),
        DEVICE_INFO("device", Arrays.asList(HAS_OPERATOR, IS_OPERATOR)),
        MODEL("deviceModel", Arrays.asList(EQUALS_OPERATOR, NOT_EQUALS_OPERATOR, IN_OPERATOR)),
        SERIAL("serialNumber", Arrays.asList(EQUALS_OPERATOR, NOT_EQUALS_OPERATOR, IN_OPERATOR));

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
         * Maps each supported operator to its description text, keeping list order, for the error
         * messages built by DeviceParseErrorConverter.
         */
        public List<String> getListOfSupportedOperatorImages() {
            List<String> images = new ArrayList<>();
            for (TokenId operator : getSupportedOperators()) {
                images.add(operator.getDescription());
            }
            return images;
        }

        /**
         * Builds candidate values for this parameter; operator affects only DEVICE_INFO. Lists
         * from the enums are built fresh, upper-cased and quoted, while the others come from the
         * repository.
         */
        public Collection<String> getValueSuggestions(TokenId operator, DeviceRepository repository) {
            switch (this) {
            case ID:
                // Suggests the keys of the repository's data map for DeviceGroupType.NONE.
                return repository.getCompleteDataMap(DeviceGroupType.NONE).keySet();

            case HOSTNAME:
                // Hostnames are taken as the group ids of the SERVER grouping.
                return repository.getGroupIds(DeviceGroupType.SERVER);
            case MODEL:
                // Model names are quoted element by element, unlike serial numbers.
                return StringUtil.quotizeListElements(repository.getDeviceModels());
            case SERIAL:
                return repository.getDeviceSerialNumbers();

            case DEVICE_TYPE: {
                List<String> suggestions = new ArrayList<>();
                ContentType[] items = ContentType.values();
                for (ContentType item : items) {
                    // Each content type name becomes an upper-cased, quoted suggestion.
                    suggestions.add(quote(item.getName().toUpperCase()));
                }
                return suggestions;
            }
            case MEDIA_TYPE: {
                List<String> suggestions = new ArrayList<>();
                DeviceHardwareType[] items = DeviceHardwareType.values();
                for (DeviceHardwareType item : items) {
                    suggestions.add(quote(item.getName().toUpperCase()));
                }
                return suggestions;
            }
            case MODE: {
                List<String> suggestions = new ArrayList<>();
                DeviceStatus[] items = DeviceStatus.values();
                for (DeviceStatus item : items) {
                    suggestions.add(quote(item.getName().toUpperCase()));
                }
                return suggestions;
            }

            // The space parameters have no fixed value set, so nothing is suggested.
            case USAGE:
            case USED_CAPACITY:
                return Collections.emptyList();

            case TAG:
                return repository.getPredefinedTagSet();

            // Only flags tied to the given operator are offered, e.g. HAS_OPERATOR yields the
            // quoted "errors", "smart errors" and "file errors".
            case DEVICE_INFO:
                List<String> suggestions = new ArrayList<>();
                for (DeviceInfoType info : DeviceInfoType.values()) {
                    if (info.getAssociatedOperator() == operator) {
                        suggestions.add(quote(info.getName()));
                    }
                }
                return suggestions;
            }
            // Reached only for a constant with no case above.
            throw new IllegalStateException("Unsupported parameter: " + this);
        }

        /**
         * Looks up a parameter by its image ignoring case, e.g. "HOSTNAME" gives HOSTNAME; null,
         * empty and unknown images all return null.
         */
        @Nullable
        public static Parameter parseImageIgnoreCase(String notNullableParameterImage) {
            if (Strings.isNullOrEmpty(notNullableParameterImage)) {
                return null;
            }
            for (Parameter parameter : values()) {
                if (parameter.getImage().equalsIgnoreCase(notNullableParameterImage)) {
                    return parameter;
                }
            }
            return null;
        }
        
        /**
         * Images in declaration order, in a list presized to the number of constants.
         */
        public static List<String> getListOfImages() {
            Parameter[] values = values();
            List<String> parameters = new ArrayList<>(values.length);
            for (Parameter parameter : values) {
                parameters.add(parameter.getImage());
            }
            return parameters;
        }
    }

    /**
     * Kept in the parser's own form because every Evaluator call takes a Parser.Operator.
     */
    private Parser.Operator operator;
    /**
     * Raw value text from the condition block; the USAGE branch of evaluate replaces it with its
     * trimmed form.
     */
    private String value;
    private Parameter parameter;
    /**
     * Taken from isEffectivelyNegated and passed to every Evaluator call.
     */
    private boolean isNegated;

    /**
     * The block's preconditions and the parameter check run before the parameter is looked up, and
     * the operator check runs before the operator is stored.
     */
    public DeviceCondition(Parser.ConditionBlock conditionBlock, DeviceRepository repository) throws QueryParseException {
        ConditionUtil.checkPreconditions(conditionBlock);

        final DeviceParseErrorConverter converter = new DeviceParseErrorConverter(repository);
        // The parameter's begin column is passed so that a reported error can point at that word
        // in the query.
        converter.throwExceptionIfParameterIsNotSupported(
                conditionBlock.getParameter().getImage(), conditionBlock.getParameter().getCoordinates().getBeginColumn());

        this.parameter = Parameter.parseImageIgnoreCase(conditionBlock.getParameter().getImage());
        this.isNegated = conditionBlock.isEffectivelyNegated();

        // The parser's operator is converted to a TokenId only for the support check; the field
        // keeps the parser form.
        final TokenId operator = TokenId.convertOperatorToTokenId(conditionBlock.getOperator().getOperator());
        converter.throwExceptionIfOperatorIsNotSupported(
                conditionBlock.getParameter().getImage(), conditionBlock.getOperator().getImage(), operator,
                conditionBlock.getOperator().getCoordinates().getBeginColumn());
        this.operator = conditionBlock.getOperator().getOperator();

        this.value = ConditionUtil.extractValue(conditionBlock.getValue());
    }

    public Parameter getParameter() {
        return parameter;
    }

    public Parser.Operator getOperator() {
        return operator;
    }

    /**
     * Returns false for a null device; otherwise reads the field chosen by parameter and delegates
     * the comparison, with negation and operator, to Evaluator.
     */
    @Override
    public boolean evaluate(DeviceDescriptor input) {
        if (input == null) {
            return false;
        }
        switch (parameter) {
        case ID:
            return Evaluator.evaluate(input.getDeviceId(), isNegated, operator, value);
        case HOSTNAME:
            return Evaluator.evaluate(input.getHostname(), isNegated, operator, value);
        case MODEL:
            return Evaluator.evaluate(input.getDeviceModel(), isNegated, operator, value);
        case SERIAL:
            return Evaluator.evaluate(input.getDeviceSerialNumber(), isNegated, operator, value);
        case DEVICE_TYPE:
            // Matches if any content entry's type name satisfies the condition; a null or empty
            // list is compared as the empty string.
            List<DeviceContent> devices = input.getDeviceContentList();
            if (devices == null || devices.isEmpty()) {
                return Evaluator.evaluate("", isNegated, operator, value);
            }
            for (DeviceContent device : devices) {
                boolean deviceTypeMatches = Evaluator.evaluate(device.getContentType().getName(),
                        isNegated, operator, value);
                if (deviceTypeMatches) {
                    return true;
                }
            }
            return false;
        case MEDIA_TYPE:
            return Evaluator.evaluate(input.getDeviceType().getName(), isNegated, operator, value);
        case MODE:
            // Compares the status constant's name(), not getName().
            return Evaluator.evaluate(input.getStatus().name(), isNegated, operator, value);
        case USAGE:
            // The value may be a percentage, a byte amount, or neither; the first form that parses
            // decides the comparison.
            value = value.trim();
            final Double percentage = Evaluator.valueOfPercentage(value);
            if (percentage != null) {
                // Usage is used over total space times 100, e.g. 250 used of 1000 gives 25.0; a
                // zero total or an empty device stays at 0, so there is no division by zero.
                double usage = 0;
                if (input.getTotalSpaceInBytes() != 0 && !input.isEmpty()) {
                    usage = (double) input.getUsedSpaceInBytes() / input.getTotalSpaceInBytes();
                }
                return Evaluator.evaluate(usage * 100, isNegated, operator, String.valueOf(percentage));
            } else {
                // A byte amount is compared with the used bytes, taken as 0 for an empty device.
                final Long numBytes = Evaluator.valueOfBytes(value);
                if (numBytes != null) {
                    return Evaluator.evaluate(
                            input.isEmpty() ? 0 : input.getUsedSpaceInBytes(), isNegated, operator, String.valueOf(numBytes));
                }
            }
            // If neither form parsed, the raw value is compared with the plain used-to-total ratio
            // (0 to 1), again 0 for a zero total or an empty device.
            return Evaluator.evaluate(
                    input.getTotalSpaceInBytes() == 0 || input.isEmpty() ?
                            0
                          : (double) input.getUsedSpaceInBytes() / (double) input.getTotalSpaceInBytes(),
                    isNegated, operator, value);
        case USED_CAPACITY:
            // A value that doesn't parse as bytes is passed to Evaluator as null.
            final Long bytesCapacity = Evaluator.valueOfBytes(value);
            return Evaluator.evaluate(
                    input.getUsedSpaceInBytes(), isNegated, operator, bytesCapacity == null ? null : String.valueOf(bytesCapacity));

        case TAG:
            // Any matching tag makes the device match; a null list is compared as the empty
            // string, while an empty list matches nothing.
            List<String> tags = input.getDeviceTagList();
            if (tags == null) {
                return Evaluator.evaluate("", isNegated, operator, value);
            }
            for (String tag : tags) {
                boolean hasTag = Evaluator.evaluate(tag, isNegated, operator, value);
                if (hasTag) {
                    return true;
                }
            }
            return false;

        case DEVICE_INFO:
            // The value is compared case-insensitively with each flag name; a value naming no flag
            // makes the condition false.
            DeviceInfoType searchedInfo = null;
            for (DeviceInfoType info : DeviceInfoType.values()) {
                if (info.getName().equalsIgnoreCase(value)) {
                    searchedInfo = info;
                }
            }
            if (searchedInfo != null) {
                switch (searchedInfo) {
                case AVAILABLE:
                    return Evaluator.evaluate(input.isAvailable(), isNegated, operator, true);
                case EMPTY:
                    return Evaluator.evaluate(input.isEmpty(), isNegated, operator, true);
                case ERRORS:
                    // True when any of the CRC, I/O or SMART error flags is set.
                    return Evaluator.evaluate(
                            input.hasCrcError() || input.hasIOError() || input.hasSmartError(), isNegated, operator, true);
                case SMART_ERRORS:
                    return Evaluator.evaluate(input.hasSmartError(), isNegated, operator, true);
                case FILE_ERRORS:
                    // True when at least one file has errors.
                    return Evaluator.evaluate(input.getFileWithErrorCount() > 0, isNegated, operator, true);

                case FORMATTED:
                    return Evaluator.evaluate(!input.isUnformattedDevice(), isNegated, operator, true);
                case MOUNTED:
                    // A device with no mount state counts as mounted.
                    return Evaluator.evaluate(
                            input.getMountState() == null || (input.getMountState() == MountState.MOUNTED), isNegated, operator, true);
                default:
                    break;
                } //switch
            }
            return false;
        }
        // Reached only for a parameter with no case above.
        throw new IllegalStateException("Unknown device filter parameter: " + parameter);
    }
}
