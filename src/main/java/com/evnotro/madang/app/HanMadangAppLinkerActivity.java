/*
 * Opened by the notifications that MyFireBaseMessagingService builds; it starts IntroActivity only
 * when AppLinker.isExcuteActivity accepts the incoming intent, and the new intent carries none of
 * the incoming extras.
 */
package com.evnotro.madang.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;

import com.evnotro.madang.app.activity.IntroActivity;
import com.altavo.utils.Library.AppLinker;

public class HanMadangAppLinkerActivity extends Activity {

	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		Log.d("HanMadang","HanMadangAppLinkerActivity!!! onCreate") ;
		
		if( AppLinker.isExcuteActivity(this, getIntent() ) ){
			Intent intent = new Intent(this, IntroActivity.class);
			startActivity(intent);
		}
		// Runs whether or not IntroActivity was started, so this activity never stays on the back
		// stack.
		finish();
		
		//** 페이드인 페이드 아웃 처리. 
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}
		
}
