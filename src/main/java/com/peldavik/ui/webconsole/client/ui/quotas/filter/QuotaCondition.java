/*
 * Turns one parsed condition block of a quota filter query into a predicate over Quota objects,
 * and supplies the parameter names, operators and value suggestions used to build parse errors.
 * The constructor validates the parameter and operator through QuotaParseErrorConverter, throwing
 * QueryParseException, then stores the parameter, negation, operator and value. evaluate derives a
 * string from the quota for the chosen parameter and passes it with those stored pieces to
 * Evaluator. The effective-id format from createEffectiveQuotaId is used both when evaluating and
 * when suggesting values, so suggested ids have the same form as the ids compared.
 */
package com.peldavik.ui.webconsole.client.ui.quotas.filter;

import com.google.common.base.Strings;
import com.peldavik.ui.webconsole.client.data.QuotaRepository;
import com.peldavik.ui.webconsole.client.data.TenantResolver;
import com.peldavik.ui.webconsole.client.data.VolumeResolver;
import com.peldavik.ui.webconsole.client.parser.filter.QueryParseException;
import com.peldavik.ui.webconsole.client.parser.filter.TokenId;
import com.peldavik.ui.webconsole.client.parser.filter.tree.Condition;
import com.peldavik.ui.webconsole.client.parser.filter.tree.ConditionUtil;
import com.peldavik.ui.webconsole.client.parser.filter.tree.Evaluator;
import com.peldavik.ui.webconsole.shared.StringUtil;
import com.peldavik.ui.webconsole.shared.quotas.ConsumingEntity;
import com.peldavik.ui.webconsole.shared.quotas.Quota;
import com.peldavik.webconsole.parser.filter.Parser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

public class QuotaCondition implements Condition<Quota> {

  /**
   * Parameters a quota condition can name; each holds the image written in queries and the
   * operators allowed with it, so IN is accepted for type and targetName but not for identifier.
   */
  public enum Parameter {
    EFFECTIVE_ID("identifier",
        Arrays.asList(TokenId.EQUALS_OPERATOR, TokenId.NOT_EQUALS_OPERATOR)),
    TYPE("type",
        Arrays.asList(TokenId.EQUALS_OPERATOR, TokenId.NOT_EQUALS_OPERATOR, TokenId.IN_OPERATOR)),
    TARGET_NAME("targetName",
        Arrays.asList(TokenId.EQUALS_OPERATOR, TokenId.NOT_EQUALS_OPERATOR, TokenId.IN_OPERATOR));

    private String image;
    private List<TokenId> supportedOperators;

    Parameter(String image, List<TokenId> supportedOperators) {
      this.image = image;
      this.supportedOperators = supportedOperators;
    }

    /**
     * See {@link Parameter#parseImageIgnoreCase(String)}
     */
    public String getImage() {
      return image;
    }

    public List<TokenId> getSupportedOperators() {
      return this.supportedOperators;
    }

    /**
     * Operator descriptions come back in the same order the operators were declared for the
     * constant.
     */
    public List<String> getListOfSupportedOperatorImages() {
      List<String> operators = new ArrayList<>();
      for (TokenId tokenId : getSupportedOperators()) {
        operators.add(tokenId.getDescription());
      }
      return operators;
    }

    /**
     * EFFECTIVE_ID yields one id per repository quota, skipping null quotas and entities whose
     * type gives no id, and may repeat ids because a List is used. TYPE quotes every
     * ConsumingEntity.Type name except SYSTEM and EXTERNAL_STORAGE. TARGET_NAME collects into a
     * Set, so identifiers resolving to the same name give one suggestion.
     */
    public Collection<String> getValueSuggestions(TokenId operator,
        final QuotaRepository quotaRepository, final VolumeResolver volumeResolver,
        final TenantResolver tenantResolver) {
      switch (this) {
        case EFFECTIVE_ID:
          List<String> effectiveQuotaIds = new ArrayList<>();
          for (Quota quota : quotaRepository.getData()) {
            if (quota == null) {
              continue;
            }
            String effectiveQuotaId = extractEffectiveQuotaId(quota.getEntity());
            if (effectiveQuotaId == null) {
              continue;
            }
            effectiveQuotaIds.add(effectiveQuotaId);
          }
          return effectiveQuotaIds;
        case TYPE:
          List<String> types = new ArrayList<>();
          for (ConsumingEntity.Type type : ConsumingEntity.Type.values()) {
            if (type == ConsumingEntity.Type.SYSTEM
                || type == ConsumingEntity.Type.EXTERNAL_STORAGE) {
              continue;
            }
            types.add(StringUtil.quote(type.name()));
          }
          return types;
        case TARGET_NAME:
          Set<String> targetNames = new HashSet<>();
          for (String identifier : quotaRepository.getQuotaIdentifiers()) {
            // The tenant name is tried before the volume name, and the quoted raw identifier is
            // the fallback, so every identifier contributes exactly one value.
            String resolvedName = tenantResolver.getTenantName(identifier);
            if (resolvedName == null) {
                resolvedName = volumeResolver.getVolumeName(identifier);
            }
            if (resolvedName == null) {
              targetNames.add(StringUtil.quote(identifier));
            } else {
              targetNames.add(StringUtil.quote(resolvedName));
            }
          }
          return targetNames;
      }
      // Reached only if a constant has no case in the switch above.
      throw new IllegalStateException("Unsupported quota parameter: " + this);
    }

    /**
     * Matches images ignoring case, e.g. "TargetName" gives TARGET_NAME; null, empty or unknown
     * input gives null, so callers must check the result or validate the name first.
     */
    @Nullable
    public static Parameter parseImageIgnoreCase(String parameterImage) {
      if (Strings.isNullOrEmpty(parameterImage)) {
        return null;
      }

      for (Parameter parameter : Parameter.values()) {
        if (parameter.getImage().equalsIgnoreCase(parameterImage)) {
          return parameter;
        }
      }
      return null;
    }

    /**
     * Images come back in declaration order: identifier, type, targetName.
     */
    public static List<String> getListOfImages() {
      Parameter[] parameters = values();
      List<String> parameterImages = new ArrayList<>(parameters.length);
      for (Parameter parameter: parameters) {
        parameterImages.add(parameter.getImage());
      }
      return parameterImages;
    }
  }

  private Parameter parameter;
  /**
   * Combined negation from the condition block; passed to Evaluator, or for TARGET_NAME applied
   * once at the end of evaluate.
   */
  private boolean isNegated;

  private Parser.Operator operator;
  private String value;

  private VolumeResolver volumeResolver;
  private TenantResolver tenantResolver;

  public QuotaCondition(Parser.ConditionBlock conditionBlock, QuotaRepository quotaRepository,
      final VolumeResolver volumeResolver, final TenantResolver tenantResolver)
      throws QueryParseException {
    this.volumeResolver = volumeResolver;
    this.tenantResolver = tenantResolver;
    ConditionUtil.checkPreconditions(conditionBlock);

    QuotaParseErrorConverter parseErrorConverter = new
        QuotaParseErrorConverter(quotaRepository, volumeResolver, tenantResolver);
    // Must run before the image is parsed below: an unknown image would leave parameter null, and
    // the switch in evaluate would then fail with NullPointerException.
    parseErrorConverter
        .throwExceptionIfParameterIsNotSupported(conditionBlock.getParameter().getImage(),
            conditionBlock.getParameter().getCoordinates().getBeginColumn());

    this.parameter = Parameter.parseImageIgnoreCase(conditionBlock.getParameter().getImage());
    this.isNegated = conditionBlock.isEffectivelyNegated();

    // throw parser error when user has supplied an unsupported operator
    TokenId token = TokenId.convertOperatorToTokenId(conditionBlock.getOperator().getOperator());
    // Rejects an operator not in the parameter's list, e.g. IN with identifier, reporting the
    // operator's column.
    parseErrorConverter
        .throwExceptionIfOperatorIsNotSupported(conditionBlock.getParameter().getImage(),
            conditionBlock.getOperator().getImage(),
            token, conditionBlock.getOperator().getCoordinates().getBeginColumn());

    this.operator = conditionBlock.getOperator().getOperator();
    this.value = ConditionUtil.extractValue(conditionBlock.getValue());
  }

  @Override
  public boolean evaluate(Quota quota) {
    // A null quota never matches, even when the condition is negated.
    if (quota == null) {
      return false;
    }

    switch (parameter) {
      case EFFECTIVE_ID:
        return Evaluator.evaluate(
            extractEffectiveQuotaId(quota.getEntity()), isNegated, operator, value);
      case TYPE:
        if (quota.getEntity() == null || quota.getEntity().getEntityType() == null) {
          // A missing entity or type is compared as the empty string rather than skipped, so the
          // outcome, negation included, is still decided by Evaluator.
          return Evaluator.evaluate("", isNegated, operator, value);
        }
        return Evaluator.evaluate(
            quota.getEntity().getEntityType().name(), isNegated, operator, value);
      case TARGET_NAME:
        if (quota.getEntity() == null || quota.getEntity().getEntityType() == null) {
          return Evaluator.evaluate("", isNegated, operator, value);
        }
        String identifier = quota.getEntity().getIdentifier();
        // The raw identifier is tried first with negation off; only if it fails is the resolved
        // volume or tenant name tried. Negation is applied once by the final XOR: if the value
        // matches the volume name but not its id, evaluate is true, and a negated condition
        // returns false.
        boolean evaluate = Evaluator.evaluate(identifier, false, operator, value);
        switch(quota.getEntity().getEntityType()) {
          case VOLUME:
            if (!evaluate) {
              evaluate = Evaluator.evaluate(
                  volumeResolver.getVolumeName(identifier), false, operator, value);
            }
            break;
          case TENANT:
            if (!evaluate) {
              evaluate = Evaluator.evaluate(
                  tenantResolver.getTenantName(identifier), false, operator, value);
            }
            break;
          // Other entity types match only on the raw identifier.
          default:
            break;
        }
        return evaluate != isNegated;
    }

    throw new IllegalStateException("Unknown service filter parameter: " + parameter);
  }

  /**
   * E.g. ("USER", "t1", "u1") gives "USER-t1-u1", ("VOLUME", "v1", null) gives "VOLUME-v1", and
   * all nulls give "-"; an empty userId is dropped like a null one.
   */
  public static String createEffectiveQuotaId(@Nullable String entityType,
      @Nullable String tenantId, @Nullable String userId) {
    return (entityType == null ? "" : entityType) + "-" + (tenantId == null ? "" : tenantId)
        + (Strings.isNullOrEmpty(userId) ? "" : "-".concat(userId));
  }

  /**
   * Volumes and tenants use their own identifier as the middle part, users and groups use the
   * tenant id followed by their own identifier; a missing entity or type gives "-", and any other
   * type gives null, which value suggestions skip.
   */
  @Nullable
  private static String extractEffectiveQuotaId(ConsumingEntity entity) {
    if (entity == null || entity.getEntityType() == null) {
      return createEffectiveQuotaId(null, null, null);
    }

    switch (entity.getEntityType()) {
      case VOLUME:
      case TENANT:
        return createEffectiveQuotaId(entity.getEntityType().name(), entity.getIdentifier(), null);
      case USER:
      case GROUP:
        return createEffectiveQuotaId(
            entity.getEntityType().name(), entity.getTenantId(), entity.getIdentifier());
      default:
        return null;
    }
  }
}
