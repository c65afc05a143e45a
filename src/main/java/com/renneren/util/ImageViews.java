package com.renneren.util;

import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.widget.ImageView;

public class ImageViews {

	public interface LoadingImageDelegate {
		/** task sets the image and then calls onPostLoad. */
		void onPreLoad(ImageView imageView, Interfaces.TaskNoParamNoReturn task);

		void onPostLoad(ImageView imageView);
	}

	/**
	 * Downloads (or reads from the cache of Images) the picture off the main thread, then hands the
	 * delegate the task that shows it, or defaultResId when there is no URL or the load failed.
	 */
	public static void loadDrawable(final ImageView imageView, final String url, final int defaultResId, final LoadingImageDelegate delegate) {
		new AsyncTask<Void, Void, Drawable>() {
			@Override
			protected Drawable doInBackground(Void... params) {
				return url == null || url.isEmpty() ? null : Images.getDrawable(url);
			}

			@Override
			protected void onPostExecute(final Drawable drawable) {
				Interfaces.TaskNoParamNoReturn task = new Interfaces.TaskNoParamNoReturn() {
					@Override
					public void run() {
						if (drawable != null)
							imageView.setImageDrawable(drawable);
						else
							Images.setResId(imageView, defaultResId);
						if (delegate != null)
							delegate.onPostLoad(imageView);
					}
				};
				if (delegate != null)
					delegate.onPreLoad(imageView, task);
				else
					task.run();
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
}
