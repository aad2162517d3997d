/*
 * Shows an update dialog that fills the screen and cannot be cancelled. It holds a pager of splash
 * images that turns every 15 seconds, plus a tip line, a progress bar, a percentage and a
 * downloaded/total size. initDialog must run before any of the tip, loading or progress methods,
 * because onCreate binds those views. A background thread checks each configured splash picture
 * against its MD5 in AutoUpdate.config and downloads missing or mismatched files, then adds the
 * verified pictures behind the built-in splash in the shared imageViews list. The back key goes to
 * the registered cancel listener, and colseDialog stops the timer, clears the pages and dismisses.
 */
package com.alterio.autoupdate;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.alterio.lovedance.commonlibrary.R;
import com.alterio.sdk.util.ResourceUtil;
import com.alterio.sdk.util.Strings;
import com.alterio.sdk.util.UtilMD5;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class WelcomeLoadingView{
	
	private Context context;
	/**
	 * These views stay null until onCreate binds them, so every setter and show method that uses
	 * them needs initDialog to have run first.
	 */
	private TextView tipText;
	private ProgressBar progressBar;
	private TextView progressText;
	private TextView downloadText;
	private ProgressBar loadingBar;
	
	private Dialog dialog;
	/**
	 * Invoked by the back-key handler; colseDialog sets it to null so no callback arrives after
	 * closing.
	 */
	private DialogInterface.OnCancelListener cancelListener;
	
	private ViewPager viewPager;
	/**
	 * Delay in milliseconds between splash page turns, so 15 seconds.
	 */
	private final int DELAYED = 15000;
	/**
	 * Copied from the context's resources once here; setDrawableSize reads its density and screen
	 * width.
	 */
	private DisplayMetrics metrics = new DisplayMetrics();
	
	/**
	 * Pages in adapter order: position 0 is the built-in splash added in onCreate, and verified
	 * downloaded pictures are appended after it.
	 */
	private List<ImageView> imageViews = new ArrayList<ImageView>();
	
	/**
	 * Next page position to show; the handler resets it to 0 once it reaches the page count.
	 */
	private int index = 0;
	
	public WelcomeLoadingView(Context context) {
		this.context = context;
		metrics.setTo(context.getResources().getDisplayMetrics());
		dialog = new Dialog(context,ResourceUtil.getStyleId(context, "dialog"));
		dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Only the back key-up is consumed, so the dialog stays open and the listener
                // decides what back means; with no listener back does nothing.
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                    if (cancelListener != null)
                        cancelListener.onCancel(dialog);
                    return true;
                }
                return false;
            }
        });
	}
	
	public void myDialogShow() {
		dialog.show();
	}
	
	public boolean isShowing() {
		return dialog.isShowing();
	}
	
	public void myDialogCancel() {
		dialog.cancel();
	}
	
	// Cycles through the splash pages, wrapping back to the first one
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// The size is re-read on each tick because pages can be added after downloads finish;
			// with 3 pages index runs 0, 1, 2, then 3 wraps to 0.
			if (index >= imageViews.size()) {
				index = 0;
			}
			viewPager.setCurrentItem(index,true);
			index++;
			// Re-arms itself, so the single message sent in onCreate keeps the cycle going until
			// colseDialog removes pending messages.
			mHandler.sendEmptyMessageDelayed(0, DELAYED);
		}
	};
	
	/**
	 * Errors are printed and swallowed, so a failed fetch leaves the file absent or empty;
	 * initImageView uses a file only when its MD5 matches.
	 */
	private void downloadImage(final String url, File file) {
		HttpURLConnection httpConnection = null;
		try {
			httpConnection = (HttpURLConnection) new URL(url).openConnection();
			httpConnection.setDoInput(true);
			httpConnection.connect();
			InputStream in = httpConnection.getInputStream(); 
			file.createNewFile();
			try (FileOutputStream out = new FileOutputStream(file)) {
				// The whole response is buffered in memory before anything is written.
				byte[] picdata = inputStream2ByteArr(in);
				out.write(picdata);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// Releases the connection whether or not the copy succeeded.
			if (httpConnection != null) httpConnection.disconnect();
		}
	}

	private void downloadImages() {
		
		new Thread(new Runnable() {
			public void run() {
				// Slot i of this array holds the MD5 for picI.png; slot 0 is never read, so the
				// loop starts at 1.
				String[] splashMD5 = AutoUpdate.config.md5Pic;
				File splashDir = new File(AutoUpdate.getSDPath() + File.separator
						+ XMLConfig.DIR1 + File.separator + XMLConfig.DIR2
						+ File.separator + "splash/");
				if (!splashDir.exists()) {
					splashDir.mkdir();
				}
				
				for (int i = 1; i < splashMD5.length; i++) {
					// A null MD5 marks a slot with no picture configured.
					if (splashMD5[i] == null) {
						continue;
					}
					File picFile = new File(splashDir, "pic" + i + ".png");

					// A cached file that matches is kept and the slot skipped; a mismatch deletes
					// it so it is fetched again, and if hashing throws the download is still
					// attempted.
					if (picFile.exists()) {
						try {
							String fileMD5 = UtilMD5.getFileMD5String(picFile);
							if (fileMD5.equalsIgnoreCase(splashMD5[i]))
								continue;
							else
								picFile.delete();
						} catch (IOException e) {
							e.printStackTrace();
						}

					}
					// Without a base URL nothing can be fetched, but files already cached are
					// still offered to initImageView.
					if (!Strings.isNotEmpty(AutoUpdate.config.picurl)) {
						continue;
					}
					
					// The URL is the base plus the file name, so the base must end with its own
					// separator: picurl "base/" and i = 2 give "base/pic2.png".
					downloadImage(AutoUpdate.config.picurl + "pic" + i
							+ ".png", picFile);
				}
				
				// Pages are built only after every download attempt has finished, on the main
				// thread, where the pager reads them.
				mHandler.post(new Runnable() {
					public void run() {
						initImageView();
						// Makes the pager re-read getCount now that the list has grown.
						viewPager.getAdapter().notifyDataSetChanged();
					}
				});
			}
		}).start();
		
	}
	
	private Drawable getDrawable(File file) {
		// Decodes the file through its path, using the activity's resources for density.
		BitmapDrawable mBitmapDrawable = new BitmapDrawable(AutoUpdate.activity.getResources(), file.getAbsolutePath());
		setDrawableSize(mBitmapDrawable);
		return mBitmapDrawable;
	}
	
	private void initImageView() {
		// Walks the same slots as the downloader; only files whose MD5 equals md5Pic[i] become
		// pages, kept in slot order with no gaps for skipped slots.
		for (int i = 1; i < AutoUpdate.config.md5Pic.length; i++) {
			ImageView img_view = new ImageView(context);
			img_view.setScaleType(ImageView.ScaleType.CENTER_CROP);
			File picFile = new File(AutoUpdate.getSDPath() + File.separator
					+ XMLConfig.DIR1 + File.separator + XMLConfig.DIR2
					+ File.separator + "splash/" + "pic" + i + ".png");
			if (!picFile.exists())
				continue;

			try {
				String fileMD5 = UtilMD5.getFileMD5String(picFile);
				if (fileMD5 == null
						|| !fileMD5
								.equalsIgnoreCase(AutoUpdate.config.md5Pic[i])) {
					continue;
				}

				Drawable drawable = getDrawable(picFile);
				if (drawable == null) {
					continue;
				}

				img_view.setImageDrawable(drawable);
				imageViews.add(img_view);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	private byte[] inputStream2ByteArr(InputStream inputStream) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		
		byte[] bt = new byte[1024];
		int len;
		
		// Copies in 1 KB chunks until end of stream, then closes the caller's stream.
		while ((len = inputStream.read(bt)) != -1) {
			out.write(bt,0,len);
		}
		
		inputStream.close();
		out.close();
		
		return out.toByteArray();
	}
	
	private void setDrawableSize(Drawable drawable) {
		// Scales intrinsic size by density. Example: 400x300 at density 2.0 gives 800x600.
		int width = (int)(drawable.getIntrinsicWidth() * metrics.density);
		int height = (int)(drawable.getIntrinsicHeight() * metrics.density);
		
		if (width > metrics.widthPixels) {
			width = metrics.widthPixels;
			// On a 720-pixel-wide screen, the 800x600 case caps width to 720 and recomputes height
			// from the unscaled ratio: 300*720/400 = 540, with integer division truncating.
			height = drawable.getIntrinsicHeight() * metrics.widthPixels / drawable.getIntrinsicWidth();
		}
		
		drawable.setBounds(0, 0, width, height);
	}
	
	public void initDialog() {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The window is made full screen with top-left gravity and parent-filling size.
		View welcomeLoading = inflater.inflate(ResourceUtil.getLayoutId(context, "patch_welcome_loading"), null);
		Window window = dialog.getWindow();
		window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		dialog.setContentView(welcomeLoading);
		WindowManager.LayoutParams params = window.getAttributes();
		params.width = WindowManager.LayoutParams.FILL_PARENT;
		params.height = WindowManager.LayoutParams.FILL_PARENT;
		window.setGravity(Gravity.TOP | Gravity.LEFT);
		window.setAttributes(params);
		
		// Started before onCreate; its result reaches viewPager only through a runnable posted to
		// mHandler.
		downloadImages();
		
		onCreate(welcomeLoading);
	}
	
	public void hideLoading() {
		loadingBar.setVisibility(View.INVISIBLE);
	}
	
	public void showLoading(String text) {
		loadingBar.setVisibility(View.VISIBLE);
		tipText.setVisibility(View.VISIBLE);
		tipText.setText(text);
	}
	
	public void showProcess() {
		progressBar.setVisibility(View.VISIBLE);
		tipText.setVisibility(View.VISIBLE);
		progressText.setVisibility(View.VISIBLE);
		downloadText.setVisibility(View.VISIBLE);
	}
	
	protected void onCreate(View welcome) {
		viewPager = (ViewPager) welcome.findViewById(ResourceUtil.getId(context, "patch_viewpager"));
		
		ImageView img_view = new ImageView(context);
		// The built-in splash uses FIT_XY, while downloaded pages use CENTER_CROP.
		img_view.setScaleType(ImageView.ScaleType.FIT_XY);
		Drawable drawable = context.getResources().getDrawable(R.drawable.ddl_splash);
		setDrawableSize(drawable);
		img_view.setImageDrawable(drawable);
		imageViews.add(img_view);
		
		MyPagerAdapter pagerAdapter = new MyPagerAdapter();
		viewPager.setAdapter(pagerAdapter);
		
		// The first page turn comes 15 seconds after setup.
		mHandler.sendEmptyMessageDelayed(0, DELAYED);
		
		tipText = (TextView) welcome.findViewById(ResourceUtil.getId(context, "patch_tiptext"));
		
		progressText = (TextView) welcome.findViewById(ResourceUtil.getId(context, "patch_progress_text"));
		downloadText = (TextView) welcome.findViewById(ResourceUtil.getId(context, "patch_download_text"));
		loadingBar = (ProgressBar) welcome.findViewById(ResourceUtil.getId(context, "patch_progress_load"));
		
		// Back and outside touches cannot dismiss the dialog; only the key listener reacts to
		// back.
		dialog.setCancelable(false);
		progressBar = (ProgressBar) welcome.findViewById(ResourceUtil.getId(context, "patch_progress"));
		// The progress bar is determinate on a 0 to 100 scale, starting empty.
		progressBar.setIndeterminate(false);
		progressBar.setMax(100);
		progressBar.setProgress(0);
	}
	
	/**
	 * Each page object is its own ImageView, so isViewFromObject compares identity,
	 * instantiateItem adds the view at its position and destroyItem removes it.
	 */
	class MyPagerAdapter extends PagerAdapter {
		@Override
		public void destroyItem(View viewPager, int index, Object view) {
			((ViewPager) viewPager).removeView(imageViews.get(index));
		}
		
		@Override
		public int getCount() {
			return imageViews.size();
		}
		
		@Override
		public Object instantiateItem(View viewPager, int index) {
			((ViewPager) viewPager).addView(imageViews.get(index));
			return imageViews.get(index);
		}
		
		@Override
		public boolean isViewFromObject(View argView, Object obj) {
			return argView == obj;
		}
	}
	
	public void setTipMessage(String msg) {
		tipText.setText(msg);
	}
	
	/**
	 * Takes a percentage; 42 sets the bar to 42 of 100 and shows "42%".
	 */
	public void setProgress(int progress) {
		progressBar.setMax(100);
		progressBar.setProgress(progress);
		
		progressText.setText(progress + "%");
	}
	public void setDownUpdate(long down,long sumlenth){
		  // When the total is zero or negative the text is left unchanged; otherwise both sizes
		  // are formatted by Strings.getUnitFileSize as "down/total".
		  if(sumlenth>0){
		   String downLength = Strings.getUnitFileSize(down);
		   String sumLenth = Strings.getUnitFileSize(sumlenth);
		   downloadText.setText(downLength+"/"+sumLenth);
		  }
		  
		 }
	
	public void setOnCancelListener(DialogInterface.OnCancelListener listener) {
		cancelListener = listener;
	}
	
	public void colseDialog(){
		// Clears the listener first, then drops every pending message and posted runnable on
		// mHandler, which stops the page timer, before emptying the pages and dismissing.
		cancelListener = null;
		mHandler.removeCallbacksAndMessages(null);
		imageViews.clear();
		dialog.dismiss();
	}
}
