// Stand-in for the SXWL ad SDK (an ad service is not rebuilt): the reward verification result.
package com.belmevia.ads;

public class SxwlAdRewardVerify {
  private final boolean reward;
  private final int errCode;
  private final String errMsg;

  public SxwlAdRewardVerify(boolean reward, int errCode, String errMsg) {
    this.reward = reward;
    this.errCode = errCode;
    this.errMsg = errMsg;
  }

  public boolean isReward() {
    return reward;
  }

  public int getErrCode() {
    return errCode;
  }

  public String getErrMsg() {
    return errMsg;
  }
}
