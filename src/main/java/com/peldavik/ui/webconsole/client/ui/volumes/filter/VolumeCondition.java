/*
 * Builds one volume filter condition from a parsed condition block and tests UiVolume rows against
 * it. The constructor checks the block's parameter and operator through a
 * VolumeParseErrorConverter, which throws QueryParseException for unsupported ones. It then stores
 * the parameter, operator, negation flag and extracted value. The nested Parameter enum lists the
 * filterable fields with their query images and allowed operators, and supplies value suggestions
 * from the tenant, volume and label resolvers. evaluate picks the volume or tenant field named by
 * the parameter and hands it to Evaluator with the stored operator, negation and value.
 */
package com.peldavik.ui.webconsole.client.ui.volumes.filter;

import com.google.common.base.Strings;
import com.peldavik.ui.webconsole.client.data.LabelResolver;
import com.peldavik.ui.webconsole.client.data.TenantResolver;
import com.peldavik.ui.webconsole.client.data.VolumeRepository;
import com.peldavik.ui.webconsole.client.parser.filter.QueryParseException;
import com.peldavik.ui.webconsole.client.parser.filter.TokenId;
import com.peldavik.ui.webconsole.client.parser.filter.tree.Condition;
import com.peldavik.ui.webconsole.client.parser.filter.tree.ConditionUtil;
import com.peldavik.ui.webconsole.client.parser.filter.tree.Evaluator;
import com.peldavik.ui.webconsole.client.ui.volumes.UiVolume;
import com.peldavik.ui.webconsole.shared.StringUtil;
import com.peldavik.ui.webconsole.shared.labels.Label;
import com.peldavik.ui.webconsole.shared.volumes.VolumeDescriptor;
import com.peldavik.webconsole.parser.filter.Parser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import javax.annotation.Nullable;

public class VolumeCondition implements Condition<UiVolume> {

    /**
     * Each constant pairs the name typed in a query with the operators accepted after it; every
     * constant here allows equals, not-equals and in.
     */
    public enum Parameter {
        VOLUME_UUID("volumeUuid",
            Arrays.asList(TokenId.EQUALS_OPERATOR, TokenId.NOT_EQUALS_OPERATOR, TokenId.IN_OPERATOR)),
        VOLUME_NAME("volumeName",
            Arrays.asList(TokenId.EQUALS_OPERATOR, TokenId.NOT_EQUALS_OPERATOR, TokenId.IN_OPERATOR)),
        TENANT_UUID("tenantUuid",
            Arrays.asList(TokenId.EQUALS_OPERATOR, TokenId.NOT_EQUALS_OPERATOR, TokenId.IN_OPERATOR)),
        TENANT_NAME("tenantName",
            Arrays.asList(TokenId.EQUALS_OPERATOR, TokenId.NOT_EQUALS_OPERATOR, TokenId.IN_OPERATOR)),
        VOLUME_LABEL("volumeLabel",
            Arrays.asList(TokenId.EQUALS_OPERATOR, TokenId.NOT_EQUALS_OPERATOR, TokenId.IN_OPERATOR)),
        TENANT_LABEL("tenantLabel",
            Arrays.asList(TokenId.EQUALS_OPERATOR, TokenId.NOT_EQUALS_OPERATOR, TokenId.IN_OPERATOR)),
        BUCKET_NAME("bucketName",
            Arrays.asList(TokenId.EQUALS_OPERATOR, TokenId.NOT_EQUALS_OPERATOR, TokenId.IN_OPERATOR));

        private String image;
        private List<TokenId> supportedOperators;
        Parameter(String image, List<TokenId> supportedOperators){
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
         * Converts the allowed operators to their token descriptions, keeping the order in which
         * they were declared.
         */
        public List<String> getListOfSupportedOperatorImages() {
            List<String> list = new ArrayList<>();
            for (TokenId token : getSupportedOperators())
            {
                list.add(token.getDescription());
            }
            return list;
        }

        /**
         * The operator id argument is not consulted, so suggestions depend only on the parameter.
         * Name-like lists (tenant names, volume names, both label kinds, bucket names) pass
         * through StringUtil.quotizeListElements, while the two UUID lists are returned as the
         * resolvers give them.
         */
        public Collection<String> getValueSuggestions(TokenId id, TenantResolver tenantRepository,
                VolumeRepository volumeRepository, LabelResolver labelRepository) {
            switch (this) {
            case TENANT_UUID:
                return tenantRepository.getTenantIds();
            case TENANT_NAME:
                return StringUtil.quotizeListElements(tenantRepository.getTenantNames());
            case VOLUME_UUID:
                return volumeRepository.getVolumeUuids();
            case VOLUME_NAME:
                return StringUtil.quotizeListElements(volumeRepository.getVolumeNames());
            case TENANT_LABEL:
                return StringUtil.quotizeListElements(labelRepository.getTenantLabelNames());
            case VOLUME_LABEL:
                return StringUtil.quotizeListElements(labelRepository.getVolumeLabelNames());
            case BUCKET_NAME:
                return StringUtil.quotizeListElements(volumeRepository.getBucketNames());
            // Reached only if a constant exists without a case above.
            default:
                throw new IllegalStateException("Unsupported parameter: " + this);
            }
        }

        /**
         * Returns null for null or empty input and for an image matching no constant. The
         * comparison ignores case, so for example "VOLUMENAME" resolves to VOLUME_NAME.
         */
        @Nullable
        public static Parameter parseImageIgnoreCase(String image) {
            if (Strings.isNullOrEmpty(image)) {
                return null;
            }
            for (Parameter cItem : Parameter.values()) {
                if (cItem.getImage().equalsIgnoreCase(image)) {
                    return cItem;
                }
            }
            return null;
        }

        /**
         * Images come out in declaration order, sized to the number of constants.
         */
        public static List<String> getListOfImages(){
            Parameter[] parameters = Parameter.values();
            List<String> list = new ArrayList<>(parameters.length);
            for (Parameter parameter : parameters) {
                list.add(parameter.getImage());
            }
            return list;
        }
    }

    /**
     * Kept for evaluate, which looks up tenant names and labels each time a row is tested, not
     * once at construction.
     */
    private TenantResolver tenantRepository;
    private LabelResolver labelRepository;

    private Parameter parameter;
    private Parser.Operator operator;
    /**
     * Taken from the block's effective negation and passed to Evaluator alongside the operator
     * rather than folded into it.
     */
    private boolean isNegated;
    private String value;

    public VolumeCondition(Parser.ConditionBlock block, TenantResolver tenantRepository,
            VolumeRepository volumeRepository,
            LabelResolver labelRepository) throws QueryParseException {
        this.tenantRepository = tenantRepository;
        this.labelRepository = labelRepository;

        // The parameter check must run before parseImageIgnoreCase, so that an unknown image
        // raises a QueryParseException positioned at the parameter's start column instead of
        // leaving parameter null for evaluate.
        ConditionUtil.checkPreconditions(block);
        VolumeParseErrorConverter parseErrorConverter = new VolumeParseErrorConverter(tenantRepository,
                volumeRepository, labelRepository);
        parseErrorConverter.throwExceptionIfParameterIsNotSupported(block.getParameter().getImage(),
            block.getParameter().getCoordinates().getBeginColumn());
        parameter = Parameter.parseImageIgnoreCase(block.getParameter().getImage());
        isNegated = block.isEffectivelyNegated();
        // The operator is converted to a TokenId only to check it against the parameter's
        // supported list; the parser's own operator value is what gets stored.
        TokenId operatorToken = TokenId.convertOperatorToTokenId(block.getOperator().getOperator());
        parseErrorConverter.throwExceptionIfOperatorIsNotSupported(block.getParameter().getImage(),
            block.getOperator().getImage(), operatorToken, block.getOperator().getCoordinates().getBeginColumn());
        operator = block.getOperator().getOperator();
        value = ConditionUtil.extractValue(block.getValue());
    }

    public Parameter getParameter() {
        return parameter;
    }

    public Parser.Operator getOperator() {
        return operator;
    }

    @Override
    public boolean evaluate(@Nullable UiVolume uiVolume) {
        // A null row never matches, even when the condition is negated.
        if (uiVolume == null) {
            return false;
        }
        // Placeholder rows are tested only through their tenant id, so only the three tenant
        // parameters can match; any volume, volume-label or bucket parameter returns false for a
        // placeholder whatever the negation.
        if (uiVolume.isPlaceholder()) {
            switch (parameter) {
                case TENANT_UUID:
                    return Evaluator.evaluate(uiVolume.getTenantId(), isNegated, operator, value);
                case TENANT_NAME:
                    return Evaluator.evaluate(tenantRepository.getTenantName(uiVolume.getTenantId()), isNegated,
                            operator, value);
                case TENANT_LABEL:
                    // Tenant labels are fetched by tenant id, the same lookup that volume labels
                    // use with the volume UUID.
                    Collection<Label> labels = labelRepository.getLabelsByEntityId(uiVolume.getTenantId());
                    return matchesLabelName(labels, isNegated, operator, value);
            }
            return false;
        }
        // From here on the row is a real volume, read through its descriptor.
        VolumeDescriptor volume = uiVolume.getVolume();
        switch (parameter) {
            case TENANT_UUID:
                return Evaluator.evaluate(volume.getTenantId(), isNegated, operator, value);
            case TENANT_NAME:
                return Evaluator.evaluate(tenantRepository.getTenantName(volume.getTenantId()), isNegated, operator,
                        value);
            case VOLUME_UUID:
                return Evaluator.evaluate(volume.getUuid(), isNegated, operator, value);
            case VOLUME_NAME:
                return Evaluator.evaluate(volume.getVolumeName(), isNegated, operator, value);
            case TENANT_LABEL:
                Collection<Label> tenantLabels = labelRepository.getLabelsByEntityId(volume.getTenantId());
                return matchesLabelName(tenantLabels, isNegated, operator, value);
            case VOLUME_LABEL:
                Collection<Label> labels = labelRepository.getLabelsByEntityId(volume.getUuid());
                return matchesLabelName(labels, isNegated, operator, value);
            // A volume with null or no bucket names is tested as if it had a single bucket named
            // by the empty string. Otherwise each bucket name is tested on its own and the first
            // one that passes makes the volume match, so with buckets "a" and "b" only one of them
            // has to pass.
            case BUCKET_NAME:
                if (volume.getBucketNames() == null || volume.getBucketNames().isEmpty()) {
                    return Evaluator.evaluate("", isNegated, operator, value);
                }
                for (String bucketName : volume.getBucketNames()) {
                    if (Evaluator.evaluate(bucketName, isNegated, operator, value)) {
                        return true;
                    }
                }
                return false;
            // Reached only if a constant is added to Parameter without a case here.
            default:
                throw new IllegalStateException("Unknown volume filter parameter: " + parameter);
        }
    }
    
    /**
     * Applies the same any-match rule as bucket names: a null or empty label collection is tested
     * against the empty string, otherwise the first label whose name passes Evaluator returns true
     * and false means no label passed.
     */
    private static boolean matchesLabelName(Collection<Label> labels, boolean isNegated, 
            Parser.Operator operator, String value) {
        if (labels == null || labels.isEmpty()) {
            return Evaluator.evaluate("", isNegated, operator, value);
        }
        for (Label label : labels) {
            if (Evaluator.evaluate(label.getName(), isNegated, operator, value)) {
                return true;
            }
        }
        return false;
    }

}
