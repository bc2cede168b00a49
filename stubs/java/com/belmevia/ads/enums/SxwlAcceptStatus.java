// Stand-in for the SXWL ad SDK (an ad service is not rebuilt): GDPR consent states.
package com.belmevia.ads.enums;

public enum SxwlAcceptStatus {
  SxwlUnknown,
  SxwlAccepted,
  SxwlRejected
}
