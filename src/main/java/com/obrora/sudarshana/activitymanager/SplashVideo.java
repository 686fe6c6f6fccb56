/*
 * Shows a looping splash video and the app's version name, which bounces in after 1.3 seconds,
 * then opens MainActivity. The screen is left after 8 seconds, on any touch, when playback
 * completes, or at once if setting up the video throws. Because jump checks isFinishing, only the
 * first of these triggers starts MainActivity.
 */
package com.obrora.sudarshana.activitymanager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;
import android.widget.VideoView;

public class SplashVideo extends Activity {
	VideoView vv;
	String Version;
	Handler handler;
	Animation animZoomin;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			this.setContentView(R.layout.splashvideo);
			vv = (VideoView) findViewById(R.id.videoView);
			Uri u = Uri.parse("android.resource://" + this.getPackageName() + "/" + R.raw.splash);
			vv.setVideoURI(u);
			vv.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					jump();
				}
			});
			vv.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				@Override
				public void onPrepared(MediaPlayer mp) {
					// With looping on, playback normally does not reach completion, so the timer
					// or a touch ends the splash.
					mp.setLooping(true);
				}
			});
			vv.start();
		} catch (Exception ex) {
			jump();
		}
		Version = getVersion(this.getApplicationContext());
        Log.d("Check", "Version");
        final TextView txtVersion = (TextView)findViewById(R.id.txtVersion);
        txtVersion.setText("Version : " + Version);
        animZoomin = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.bounce);
        handler = new Handler();
        handler.postDelayed(new Runnable() {
        	@Override
        	public void run() {
        		txtVersion.startAnimation(animZoomin);
        	}
        }, 1300);
        // Fallback exit after 8 seconds, whatever the video is doing.
        handler.postDelayed(new Runnable() {
            public void run() {
                jump();
            }}, 8000);
	}
	@Override
	public boolean onTouchEvent(MotionEvent event) {
	    jump();
	    return true;
	}
	private void jump() {
    	// Several triggers can fire; once the first one has called finish(), later calls return
    	// here.
    	if (isFinishing()) return;
    	Intent i = new Intent(SplashVideo.this, MainActivity.class);
	    startActivity(i);
    	finish();    
	}	
    /**
     * Returns the package's versionName, or an empty string if the package cannot be found.
     */
    public String getVersion(Context context) {
      try {
    	  PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA);
    	  return packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
      return "";
    }
}
