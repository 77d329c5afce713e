package com.melvodor.nakamap.sdk;

import android.net.Uri;

import java.io.IOException;
import java.util.Map;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;

/**
 * Synchronous API calls. Call them off the UI thread. Every failure comes out as an ApiException:
 * transport and handler errors wrap the cause, and an empty parse carries the server's error code
 * and message.
 */
public final class NakamapApi2 {
    /**
     * Fetches one group through the v1 endpoint. The params map is modified.
     */
    public static final ApiResponses.GroupCreateResponse getGroup(Map<String, String> params)
            throws ApiException {
        try {
            // The token is checked before building the request, so each call starts with a valid
            // session.
            NakamapApi.getSession().checkToken();
            // The uid goes into the path and is then removed so it is not also sent as a query
            // parameter. A missing uid produces the path "/1/group/null".
            String path = String.format("/1/group/%s", new Object[]{params.get("uid")});
            params.remove("uid");
            Uri.Builder localBuilder = ApiHttpClient.buildUriWithParams(NakamapApi.getRequestFactory(), path, params);
            ApiHttpClient.ResponseHandler handler = new ApiHttpClient.ResponseHandler();
            ApiResponses.GroupCreateResponse response = ApiHttpClient
                    .execute(
                            NakamapApi.getRequestFactory(),
                            (HttpGet) ApiHttpClient.createRequest(NakamapApi.getRequestFactory(), "GET", localBuilder.build()
                                    .toString()), handler, ApiResponses.GroupCreateResponseParser.getInstance());
            // Handler errors are checked before the null response, so a transport failure is
            // reported with its cause rather than an error code.
            if (handler.getException() != null) {
                throw new ApiException(handler.getException());
            }
            // A null parse with no handler exception means the server returned an error body. Its
            // code and message are passed through.
            if (response == null) {
                throw new ApiException(handler.getErrorCode(), handler.getErrorMessage());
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
     * Same flow as getGroup, against the v2 group endpoint and parser.
     */
    public static final ApiResponses.GroupV2Response getGroupV2(Map<String, String> params)
            throws ApiException {
        try {
            NakamapApi.getSession().checkToken();
            // The uid is taken from params and removed, in the same way as in getGroup.
            String path = String.format("/2/group/%s", new Object[]{params.get("uid")});
            params.remove("uid");
            Uri.Builder localBuilder = ApiHttpClient.buildUriWithParams(NakamapApi.getRequestFactory(), path, params);
            ApiHttpClient.ResponseHandler handler = new ApiHttpClient.ResponseHandler();
            ApiResponses.GroupV2Response response = ApiHttpClient
                    .execute(
                            NakamapApi.getRequestFactory(),
                            (HttpGet) ApiHttpClient.createRequest(NakamapApi.getRequestFactory(), "GET", localBuilder.build()
                                    .toString()), handler, ApiResponses.GroupV2ResponseParser.getInstance());
            if (handler.getException() != null) {
                throw new ApiException(handler.getException());
            }
            if (response == null) {
                throw new ApiException(handler.getErrorCode(), handler.getErrorMessage());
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

    public static final ApiResponses.VisibleGroupsResponse getVisibleGroups(Map<String, String> params)
            throws ApiException {
        try {
            NakamapApi.getSession().checkToken();
            Uri.Builder localBuilder = ApiHttpClient.buildUriWithParams(NakamapApi.getRequestFactory(),
                    "/1/me/profile/visible_groups", params);
            ApiHttpClient.ResponseHandler handler = new ApiHttpClient.ResponseHandler();
            ApiResponses.VisibleGroupsResponse response = ApiHttpClient
                    .execute(
                            NakamapApi.getRequestFactory(),
                            (HttpGet) ApiHttpClient.createRequest(NakamapApi.getRequestFactory(), "GET", localBuilder.build()
                                    .toString()), handler, ApiResponses.VisibleGroupsResponseParser.getInstance());
            if (handler.getException() != null) {
                throw new ApiException(handler.getException());
            }
            if (response == null) {
                throw new ApiException(handler.getErrorCode(), handler.getErrorMessage());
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
     * Uses the list handler, unlike the single-object calls.
     */
    public static final ApiResponses.PublicGroupsResponse getPublicGroups(Map<String, String> params)
            throws ApiException {
        try {
            NakamapApi.getSession().checkToken();
            Uri.Builder localBuilder = ApiHttpClient.buildUriWithParams(NakamapApi.getRequestFactory(), "/1/public_groups", params);
            ApiHttpClient.ListResponseHandler handler = new ApiHttpClient.ListResponseHandler();
            ApiResponses.PublicGroupsResponse response = ApiHttpClient
                    .execute(
                            NakamapApi.getRequestFactory(),
                            (HttpGet) ApiHttpClient.createRequest(NakamapApi.getRequestFactory(), "GET", localBuilder.build()
                                    .toString()), handler, ApiResponses.PublicGroupsResponseParser.getInstance());
            if (handler.getException() != null) {
                throw new ApiException(handler.getException());
            }
            if (response == null) {
                throw new ApiException(handler.getErrorCode(), handler.getErrorMessage());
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
     * Group list via the v3 endpoint, also using the list handler.
     */
    public static final ApiResponses.GroupListResponse getGroups(Map<String, String> params)
            throws ApiException {
        try {
            NakamapApi.getSession().checkToken();
            Uri.Builder localBuilder = ApiHttpClient.buildUriWithParams(NakamapApi.getRequestFactory(), "/3/groups", params);
            ApiHttpClient.ListResponseHandler handler = new ApiHttpClient.ListResponseHandler();
            ApiResponses.GroupListResponse response = ApiHttpClient
                    .execute(
                            NakamapApi.getRequestFactory(),
                            (HttpGet) ApiHttpClient.createRequest(NakamapApi.getRequestFactory(), "GET", localBuilder.build()
                                    .toString()), handler, ApiResponses.GroupListResponseParser.getInstance());
            if (handler.getException() != null) {
                throw new ApiException(handler.getException());
            }
            if (response == null) {
                throw new ApiException(handler.getErrorCode(), handler.getErrorMessage());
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
     * The only call that skips checkToken, because no session exists yet before signup. Params are
     * sent as a POST body.
     */
    public static final ApiResponses.SignupResponse signUp(Map<String, String> params)
            throws ApiException {
        try {
            Uri.Builder localBuilder = ApiHttpClient.buildUri(NakamapApi.getRequestFactory(), "/2/signup/free");
            HttpPost localHttpPost = (HttpPost) ApiHttpClient.createRequestWithParams(NakamapApi.getRequestFactory(), "POST",
                    localBuilder.build().toString(), params);
            ApiHttpClient.ResponseHandler handler = new ApiHttpClient.ResponseHandler();
            ApiResponses.SignupResponse response = ApiHttpClient.execute(NakamapApi.getRequestFactory(),
                    localHttpPost, handler, ApiResponses.SignupResponseParser.getInstance());
            if (handler.getException() != null) {
                throw new ApiException(handler.getException());
            }
            if (response == null) {
                throw new ApiException(handler.getErrorCode(), handler.getErrorMessage());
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
     * The token request still checks the current session first.
     */
    public static final ApiResponses.AccessTokenResponse requestAccessToken(Map<String, String> params)
            throws ApiException {
        try {
            NakamapApi.getSession().checkToken();
            Uri.Builder localBuilder = ApiHttpClient.buildUri(NakamapApi.getRequestFactory(), "/oauth/access_token");
            HttpPost localHttpPost = (HttpPost) ApiHttpClient.createRequestWithParams(NakamapApi.getRequestFactory(), "POST",
                    localBuilder.build().toString(), params);
            ApiHttpClient.ResponseHandler handler = new ApiHttpClient.ResponseHandler();
            ApiResponses.AccessTokenResponse response = ApiHttpClient.execute(NakamapApi.getRequestFactory(),
                    localHttpPost, handler, ApiResponses.AccessTokenResponseParser.getInstance());
            if (handler.getException() != null) {
                throw new ApiException(handler.getException());
            }
            if (response == null) {
                throw new ApiException(handler.getErrorCode(), handler.getErrorMessage());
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

    public static final ApiResponses.NonceResponse getNonce(Map<String, String> params)
            throws ApiException {
        try {
            NakamapApi.getSession().checkToken();
            Uri.Builder localBuilder = ApiHttpClient.buildUriWithParams(NakamapApi.getRequestFactory(), "/1/nonce/", params);
            ApiHttpClient.ResponseHandler handler = new ApiHttpClient.ResponseHandler();
            ApiResponses.NonceResponse response = ApiHttpClient.execute(NakamapApi.getRequestFactory(),
                    (HttpGet) ApiHttpClient.createRequest(NakamapApi.getRequestFactory(), "GET", localBuilder.build()
                            .toString()), handler, ApiResponses.NonceResponseParser.getInstance());
            if (handler.getException() != null) {
                throw new ApiException(handler.getException());
            }
            if (response == null) {
                throw new ApiException(handler.getErrorCode(), handler.getErrorMessage());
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

    public static final ApiResponses.PingResponse ping(Map<String, String> params)
            throws ApiException {
        try {
            NakamapApi.getSession().checkToken();
            Uri.Builder localBuilder = ApiHttpClient.buildUriWithParams(NakamapApi.getRequestFactory(), "/1/ping/", params);
            ApiHttpClient.ResponseHandler handler = new ApiHttpClient.ResponseHandler();
            ApiResponses.PingResponse response = ApiHttpClient.execute(NakamapApi.getRequestFactory(),
                    (HttpGet) ApiHttpClient.createRequest(NakamapApi.getRequestFactory(), "GET", localBuilder.build()
                            .toString()), handler, ApiResponses.PingResponseParser.getInstance());
            if (handler.getException() != null) {
                throw new ApiException(handler.getException());
            }
            if (response == null) {
                throw new ApiException(handler.getErrorCode(), handler.getErrorMessage());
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

    public static final ApiResponses.AppDataResponse postAppData(Map<String, String> params)
            throws ApiException {
        try {
            NakamapApi.getSession().checkToken();
            Uri.Builder localBuilder = ApiHttpClient.buildUri(NakamapApi.getRequestFactory(), "/1/appdata/");
            HttpPost localHttpPost = (HttpPost) ApiHttpClient.createRequestWithParams(NakamapApi.getRequestFactory(), "POST",
                    localBuilder.build().toString(), params);
            ApiHttpClient.ResponseHandler handler = new ApiHttpClient.ResponseHandler();
            ApiResponses.AppDataResponse response = ApiHttpClient.execute(NakamapApi.getRequestFactory(),
                    localHttpPost, handler, ApiResponses.AppDataResponseParser.getInstance());
            if (handler.getException() != null) {
                throw new ApiException(handler.getException());
            }
            if (response == null) {
                throw new ApiException(handler.getErrorCode(), handler.getErrorMessage());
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
     * ranking_id selects the path and is removed before the remaining params are posted, so it
     * never appears in the body.
     */
    public static final ApiResponses.RankingScoreResponse postRankingScore(Map<String, String> params)
            throws ApiException {
        try {
            NakamapApi.getSession().checkToken();
            Uri.Builder localBuilder = ApiHttpClient.buildUri(NakamapApi.getRequestFactory(),
                    String.format("/1/ranking/%s/score", new Object[]{params.get("ranking_id")}));
            params.remove("ranking_id");
            HttpPost localHttpPost = (HttpPost) ApiHttpClient.createRequestWithParams(NakamapApi.getRequestFactory(), "POST",
                    localBuilder.build().toString(), params);
            ApiHttpClient.ResponseHandler handler = new ApiHttpClient.ResponseHandler();
            ApiResponses.RankingScoreResponse response = ApiHttpClient.execute(NakamapApi.getRequestFactory(),
                    localHttpPost, handler, ApiResponses.RankingScoreResponseParser.getInstance());
            if (handler.getException() != null) {
                throw new ApiException(handler.getException());
            }
            if (response == null) {
                throw new ApiException(handler.getErrorCode(), handler.getErrorMessage());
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
     * errorCode is 0 and errorMessage is empty unless the server supplied them. Exceptions that
     * wrap a cause keep these defaults.
     */
    public static final class ApiException extends Exception {
        private int errorCode = 0;
        private String errorMessage = "";

        public ApiException() {
        }

        public ApiException(int errorCode, String errorMessage) {
            this.errorCode = errorCode;
            this.errorMessage = errorMessage;
        }

        public ApiException(Throwable e) {
            super(e);
        }

        public final int getErrorCode() {
            return errorCode;
        }

        public final String getErrorMessage() {
            return errorMessage;
        }
    }
}
