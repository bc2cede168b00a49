// Stand-in for the SXWL ad SDK (an ad service is not rebuilt): an error with a code and a message.
package com.belmevia.ads.bean;

public class SxwlError {
  public final int code;
  public final String msg;

  public SxwlError(int code, String msg) {
    this.code = code;
    this.msg = msg;
  }
}
