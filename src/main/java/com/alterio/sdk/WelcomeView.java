/*
 * Shows a translucent welcome banner across the top of the host activity, plus a full-screen
 * invisible cover that swallows taps while the banner is up. The constructor must receive an
 * Activity, and it builds the cover first and the banner second, so the banner is drawn above the
 * cover. starAnimation slides the banner in, holds it for 2500 ms and slides it out. When the
 * slide-out ends, everything is hidden again and a login success is reported to the SDK's login
 * callback, its own tracker and Google Analytics. setPlayerName and setOnClickListener fill in the
 * name and the switch-account action before or after the animation starts.
 */
package com.alterio.sdk;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import com.alterio.sdk.data.EventEnum;
import com.alterio.sdk.data.UserInfo;
import com.alterio.sdk.util.Utils;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

public class WelcomeView {
	
	private int height;
	private RelativeLayout layout;
	private LayoutParams layparams;
	private TextView textName;
	private TextView mCoverTextView;
	private ImageView imageText;
	private Button switchAccountBtn;
	private Activity context;
	private Animation animation;
	private Animation endAnimation;
	/**
	 * The cast throws ClassCastException for a non-Activity context. setInitView must run before
	 * setLayout, because setLayout adds children to the layout that setInitView creates.
	 */
	public WelcomeView(Context context){
		this.context = (Activity) context;
		setInitView();
		setLayout();
	}
	private void endAnimation(){
		
		// Slides the banner 200 px up from its resting place over 500 ms. setFillAfter keeps it at
		// that offset instead of snapping back before the end listener hides it.
		endAnimation = new TranslateAnimation(0, 0, 0, -200);
		endAnimation.setDuration(500);
		endAnimation.setFillAfter(true);
        layout.startAnimation(endAnimation);
        endAnimation.setAnimationListener(new AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				// The banner, button and cover are all hidden here, which lets touches reach the
				// app's own views again.
				layout.setVisibility(View.GONE);
				switchAccountBtn.setVisibility(View.GONE);
				mCoverTextView.setVisibility(View.GONE);
				UserInfo info = AlteRioSDK.getInstance().getUserInfo();
				// If there is no user info, the login callback is skipped, but both analytics
				// events below are still sent.
				if(info != null) {
					AlteRioSDK.getInstance().loginCallback.loginSuccess(info);
				}
				AlteRioSDK.kTracker.event(EventEnum.SDK_LOGIN_SUCCESS, "登录成功");
				Utils.showLogD(AlteRioSDK.isDebug,"kTracker 登录成功");
				EasyTracker easyTracker = EasyTracker.getInstance(AlteRioSDK.getInstance().getContext()); 
				easyTracker.send(MapBuilder.createEvent("AlteRioSDK", "登录成功", "sdk_login_success_label", null).build());
				Utils.showLogD(AlteRioSDK.isDebug,"GA 登录成功");
			}
		});
	}
	private void setAnimation(){
		
		// The cover is shown together with the banner, so the screen underneath cannot be tapped
		// while the welcome runs.
		layout.setVisibility(View.VISIBLE);
		mCoverTextView.setVisibility(View.VISIBLE);
		
		// Starts 220 px above the resting place and slides down over 500 ms. The full sequence
		// lasts about 500 + 2500 + 500 = 3500 ms before the end listener fires.
		animation = new TranslateAnimation(0, 0, -220, 0);
		animation.setDuration(500);
		animation.setAnimationListener(new AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
				// The switch-account button appears only once the slide-in begins, so it cannot be
				// tapped before the banner is shown.
				switchAccountBtn.setVisibility(View.VISIBLE);
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				
				// The Handler binds to the looper of the thread running this callback, the UI
				// thread, so endAnimation runs there 2500 ms later.
				new Handler().postDelayed(new Runnable() {
					
					@Override
					public void run() {
						
						endAnimation();
					}
				}, 2500);
				
			}
		});
        layout.startAnimation(animation);
	}
	
	//全屏透明遮罩，拦截下层的点击
	private void setCoverView(){
		
		LayoutParams coverParams  = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		
		mCoverTextView = new TextView(context);
		mCoverTextView.setTextSize(20);
		// A transparent cover blocks touches without being seen.
		mCoverTextView.setBackgroundColor(Color.TRANSPARENT);
		mCoverTextView.setGravity(Gravity.CENTER);
		mCoverTextView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		context.addContentView(mCoverTextView, coverParams);
		
		// The empty listener makes the cover clickable, so it consumes taps instead of passing
		// them to the views below it.
		mCoverTextView.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View arg0) {
				
			}
		});
	}
 	private void setInitView() {
 		setCoverView();
		layout = new RelativeLayout(context);
		//设置布局高度
		DisplayMetrics dm = new DisplayMetrics();
		context.getWindowManager().getDefaultDisplay().getMetrics(dm);
		// The banner is one eighth of the screen height; for example, a 1920 px tall display gives
		// a 240 px banner.
		height = dm.heightPixels/8;
		layparams  = new LayoutParams(LayoutParams.MATCH_PARENT,height);
		layout.setBackgroundColor(Color.parseColor("#ffffff"));		
		layout.setLayoutParams(layparams);
		// An alpha of 180 out of 255 makes the white background partly see-through.
		layout.getBackground().setAlpha(180);
		
	}
 	private void setLayout(){
	
 		textName = new TextView(context);
 		// The id 1 is the anchor for the image's LEFT_OF rule below, so the two must change
 		// together.
 		textName.setId(1);
		textName.setTextColor(Color.parseColor("#000000"));
		textName.setTextSize(18);
		LayoutParams nameParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		nameParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		textName.setLayoutParams(nameParams);
		layout.addView(textName);
		
		imageText = new ImageView(context);
		imageText.setImageResource(R.drawable.ddl_float_window);
		LayoutParams imageParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    	// The image is placed just left of the centred name; it has no vertical rule, so it sits
    	// at the banner's top edge.
    	imageParams.addRule(RelativeLayout.LEFT_OF, 1);
    	imageText.setLayoutParams(imageParams);
		layout.addView(imageText);
		
		switchAccountBtn = new Button(context);
		switchAccountBtn.setText(context.getString(R.string.ddl_usersys_switch_account));
		switchAccountBtn.setTextColor(Color.parseColor("#337AB7"));
		switchAccountBtn.setBackgroundDrawable(null);
		// The button stays hidden until the slide-in starts.
		switchAccountBtn.setVisibility(View.GONE);
		LayoutParams buttonParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		buttonParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT,RelativeLayout.TRUE);
		buttonParams.addRule(RelativeLayout.CENTER_VERTICAL,RelativeLayout.TRUE);
		switchAccountBtn.setLayoutParams(buttonParams);
		layout.addView(switchAccountBtn);
		// The banner stays GONE until setAnimation makes it visible. It is added after the cover,
		// so it is drawn on top of it.
		layout.setVisibility(View.GONE);
		context.addContentView(layout, layparams);		
	}
 	/**
 	 * Sets the switch-account button's click action; a later call replaces the earlier listener.
 	 */
 	void setOnClickListener(OnClickListener listener){
 		if(switchAccountBtn != null)
 			switchAccountBtn.setOnClickListener(listener);
 	}

	public void setPlayerName(String name) {
		// The welcome prefix comes from resources; a null name is appended as the text "null" by
		// Java string concatenation.
		textName.setText(context.getString(R.string.ddl_usersys_welcome_back) + name);
	}

	public void starAnimation() {
		setAnimation();
	}
}
