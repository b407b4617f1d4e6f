/* Callback of the MKeySDK replacement (see MKeySDK): called once per call with its result. */
package com.custle.ksmkey;

public interface MKeySDKCallback {
  void onResult(MKeySDKResult result);
}
