/*
 * Turns Firebase Cloud Messaging events into app state and system notifications. A refreshed token
 * goes into the static Member.PUSH_TOKEN, and it may trigger MainActivity.autoLogin. A data
 * message is copied into a HashMap, its "title" and "body" are read, and it is shown as a
 * notification through one of two builders chosen by API level. Tapping that notification opens
 * HanMadangAppLinkerActivity with extras "control"="push" and "pushdata" holding the copied map
 * plus a NOTIFY_ID entry.
 */
package com.evnotro.madang.app;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.evnotro.madang.app.activity.MainActivity;
import com.evnotro.madang.app.utils.Member;

import java.util.HashMap;
import java.util.Map;

public class MyFireBaseMessagingService  extends FirebaseMessagingService {

	
    private static  final  String TAG = "FCM_";
   

    //푸쉬 토큰이 변경되면 호출되는 이벤트 처리.
    @Override
    public void onNewToken(String token) {
        Log.d(TAG, "Refreshed token: " + token);

        sendRegistrationToServer(token);

    }

    /**
     * Re-login runs only when a MainActivity instance exists and an auth key is stored; otherwise
     * the token waits in Member.PUSH_TOKEN for later use.
     */
    private void sendRegistrationToServer(String token) {
        //여기서 토큰값으로 뭔가 작업을 한다.
        Log.d(TAG," sendRegistrationToServer : " + token);

        Member.PUSH_TOKEN = token ;

        if( MainActivity.getInstance() != null && Member.AUTH_KEY.length() != 0){
            MainActivity.getInstance().autoLogin(true);
        }

    }



    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        Log.d(TAG,"onMessageReceived onMessageReceived onMessageReceived onMessageReceived");


        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            Log.d(TAG, "Message data payload: " + remoteMessage.getData());


            // A HashMap is used because it is Serializable, which lets it ride in the tap intent
            // as one extra and accept the NOTIFY_ID entry added later.
            HashMap<String,String> pushdata = new HashMap<>();
            for(Map.Entry<String, String> entry : remoteMessage.getData().entrySet() ){
                    pushdata.put(entry.getKey() , entry.getValue());
            }


            String messageFormat = "";
            try {
                // HashMap.get returns null for a missing key rather than throwing, so a payload
                // without "body" yields null notification text.
                messageFormat =  pushdata.get("body");
            }catch(Exception e){
                Log.d(TAG,"not found messageFormat");
            }

            // Default title used when the payload has no "title" key.
            String titleFormat = "알림";
            try{
                if(pushdata.containsKey("title")) titleFormat =  pushdata.get("title");
            }catch(Exception e){
                Log.d(TAG,"not found titleFormat");
            }


            // API 26 and above refuse notifications without a channel, so only that path creates
            // one.
            if( Build.VERSION.SDK_INT >= 26 ){
                Log.d(TAG,"android 8.0(오레오) 이상 대응 .. " );
                generateNotificationApi26over( getApplicationContext(), titleFormat, messageFormat , pushdata);
            }else{
                Log.d(TAG,"오레오 이하 .. " );
                generateNotification( getApplicationContext(), titleFormat, messageFormat , pushdata);
            }

        }

    }




    /**
     * Uses the package name as both channel ID and channel name, so all pushes share a single
     * channel.
     */
    @TargetApi(Build.VERSION_CODES.O)
    private void generateNotificationApi26over(Context _context , String title, String msg, HashMap<String,String> pushMap) {


        NotificationManager mNotificationManager = (NotificationManager) _context.getSystemService(Context.NOTIFICATION_SERVICE);

        String CHANNEL_ID = _context.getPackageName();


        //푸쉬 한번 올때마다 각각의 고유한 아이디를 가져야 한다.
        long timeInSeconds = System.currentTimeMillis() / 1000;
        // Derived from whole seconds, e.g. 5,432,999 ms gives 5432. Two pushes within the same
        // second get the same ID, so the later one replaces the earlier notification.
        final int NOTIFY_ID = (int) timeInSeconds;

        // Puts the ID into the map before the intent is built, so the tapped intent's "pushdata"
        // carries the notification's own ID.
        pushMap.put("NOTIFY_ID" , String.valueOf(NOTIFY_ID));


        int mNotificationManagerType = NotificationManager.IMPORTANCE_HIGH;

        Log.d(TAG,"mNotificationManagerType : " + mNotificationManagerType);
        Log.d(TAG,"CHANNEL_ID : " + CHANNEL_ID);
        Log.d(TAG,"GCMIntentService . NOTIFY_ID => " + NOTIFY_ID );

        // If a channel with this ID already exists, the system keeps its user-visible settings, so
        // changing these values does not affect devices that created the channel earlier.
        NotificationChannel msgChannel = new NotificationChannel(CHANNEL_ID, CHANNEL_ID, mNotificationManagerType);
        msgChannel.setDescription(CHANNEL_ID);
        msgChannel.enableVibration(true);
        msgChannel.setVibrationPattern(new long[]{500,500});


        msgChannel.setShowBadge(true);
        msgChannel.canShowBadge();

        mNotificationManager.createNotificationChannel(msgChannel);


        // 푸시를 클릭했을때, Activity 호출.
        Intent intent = new Intent(_context, HanMadangAppLinkerActivity.class);
        intent.putExtra("control", "push");
        intent.putExtra("pushdata", pushMap);

        //FLAG_ACTIVITY_CLEAR_TOP 플래그를 사용하면 해당 액티비티가 이미 실행되어 있다면 그 위에 쌓인 액티비티를 삭제하고 액티비티를 최상위로 가져옵니다.
        //FLAG_ACTIVITY_SINGLE_TOP 플래그를 사용하면 콜백함수(onNewIntent)를 통해서 메시지를 전달 받습니다.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP) ;

        // The request code is NOTIFY_ID, so notifications with different IDs keep separate
        // PendingIntents with their own extras. FLAG_CANCEL_CURRENT replaces any intent that
        // already has the same code.
        PendingIntent pendingIntent = PendingIntent.getActivity(_context, NOTIFY_ID, intent, PendingIntent.FLAG_CANCEL_CURRENT);


        Notification.Builder builder = new Notification.Builder(_context);

            builder.setChannelId(CHANNEL_ID);
            builder.setWhen( System.currentTimeMillis() );
            builder.setColor(  Color.parseColor("#FFBB00") );
            builder.setSmallIcon(R.mipmap.ic_launcher);
            builder.setContentTitle(title);
            builder.setContentText(msg);
            builder.setContentIntent(pendingIntent);
            builder.setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_SOUND);


        Notification nt = builder.build();
        // Auto-cancel removes the notification once it is tapped.
        nt.flags |= Notification.FLAG_AUTO_CANCEL;

        mNotificationManager.notify(NOTIFY_ID, nt);

    }


    /**
     * Pre-Oreo path with no channel. It builds the same tap intent and ID as the API 26 path, but
     * uses NotificationCompat and sets an explicit vibration pattern.
     */
    private void generateNotification(Context _context , String title, String msg, HashMap<String,String> pushMap) {


        //푸쉬 한번 올때마다 각각의 고유한 아이디를 가져야 한다.
        long timeInSeconds = System.currentTimeMillis() / 1000;
        final int NOTIFY_ID = (int) timeInSeconds;

        pushMap.put("NOTIFY_ID" , String.valueOf(NOTIFY_ID));
        Log.d(TAG,"GCMIntentService . NOTIFY_ID => " + NOTIFY_ID );


        // 푸시를 클릭했을때, Activity 호출.
        Intent intent = new Intent(_context, HanMadangAppLinkerActivity.class);
        intent.putExtra("control", "push");
        intent.putExtra("pushdata", pushMap);

        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP) ;


        // Same request-code scheme as the API 26 path: one PendingIntent per distinct NOTIFY_ID.
        PendingIntent pendingIntent = PendingIntent.getActivity(_context, NOTIFY_ID, intent, PendingIntent.FLAG_CANCEL_CURRENT);


        NotificationCompat.Builder builder = new NotificationCompat.Builder(_context);
        builder.setSmallIcon(R.mipmap.ic_launcher);
        builder.setContentTitle(title);
        builder.setContentText(msg);


        builder.setWhen(System.currentTimeMillis());


        builder.setColor(  Color.parseColor("#FFBB00") );
        Log.d(TAG,"기본 진동 사용");
        builder.setVibrate(new long[]{500, 500});
        builder.setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_SOUND);


        builder.setContentIntent(pendingIntent);

        Notification notification = builder.build();
        // 알림 터치시 자동으로 삭제
        notification.flags |= Notification.FLAG_AUTO_CANCEL;

        NotificationManager manager = (NotificationManager) _context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Posting with an ID that is already showing updates that notification instead of adding a
        // new one.
        manager.notify(NOTIFY_ID, notification);

    }


}
