package jp.quavalor.popinfo.sdk.data;

import org.json.JSONObject;

/**
 * One upload of tracked events: the JSON to send and the id range of the rows it holds.
 */
public final class EventBatch {
    /**
     * Created empty, so every batch starts with a JSONObject to fill.
     */
    public JSONObject json = new JSONObject();
    public long minId;
    public long maxId;
}
