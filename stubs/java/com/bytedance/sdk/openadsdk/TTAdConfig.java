// Stand-in for the Pangle SDK's TTAdConfig (an ad service is not rebuilt): its builder keeps nothing.
package com.bytedance.sdk.openadsdk;

public class TTAdConfig {
  public static class Builder {
    public Builder appId(String appId) {
      return this;
    }

    public Builder useMediation(boolean useMediation) {
      return this;
    }

    public Builder supportMultiProcess(boolean supportMultiProcess) {
      return this;
    }

    public TTAdConfig build() {
      return new TTAdConfig();
    }
  }
}
