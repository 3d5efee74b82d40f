/*
 * Supplies the client-specific parameter names, operator names and value suggestions that
 * ParseExceptionConverter uses when it describes a query error. All of them are derived from
 * ClientCondition.Parameter, with the repository and the resolver kept only for the value
 * suggestions.
 */
package com.peldavik.ui.webconsole.client.ui.clients.filter;

import com.peldavik.ui.webconsole.client.data.ClientRepository;
import com.peldavik.ui.webconsole.client.data.VolumeResolver;
import com.peldavik.ui.webconsole.client.parser.filter.ParseExceptionConverter;
import com.peldavik.ui.webconsole.client.parser.filter.TokenId;

import java.util.Collection;

public class ClientParseErrorConverter extends ParseExceptionConverter {

  private ClientRepository clientRepository;
  private VolumeResolver volumeResolver;

  public ClientParseErrorConverter(ClientRepository clientRepository, VolumeResolver volumeResolver) {
    this.clientRepository = clientRepository;
    this.volumeResolver = volumeResolver;
  }

  @Override
  protected Collection<String> getSupportedParameters(boolean promt) {
    // The flag is not read, so every client parameter image is returned in every case.
    return ClientCondition.Parameter.getListOfImages();
  }

  @Override
  protected Collection<String> getSupportedOperators(String parameter) {
    // The name must be a recognized client parameter, because parseImageIgnoreCase returns null
    // for any other name.
    return ClientCondition.Parameter.parseImageIgnoreCase(parameter).getListOfSupportedOperatorImages();
  }

  @Override
  protected Collection<String> getValueSuggestions(String parameter,
      TokenId operator) {
    // Suggestions come from the parameter's enum constant, using the repository and resolver given
    // at construction.
    return ClientCondition.Parameter.parseImageIgnoreCase(parameter)
        .getValueSuggestions(operator, clientRepository, volumeResolver);
  }
}
