/*
 * Splash activity: it shows the intro layout and seeds default local-storage values on first
 * launch. It then asks for external storage read/write permissions through PermissionUtils, opens
 * MainActivity and finishes if they are granted, and only finishes if they are refused. Resume and
 * permission-result callbacks are forwarded to the PermissionUtils builder so it can continue the
 * request.
 */
package com.evnotro.madang.app.activity;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;

import com.evnotro.madang.app.R;
import com.altavo.utils.Library.DisplayManager;
import com.altavo.utils.Library.LocalMemory;
import com.altavo.utils.Library.PermissionUtils;

/**
 * 안드로이드 Splash 초기화 Activity
 * 
 */
public class IntroActivity extends Activity {

	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		overridePendingTransition( android.R.anim.fade_in , 0 );
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		
		//**Content View
		setContentView(R.layout.activity_intro);

		//** 로컬 스토어 생성
		initLocalMemory();

		//** 권한 처리
		PermissionUtils.create(this);

		// Storage defaults are already seeded at this point, whatever the permission outcome.
		PermissionUtils.builder()
				.addPermissionList( Manifest.permission.READ_EXTERNAL_STORAGE , Manifest.permission.WRITE_EXTERNAL_STORAGE )
				.setOnCallBackReturnResult(new PermissionUtils.CallBackReturnResult() {
					@Override
					public void refuse() {
						Log.d("[PermissionUtils]","refuse");
						closeApp();
					}

					@Override
					public void complete() {
						Log.d("[PermissionUtils]","complete");

						Intent intent = new Intent(IntroActivity.this, MainActivity.class);
						startActivity(intent);
						closeApp();
					}
				})
				.request();
	}


	private void closeApp(){

		//** 종료 해야 한다.
		IntroActivity.this.finish();

	}



	@Override
	protected void onResume() {
		super.onResume();
		// Forwards resume to the builder so a pending request can continue after the user returns,
		// for example from a settings screen.
		if( PermissionUtils.builder() != null ){
			PermissionUtils.builder().onResumeRequest();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}



	@Override
	@TargetApi(Build.VERSION_CODES.M)
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// The builder decides between complete() and refuse() from these results.
		PermissionUtils.builder().onRequestPermissionsResult(requestCode,permissions, grantResults);
	}

	//** Back 키 이벤트를 막는다.
	@Override
	public void onBackPressed() {
		
	}



	public void initLocalMemory(){
		
		LocalMemory.create(this);

		// An empty "app.first.run" marks the first launch. Saving "N" here means the block runs at
		// most once per install data.
		if ( LocalMemory.getInstance().sync().isEmpty("app.first.run") ) {
			
			
			LocalMemory.getInstance().sync().save("app.first.run", "N");
			LocalMemory.getInstance().sync().save("app.data.autologin", "N");
			LocalMemory.getInstance().sync().save("app.data.token", "");
			LocalMemory.getInstance().sync().save("app.data.member.authkey", "");


			/*최초에는 기기의 디스플레이 정보를 저장한다.*/
			DisplayManager.Option( IntroActivity.this , DisplayManager.DisplayManager_MODE.RELEASE );
			
			// Display metrics are stored as strings, since every value passed to save in this
			// method is a String.
			LocalMemory.getInstance().sync().save("display.inches", String.valueOf(DisplayManager.INCHES));
			LocalMemory.getInstance().sync().save("display.height", String.valueOf(DisplayManager.HEIGHT));
			LocalMemory.getInstance().sync().save("display.width", String.valueOf(DisplayManager.WIDTH));

		}
	}
}
