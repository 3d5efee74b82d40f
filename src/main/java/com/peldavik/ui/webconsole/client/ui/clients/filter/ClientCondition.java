/*
 * Turns one parsed condition block of a client filter query into a predicate over Client. The
 * constructor checks the parameter and operator through ClientParseErrorConverter before storing
 * them, so a query error can report the column where it occurs. evaluate then switches on the
 * stored parameter and passes the client's field, the negation flag, the operator and the value to
 * Evaluator. The nested Parameter enum lists the filterable fields, the operators each one accepts
 * and where its value suggestions come from. ClientParseErrorConverter uses that enum to build its
 * error messages.
 */
package com.peldavik.ui.webconsole.client.ui.clients.filter;

import com.google.common.base.Strings;
import com.peldavik.ui.webconsole.client.data.ClientRepository;
import com.peldavik.ui.webconsole.client.data.VolumeResolver;
import com.peldavik.ui.webconsole.client.parser.filter.QueryParseException;
import com.peldavik.ui.webconsole.client.parser.filter.TokenId;
import com.peldavik.ui.webconsole.client.parser.filter.tree.Condition;
import com.peldavik.ui.webconsole.client.parser.filter.tree.ConditionUtil;
import com.peldavik.ui.webconsole.client.parser.filter.tree.Evaluator;
import com.peldavik.ui.webconsole.shared.StringUtil;
import com.peldavik.ui.webconsole.shared.clients.Client;
import com.peldavik.webconsole.parser.filter.Parser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import javax.annotation.Nullable;

/**
 * Condition that filters clients
 */
public class ClientCondition implements Condition<Client> {
  /**
   * Used by evaluate to turn a mounted volume UUID into its name, so a condition can match either
   * one.
   */
  private VolumeResolver volumeResolver;


  /**
   * List of parameters for filtering clients
   */
  public enum Parameter {
    CLIENT_UUID("clientUuid", Arrays.asList(TokenId.EQUALS_OPERATOR, TokenId.NOT_EQUALS_OPERATOR,
        TokenId.IN_OPERATOR)),
    HOSTNAME("hostname", Arrays.asList(TokenId.EQUALS_OPERATOR, TokenId.NOT_EQUALS_OPERATOR,
        TokenId.IN_OPERATOR)),
    MOUNTED_VOLUME("mountedVolume", Arrays.asList(TokenId.EQUALS_OPERATOR, TokenId.NOT_EQUALS_OPERATOR,
        TokenId.IN_OPERATOR)),
    MOUNT_POINT("mountPoint", Arrays.asList(TokenId.EQUALS_OPERATOR, TokenId.NOT_EQUALS_OPERATOR,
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
     * Maps each supported operator to its description, in the declared order, for the error
     * converter's messages.
     */
    public List<String> getListOfSupportedOperatorImages() {
      List<String> operators = new ArrayList<>();
      for (TokenId op : getSupportedOperators()) {
        operators.add(op.getDescription());
      }
      return operators;
    }

    /**
     * The operator argument is not read, so every operator gets the same suggestions. Volume names
     * are quoted before they are offered, while the other fields come straight from the
     * repository. The default branch is reached by no current constant.
     */
    public Collection<String> getValueSuggestions(TokenId operator, ClientRepository CR,
        VolumeResolver volumeResolver) {
      switch (this) {
        case CLIENT_UUID:
          return CR.getCompleteDataMap().keySet();
        case HOSTNAME:
          return CR.getHostnames();
        case MOUNTED_VOLUME:
          return StringUtil.quotizeListElements(volumeResolver.getVolumeNames());
        case MOUNT_POINT:
          return CR.getMountPoints();
        default:
          throw new IllegalStateException("Unsupported client parameter: " + this);
      }
    }

    @Nullable
    public static Parameter parseImageIgnoreCase(String filterParameter) {
      // Null or empty input gives null, and so does an image that matches nothing, so callers must
      // handle null. The match ignores case, so "HOSTNAME" resolves to HOSTNAME.
      if (Strings.isNullOrEmpty(filterParameter)) return null;

      for (Parameter filterKey : Parameter.values()) {
        if (filterKey.getImage().equalsIgnoreCase(filterParameter)) {
          return filterKey;
        }
      }
      return null;
    }

    public static List<String> getListOfImages() {
      Parameter[] values = Parameter.values();
      List<String> images = new ArrayList<>(values.length);
      for (Parameter value : values) {
        images.add(value.getImage());
      }
      return images;
    }

  }

  private Parameter parameter;
  private boolean isNegated;
  private Parser.Operator operator;
  private String value;

  public ClientCondition(Parser.ConditionBlock conditionBlock, ClientRepository clientRepository,
      VolumeResolver volumeResolver) throws QueryParseException {
    this.volumeResolver = volumeResolver;
    // The block's preconditions are checked before any of its parts are read.
    ConditionUtil.checkPreconditions(conditionBlock);

    ClientParseErrorConverter converter =
        new ClientParseErrorConverter(clientRepository, volumeResolver);
    // The parameter image is checked before it is looked up below, so an unsupported name fails
    // with a parse error at its begin column rather than being stored.
    converter.throwExceptionIfParameterIsNotSupported(
        conditionBlock.getParameter().getImage(),
        conditionBlock.getParameter().getCoordinates().getBeginColumn());
    this.parameter = Parameter.parseImageIgnoreCase(
        conditionBlock.getParameter().getImage());
    // The negation is stored on its own and passed to every Evaluator call, in addition to the
    // operator.
    this.isNegated = conditionBlock.isEffectivelyNegated();

    TokenId operator =
        TokenId.convertOperatorToTokenId(conditionBlock.getOperator().getOperator());
    // The operator is checked against the parameter's allowed TokenIds before the parser's
    // operator is stored.
    converter.throwExceptionIfOperatorIsNotSupported(conditionBlock.getParameter().getImage(),
        conditionBlock.getOperator().getImage(), operator,
        conditionBlock.getOperator().getCoordinates().getBeginColumn());
    this.operator = conditionBlock.getOperator().getOperator();

    this.value = ConditionUtil.extractValue(conditionBlock.getValue());
  }

  @Override
  public boolean evaluate(Client client) {
    // A null client never matches, not even a negated condition.
    if (client == null) {
      return false;
    }

    switch (parameter) {
      case CLIENT_UUID:
        return Evaluator.evaluate(client.getClientUuid(), isNegated, operator, value);
      case HOSTNAME:
        return Evaluator.evaluate(client.getHostname(), isNegated, operator, value);
      case MOUNTED_VOLUME:
        if (client.getMountedVolumeUuidList() == null) {
          // A client with no volume list is compared as an empty string, so a negated condition
          // such as mountedVolume != "x" can still match it.
          return Evaluator.evaluate("", isNegated, operator, value);
        } else {
          // A volume matches either by its UUID or by its resolved name; a negated condition
          // ("!=" is parsed as a negated EQUALS) must hold for both of them
          for (String volumeUuid : client.getMountedVolumeUuidList()) {
            boolean result = Evaluator.evaluate(volumeUuid, isNegated, operator, value);
            // This retries with the volume name whenever the UUID comparison did not settle the
            // match. For example, with value "vol1" and a volume whose UUID is "abc" and whose
            // name is "vol1": under "=", the UUID gives false, the name gives true, and the client
            // matches. Under "!=", the UUID gives true, the name gives false, and this volume does
            // not match.
            if (result == isNegated) {
              result = Evaluator.evaluate(volumeResolver.getVolumeName(volumeUuid), isNegated,
                  operator, value);
            }
            // The first volume that satisfies the condition returns true. An empty list falls
            // through to false.
            if (result) {
              return true;
            }
          }
        }
        return false;
      case MOUNT_POINT:
        return Evaluator.evaluate(client.getMountPoint(), isNegated, operator, value);
      default:
        // None of the four current constants can reach this branch.
        throw new IllegalStateException("Unknown client filter parameter: " + parameter);
    }
  }
}
