/*
 * Wraps each server endpoint in one static method, and every method follows the same steps. It
 * checks the token, builds a URI from a path and the params, and makes a GET with the params in
 * the query or a POST with them in the body. It runs the request through ApiClient.execute with a
 * holder and an endpoint-specific parser, then turns holder errors and null parses into
 * ApiException. The token checker and request factory are fetched from NakamapApi on each call.
 * Methods with a path parameter take that key out of the caller's map before the remaining entries
 * are sent.
 */
package com.melvodor.nakamap.sdk;

import android.net.Uri;

import java.io.IOException;
import java.util.Map;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;

/**
 * Synchronous API calls. Call them off the UI thread. Every failure comes out as an ApiException:
 * transport and holder errors wrap the cause, and an empty parse carries the server's error code
 * and message.
 */
public final class NakamapApi2 {
    /**
     * Puts the uid from params into the v1 path, so uid "g9" gives "/1/group/g9". The uid is then
     * removed so it is not sent again as a query parameter, which means the caller's map loses
     * that key after this call.
     */
    public static final ApiResponses.GroupCreateResponse getGroup(Map<String, String> params)
            throws ApiException {
        try {
            NakamapApi.getTokenChecker().checkToken();
            String path = String.format("/1/group/%s", params.get("uid"));
            params.remove("uid");
            Uri.Builder uriBuilder = ApiClient.buildUri(NakamapApi.getRequestFactory(), path, params);
            ApiClient.ResponseHolder holder = new ApiClient.ResponseHolder();
            // Besides returning the parsed value, execute leaves the status code, body and any
            // error in the holder, and the two checks below read them.
            ApiResponses.GroupCreateResponse response = ApiClient
                    .execute(
                            NakamapApi.getRequestFactory(),
                            ApiClient.createRequest(NakamapApi.getRequestFactory(), "GET", uriBuilder.build()
                                    .toString()), holder, ApiResponses.GroupCreateParser.getInstance());
            // Holder errors are checked before the null response, so a transport failure is
            // reported with its cause rather than an error code.
            if (holder.getError() != null) {
                throw new ApiException(holder.getError());
            }
            // A null parse with no holder exception means the server returned an error body. Its
            // code and message are passed through.
            if (response == null) {
                throw new ApiException(holder.getStatusCode(), holder.getBody());
            }
            return response;
        } catch (ClientProtocolException e) {
            e.printStackTrace();
            throw new ApiException(e);
        } catch (IOException e) {
            e.printStackTrace();
            throw new ApiException(e);
        }
    }

    /**
     * Works like getGroup against the v2 path and parses into a GroupV2Response. The uid is
     * likewise read into the path and removed from the caller's map.
     */
    public static final ApiResponses.GroupV2Response getGroupV2(Map<String, String> params)
            throws ApiException {
        try {
            NakamapApi.getTokenChecker().checkToken();
            String path = String.format("/2/group/%s", params.get("uid"));
            params.remove("uid");
            Uri.Builder uriBuilder = ApiClient.buildUri(NakamapApi.getRequestFactory(), path, params);
            ApiClient.ResponseHolder holder = new ApiClient.ResponseHolder();
            ApiResponses.GroupV2Response response = ApiClient
                    .execute(
                            NakamapApi.getRequestFactory(),
                            ApiClient.createRequest(NakamapApi.getRequestFactory(), "GET", uriBuilder.build()
                                    .toString()), holder, ApiResponses.GroupV2Parser.getInstance());
            // Same two-stage check as getGroup: an error recorded in the holder takes precedence
            // over a null parse.
            if (holder.getError() != null) {
                throw new ApiException(holder.getError());
            }
            if (response == null) {
                throw new ApiException(holder.getStatusCode(), holder.getBody());
            }
            return response;
        } catch (ClientProtocolException e) {
            e.printStackTrace();
            throw new ApiException(e);
        } catch (IOException e) {
            e.printStackTrace();
            throw new ApiException(e);
        }
    }

    /**
     * Uses a fixed path for the current profile's visible groups. This method removes nothing from
     * params, so every entry goes to buildUri for the query string.
     */
    public static final ApiResponses.PublicGroupsResponse getVisibleGroups(Map<String, String> params)
            throws ApiException {
        try {
            NakamapApi.getTokenChecker().checkToken();
            Uri.Builder uriBuilder = ApiClient.buildUri(NakamapApi.getRequestFactory(),
                    "/1/me/profile/visible_groups", params);
            ApiClient.ResponseHolder holder = new ApiClient.ResponseHolder();
            ApiResponses.PublicGroupsResponse response = ApiClient
                    .execute(
                            NakamapApi.getRequestFactory(),
                            ApiClient.createRequest(NakamapApi.getRequestFactory(), "GET", uriBuilder.build()
                                    .toString()), holder, ApiResponses.PublicGroupsParser.getInstance());
            if (holder.getError() != null) {
                throw new ApiException(holder.getError());
            }
            // A null parse without a holder error becomes an ApiException carrying the status code
            // and raw body.
            if (response == null) {
                throw new ApiException(holder.getStatusCode(), holder.getBody());
            }
            return response;
        } catch (ClientProtocolException e) {
            e.printStackTrace();
            throw new ApiException(e);
        } catch (IOException e) {
            e.printStackTrace();
            throw new ApiException(e);
        }
    }

    /**
     * Uses the list holder, unlike the single-object calls.
     */
    public static final ApiResponses.PublicGroupsResponse getPublicGroups(Map<String, String> params)
            throws ApiException {
        // Every entry in params goes into the query string of the public group request, and the
        // map is not changed here.
        try {
            NakamapApi.getTokenChecker().checkToken();
            Uri.Builder uriBuilder = ApiClient.buildUri(NakamapApi.getRequestFactory(), "/1/public_groups", params);
            ApiClient.ListResponseHolder holder = new ApiClient.ListResponseHolder();
            ApiResponses.PublicGroupsResponse response = ApiClient
                    .execute(
                            NakamapApi.getRequestFactory(),
                            ApiClient.createRequest(NakamapApi.getRequestFactory(), "GET", uriBuilder.build()
                                    .toString()), holder, ApiResponses.PublicGroupsParser.getInstance());
            // The list holder is checked in the same order as ResponseHolder: its error first,
            // then a null response.
            if (holder.getError() != null) {
                throw new ApiException(holder.getError());
            }
            if (response == null) {
                throw new ApiException(holder.getStatusCode(), holder.getBody());
            }
            return response;
        } catch (ClientProtocolException e) {
            e.printStackTrace();
            throw new ApiException(e);
        } catch (IOException e) {
            e.printStackTrace();
            throw new ApiException(e);
        }
    }

    /**
     * Group list via the v3 endpoint, also using the list holder.
     */
    public static final ApiResponses.GroupListResponse getGroups(Map<String, String> params)
            throws ApiException {
        try {
            NakamapApi.getTokenChecker().checkToken();
            // The whole params map becomes the query string of the v3 group list request.
            Uri.Builder uriBuilder = ApiClient.buildUri(NakamapApi.getRequestFactory(), "/3/groups", params);
            ApiClient.ListResponseHolder holder = new ApiClient.ListResponseHolder();
            ApiResponses.GroupListResponse response = ApiClient
                    .execute(
                            NakamapApi.getRequestFactory(),
                            ApiClient.createRequest(NakamapApi.getRequestFactory(), "GET", uriBuilder.build()
                                    .toString()), holder, ApiResponses.GroupListResponseParser.getInstance());
            if (holder.getError() != null) {
                throw new ApiException(holder.getError());
            }
            if (response == null) {
                throw new ApiException(holder.getStatusCode(), holder.getBody());
            }
            return response;
        } catch (ClientProtocolException e) {
            e.printStackTrace();
            throw new ApiException(e);
        } catch (IOException e) {
            e.printStackTrace();
            throw new ApiException(e);
        }
    }

    /**
     * This is the only call here that skips the token check before the request. The params go in
     * the POST body, and the URI is built from the path alone.
     */
    public static final ApiResponses.SignupFreeResponse signUp(Map<String, String> params)
            throws ApiException {
        try {
            Uri.Builder uriBuilder = ApiClient.buildUri(NakamapApi.getRequestFactory(), "/2/signup/free");
            // The cast to HttpPost depends on createRequest returning that type for "POST" when
            // given a body map; a different type would throw ClassCastException, which neither
            // catch handles.
            HttpPost request = (HttpPost) ApiClient.createRequest(NakamapApi.getRequestFactory(), "POST",
                    uriBuilder.build().toString(), params);
            ApiClient.ResponseHolder holder = new ApiClient.ResponseHolder();
            ApiResponses.SignupFreeResponse response = ApiClient.execute(NakamapApi.getRequestFactory(),
                    request, holder, ApiResponses.SignupFreeParser.getInstance());
            if (holder.getError() != null) {
                throw new ApiException(holder.getError());
            }
            if (response == null) {
                throw new ApiException(holder.getStatusCode(), holder.getBody());
            }
            return response;
        } catch (ClientProtocolException e) {
            e.printStackTrace();
            throw new ApiException(e);
        } catch (IOException e) {
            e.printStackTrace();
            throw new ApiException(e);
        }
    }

    /**
     * Runs the usual token check, then posts params in the body to the OAuth token path and parses
     * the reply into an AccessTokenResponse.
     */
    public static final ApiResponses.AccessTokenResponse requestAccessToken(Map<String, String> params)
            throws ApiException {
        try {
            NakamapApi.getTokenChecker().checkToken();
            Uri.Builder uriBuilder = ApiClient.buildUri(NakamapApi.getRequestFactory(), "/oauth/access_token");
            HttpPost request = (HttpPost) ApiClient.createRequest(NakamapApi.getRequestFactory(), "POST",
                    uriBuilder.build().toString(), params);
            ApiClient.ResponseHolder holder = new ApiClient.ResponseHolder();
            ApiResponses.AccessTokenResponse response = ApiClient.execute(NakamapApi.getRequestFactory(),
                    request, holder, ApiResponses.AccessTokenResponseParser.getInstance());
            // A holder error means the exchange failed before a usable reply, so the cause is
            // wrapped and no status code is reported.
            if (holder.getError() != null) {
                throw new ApiException(holder.getError());
            }
            if (response == null) {
                throw new ApiException(holder.getStatusCode(), holder.getBody());
            }
            return response;
        } catch (ClientProtocolException e) {
            e.printStackTrace();
            throw new ApiException(e);
        } catch (IOException e) {
            e.printStackTrace();
            throw new ApiException(e);
        }
    }

    /**
     * Sends a GET with params as the query string on a path ending in a slash; the result is
     * parsed into a NonceResponse.
     */
    public static final ApiResponses.NonceResponse getNonce(Map<String, String> params)
            throws ApiException {
        try {
            NakamapApi.getTokenChecker().checkToken();
            Uri.Builder uriBuilder = ApiClient.buildUri(NakamapApi.getRequestFactory(), "/1/nonce/", params);
            ApiClient.ResponseHolder holder = new ApiClient.ResponseHolder();
            ApiResponses.NonceResponse response = ApiClient.execute(NakamapApi.getRequestFactory(),
                    ApiClient.createRequest(NakamapApi.getRequestFactory(), "GET", uriBuilder.build()
                            .toString()), holder, ApiResponses.NonceResponseParser.getInstance());
            if (holder.getError() != null) {
                throw new ApiException(holder.getError());
            }
            // An empty parse still yields an exception rather than a null return, so callers never
            // receive null from a successful return.
            if (response == null) {
                throw new ApiException(holder.getStatusCode(), holder.getBody());
            }
            return response;
        } catch (ClientProtocolException e) {
            e.printStackTrace();
            throw new ApiException(e);
        } catch (IOException e) {
            e.printStackTrace();
            throw new ApiException(e);
        }
    }

    /**
     * Sends a GET with params in the query and parses the reply into a PingResponse; it follows
     * the same token check and error handling as the calls above.
     */
    public static final ApiResponses.PingResponse ping(Map<String, String> params)
            throws ApiException {
        try {
            NakamapApi.getTokenChecker().checkToken();
            Uri.Builder uriBuilder = ApiClient.buildUri(NakamapApi.getRequestFactory(), "/1/ping/", params);
            ApiClient.ResponseHolder holder = new ApiClient.ResponseHolder();
            ApiResponses.PingResponse response = ApiClient.execute(NakamapApi.getRequestFactory(),
                    ApiClient.createRequest(NakamapApi.getRequestFactory(), "GET", uriBuilder.build()
                            .toString()), holder, ApiResponses.PingResponseParser.getInstance());
            if (holder.getError() != null) {
                throw new ApiException(holder.getError());
            }
            if (response == null) {
                throw new ApiException(holder.getStatusCode(), holder.getBody());
            }
            return response;
        } catch (ClientProtocolException e) {
            e.printStackTrace();
            throw new ApiException(e);
        } catch (IOException e) {
            e.printStackTrace();
            throw new ApiException(e);
        }
    }

    /**
     * Sends params as a POST body; unlike the GET calls, the URI here is built from the path only,
     * with no query string.
     */
    public static final ApiResponses.AppDataResponse postAppData(Map<String, String> params)
            throws ApiException {
        try {
            NakamapApi.getTokenChecker().checkToken();
            Uri.Builder uriBuilder = ApiClient.buildUri(NakamapApi.getRequestFactory(), "/1/appdata/");
            HttpPost request = (HttpPost) ApiClient.createRequest(NakamapApi.getRequestFactory(), "POST",
                    uriBuilder.build().toString(), params);
            ApiClient.ResponseHolder holder = new ApiClient.ResponseHolder();
            ApiResponses.AppDataResponse response = ApiClient.execute(NakamapApi.getRequestFactory(),
                    request, holder, ApiResponses.AppDataParser.getInstance());
            if (holder.getError() != null) {
                throw new ApiException(holder.getError());
            }
            if (response == null) {
                throw new ApiException(holder.getStatusCode(), holder.getBody());
            }
            return response;
        } catch (ClientProtocolException e) {
            e.printStackTrace();
            throw new ApiException(e);
        } catch (IOException e) {
            e.printStackTrace();
            throw new ApiException(e);
        }
    }

    /**
     * The ranking id picks the path, so ranking_id "r1" gives "/1/ranking/r1/score". It is read
     * while the URI is built and removed afterwards, so only the remaining params go into the POST
     * body, and the caller's map loses that key.
     */
    public static final ApiResponses.RankingScoreResponse postRankingScore(Map<String, String> params)
            throws ApiException {
        try {
            NakamapApi.getTokenChecker().checkToken();
            Uri.Builder uriBuilder = ApiClient.buildUri(NakamapApi.getRequestFactory(),
                    String.format("/1/ranking/%s/score", params.get("ranking_id")));
            params.remove("ranking_id");
            HttpPost request = (HttpPost) ApiClient.createRequest(NakamapApi.getRequestFactory(), "POST",
                    uriBuilder.build().toString(), params);
            ApiClient.ResponseHolder holder = new ApiClient.ResponseHolder();
            ApiResponses.RankingScoreResponse response = ApiClient.execute(NakamapApi.getRequestFactory(),
                    request, holder, ApiResponses.RankingScoreResponseParser.getInstance());
            // The holder error is checked before the null response here too, so a failed transport
            // is reported by its cause rather than by a status code.
            if (holder.getError() != null) {
                throw new ApiException(holder.getError());
            }
            if (response == null) {
                throw new ApiException(holder.getStatusCode(), holder.getBody());
            }
            return response;
        } catch (ClientProtocolException e) {
            e.printStackTrace();
            throw new ApiException(e);
        } catch (IOException e) {
            e.printStackTrace();
            throw new ApiException(e);
        }
    }

    /**
     * Carries one of two payloads: a wrapped cause with code 0 and an empty message, or a server
     * status code and body with no cause.
     */
    public static final class ApiException extends Exception {
        /**
         * The defaults of 0 and an empty string stay in place for the no-argument and
         * cause-wrapping constructors, so getErrorMessage does not return null after either of
         * those.
         */
        private int errorCode = 0;
        private String errorMessage = "";

        public ApiException() {
        }

        /**
         * Used for a null parse: errorCode gets the holder's status code and errorMessage the raw
         * response body, which may itself be null.
         */
        public ApiException(int errorCode, String errorMessage) {
            this.errorCode = errorCode;
            this.errorMessage = errorMessage;
        }

        public ApiException(Throwable e) {
            super(e);
        }

        /**
         * Returns the holder status code when the exception was thrown for a null parse; otherwise
         * it stays 0.
         */
        public final int getErrorCode() {
            return errorCode;
        }

        /**
         * Returns the body text passed in for a null parse, or the empty default when a cause was
         * wrapped.
         */
        public final String getErrorMessage() {
            return errorMessage;
        }
    }
}
