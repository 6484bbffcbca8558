/*
 * Bridges a remote display and the phone. analyzeCommand decodes incoming command frames, and the
 * respose* methods build reply frames that all go through BluetoothService.write. Every outgoing
 * frame is 0xFF 0x55, a byte counting the command and payload bytes, the command, the payload, and
 * an XOR checksum from fillSumCode. A handshake (command 0x1) starts a background MonitorThread.
 * That thread keeps reporting orientation, screen-on state and the foreground app, and in
 * landscape mode it brings LauncherActivity back when a home app comes to front. Static fields
 * hold the check dialog, launcher view, wake lock, keyguard lock and mode flags, so every instance
 * in the process shares them, while the "bluetooth" preferences keep the last reported values that
 * the monitor compares against.
 */
package com.eric.bluetooth.manager;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.app.usage.UsageStats;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.melrovo.bluetooth.LauncherActivity;
import com.melrovo.bluetooth.LauncherView;
import com.melrovo.bluetooth.MainActivity;
import com.melrovo.bluetooth.R;
import com.melrovo.bluetooth.ScreenCheckView;
import com.eric.bluetooth.model.AppInfo;
import com.eric.bluetooth.utils.MyLog;
import com.eric.bluetooth.utils.ScreenUtil;
import com.eric.bluetooth.utils.UStats;
import com.eric.bluetooth.utils.Utils;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Implements three callbacks. Touches on ScreenCheckView become frames in onPointTouch, and
 * handleMessage runs home checks on the thread that built mCheckStateHander. The launcher show and
 * dismiss hooks do nothing.
 */
public class BlueToothManager implements ScreenCheckView.TouchCallBack,
		Handler.Callback, LauncherView.OnLauncherChange{
	private final String TAG = "test";
	private Context mContext;
	/**
	 * Static and created lazily by disableScrentLock, so one keyguard lock serves all instances;
	 * enableScreentLock does nothing until it exists.
	 */
	private static KeyguardManager.KeyguardLock mKeyguardLock = null;
	private KeyguardManager mKeyguardManager = null;
	private BluetoothService mBlueToothService;
	/**
	 * Shared across instances: only the first constructor builds the dialog and its
	 * ScreenCheckView, so touches keep reaching the instance that registered first.
	 */
	private static Dialog screenCheckDialog; 
	private static ScreenCheckView screenCheckView;
	private static LauncherView launcherView;
	/**
	 * Built on the first landscape or wake command and set to non reference counted, so one
	 * release undoes any number of acquire calls. releaseWakeUpLock nulls it after its delayed
	 * release.
	 */
	private static PowerManager.WakeLock mWakeLock;
	private ActivityManager activityManager;
	/**
	 * Mirrors the last setScreen2Land argument. It gates home monitoring in MonitorThread and
	 * handleMessage, and whether isNeed2Momery remembers an app.
	 */
	private static boolean monitorHomeFlag = false;
	public boolean isHDMIIn = false;
	public static boolean isAutoBrightness;
	private Handler mHandler, mCheckStateHander;
	private Runnable releaseScreenLockTask;
	private static MonitorThread monitorThread;
	/**
	 * Set on the first handshake and never cleared in this class; setHDMIInState checks it before
	 * closing the launcher on unplug.
	 */
	public static boolean isHandShakeSuccss = false;
	public static int  brightness = -1;
	private SharedPreferences sp;
	/**
	 * Set by command 0x2 with payload 1 and cleared by payload 0, so a repeated landscape command
	 * returns early.
	 */
	public static boolean screenLandFlag = false;
	private AppManager appManager;
	private TelephonyManager telephonyManager;
	/**
	 * Foreground component captured by showLauncherDialog just before it starts LauncherActivity.
	 */
	private ComponentName currentApp;
	private static final int MSG_CHECK_HOME = 1;
	private static final int MSG_SCREEN_PARTIA = 2;
	enum Connect_Type {
         HDMI, WIRELESS, USB  
	}
	public Connect_Type currentConnectType;
	/**
	 * -1 means no orientation sampled yet; MonitorThread stores its first reading without
	 * reporting it.
	 */
	static int last_screen_orientation = -1;
	private View screenControlView;

	/**
	 * Needs the service that writes every outgoing frame, and the handler that receives
	 * COMMAND_COMPLETED and the other service messages. mCheckStateHander is bound to the calling
	 * thread's looper, so MSG_CHECK_HOME posted by MonitorThread runs on that thread.
	 */
	public BlueToothManager(Context context, BluetoothService mBlueToothService,Handler handler){
		mContext= context;
		sp = mContext.getSharedPreferences("bluetooth", Context.MODE_PRIVATE);
		this.mBlueToothService = mBlueToothService;
		mHandler = handler;
		activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		mCheckStateHander = new Handler(this);
		appManager = new AppManager(context);
		if(screenCheckDialog == null){
		    screenCheckDialog = new Dialog(mContext.getApplicationContext(), R.style.mydialog);
		    screenCheckView = new ScreenCheckView(context);
		    screenCheckView.setTouchCallBack(this);
		    View main = LayoutInflater.from(mContext).inflate(R.layout.blank_screen_dialog, null);
		    main.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
		    ((android.view.ViewGroup) main).addView(screenCheckView);
		    screenCheckDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		    screenCheckDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		    screenCheckDialog.setContentView(main);
		    // TYPE_SYSTEM_ALERT lets the dialog show from the application context with no activity
		    // window; the platform requires the overlay permission for this window type.
		    screenCheckDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
		}
		if(launcherView == null){
		    launcherView = LauncherView.getInstance(context);
		}
		// Runs for every instance, so the launcher listener always points at the newest manager,
		// unlike the touch callback set above.
		launcherView.setOnLauncherChangeListener(this);
		telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
	}
	
	/**
	 * Records whether an HDMI link is present. The handshake uses this to go straight to an
	 * unlocked, landscape screen.
	 */
	public void setHDMIInState(boolean in){
		isHDMIIn  = in;
		// On unplug after a handshake, the launcher closes 3000 ms later on mHandler's thread;
		// before any handshake nothing is scheduled.
		if(!in && isHandShakeSuccss){
			mHandler.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					dimissLauncherDialog();
				}
			}, 3000);
		}
		
	}
	
	/**
	 * Returns the type 1 AppInfo whose package is in front. When this app itself is in front, it
	 * returns a made-up entry with AppManager.SELF_APP_ID and label "DA". It returns null when
	 * nothing matches or the lookup throws.
	 */
	public AppInfo checkIsMapFront(){
        try{
            String currentPkgName = getCurrentActivityPkgName();
            List<AppInfo> list = appManager.getAppListByType(1);
            for(AppInfo appInfo : list){
                if(appInfo.getPkgName().equals(currentPkgName)){
					return  appInfo;
                }
            }
            if(mContext.getPackageName().equals(currentPkgName)){
                AppInfo appInfo = new AppInfo();
                appInfo.setId(AppManager.SELF_APP_ID);
                appInfo.setPkgName(currentPkgName);
                appInfo.setLabel("DA");
                return appInfo;
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return null;
	}
	
	/**
	 * Builds a type 0 AppInfo for the foreground app, with its label loaded from PackageManager.
	 * Below Android L the class name comes from the top running task; on L only the package is
	 * known. If the package lookup fails, the label stays unset but the object is still returned.
	 */
	public AppInfo getCurrentAppInfo() {
		ActivityManager am = (ActivityManager) mContext
				.getSystemService(Context.ACTIVITY_SERVICE);
		AppInfo appInfo = new AppInfo();
		if(Utils.isAndroidL()){
			appInfo  = getFirstActivityPackage();
			if(appInfo ==  null){
				return null;
			}
		}else{
			ComponentName cn = am.getRunningTasks(1).get(0).topActivity;
			appInfo.setClsName(cn.getClassName());
			appInfo.setPkgName(cn.getPackageName());
		}
		appInfo.setType(0);
		try {
			PackageInfo packageInfo = mContext.getPackageManager().getPackageInfo(
					appInfo.getPkgName(), 0);
			appInfo.setLabel(packageInfo.applicationInfo.loadLabel(mContext
					.getPackageManager()) + "");
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return appInfo;
	}
	/**
	 * Written by resposeCurrentApp: 1 for a map app, 2 for a music app, 0 otherwise.
	 */
	int type = 0;
	/**
	 * Reports which kind of app is in front as command 5 with a type byte, the same command that
	 * resposeMapRunState and resposeMusicRunState use, then stores the package. A map match wins
	 * over a music match. Example: a music app in front gives 0xFF 0x55 0x02 0x05 0x02 with
	 * checksum 2^5^2 = 5.
	 */
	public void resposeCurrentApp(){
		type = 0;
		AppInfo app = checkIsMapFront();
		if(app != null){
			type = 1;
		}else{
			app = checkIsMusicFront();
			if(app != null){
				type = 2;
			}else{
			    type = 0;
				app = getCurrentAppInfo();
			}
		}
		MyLog.i("resposeCurrentApp", "resposeCurrentApp app="+app+" type="+type);
		byte[] data = new byte[6];
		data[0] = -1;
		data[1] = 0x55;
		data[2] = 0x2;
		data[3] = 5;
		data[4] = (byte) type;
		fillSumCode(data);
		mBlueToothService.write(data);
	    // "lastApp" is always updated, so MonitorThread stops re-reporting the same package.
	    // "lastApp2" is updated only when isNeed2Momery allows it, and a later landscape command
	    // reopens that app.
	    if(app != null){
	        SharedPreferences.Editor editor = sp.edit();
	        editor.putString("lastApp", app.getPkgName());
	        if(isNeed2Momery(app.getPkgName())){
	            editor.putString("lastApp2", app.getPkgName());
	        }
	        editor.commit();
	    }
	}
	
	/**
	 * Broadcasts MainService.DA_STATE carrying the given value as the "state" extra.
	 */
	private void sendState(int state) {
        Intent intent = new Intent(MainService.DA_STATE);
        intent.putExtra("state", state);
        mContext.sendBroadcast(intent);
    }
    /**
     * Running total of received bytes across all instances; it is only ever added to.
     */
    static int commandcount = 0;
    /**
     * 读取蓝牙的数据并进行解析
     */
    public void analyzeCommand(byte[] receiverData) {
    	// Each received chunk is parsed as one frame. Byte 2 counts the command and payload bytes,
    	// so the frame is byte 2 + 4 long: two start bytes, the count, those bytes and a checksum.
    	// The checksum is not checked. Most branches post COMMAND_COMPLETED to mHandler; in the
    	// 0x7 check flow, onPointTouch posts it after a touch.
    	commandcount += receiverData.length;
        // A chunk too short to hold the count, or a count byte of 0x80 or more (negative as a
        // signed byte), is dropped with only COMMAND_COMPLETED.
        if (receiverData.length < 3 || receiverData[2] < 0) {
            mHandler.sendEmptyMessage(MainService.COMMAND_COMPLETED);
            return;
        }
        // Arrays.copyOfRange pads with zeros when the count claims more bytes than arrived, so
        // readBuf always has count + 4 entries. Example: count 2 gives a 6-byte frame.
        byte[] bs = Arrays.copyOfRange(receiverData, 0, receiverData[2] + 4);
    	int [] readBuf = new int[bs.length];
        int i = 0;
        // Converts to unsigned values, so the 0xFF start byte and payload bytes above 0x7F compare
        // as 0 to 255.
        for (byte b : bs) {
            readBuf[i++] = bytesToInt(b);
        }
        if (readBuf[0] == 0xff && readBuf[1] == 0x55) {
            // The command byte and at least one payload byte are needed, since most cases read
            // readBuf[4].
            if(readBuf.length < 5){
            	mHandler.sendEmptyMessage(MainService.COMMAND_COMPLETED);
            	return;
            }
            switch (readBuf[3]) {
                case 0x1://握手接收数据
                    // Handshake: replies first, then loads the app list and marks the link up
                    // before the steps that depend on it.
                    resposeShakeHands();
                    {
                        appManager.loadAllAppList();
                        sendState(MainService.DA_STATE_SHAKE_HAND_SUCCESS);
                        isHandShakeSuccss = true;
                        // The four status reports are spaced one second apart on their own thread,
                        // so the caller is not held up for four seconds.
                        new Thread(){
                            public void run() {
                            	try {
                            		Thread.sleep(1000);
                            		resposeAppVersion();
                            		Thread.sleep(1000);
                            		resposeScreenOriention();
                            		Thread.sleep(1000);
                            		resposeScreenPixel();
                            		Thread.sleep(1000);
                            		resposeMapRunState();
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
                            };
                        }.start();
                        //如果线程已经开启了,就不再开
                        if(monitorThread == null ||  !monitorThread.isAlive()){
                            // monitorThread is static, so a repeated handshake keeps a live thread
                            // instead of starting a second loop.
                            monitorThread = new MonitorThread();
                            monitorThread.start();
                        }
                        mHandler.sendEmptyMessage(MainService.COMMAND_COMPLETED);
                        // With HDMI present, the phone is unlocked and forced to landscape at
                        // once, without waiting for a rotation command.
                        if(isHDMIIn){
                           disableScrentLock();
                           setScreen2Land(true);
                        }
                        // Sends one screen-state report and restarts MainService if it is not
                        // running.
                        sendHeartBeat();
                    }
                    break;
                case 0x2://屏幕旋转
                	// Payload 0 leaves landscape mode. Orientation becomes unspecified, the
                	// keyguard is re-enabled and the wake lock release is scheduled 10 seconds
                	// out. screenLandFlag is cleared so the next landscape command runs in full.
                	if(readBuf[4] == 0x0){ //横转竖
                		setScreen2Land(false);
                		enableScreentLock();
                		if(mWakeLock != null){
                		    try{
                		        releaseWakeUpLock();
                		    }catch(Exception e){
                		        
                		    }
                		}
						screenLandFlag = false;
                	}else if(readBuf[4] == 0x1){
    					if(screenLandFlag){ //如果已经是横屏的，就先不进行任何操作
    						return;
    					}
                		screenLandFlag = true;
                		/**
                		 * 横转屏的时候，优先打开上次记住的App，打不开则显示启动界面
                		 */
                		//解锁
						disableScrentLock();
						setScreen2Land(true);
						if(launcherView != null){
						    launcherView.initData();
						}
						// Reopens the remembered "lastApp2" if it is still installed; if it is
						// missing or openApp fails, the launcher is shown instead.
						if(appManager.isAppInstall(sp.getString("lastApp2", null)) != null){
							if(!openApp(sp.getString("lastApp2", null))){
								showLauncherDialog();
							}
						}else{
							showLauncherDialog(); 
						}
						// The wake lock is built once and kept. Acquiring it cancels any release
						// still pending from releaseWakeUpLock, so the screen stays on.
						if(mWakeLock == null){
				        	mWakeLock = ((PowerManager) mContext
							.getSystemService(Context.POWER_SERVICE)).
							newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK
									| PowerManager.ACQUIRE_CAUSES_WAKEUP
									| PowerManager.ON_AFTER_RELEASE, "bt_lock");
							mWakeLock.setReferenceCounted(false);
						}
						try{
						    mWakeLock.acquire();
						    mHandler.removeCallbacks(releaseScreenLockTask);
						}catch(Exception e){
						        
						}
						
                	}else if(readBuf[4] == 0x2){
						/**
						 * 唤醒屏幕
						 */
                		disableScrentLock();
                		setScreen2Land(true);
						if(launcherView != null){
						   launcherView.initData();
						}
						// Payload 2 repeats the unlock, landscape and wake lock steps but reopens
						// no remembered app. The launcher shows only when a home app is in front,
						// and screenLandFlag is left as it was.
						if(isAtHome()){
							showLauncherDialog();
						}
						if(mWakeLock == null){
				        	mWakeLock = ((PowerManager) mContext
							.getSystemService(Context.POWER_SERVICE)).
							newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK
									| PowerManager.ACQUIRE_CAUSES_WAKEUP
									| PowerManager.ON_AFTER_RELEASE, "bt_lock");
							mWakeLock.setReferenceCounted(false);
						}
						try{
						    mWakeLock.acquire();
						    mHandler.removeCallbacks(releaseScreenLockTask);
						}catch(Exception e){
						        
						}
                	}
                    mHandler.sendEmptyMessage(MainService.COMMAND_COMPLETED);
                    break;
                case 0x3://打开关闭Google
                    try {
                        // Payload 0 starts a hard-coded activity class of an external package, and
                        // payload 1 calls ActivityManager.restartPackage on that package. Any
                        // failure, such as the package not being installed, is swallowed.
                        if (readBuf[4] == 0x0) {// 打开
							Intent intent = new Intent();
							intent.setClassName(
									"com.google.android.googlequicksearchbox",
									"com.google.android.velvet.VelvetApplication");
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							mContext.startActivity(intent);
                        } else if (readBuf[4] == 0x1) {// 关闭
							ActivityManager am = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
							am.restartPackage("com.google.android.googlequicksearchbox");
                        }
                    } catch (Exception e) {
                    }
                    mHandler.sendEmptyMessage(MainService.COMMAND_COMPLETED);
                    break;
                case 0x4://当前应用版本
                    resposeAppVersion();
                    mHandler.sendEmptyMessage(MainService.COMMAND_COMPLETED);
                    break;
                case 0x5://手机是否在使用中
                    resposePhoneAwake();
                    mHandler.sendEmptyMessage(MainService.COMMAND_COMPLETED);
                    break;
                case 0x6://地图运行状态
                    resposeMapRunState();
                    mHandler.sendEmptyMessage(MainService.COMMAND_COMPLETED);
                    break;
                case 0x8://屏幕像素比
                    resposeScreenPixel();
                    break;
                case 0x9:
                	// This local type hides the field. The count frame is written before the list
                	// frames, so the receiver knows how many entries follow.
                	int type = readBuf[4];
                	resposeAppCountByType(type);
                	resposeAppListByType(type);
                	break;
                case 0xa:
                	// Needs two payload bytes for the big-endian app id, e.g. 0x00 0x07 gives id
                	// 7. An unknown id gives a null package, and openApp then returns false.
                	if(bs.length < 6){
                		mHandler.sendEmptyMessage(MainService.COMMAND_COMPLETED);
                		break;
                	}
                	byte [] data = {bs[4],bs[5]};
                	int appId = byteToInt2(data);
                	String pkgName = appManager.getPkgNameById(appId);
                	openApp(pkgName);
                	break;
                case 0xb:
                	// Echoes the received frame back unchanged.
                	mBlueToothService.write(bs);
                	break;
                case 0xc:
                	showForceLauncherDialog();
                	break;
                case 0xd:
                	// Payload 2 asks for portrait and 1 for forced landscape. Payload 0 asks for
                	// an unspecified orientation and closes the check dialog. Any non-zero
                	// payload, including unknown ones, shows the check dialog.
                	if(readBuf[4] == 0x2){
						Intent intent = new Intent();
                		intent.putExtra("orientation", ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                		intent.setClass(mContext, ScreenOrientonService.class);
						mContext.startService(intent);
                	}else if(readBuf[4] == 0x1){
						//设置为横屏
						Intent intent = new Intent();
                		intent.putExtra("orientation", ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                		intent.putExtra("isForce", true);
                		intent.setClass(mContext, ScreenOrientonService.class);
						mContext.startService(intent);
                	}
                	if(readBuf[4] == 0x0){ //横转竖
                		Intent intent = new Intent();
                		intent.putExtra("orientation", ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                		intent.setClass(mContext, ScreenOrientonService.class);
						mContext.startService(intent);
                		screenCheckDialog.dismiss();
                	}else{
						if(!screenCheckDialog.isShowing()){
							screenCheckDialog.show();
						}
                	}
                	break;
                case 0xe:
                	// Payloads 1 to 4 map to previous, next, play and pause; other values send
                	// nothing.
                	if(readBuf[4] == 0x1){
                		sendMediaControl(KeyEvent.KEYCODE_MEDIA_PREVIOUS);
                	}else if(readBuf[4] == 0x2){
                		sendMediaControl(KeyEvent.KEYCODE_MEDIA_NEXT);
                	}else if(readBuf[4] == 0x03){
                		sendMediaControl(KeyEvent.KEYCODE_MEDIA_PLAY);
                	}else if(readBuf[4] == 0x04){
                		sendMediaControl(KeyEvent.KEYCODE_MEDIA_PAUSE);
                	}
                	break;
                case 0x7:
                	// Screen check: byte 4 picks the orientation, and byte 5 picks the check
                	// point, where 0 ends the check. MainActivity is started only while the dialog
                	// is not already showing.
                	if(readBuf.length < 6){
                		mHandler.sendEmptyMessage(MainService.COMMAND_COMPLETED);
                		break;
                	}
                	if(screenCheckDialog == null || !screenCheckDialog.isShowing()){
                		Intent intent = new Intent();
                		intent.setClass(mContext, MainActivity.class);
                		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                		mContext.startActivity(intent);
                	}
                	screenCheckDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
						
						@Override
						public void onDismiss(DialogInterface dialog) {
							
						}
					});
                	// Entering the portrait check also schedules the wake lock release, as leaving
                	// landscape does in command 0x2.
                	if(readBuf[4] == 0x0){
                		Intent intent = new Intent();
                		intent.putExtra("orientation", ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                		intent.setClass(mContext, ScreenOrientonService.class);
						mContext.startService(intent);
						/**
						 * 进入检测复位要释放锁
						 */
						releaseWakeUpLock();
                	}else if(readBuf[4] == 0x1){
						Intent intent = new Intent();
                		intent.putExtra("orientation", ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                		intent.putExtra("isForce", true);
                		intent.setClass(mContext, ScreenOrientonService.class);
						mContext.startService(intent);
                	}
                	if(readBuf[5] == 0x0){
						Intent intent = new Intent();
                		intent.putExtra("orientation", ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                		intent.setClass(mContext, ScreenOrientonService.class);
						mContext.startService(intent);
                		screenCheckDialog.dismiss();
                	}else{
						// The point number goes to ScreenCheckView; the user's touch on it reaches
						// onPointTouch, which answers and posts COMMAND_COMPLETED.
						screenCheckView.setPoint(readBuf[5]);
						if(!screenCheckDialog.isShowing()){
							screenCheckDialog.show();
						}
                	}
                	break;
                default:
                	mHandler.sendEmptyMessage(MainService.COMMAND_COMPLETED);
                	break;
            }
        }else{
        	mHandler.sendEmptyMessage(MainService.COMMAND_COMPLETED);
        }
    }
	/**
	 * Runs off the calling thread: reports screen state, then starts MainService if Utils reports
	 * it is not running.
	 */
	private void sendHeartBeat() {
		new Thread(){
			public void run() {
				resposePhoneAwake();
				if(!Utils.isServiceRunning(mContext, MainService.class.getName())){
					Intent intent = new Intent();
					intent.setClass(mContext, MainService.class);
					mContext.startService(intent);
				}
			};
		}.start();
	}
    
    /**
     * Reads the first two bytes as a big-endian unsigned value. Example: {0x01, 0x02} gives 0x0102
     * = 258. The array must have at least two elements.
     */
    public static int byteToInt2(byte[] b) {  
          
        int n = 0;  
        for (int i = 0; i < 2; i++) {  
            n <<= 8;  
            int temp = b[i] & 0xff;  
            n |= temp;  
        }  
        return n;  
    }
	/**
	 * Starts LauncherActivity directly, without the task reordering that showLauncherDialog does
	 * below Android L.
	 */
	private void showForceLauncherDialog() {
		synchronized(BlueToothManager.this){
				Intent intent = new Intent();
				intent.setClass(mContext, LauncherActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
				mContext.startActivity(intent);
		}
	}

	/**
	 * Synchronized on this instance because both handleMessage and analyzeCommand reach it. Below
	 * Android L it notes the top task, or the second task when a phone screen is in front with no
	 * call active. It then starts LauncherActivity and moves the noted task back to front, unless
	 * a home app was in front or AppManager marks the current app hidden.
	 */
	private void showLauncherDialog() {
		synchronized(BlueToothManager.this){
			currentApp = getCurrentActivity();
			if(Utils.isAndroidL()){
				Intent intent = new Intent();
				intent.setClass(mContext, LauncherActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
				mContext.startActivity(intent);
			}else{
				ActivityManager am = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
				int taskId = am.getRunningTasks(1).get(0).id;
				boolean home = isAtHome();
				int taskId2 = taskId;
				if(isPhoneViewShow(mContext) && telephonyManager.getCallState() == TelephonyManager.CALL_STATE_IDLE){
					List<ActivityManager.RunningTaskInfo> list = am.getRunningTasks(2);
					if(list.size() > 1){
						taskId2 = am.getRunningTasks(2).get(1).id;
					}
				}
				Intent intent = new Intent();
				intent.setClass(mContext, LauncherActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
				mContext.startActivity(intent);
				if(!home && !appManager.isAppHidden(currentApp.getPackageName(), currentApp.getClassName())){
					am.moveTaskToFront(taskId2, 0);
				}
			}
		}
	}

	/**
	 * Sends a key-down broadcast aimed at getMediaKeyReceiver's package, then a key-up broadcast
	 * 100 ms later; the sleep blocks the calling thread. Failures are only printed.
	 */
	private void sendMediaControl(int keyevent) {
		Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON);
		KeyEvent keyEvent= new KeyEvent(System.currentTimeMillis(), System.currentTimeMillis(),
				KeyEvent.ACTION_DOWN, keyevent, 0, 0,
				2, 226,
				KeyEvent.FLAG_FROM_SYSTEM, 0);  
		intent.putExtra(Intent.EXTRA_KEY_EVENT, keyEvent);
		try {
			intent.setPackage(getMediaKeyReceiver(intent));
			Log.i("test","media pkgName="+intent.getPackage());
			mContext.sendBroadcast(intent);
			Thread.sleep(100);
			Intent intent2 = new Intent(Intent.ACTION_MEDIA_BUTTON);
			KeyEvent keyEvent2 = new KeyEvent(System.currentTimeMillis(), System.currentTimeMillis(), KeyEvent.ACTION_UP,
					keyevent, 0, 0, 2, 226,
					KeyEvent.FLAG_FROM_SYSTEM, 0);
			intent2.putExtra(Intent.EXTRA_KEY_EVENT, keyEvent2);
			mContext.sendBroadcast(intent2);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Picks the package that gets the media key. It walks up to 10 running tasks in order, and the
	 * first task whose top package has a receiver for the intent wins. Otherwise it takes the
	 * first receiver found, or null when there are none.
	 */
	private String getMediaKeyReceiver(Intent intent) {
		PackageManager pkgManger = mContext.getPackageManager();
		List<ResolveInfo> receiver = pkgManger.queryBroadcastReceivers(intent, 0);
		List<ActivityManager.RunningTaskInfo> task = ((ActivityManager)mContext.getSystemService(Context.ACTIVITY_SERVICE)).getRunningTasks(10);	//取当前正在执行的任务
		String pkgName = null; 
		for(ActivityManager.RunningTaskInfo running : task){
			String pkg = running.topActivity.getPackageName();
			for(ResolveInfo resolveInfo : receiver){
				if(pkg.equals(resolveInfo.activityInfo.packageName)){
					pkgName = pkg;
					return pkgName;
				}
			}
		}
		if(receiver != null && receiver.size() > 0){
			pkgName = receiver.get(0).activityInfo.packageName;
			return pkgName;
		}
		return pkgName;
	}

	/**
	 * 打开列表中的APP
	 * @param pkg
	 */
	private boolean openApp(String pkg) {
		// Returns false for a null or uninstalled package, or one with no launcher activity
		// (iterator().next() on an empty list throws and is caught). Otherwise it starts the first
		// launcher activity in a new task and reports the foreground app one second later.
		boolean flag = false;
		if(pkg == null){
			return flag;
		}
		PackageManager pm;
		try {
			pm = mContext.getPackageManager();
			PackageInfo pi = null;
			try {
				pi = pm.getPackageInfo(pkg, 0);
			} catch (PackageManager.NameNotFoundException e1) {
				e1.printStackTrace();
				return flag;
			}
			Intent resolveIntent = new Intent(Intent.ACTION_MAIN, null);
			resolveIntent.addCategory(Intent.CATEGORY_LAUNCHER);
			resolveIntent.setPackage(pi.packageName);
		
			List<ResolveInfo> apps = pm.queryIntentActivities(resolveIntent, 0);
			ResolveInfo ri = null;
			try {
				ri = apps.iterator().next();
			} catch (Exception e) {
				e.printStackTrace();
				return flag;
			}
			if (ri != null) {
				String className = ri.activityInfo.name;
				Intent intent = new Intent(Intent.ACTION_MAIN);
				intent.addCategory(Intent.CATEGORY_LAUNCHER);
				ComponentName cn = new ComponentName(pkg, className);
				intent.setComponent(cn);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				mContext.startActivity(intent);
				mHandler.postDelayed(new Runnable() {
					
					@Override
					public void run() {
						resposeCurrentApp();
					}
				}, 1000);
			}
			flag = true;
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		return flag;
	}

	/**
	 * Dismisses the shared check dialog; any error is printed and ignored.
	 */
	public void dimissScreenCheck(){
		try {
			if(screenCheckDialog != null){
				screenCheckDialog.dismiss();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Turns off home monitoring and wipes every stored preference, including "lastApp" and
	 * "lastApp2", so the monitor re-reports the current app on its next pass.
	 */
	public void stopMonitorApp() {
		monitorHomeFlag = false;
		if(sp != null){
			sp.edit().clear().commit();
		}
	}
	
	/**
	 * 计算消息的异或校验码
	 * 
	 * @param data
	 */
	public void fillSumCode(byte[] data) {
		// XOR of the bytes from index 2 up to the one before last, stored in the last byte.
		// Example: 02 01 01 gives 0x02 ^ 0x01 ^ 0x01 = 0x02. The array must reach at least index
		// 3.
		byte sumcode = data[2];
		for (int i = 3; i < data.length - 1; i++) {
			sumcode ^= data[i];
		}
		data[data.length - 1] = sumcode;
	}

	/**
	 * Byte转int
	 * 
	 * @param data
	 */
	public static int bytesToInt(byte data) {
		// Unsigned value 0 to 255, e.g. (byte) -1 gives 255.
		return data & 0xFF;
	}

	/**
	 * 回复握手
	 */
	public void resposeShakeHands() {
		// Handshake reply: command 1, payload 1, checksum 2^1^1 = 2.
		byte[] data = new byte[6];
		data[0] = -1;
		data[1] = 0x55;
		data[2] = 0x2;
		data[3] = 1; // 指令
		data[4] = 01; // 数据
		fillSumCode(data);
		mBlueToothService.write(data);
	}
	
	/**
	 * Command 9 reply: echoes the type and gives the count as two big-endian bytes. Example: 300
	 * apps gives 0x01 0x2C; counts above 65535 lose their high bits.
	 */
	public void resposeAppCountByType(int type){
		int count = appManager.getAppListByType(type).size();
		byte[] data = new byte[8];
		data[0] = -1;
		data[1] = 0x55;
		data[2] = 0x4;
		data[3] = 9; // 指令
		data[4] = (byte) type; // 数据
		data[5] = (byte) ((count >> 8) & 0xff);
		data[6] = (byte) ((count & 0xff));
		fillSumCode(data);
		mBlueToothService.write(data);
	}
	
	/**
	 * 生成应用列表的数据
	 * @param list
	 */
	private byte[] generateAppListSendData(List<Byte> list){
		// Wraps a payload in a command 10 frame of payload + 5 bytes, with a count byte of payload
		// size + 1 for the command byte. Example: 11 payload bytes give a 16-byte frame with count
		// 12.
		byte[] finalData = new byte[list.size() + 5];
		finalData[0] = -1;
		finalData[1] = 0x55;
		finalData[2] = (byte) (list.size() + 1);
		finalData[3] =  10;
		for(int i = 4;i < finalData.length - 1;i++){
			finalData[i] = list.get(i - 4);
		}
		fillSumCode(finalData);
		return finalData;
	}
	
	/**
	 * Sends the apps of one type in command 10 frames. Each entry is a two-byte 1-based index, a
	 * two-byte app id, one byte for the name length in bytes, then the name from stringToByte.
	 * Example: label "Map" is 6 name bytes, so its entry is 11 bytes. An empty list sends no
	 * frame.
	 */
	public void resposeAppListByType(int type){
		List<AppInfo> list = appManager.getAppListByType(type);
		List<Byte> data = new ArrayList<Byte>();
		int count  = 0;
		int index = 0;
		for (AppInfo app : list) {
			count ++;
			index ++;
			data.add((byte) ((index >> 8) & 0xff));
			data.add((byte) (index & 0xff));
			data.add((byte) ((app.getId() >> 8)& 0xff));
			data.add((byte) (app.getId()&0xff));
			byte[] appName = stringToByte(app.getLabel().trim());
			data.add((byte) appName.length);
			for(int i = 0 ; i < appName.length;i++ ){
				data.add(appName[i]);
			}
			// A frame goes out after five entries or at the last entry. count resets, but index
			// keeps running, so entries stay numbered across frames.
			if(count >= 5 || index == list.size()){
				byte [] sendData = generateAppListSendData(data);
				mBlueToothService.write(sendData);
				data.clear();
				count = 0;
			}
		}
	}

	/**
	 * 发送屏方向状态
	 */
	public void resposeScreenOriention() {
		// Writes no frame itself. It stores the orientation under "isScreen_Land" and, on
		// portrait, posts MSG_SCREEN_PARTIA to the handler given to the constructor.
		boolean isLand = false;
		if (mContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			isLand = true;
		}else{
			isLand = false;
		}
		SharedPreferences.Editor edit = sp.edit();
	    edit.putBoolean("isScreen_Land", isLand);
	    edit.commit();
	    /**
	     * 开始旋转屏幕的时候，如果是横屏转到竖屏，要通知屏幕复位状态
	     */
	    if(!isLand){
	    	 mHandler.sendEmptyMessage(MSG_SCREEN_PARTIA);
	    }
	}
	
	/**
	 * 发送屏幕像素比
	 */
	public void resposeScreenPixel(){
		// Command 2 with width then height, each as two big-endian bytes. Example: 1920 is sent as
		// 0x07 0x80.
		int width = ScreenUtil.getScreenWidth(mContext);
		int height = ScreenUtil.getScreenHeight(mContext);
		byte[] data = new byte[9];
		data[0] = -1;
		data[1] = 0x55;
		data[2] = 0x05;
		data[3] = 2;
		data[4] = (byte) ((width >> 8) & 0xff);
		data[5] = (byte) (width & 0xff);
		data[6] = (byte) ((height >> 8) & 0xff);
		data[7] = (byte) (height & 0xff);
		fillSumCode(data);
		mBlueToothService.write(data);
	}

	/**
	 * Answers a check-point touch with command 6: the point number, then x and y as two big-endian
	 * bytes each. It waits 200 ms on the touch thread before posting COMMAND_COMPLETED, which ends
	 * the 0x7 command.
	 */
	@Override
	public void onPointTouch(int x, int y) {
		int point = screenCheckView.getCheckingPoint();
		byte[] data = new byte[10];
		data[0] = -1;
		data[1] = 0x55;
		data[2] = 0x06;
		data[3] = 0x06;
		data[4] = (byte) point;
		data[5] = (byte) ((x >> 8) & 0xff);
		data[6] = (byte) (x & 0xff);
		data[7] = (byte) ((y >> 8) & 0xff);
		data[8] = (byte) (y & 0xff);
		fillSumCode(data);
		mBlueToothService.write(data);
		try {
			Thread.sleep(200);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		mHandler.sendEmptyMessage(MainService.COMMAND_COMPLETED);
	}
	
	/**
	 * Does not release at once: it posts the release for 10 seconds later. The same Runnable is
	 * reused, so the acquire paths in command 0x2 can cancel it with removeCallbacks. The lock is
	 * nulled after release, so it is rebuilt next time.
	 */
	public void releaseWakeUpLock() {
		if(mWakeLock != null){
			try {
				if(releaseScreenLockTask ==  null){
					releaseScreenLockTask = new Runnable() {
						@Override
						public void run() {
							try {
								mWakeLock.release();
								mWakeLock = null;
							} catch (Exception e) {
							}
						}
					};
				}
				mHandler.postDelayed(releaseScreenLockTask, 1000 * 10);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Command 3 with versionCode cut to one byte (e.g. 258 becomes 2); falls back to 1 if the
	 * lookup fails.
	 */
	public void resposeAppVersion() {
		int version = 1;
		PackageManager pm = mContext.getPackageManager();
		try {
			PackageInfo packageInfo = pm.getPackageInfo(mContext.getPackageName(), 0);
			version = packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		byte[] data = new byte[6];
		data[0] = -1;
		data[1] = 0x55;
		data[2] = 0x2;
		data[3] = 3; // 指令
		data[4] = (byte) version; // 数据
		fillSumCode(data);
		mBlueToothService.write(data);
	}
    
    /**
     * Command 4, payload 1 when the screen is off and 0 when on. MonitorThread compares the stored
     * "isScreenOn" with the live state to spot changes.
     */
    public void resposePhoneAwake(){
        boolean isScreenOn = isScreenOn();
        byte[] data = new byte[6];
        data[0] = -1;
        data[1] = 0x55;
        data[2] = 0x2;
        data[3] = 4; // 指令
        data[4] = !isScreenOn? (byte) 1 : (byte) 0;
        fillSumCode(data);
        mBlueToothService.write(data);
        SharedPreferences.Editor edit = sp.edit();
        edit.putBoolean("isScreenOn", isScreenOn);
        edit.commit();
    }
	
	public boolean isScreenOn(){
	    PowerManager pm = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
        return pm.isScreenOn();
	}
	
	/**
	 * Command 5, payload 1 while a type 1 app is in front, else 0; the result is stored as
	 * "isMapRun".
	 */
	public void resposeMapRunState(){
		boolean isMapRun = false;
		if(checkIsMapFront() != null){
			isMapRun = true;
		}
		byte[] data = new byte[6];
		data[0] = -1;
		data[1] = 0x55;
		data[2] = 0x2;
		data[3] = 5; // 指令
		data[4] = !isMapRun ? (byte) 0 : (byte) 1; // 数据
		fillSumCode(data);
		mBlueToothService.write(data);
	    SharedPreferences.Editor edit = sp.edit();
	    edit.putBoolean("isMapRun", isMapRun);
	    edit.commit();
	}
	
	/**
	 * Shares command 5 with the map report but uses payload 2 when a type 2 app is in front.
	 */
	public void resposeMusicRunState(){
		  boolean isMusicRun = false;
		  if(checkIsMusicFront() != null){
			  isMusicRun = true;
		  }
	      byte[] data = new byte[6];
	      data[0] = -1;
	      data[1] = 0x55;
	      data[2] = 0x2;
	      data[3] = 5; // 指令
	      data[4] = isMusicRun? (byte) 2 : (byte) 0; // 数据
	      fillSumCode(data);
	      mBlueToothService.write(data);
	      SharedPreferences.Editor edit = sp.edit();
	      edit.putBoolean("isMusicRun", isMusicRun);
	      edit.commit();
	}

	/**
	 * 判断是否需要记住该APP
	 */
	public boolean isNeed2Momery(String pkgName){
        // Only apps seen while monitorHomeFlag is on are remembered. When this app itself is in
        // front, "lastApp2" is cleared. Home apps and phone screens are never remembered.
        boolean needMomery = false;
        if(pkgName!= null && monitorHomeFlag){
            if(mContext.getPackageName().equals(pkgName)){
                //需要将记忆的清除
                SharedPreferences.Editor edit = sp.edit();
                edit.putString("lastApp2", null);
                edit.commit();
            }else{
				if(!isLauncher(pkgName) && !isPhoneViewShow(mContext)){
					needMomery = true;
                }
            }
        }
        return needMomery;
	}
	
	/**
	 * 判断是否是home,有可能是多个home
	 * @param pkgName
	 */
	private boolean isLauncher(String pkgName){
		// True when the package has an activity answering ACTION_MAIN with CATEGORY_HOME. Several
		// home apps may be installed, and all of them count.
		List<String> homePackageNames = new ArrayList<String>();
		PackageManager packageManager = mContext.getPackageManager();
		Intent intent = new Intent(Intent.ACTION_MAIN);  
		intent.addCategory(Intent.CATEGORY_HOME);  
		List<ResolveInfo> resolveInfo = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);  
		for (ResolveInfo ri:resolveInfo){  
			homePackageNames.add(ri.activityInfo.packageName);   
		}
		return homePackageNames.contains(pkgName);
	}

	/**
	 * Command 7, payload 1 when any running service belongs to the hard-coded package, else 0.
	 */
	public void resposeGoogleNowState(){
		boolean isGoogleNowRun = isServiceRunning("com.google.android.googlequicksearchbox");
		byte[] data = new byte[6];
		data[0] = -1;
		data[1] = 0x55;
		data[2] = 0x2;
		data[3] = 7; // 指令
		data[4] = !isGoogleNowRun ? (byte) 0 : (byte) 1; // 数据
		fillSumCode(data);
		mBlueToothService.write(data);
	}
	
	/**
	 * Works like checkIsMapFront for type 2 apps, but without the self-app entry.
	 */
	public AppInfo checkIsMusicFront(){
	    try{
	        String currentPkgName = getCurrentActivityPkgName();
	        List<AppInfo> list = appManager.getAppListByType(2);
	        for(AppInfo appInfo : list){
	            if(appInfo.getPkgName().equals(currentPkgName)){
					return  appInfo;
	            }
	        }
	    }catch(Exception e){
	        e.printStackTrace();
	    }
	    return null;
	}
	
	/**
	 * Compares the foreground package with every installed home package. On Android L the package
	 * comes from getAndroidLCurrentPkgName; below it, from the top running task.
	 */
	private boolean isAtHome() {
		List<String> homePackageNames = new ArrayList<String>();
		PackageManager packageManager = mContext.getPackageManager();
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_HOME);
		List<ResolveInfo> resolveInfo = packageManager.queryIntentActivities(intent,
				PackageManager.MATCH_DEFAULT_ONLY);
		for (ResolveInfo ri : resolveInfo) {
			homePackageNames.add(ri.activityInfo.packageName);
		}
		boolean contains = false;
		if(Utils.isAndroidL()){
			String currentPackageName = getAndroidLCurrentPkgName(mContext);
			contains = homePackageNames.contains(currentPackageName);
		}else{
			ActivityManager activityManager = (ActivityManager) mContext
					.getSystemService(Context.ACTIVITY_SERVICE);
			ComponentName topActivity = activityManager.getRunningTasks(1).get(0).topActivity;
			contains = homePackageNames.contains(topActivity.getPackageName());
		}
		return contains;
	}
	

	/**
	 * 获取当前前台运行的activity的包名
	 */
	public String getCurrentActivityPkgName() {
		// Android L and later go through usage stats or process state; earlier versions read the
		// top running task.
		String currentPackageName = null;
		if(Utils.isAndroidL()){
			currentPackageName = getAndroidLCurrentPkgName(mContext);
		}else{
			ActivityManager activityManager = (ActivityManager) mContext
					.getSystemService(Context.ACTIVITY_SERVICE);
			ComponentName topActivity = activityManager.getRunningTasks(1).get(0).topActivity;
			currentPackageName =  topActivity.getPackageName();
		}
		return currentPackageName;
	}
	
	/**
	 * 获取当前前台运行的activity
	 */
	public ComponentName getCurrentActivity() {
		 ComponentName cn;
		if(Utils.isAndroidL()){
			 // On Android L only the package is known, so the class name is empty and class-name
			 // checks against it find no match.
			 cn = new ComponentName(getAndroidLCurrentPkgName(mContext), "");
		}else{
			ActivityManager activityManager = (ActivityManager) mContext
					.getSystemService(Context.ACTIVITY_SERVICE);
		    cn = activityManager.getRunningTasks(1).get(0).topActivity;
		}
		return cn;
	}
	
	/**
	 * Tries UStats first. If that gives null, it scans running processes and returns the first
	 * foreground process's name whose state matches below. It returns "" when none qualify or the
	 * process list is null.
	 */
	public String getAndroidLCurrentPkgName(Context context)
	{
		String pkgname = UStats.getForegroundApp(mContext);
		if(pkgname == null){
			String pkgName = "";
			ActivityManager.RunningAppProcessInfo currentInfo = null;
			Field field = null;
			// Compared against the hidden processState field under the name given here.
			int START_TASK_TO_FRONT = 2;
			//通过反射读取进程状态，找出处于栈顶的前台进程
			try {
				// If the field lookup fails, field stays null, every getInt below throws and is
				// caught, and "" is returned.
				field = ActivityManager.RunningAppProcessInfo.class.getDeclaredField("processState");
			} catch (Exception e) {
				e.printStackTrace();
			}
			ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
			List<ActivityManager.RunningAppProcessInfo> appList = am.getRunningAppProcesses();
			Log.i("test", "appList=" + appList);
			if(appList != null){
				for(ActivityManager.RunningAppProcessInfo app : appList){
					if(app.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND){
						continue;
					}
					Integer state = null;
					try {
						state = field.getInt(app);
					} catch (Exception e) {
						e.printStackTrace();
					}
					if(state != null && state.intValue() == START_TASK_TO_FRONT){
						currentInfo = app;
						break;
					}
				}
				if(currentInfo != null){
					pkgName = currentInfo.processName;
				}
				System.out.println(pkgName);
				return pkgName;
			}
			pkgname = "";
		}
		return pkgname;
	}

	/**
	 * True when any running service's component belongs to the given package.
	 */
	public  boolean isServiceRunning(String pkgName ){
	    boolean isRunning = false;
	    ActivityManager activityManager = (ActivityManager)
	        mContext.getSystemService
	            (Context.ACTIVITY_SERVICE);
	    List<ActivityManager.RunningServiceInfo> serviceList
	        = activityManager.getRunningServices(Integer.MAX_VALUE);
	    if (serviceList.size() <= 0) {
	        return false;
	    }
	    for (int i = 0; i < serviceList.size(); i++) {
	        if (serviceList.get(i).service.getPackageName().equals(pkgName)) {
	            isRunning = true;
	            break;
	        }
	    }
	    return isRunning;
	}
	
	/**
	 * 字符串转字节流
	 * @param s
	 */
	public static byte[] stringToByte(String s) {
		// On the platform's UTF-8 default charset, the re-encode leaves the text as it was. Each
		// char then becomes two bytes, high byte first, so the result is always twice the char
		// count. Example: "A" gives 0x00 0x41.
		try {
			s = new String(s.getBytes(), "utf-8");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		byte[] str = new byte[s.length() * 2];
		for (int i = 0; i < s.length(); i++) {
			byte[] cc = charToByte(s.charAt(i));
			str[i * 2] = cc[0];
			str[i * 2 + 1] = cc[1];
		}
		return str;
	}
	
	/**
	 * 把char转换为byte[]
	 */
	public static byte[] charToByte(char c) {
		// High byte then low byte of the 16-bit char, e.g. U+00E9 gives 0x00 0xE9.
		byte[] b = new byte[2];
		b[0] = (byte) ((c & 0xFF00) >> 8);
		b[1] = (byte) (c & 0xFF);
		return b;
	}
	
	/**
	 * The keyguard stays disabled until enableScreentLock re-enables the same static lock.
	 */
	public void disableScrentLock(){
		if (mKeyguardLock == null) {
			mKeyguardManager = (KeyguardManager) mContext
					.getSystemService(Context.KEYGUARD_SERVICE);
			mKeyguardLock = mKeyguardManager
					.newKeyguardLock("");
		}
		mKeyguardLock.disableKeyguard();
	}
	
	public void enableScreentLock(){
		if(mKeyguardLock != null){
			mKeyguardLock.reenableKeyguard();
		}
	}
	
	/**
	 * MSG_CHECK_HOME rechecks home, monitorHomeFlag and screenLandFlag on this handler's thread
	 * before showing the launcher, since they may have changed after MonitorThread posted. Both
	 * branches run the same test.
	 */
	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
		case MSG_CHECK_HOME:
			if (Utils.isXiaoMi(mContext)) {
				if (isAtHome() && monitorHomeFlag && screenLandFlag) {
					showLauncherDialog();
				}
			} else {
				if (isAtHome() && monitorHomeFlag && screenLandFlag) {
					showLauncherDialog();
				}
			}
			break;
		// Shows the current monitorHomeFlag in a toast.
		case 100:
			Toast.makeText(mContext, "=="+monitorHomeFlag, Toast.LENGTH_SHORT).show();
			break;
		}
		return false;
	}
	
	/**
	 * Loops with no exit condition. It pauses only after an orientation change (300 ms) or while
	 * waiting on the home screen (two 1-second sleeps).
	 */
	class MonitorThread extends Thread{
		public MonitorThread() {
		}
		@Override
		public void run() {
			while (true) {
				try {
					int cureent_screen = mContext.getResources().getConfiguration().orientation;
					// The first pass only records the orientation; each later change sends both
					// the orientation and the pixel size.
					if(last_screen_orientation == -1){
						last_screen_orientation = cureent_screen;
					}else if(last_screen_orientation != cureent_screen){
						resposeScreenOriention();
						resposeScreenPixel();
						last_screen_orientation = cureent_screen;
						Thread.sleep(300);
					}
					// Compares with the values the respose methods stored, so each change is
					// reported once.
					boolean isScreenOn = sp.getBoolean("isScreenOn", false);
				    if(isScreenOn != isScreenOn()){
				        resposePhoneAwake();
				    }
				    // When the foreground package differs from "lastApp", resposeCurrentApp
				    // reports it and stores the new package.
				    String lastPkgName = sp.getString("lastApp", null);
					if (!getCurrentActivity().getPackageName().equals(lastPkgName)) {
					    resposeCurrentApp();
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				// A home app in front in landscape mode must hold both before and after a
				// one-second wait, and the handler checks a third time before showing the
				// launcher.
				if (isAtHome() && monitorHomeFlag && screenLandFlag) {
					try {
						Thread.sleep(1000);
						if (isAtHome() && monitorHomeFlag && screenLandFlag) {
							mCheckStateHander.sendEmptyMessage(MSG_CHECK_HOME);
						}
						Thread.sleep(1000);
					} catch (Exception e	) {
						e.printStackTrace();
					}
				}
			}
		}
	}
	
	/**
	 * 是否是手机通话界面
	 * @param mContext
	 */
	public boolean isPhoneViewShow(Context mContext,ComponentName componentName){
		// Starts as true. On Android L it stays true only while a call is not idle and either the
		// phone package is in front, or the foreground package is "" with the call off hook. Below
		// L it is true when the class is a listed in-call or dialer screen or the package is a
		// listed phone or contacts package; a null component gives false.
		boolean isShow = true;
		if(Utils.isAndroidL()){
			if(telephonyManager.getCallState() == TelephonyManager.CALL_STATE_IDLE || 
					(!"com.android.phone".equals(getAndroidLCurrentPkgName(mContext)) && 
							(!getAndroidLCurrentPkgName(mContext).equals("") || telephonyManager.getCallState() != TelephonyManager.CALL_STATE_OFFHOOK))){
			    isShow = false;
			}
		}else{ 
			List<String> phoneViewList = new ArrayList<String>();
			phoneViewList.add("com.android.phone.InCallScreen");
			phoneViewList.add("com.android.phone.SemcInCallScreen");
			phoneViewList.add("com.android.dialer.DialtactsActivity");
			phoneViewList.add("com.sec.android.app.cm.ui.CMPermissionGroupListActivity");
			List<String> packageList = new ArrayList<String>();
			packageList.add("com.qihoo360.mobilesafe");
			packageList.add("com.android.contacts");
			packageList.add("com.android.phone");
			packageList.add("com.android.incallui");
			if(componentName == null || (!phoneViewList.contains(componentName.getClassName()) && 
					!packageList.contains(componentName.getPackageName()))){
					isShow = false;	
			}
		}
		return isShow;
	}
	
	public boolean isPhoneViewShow(Context mContext){
		ActivityManager tm = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
		// Uses the first of the two requested tasks, which is the top one.
		ComponentName curentActivity = tm.getRunningTasks(2).get(0).topActivity;
		return isPhoneViewShow(mContext, curentActivity);
	}
	
	/**
	 * Turns usage stats into AppInfo entries and sorts them by last use time, oldest first.
	 */
	@SuppressLint("NewApi")
	public List<AppInfo> getApplicationHistory(){
		List<UsageStats> historylist = UStats.getUsageStatsList(mContext);
		List<AppInfo> list = new ArrayList<AppInfo>();
		for(UsageStats u : historylist){
			AppInfo appInfo = new AppInfo();
			appInfo.setPkgName(u.getPackageName());
			appInfo.setLastSetupTime(u.getLastTimeUsed());
			list.add(appInfo);
		}
		Collections.sort(list, new Comparator<AppInfo>() {

			@Override
			public int compare(AppInfo lhs, AppInfo rhs) {
				return lhs.getLastSetupTime() - rhs.getLastSetupTime() == 0 ? 0 : 
					lhs.getLastSetupTime() - rhs.getLastSetupTime() > 0 ? 1 : -1;
			}
		});
		return list;
	}
	

	@Override
	public void onLauncherShow() {
	}
	
	@Override
	public void onLauncherDimiss() {
	}
	
	/**
	 * Starts ScreenOrientonService with landscape or unspecified orientation and sets home
	 * monitoring to match; leaving landscape also closes the launcher.
	 */
	public void setScreen2Land(boolean islandScreen) {
		Intent intent = new Intent();
		intent.putExtra("orientation", islandScreen ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		intent.setClass(mContext, ScreenOrientonService.class);
		mContext.startService(intent);
		monitorHomeFlag = islandScreen;
		if(!islandScreen){
			dimissLauncherDialog();
		}
	}
	
	/**
	 * Closes the launcher two ways: the static LauncherActivity.finishSelf and a broadcast of
	 * "action.da.finish_launcher".
	 */
	public void dimissLauncherDialog(){
		LauncherActivity.finishSelf();
		mContext.sendBroadcast(new Intent("action.da.finish_launcher"));
	}
	
	/**
	 * Never returns null: the AppInfo always exists and holds only the package from
	 * getAndroidLCurrentPkgName, which may be "".
	 */
	public AppInfo getFirstActivityPackage() {
		AppInfo appInfo = new AppInfo();
		appInfo.setPkgName(getAndroidLCurrentPkgName(mContext));
		return appInfo;
	}
}
