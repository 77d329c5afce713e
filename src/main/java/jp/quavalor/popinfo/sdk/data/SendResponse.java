package jp.quavalor.popinfo.sdk.data;

import java.util.ArrayList;

/**
 * The server's answer to a sent Wi-Fi scan: one item per reported area.
 */
public final class SendResponse {
    public ArrayList items = new ArrayList();

    /**
     * An inner, non-static class: creating one needs a SendResponse, as in response.new
     * ResponseItem().
     */
    public final class ResponseItem {
        public String infoId;
        /** "sent", "ignored" or "retry" */
        public String status;
        /** seconds to wait before the area may be reported again */
        public long retryAfter;
    }
}
