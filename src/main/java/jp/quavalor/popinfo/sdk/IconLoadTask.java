/*
 * Downloads one icon off the UI thread, then on the UI thread either shows the cached file in the
 * given view and asks PopinfoService to update widgets, or shows the error drawable.
 */
package jp.quavalor.popinfo.sdk;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.ImageView;

final class IconLoadTask extends AsyncTask<Object, Integer, Object>
{
	private final Context context;
	private final String iconUrl;
	private final ImageView imageView;

	IconLoadTask(Context context, String iconUrl, ImageView imageView)
	{
		this.context = context;
		this.iconUrl = iconUrl;
		this.imageView = imageView;
	}

	@Override
	protected final Object doInBackground(Object ...params)
	{
		return PopinfoUtils.downloadIcon(context, iconUrl);
	}
	
	@Override
	protected final void onPostExecute(Object result)
	{
		// The result is the boxed boolean returned by downloadIcon, so this cast always holds.
		boolean success = (Boolean)result;
		if (success)
		{
			PopinfoUtils.showIcon(context, imageView, iconUrl);
			PopinfoUtils.startPopinfoService(context, "jp.quavalor.popinfo.sdk.intent.UPDATE_WIDGET");
		}
		else
		{
			int resourceId = PopinfoUtils.getResourceId(context, "popinfo_error_icon", "drawable");
			imageView.setImageResource(resourceId);
		}
	}
}
