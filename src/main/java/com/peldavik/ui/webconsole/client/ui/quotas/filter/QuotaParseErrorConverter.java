/*
 * Supplies the quota-specific vocabulary ParseExceptionConverter uses when building parse errors:
 * parameter images, each parameter's operator descriptions, and value suggestions drawn from the
 * repository and the two resolvers held here.
 */
package com.peldavik.ui.webconsole.client.ui.quotas.filter;

import com.peldavik.ui.webconsole.client.data.QuotaRepository;
import com.peldavik.ui.webconsole.client.data.TenantResolver;
import com.peldavik.ui.webconsole.client.data.VolumeResolver;
import com.peldavik.ui.webconsole.client.parser.filter.ParseExceptionConverter;
import com.peldavik.ui.webconsole.client.parser.filter.TokenId;

import java.util.Collection;

public class QuotaParseErrorConverter extends ParseExceptionConverter {

  private QuotaRepository quotaRepository;
  private VolumeResolver volumeResolver;
  private TenantResolver tenantResolver;

  public QuotaParseErrorConverter(QuotaRepository quotaRepository, VolumeResolver volumeResolver,
      TenantResolver tenantResolver) {
    this.quotaRepository = quotaRepository;
    this.volumeResolver = volumeResolver;
    this.tenantResolver = tenantResolver;
  }

  @Override
  protected Collection<String> getSupportedParameters(boolean singleQuotedConditionAsValue) {
    // The same full list of images is returned whatever the flag.
    return QuotaCondition.Parameter.getListOfImages();
  }

  @Override
  protected Collection<String> getSupportedOperators(String parameter) {
    // The parameter must be a recognized image, since parseImageIgnoreCase returns null for any
    // other name.
    return QuotaCondition.Parameter.parseImageIgnoreCase(parameter)
        .getListOfSupportedOperatorImages();
  }

  @Override
  protected Collection<String> getValueSuggestions(
      String parameter, TokenId operator) {
    // Suggestions are computed on each call from the current repository data and resolvers.
    return QuotaCondition.Parameter.parseImageIgnoreCase(parameter)
        .getValueSuggestions(operator, quotaRepository, volumeResolver, tenantResolver);
  }
}
