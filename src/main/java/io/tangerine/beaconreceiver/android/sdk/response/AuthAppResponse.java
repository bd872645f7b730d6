/*
 * Carries the access token and its expiry date from authentication, with the status inherited from
 * Response. AccessTokenManager takes the token only when the status maps to StatusCode.OK, and
 * then calls getExpirationDate().getTime().
 */
package io.tangerine.beaconreceiver.android.sdk.response;

import java.util.Date;

public class AuthAppResponse extends Response {
    private String accessToken;
    private Date expirationDate;

    public String getAccessToken() {
        return accessToken;
    }

    public Date getExpirationDate() {
        return expirationDate;
    }
}
