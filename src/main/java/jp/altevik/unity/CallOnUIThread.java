/*
 * Posts a Runnable to the context's main looper and returns without waiting.
 */
package jp.altevik.unity;

import android.content.Context;
import android.os.Handler;

public class CallOnUIThread {

	public static void call(Context iContext, final Runnable iProc) {
		Handler h = new Handler(iContext.getMainLooper());
		h.post(iProc);
	}

}
