/*
 * Builds a serializable request that carries a list of user ids, which are collected one at a time
 * or in bulk through the nested builder and handed over by build().
 */
package com.peldavik.ui.webconsole.shared.configs;

import com.google.common.collect.Lists;

import java.io.Serializable;
import java.util.List;

public class GetUserConfigRequest implements Serializable {
  private static final long serialVersionUID = 1L;

  public static class Builder {
    private List<String> userIds;

    public Builder() {}

    public Builder addUserId(String userId) {
      if (userIds == null) {
        userIds = Lists.newArrayList();
      }
      userIds.add(userId);
      return this;
    }
    public Builder addAllUserIds(List<String> userIdList) {
      if (userIds == null) {
        userIds = Lists.newArrayList();
      }
      userIds.addAll(userIdList);
      return this;
    }
    
    public GetUserConfigRequest build() {
      return new GetUserConfigRequest(this);
    }
  }
  
  @Deprecated
  public GetUserConfigRequest() {}
  
  private GetUserConfigRequest(Builder builder) {
    this.userIds = builder.userIds;
  }
  
  private List<String> userIds;

  /**
   * Returns null if the builder never received an id. Otherwise it returns the same list the
   * builder filled, so ids added to that builder after build() also appear here.
   */
  public List<String> getUserIds() {
    return userIds;
  }
}
