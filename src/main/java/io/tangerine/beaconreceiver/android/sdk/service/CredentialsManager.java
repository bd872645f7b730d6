/*
 * Holds developer, application and handset ids in mutable fields with package-private accessors;
 * until they are set, the numeric ids read 0 and the handset id reads null.
 */
package io.tangerine.beaconreceiver.android.sdk.service;

class CredentialsManager {
  private int mDeveloperId;
  private int mApplicationId;
  private String mHandsetId;
  
  CredentialsManager() {
  }
  
  int getDeveloperId() {
    return mDeveloperId;
  }

  void setDeveloperId(int developerId) {
    mDeveloperId = developerId;
  }
  
  int getApplicationId() {
    return mApplicationId;
  }

  void setApplicationId(int applicationId) {
    mApplicationId = applicationId;
  }
  
  String getHandsetId() {
    return mHandsetId;
  }
  
  void setHandsetId(String handsetId) {
    mHandsetId = handsetId;
  }
}
