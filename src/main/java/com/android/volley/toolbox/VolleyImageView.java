package com.android.volley.toolbox;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.android.volley.VolleyError;

/**
 * An ImageView that loads its image from a URL through an ImageLoader, scaled to the view,
 * and tells its ResponseObserver, when there is one, how it went.
 */
public class VolleyImageView extends ImageView {

	public interface ResponseObserver {
		public void onError();
		public void onSuccess();
	}

	private ResponseObserver responseObserver;
	private ImageLoader.ImageContainer imageContainer;

	public VolleyImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setResponseObserver(ResponseObserver observer) {
		responseObserver = observer;
	}

	public void setImageUrl(String url, ImageLoader imageLoader) {
		final ResponseObserver observer = responseObserver;

		if (imageContainer != null) imageContainer.cancelRequest();

		imageContainer = imageLoader.get(url, new ImageLoader.ImageListener() {
			@Override
			public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
				// an immediate answer without a bitmap only says that the request is on its way
				if (response.getBitmap() == null) return;

				setImageBitmap(response.getBitmap());
				if (observer != null) observer.onSuccess();
			}

			@Override
			public void onErrorResponse(VolleyError error) {
				if (observer != null) observer.onError();
			}
		}, getWidth(), getHeight(), getScaleType());
	}
}
