/*
 * Constant signup defaults: the EXPRESS dialer and the lowercase ISO country "us" returned by
 * getDefaultCountry.
 */
package com.elvalio.itelmobiledialer.signup;

import com.elvalio.itelmobiledialer.service.DialerService;

public final class SignupDefaults {
  public static final DialerService.Dialer defaultDialer = DialerService.Dialer.EXPRESS;

  public static String getDefaultCountry()
  {
    return "us";
  }

}
