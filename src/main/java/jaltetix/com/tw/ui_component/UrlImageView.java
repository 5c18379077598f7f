package jaltetix.com.tw.ui_component;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import jaltetix.com.tw.utilities.CacheManager;
import jaltetix.com.tw.utilities.UITool;

/**
 * Image view that loads a remote URL through the cache, or a local file path, scaled to its
 * measured size.
 */
public class UrlImageView extends ImageView {
	private final String LOG_TAG = "UrlImageView";
	private Context mContext;
	/**
	 * Stays -1 until the first pre-draw pass records the measured size.
	 */
	private int width = -1;
	private int height = -1;
	private String mImageUrl = null;
	
	public UrlImageView(Context context) {
		super(context);
		mContext = context;
		detectSize();
	}

	public UrlImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		detectSize();
	}

	public UrlImageView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		mContext = context;
		detectSize();
	}
	
	private void detectSize() {
		final UrlImageView view = this;
		ViewTreeObserver vto = view.getViewTreeObserver();
		vto.addOnPreDrawListener(
				new ViewTreeObserver.OnPreDrawListener() {
					
					@Override
					public boolean onPreDraw() {
						// The listener removes itself, so the size is captured once and any
						// pending URL loads then.
						view.getViewTreeObserver().removeOnPreDrawListener(this);
						height = view.getMeasuredHeight();
						width = view.getMeasuredWidth();
						
						if(mImageUrl != null) {
							// The case-insensitive "http" prefix also matches https URLs.
							boolean isRemoteUrl = mImageUrl.toLowerCase().startsWith("http");
							if(isRemoteUrl) {
								loadImageFromCacheManager();
							}
							else {
								loadImageFromLocalPath(mImageUrl);
							}
						}
						return true;
					}
		});
	}
	
	private void loadImageFromCacheManager() {
		
		final UrlImageView view = this;
		
		CacheManager.getImageDrawableFromUrl(mImageUrl, 
				width, 
				height, 
				new CacheManager.WebImageDownloadListener() {
					
					@Override
					public void onImageGotten(String strUrl, Drawable imageDrawable,
											  boolean fromCache) {
						view.setImageDrawable(imageDrawable);
					}
					
					@Override
					public void errorOccured(String strUrl, String errorType) {
					}
		});
	}
	
	private void loadImageFromLocalPath(String filePath) {
		Drawable drawable = UITool.downsampledDrawable(mContext, filePath, width, height);
		this.setImageDrawable(drawable);
	}
	
	public void setImageUrl(String imageUrl) {
		setImageUrl(imageUrl, null);
	}
	
	public void setImageUrl(String imageUrl, Drawable loadingDrawable) {
		mImageUrl = imageUrl;
		// imageUrl must be non-null.
		boolean isRemoteUrl = imageUrl.toLowerCase().startsWith("http");

		// Before measurement, the URL is only stored and the pre-draw listener loads it later. A
		// measured size of 0 (wrap content, no image yet) loads the image at full size.
		if(width >= 0 && height >= 0) {
			//UrlImageView has been recognized its size
			
			if(isRemoteUrl) {
				loadImageFromCacheManager();
			}
			else {
				loadImageFromLocalPath(imageUrl);
			}
		}

		// The loading drawable is set after the load call and only for remote URLs; local files
		// never show it.
		if(isRemoteUrl && loadingDrawable != null) {
			//There is probably some delay between setUrl and UrlImageView 
			//show the image.
			//If remote image, set this temp image is a better solution. 
			this.setImageDrawable(loadingDrawable);
		}
	}
	
}
