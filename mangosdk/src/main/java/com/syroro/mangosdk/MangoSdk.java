/*
 * Acts as the single entry point between a game and a channel plugin that is chosen at run time.
 * InitPlugin reads manifest meta-data and the channel table in assets, then loads the plugin class
 * for the configured channel. Initialization takes up to two server round trips, for game status
 * and then channel parameters, before calling the plugin's own init. Payment takes two more round
 * trips, one to register the order and one to report bill data, before handing off to the plugin.
 * Each public call saves its activity and callback, so later asynchronous results are delivered on
 * that activity's UI thread.
 */
package com.syroro.mangosdk;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.res.AssetManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.util.Xml;
import android.widget.Toast;

import com.syroro.mangosdk.callback.ExitCallback;
import com.syroro.mangosdk.callback.HttpCallback;
import com.syroro.mangosdk.callback.InitCallback;
import com.syroro.mangosdk.callback.PayCallback;
import com.syroro.mangosdk.callback.SplashCallback;
import com.syroro.mangosdk.callback.UserListener;

import java.io.InputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.TreeMap;

import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

public class MangoSdk
{
	public static final String TAG="MangoSdk";
	/**
	 * Created lazily by getInstance; there is no public constructor.
	 */
	private static MangoSdk instance;
	private static final String VERSION="1.1.7";//版本号
	
	private MangoPlugin plugin;
	/**
	 * Maps a channel id to its ChannelInfo, as parsed from the channel XML by getPluginMap;
	 * InitPlugin reads the entry for the configured channelId.
	 */
	private static SparseArray<ChannelInfo> pluginMap=new SparseArray<ChannelInfo>();
	
	private MangoSdk()
	{
		
	}
	
	/**
	 * Creates the instance on first use and logs the SDK version only at that moment.
	 */
	public static MangoSdk getInstance()
	{
		if(instance==null)
		{
			Log.i(TAG,String.format("MangoSDK version:%s",VERSION));
			instance = new MangoSdk();
		}	
		return instance;
	}
	
	public int getChannelId()
	{
		return channelId;
	}

	
	
	/**
	 * Set by InitPlugin when the debugMode meta-data equals 1, and checked by debugLog.
	 */
	private boolean debugMode=false;
	/**
	 * These two flags let init skip server requests whose results are already held;
	 * releaseResource clears both so the next init fetches again.
	 */
	private boolean hasGetGameStatus=false;
	private boolean hasGetServerData=false;
	private boolean scaleSplashImage=false;
	
	/**
	 * Each flow keeps its own activity and callback pair, so a reply that arrives later is posted
	 * back to the caller that started that flow.
	 */
	private Activity userActivity;
	private Activity splashActivity,initActivity,payActivity,exitActivity;
	
	
	private UserListener userCallback;
	private SplashCallback splashCallback;
	private InitCallback initCallback;
	private PayCallback payCallback;
	private ExitCallback exitCallback;
	
	/**
	 * Opaque values from login and logout, handed back unchanged to the user callback and then
	 * cleared.
	 */
	private Object customLoginData,customLogoutData;
	
	/**
	 * Both addresses are filled from the status response; pay posts to payUrl and init requests go
	 * to initUrl.
	 */
	private String initUrl="";//登录服务器地址
	private String payUrl="";//支付服务器地址
	
	/**
	 * Kept after validation so getPayData and callChannelPay can read the order once the server
	 * has replied.
	 */
	private MGPayParams payParams;
	
	/**
	 * Must be called before login or logout, which check hasSetUserCallback; null arguments are
	 * only logged and keep the previous listener.
	 */
	public void setUserListener(Activity activity,UserListener callback)
	{
		debugLog(TAG,String.format("%s setUserListener",getActivityName(activity)));
		if(activity!=null && callback!=null)
		{
			userActivity=activity;
			userCallback=callback;
		}
		else
		{
			showError("无效的参数");
		}
	}
	
	/**
	 * Starts the init chain: first the status request, then channel parameters, then the plugin's
	 * init; each stage is skipped when its flag shows the data is already held.
	 */
	public void init(Activity activity,InitCallback callback)
	{
		debugLog(TAG,String.format("%s init",getActivityName(activity)));
		if(activity!=null && callback!=null)
		{
			initActivity=activity;
			initCallback=callback;
			if(!hasGetGameStatus)
			{
				String data=String.format("packageId=%s",getPackageId());
				MangoHttp.sendGetRequest(SDK_SERVER_URL+COMMAND_STATUS, data,onGetGameStatus);
			}
			else
			{
				init();
			}
		}
		else
		{
			showError("无效的参数");
		}
	}
	
	/**
	 * Requires setUserListener and a finished init; if init has not finished, the failure goes to
	 * the user callback rather than only to the log.
	 */
	public void login(final Activity activity,Object customData)
	{
		debugLog(TAG,String.format("%s login",getActivityName(activity)));
		if(activity==null)
			showError("无效的参数");
		else if(!hasSetUserCallback())
			showError("尚未设置用户回调");
		else if(!isInit())
			onLoginFailed(activity, "尚未初始化");
		else
		{
			// Stored before the plugin is called so onLoginSucceed or onLoginFailed can return it
			// with the result.
			customLoginData=customData;
			runOnUiThread(activity, new Runnable() {
				
				@Override
				public void run() 
				{
					try
					{
						plugin.login(activity);
					}
					catch(Exception e)
					{
						e.printStackTrace();
						onLoginFailed(activity,MangoUtil.toValidString(e.getMessage()));
					}					
					
				}
			});
		}
	}
	
	/**
	 * Unlike login, there is no init check here; any exception from the plugin is only printed,
	 * and no callback is made.
	 */
	public void logout(final Activity activity,Object customData)
	{
		debugLog(TAG,String.format("%s logout",getActivityName(activity)));
		if(activity==null)
			showError("无效的参数");
		else if(!hasSetUserCallback())
			showError("尚未设置用户回调");
		else
		{
			customLogoutData=customData;
			runOnUiThread(activity,new Runnable() {

				@Override
				public void run()
				{
					try
					{
						plugin.logout(activity);
					}
					catch(Exception e)
					{
						e.printStackTrace();
					}
					
				}
			});
		}
	}
	
	/**
	 * Payment runs in three steps: register the order with payUrl, report bill data to the SDK
	 * server, then call the plugin's pay.
	 */
	public void pay(Activity activity,MGPayParams params,PayCallback callback)
	{
		debugLog(TAG,String.format("%s pay",getActivityName(activity)));
		if(activity==null || callback==null)
		{
			showError("无效的参数");
			return;
		}		
			
		// Saved before the login and parameter checks, because onPayFailed posts to these fields;
		// without them the failures below could not reach the caller.
		payActivity=activity;
		payCallback=callback;
		
		if(!isLogin())
		{
			onPayFailed("尚未登录");
			return;
		}
			
		
		if(params==null)
		{
			onPayFailed("无效的参数");
			return;
		}
		debugLog(TAG,params.toJson());
		
		// A non-empty string from checkVaild is the validation error and is passed as the failure
		// message.
		String s=params.checkVaild();
		if(!TextUtils.isEmpty(s))
		{
			onPayFailed(s);
			return;
		}
		
		payParams=params;
		
		try
		{
			String packageId=getPackageId();
			
			JSONObject json=new JSONObject();			
			json.put("packageId", packageId);
			json.put("amount", params.getTotalPrice());
			json.put("orderId",params.getOrderId());
			json.put("productId", params.getGoodsId());
			json.put("appExInfo", params.getCustomData());
			
			String orderId=params.getOrderId();
			String exInfo=json.toString();
			// The signed text uses the raw JSON; for example, exInfo {"a":1}, orderId 7 and
			// packageId 9 give exInfo={"a":1}&orderId=7&packageId=9 followed by appSecret, then an
			// MD5 of the result.
			String sign=MangoUtil.getMd5(String.format("exInfo=%s&orderId=%s&packageId=%s%s", exInfo,orderId,packageId,appSecret));
			
			// Only the exInfo value is URL-encoded, and only after signing, so the server must
			// decode it before checking the sign.
			exInfo=URLEncoder.encode(exInfo, "utf-8");
			String data=String.format("packageId=%s&orderId=%s&exInfo=%s&sign=%s",packageId,orderId,exInfo,sign);
			
			MangoHttp.postPlainText(payUrl+COMMAND_CUSTOM, data, onPayResponse);
		}
		catch(Exception e)
		{
			e.printStackTrace();
			onPayFailed(MangoUtil.toValidString(e.getMessage()));
		}
	}
	
	/**
	 * Validates the game data and then passes it to the plugin; no callback reports the outcome.
	 */
	public void submitData(final Activity activity,final MangoGameData data)
	{
		debugLog(TAG,String.format("%s submitData",getActivityName(activity)));
		if(activity==null || data==null)
			showError("无效的参数");
		else
		{
			debugLog(TAG,data.toJson());
			
			final String s=data.checkValid();
			
			if(!TextUtils.isEmpty(s))
			{
				showError(s);
				
				// For the isFtxSDK case, the validation error is also shown to the player as a
				// toast, not only logged.
				if(isFtxSDK())
				{
					runOnUiThread(activity, new Runnable() {						
						@Override
						public void run() {
							Toast.makeText(activity, s, Toast.LENGTH_SHORT).show();							
						}
					});
				}	
				
				return;
			}
			
			runOnUiThread(activity, new Runnable() {
				
				@Override
				public void run()
				{
					try
					{
						// The data is stored in the plugin before submitData is called, so the
						// plugin holds the latest values during submission.
						plugin.setGameData(data);
						plugin.submitData(activity, data);						
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}					
					
				}
			});
		}
	}
	
	/**
	 * Goes through the plugin's exit flow when it is initialized; otherwise, or if the plugin
	 * throws, it reports onGameExit straight away, so the caller still receives an exit callback.
	 */
	public void exit(Activity activity,ExitCallback callback)
	{
		debugLog(TAG,String.format("%s exit",getActivityName(activity)));	
		
		if(activity==null || callback==null)
			showError("无效的参数");
		else
		{
			exitActivity=activity;
			exitCallback=callback;
			runOnUiThread(exitActivity, new Runnable() {			
				
				@Override
				public void run()
				{
					try
					{
						if(plugin.isInit())
							plugin.exit(exitActivity);
						else
							onGameExit();
					}
					catch(Exception e)
					{
						e.printStackTrace();
						onGameExit();
					}
				}
			});
		}
	}
	
	/**
	 * Resets the SDK so the next init repeats both server requests and the plugin starts out
	 * neither initialized nor logged in.
	 */
	public void releaseResource(final Activity activity)
	{
		debugLog(TAG,String.format("%s releaseResource",getActivityName(activity)));
		if(activity==null)
		{
			showError("无效的参数");
		}
		else
		{
			// Cleared on the calling thread straight away, while the plugin reset runs later on
			// the UI thread.
			hasGetGameStatus=false;
			hasGetServerData=false;
			
			runOnUiThread(activity,new Runnable() {
				
				@Override
				public void run() 
				{
					try 
					{
						plugin.releaseResource(activity);
						plugin.setIsInit(false);//将初始化状态设为false，下次初始化会重新获取服务器下来的数据
						plugin.setIsLogin(false);//将登录状态设为false
					}
					catch(Exception e)
					{
						e.printStackTrace();
					}					
				}
			});
		}	
	}
	
	/**
	 * Each lifecycle method forwards to the plugin, and any exception is printed and swallowed,
	 * including the case where InitPlugin failed and plugin is still null.
	 */
	public void onCreate(Activity activity)
	{
		debugLog(TAG,String.format("%s onCreate",getActivityName(activity)));
		try
		{
			plugin.onCreate(activity);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}	
	}
	
	public void onStop(Activity activity)
	{
		debugLog(TAG,String.format("%s onStop",getActivityName(activity)));
		try
		{
			plugin.onStop(activity);
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}
	}
	
	public void onDestroy(Activity activity)
	{
		debugLog(TAG,String.format("%s onDestroy",getActivityName(activity)));
		try
		{
			plugin.onDestroy(activity);
		} 
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	public void onResume(Activity activity)
	{
		debugLog(TAG,String.format("%s onResume",getActivityName(activity)));
		try
		{
			plugin.onResume(activity);
		} 
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	public void onPause(Activity activity)
	{
		debugLog(TAG,String.format("%s onPause",getActivityName(activity)));
		try
		{
			plugin.onPause(activity);
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}
	}
	
	public void onStart(Activity activity)
	{
		debugLog(TAG,String.format("%s onStart",getActivityName(activity)));
		try
		{
			plugin.onStart(activity);
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}
	}
	
	public void onRestart(Activity activity)
	{
		debugLog(TAG,String.format("%s onRestart",getActivityName(activity)));
		try
		{
			plugin.onRestart(activity);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	public void onNewIntent(Activity activity,Intent intent)
	{
		debugLog(TAG,String.format("%s onNewIntent",getActivityName(activity)));
		try
		{
			plugin.onNewIntent(activity,intent);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	public void onActivityResult(Activity activity,int requestCode, int resultCode, Intent data)
	{
		debugLog(TAG,String.format("%s onActivityResult",getActivityName(activity)));
		try
		{
			plugin.onActivityResult(activity,requestCode, resultCode, data);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}	
	}
	
	
	/**
	 * Must run before any other call: it reads appId, channelId and exId from meta-data, parses
	 * the channel XML and creates the plugin; any failure is only logged and leaves plugin null.
	 */
	public void InitPlugin(Application app)
	{
		try
		{
			debugMode=MangoUtil.getIntMetaData(app,DEBUG_MODE)==1?true:false;
			appId=MangoUtil.getIntMetaData(app,"appId");
			channelId=MangoUtil.getIntMetaData(app, "channelId");
			channelId=channelId==0?1:channelId;//如果渠道ID等于0,则设为1
			exId=MangoUtil.getIntMetaData(app,"exId");
			
			AssetManager assets=app.getAssets();
			String filename="mango_channel.xml";
			// The asset file must exist; if it does not, the open throws, the catch runs, and no
			// plugin is created.
			InputStream is=assets.open(filename);
			getPluginMap(is);
			is.close();
			// A channel id that is missing from the XML gives null here, so the next line throws
			// and the plugin stays unloaded.
			ChannelInfo channelInfo=pluginMap.get(channelId);
			
			scaleSplashImage=channelInfo.isScaleSplashImage();
			
			String pluginName=MangoUtil.toValidString(channelInfo.getName());
			// Plugin classes sit in the plugins subpackage of this class's package; for example,
			// the name Foo resolves to com.syroro.mangosdk.plugins.Foo.
			String className=String.format("%s.plugins.%s",MangoSdk.class.getPackage().getName(),pluginName);
			debugLog(TAG,String.format("plugin class name:%s",className));
			
			Class<?> plugin_class=Class.forName(className);
			// Needs a public no-argument constructor and a class that is a MangoPlugin; otherwise
			// an exception lands in the catch.
			plugin=(MangoPlugin)plugin_class.newInstance();
			plugin.onNewInstance(app);
		}
		catch(Exception e)
		{
			e.printStackTrace();
			Log.e(TAG,String.format("Init plugin exception:%s",MangoUtil.toValidString(e.getMessage())));
		}
	}
	
	/**
	 * Does nothing if InitPlugin did not create a plugin.
	 */
	public void onApplicationCreate(Application app)
	{
		if(plugin!=null)
			plugin.onApplicationCreate(app);
	}
	
	/**
	 * Info logs appear only when debugMode meta-data was 1.
	 */
	public void debugLog(String tag,String content)
	{
		if(debugMode)
			Log.i(tag, content);
	}
	
	/**
	 * If the plugin throws, onSplashFinish is called at once so the caller is not left waiting.
	 */
	void splash(Activity activity,SplashCallback callback)
	{
		debugLog(TAG,String.format("%s splash",getActivityName(activity)));
		if(activity==null || callback==null)
			showError("无效的参数");
		else
		{
			splashActivity=activity;
			splashCallback=callback;
			runOnUiThread(splashActivity, new Runnable() {				
				@Override
				public void run() 
				{
					try
					{
						plugin.splash(splashActivity);
					}
					catch (Exception e) 
					{
						e.printStackTrace();
						onSplashFinish();
					}					
				}
			});
		}
	}
	
	/**
	 * Uses the activity and callback saved by splash, so splash must have run before this.
	 */
	void onSplashFinish()
	{
		debugLog(TAG,String.format("%s onSplashFinish",getActivityName(splashActivity)));
		runOnUiThread(splashActivity, new Runnable() 
		{			
			@Override
			public void run() 
			{
				splashCallback.onSplashFinish();				
			}
		});
	}
	
	/**
	 * This and the other notifier methods below post to the activity saved by the matching public
	 * call; if that field is null, runOnUiThread swallows the failure and the callback does not
	 * run.
	 */
	void onInitSucceed()
	{
		debugLog(TAG,String.format("%s onInitSucceed",getActivityName(initActivity)));
		runOnUiThread(initActivity, new Runnable() {
			
			@Override
			public void run() 
			{
				initCallback.onInitSucceed();
			}
		});
	}
	
	void onInitFailed(final String message)
	{
		showError(String.format("%s onInitFailed:%s",getActivityName(initActivity),message));
		runOnUiThread(initActivity, new Runnable() {
			
			@Override
			public void run() 
			{
				initCallback.onInitFailed(message);				
			}
		});
	}
	
	/**
	 * A null activity falls back to the one given in setUserListener.
	 */
	void onLoginSucceed(Activity activity,final UserInfo userInfo)
	{
		if(activity==null)
		{
			activity=userActivity;
		}
		
		debugLog(TAG,String.format("%s onLoginSucceed",getActivityName(activity)));
		runOnUiThread(activity, new Runnable() {				
			@Override
			public void run() 
			{
				// The SDK stamps appId and the derived package id onto the user info before
				// handing it to the game.
				userInfo.setAppId(appId);
				userInfo.setPackageId(getPackageId());
				
				debugLog(TAG,userInfo.toJson());
				userCallback.onLoginSucceed(userInfo,customLoginData);
				// Cleared after delivery so a later login result does not return stale data.
				customLoginData=null;
			}
		});
	}
	
	/**
	 * Reports the message together with the pending login data, then clears that data.
	 */
	void onLoginFailed(Activity activity,final String message)
	{	
		if(activity==null)
		{
			activity=userActivity;
		}
		
		showError(String.format("%s onLoginFailed:%s",getActivityName(activity),message));
		runOnUiThread(activity, new Runnable() {			
			@Override
			public void run() 
			{
				userCallback.onLoginFailed(message,customLoginData);	
				customLoginData=null;
			}
		});
	}
	
	/**
	 * Returns the data passed to logout and then clears it.
	 */
	void onLogout(Activity activity)
	{
		if(activity==null)
		{
			activity=userActivity;
		}
		
		debugLog(TAG,String.format("%s onLogout",getActivityName(activity)));
		runOnUiThread(activity, new Runnable() {			
			@Override
			public void run() 
			{
				userCallback.onLogout(customLogoutData);
				customLogoutData=null;
			}
		});
	}
	
	/**
	 * Uses payActivity and payCallback saved at the start of pay.
	 */
	void onPaySucceed()
	{
		debugLog(TAG,String.format("%s onPaySucceed",getActivityName(payActivity)));
		runOnUiThread(payActivity, new Runnable() {			
			@Override
			public void run() 
			{
				payCallback.onPaySucceed();				
			}
		});
	}
	
	void onPayFailed(final String message)
	{
		showError(String.format("%s onPayFailed:%s",getActivityName(payActivity),message));
		runOnUiThread(payActivity, new Runnable() {			
			@Override
			public void run() 
			{
				payCallback.onPayFailed(message);				
			}
		});
	}
	
	/**
	 * Shares exitActivity and exitCallback with onChannelExit; the fields are filled by exit.
	 */
	void onGameExit()
	{
		debugLog(TAG,String.format("%s onGameExit",getActivityName(exitActivity)));
		runOnUiThread(exitActivity, new Runnable() {
			
			@Override
			public void run() {
				exitCallback.onGameExit();
			}
		});
	}
	
	void onChannelExit()
	{
		debugLog(TAG,String.format("%s onChannelExit",getActivityName(exitActivity)));
		runOnUiThread(exitActivity, new Runnable() {
			
			@Override
			public void run() {
				exitCallback.onChannelExit();
			}
		});
	}
	
	/**
	 * Errors always go to the error log, whatever debugMode is set to.
	 */
	void showError(String error)
	{
		Log.e(TAG, error);
	}
	
	
	/**
	 * Built as appId followed by (100+channelId)*100+exId; for example, appId 1001, channelId 1
	 * and exId 0 give 1001 then 10100, that is 100110100. exId fills only the last two digits
	 * while it is below 100.
	 */
	String getPackageId()
	{
		return appId+""+((100+channelId)*100+exId);
	}
	
	/**
	 * Reports portrait when no plugin is loaded.
	 */
	boolean isLandscape()
	{
		return plugin==null?false:plugin.isLandscape();
	}
	
	boolean isScaleSplashImage()
	{
		return scaleSplashImage;
	}
	
	/**
	 * Both the activity and the callback from setUserListener must be present.
	 */
	private boolean hasSetUserCallback()
	{
		if(userActivity==null || userCallback==null)
			return false;
		return true;
	}
	
	/**
	 * Final init step, run only once the server parameters are held; the plugin is expected to
	 * report success or failure through the notifiers.
	 */
	private void callChannelInit()
	{
		debugLog(TAG,String.format("%s callChannelInit",getActivityName(initActivity)));
		runOnUiThread(initActivity, new Runnable() {
			
			@Override
			public void run() 
			{
				try
				{
					plugin.init(initActivity);					
				}
				catch (Exception e) 
				{
					e.printStackTrace();
					onInitFailed(MangoUtil.toValidString(e.getMessage()));
				}
			}
		});
	}
	
	/**
	 * Last pay step, reached only after both pay requests return code 200.
	 */
	private void callChannelPay()
	{
		debugLog(TAG,String.format("%s callChannelPay",getActivityName(payActivity)));
		runOnUiThread(payActivity, new Runnable() {			
			@Override
			public void run() 
			{
				try
				{
					plugin.pay(payActivity, payParams);
				}
				catch (Exception e)
				{
					e.printStackTrace();
					onPayFailed(MangoUtil.toValidString(e.getMessage()));
				}
			}
		});
	}
	
	/**
	 * Exceptions are caught here, so a null activity means the action silently never runs.
	 */
	private void runOnUiThread(Activity activity,Runnable action)
	{
		try
		{
			activity.runOnUiThread(action);
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}
	}

	/**
	 * Handles the first init request: it checks the code, stores the release status and both
	 * server addresses, then continues with init.
	 */
	private HttpCallback onGetGameStatus=new HttpCallback() {
		
		@Override
		public void onResponse(String response) 
		{
			if(TextUtils.isEmpty(response))
			{
				onInitFailed("服务器无响应");
				return;	
			}
			
			try
			{
				// Responses arrive URL-encoded and are decoded before JSON parsing; a missing code
				// or message throws and ends in onInitFailed.
				response=URLDecoder.decode(response, "utf-8");
				JSONObject jsonObject=new JSONObject(response);
				int code=jsonObject.getInt(CODE);
				String message=jsonObject.getString(MESSAGE);
				
				if(code!=HTTP_OK)
				{
					onInitFailed(message);
				}
				else
				{
					JSONObject json=jsonObject.getJSONObject(DATA);
					// A status string of exactly 1 counts as released; any other value counts as
					// not released.
					boolean isGameReleased=json.getString("status").equals("1");//获取游戏状态
					plugin.setIsGameReleased(isGameReleased);
					initUrl=json.getString("loginServer");
					payUrl=json.getString("payServer");
					
					// Both addresses are required; if either is empty, the flag below is not set
					// and the next init asks again.
					if(TextUtils.isEmpty(initUrl)||TextUtils.isEmpty(payUrl))
					{
						onInitFailed("获取服务器地址失败");
					}
					else
					{
						// Set only on full success, so a failed status request is retried by the
						// next init.
						hasGetGameStatus=true;
						init();
					}
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
				onInitFailed(MangoUtil.toValidString(e.getMessage()));
			}
		}
	};
	//获取渠道参数后调用渠道初始化
	private void init()
	{
		// The second stage runs against the initUrl returned by the status request.
		if(!hasGetServerData)
		{
			String data=String.format("packageId=%s", getPackageId());
			MangoHttp.sendGetRequest(initUrl+COMMAND_INIT, data, onInitResponse);
		}
		else
		{
			callChannelInit();
		}
	}
	
	/**
	 * Handles the channel-parameter request: it stores appSecret, sets the plugin's pay callback
	 * URL and passes the channel config to the plugin.
	 */
	private HttpCallback onInitResponse=new HttpCallback() {
		
		@Override
		public void onResponse(String response) 
		{
			if(TextUtils.isEmpty(response))
			{
				onInitFailed("服务器无响应");
				return;	
			}
			
			try
			{
				response=URLDecoder.decode(response, "utf-8");
				JSONObject jsonObject=new JSONObject(response);
				int code=jsonObject.getInt(CODE);
				String message=jsonObject.getString(MESSAGE);
				
				if(code!=HTTP_OK)
				{
					onInitFailed(message);
				}
				else
				{
					// The data field holds a JSON string here, which is parsed again, unlike the
					// status response, which reads it as an object.
					String data=jsonObject.getString(DATA);
					jsonObject=new JSONObject(data);
					appSecret=jsonObject.getString("appSecret");
					String channelLabel=jsonObject.getString("channelLabel");
					// The callback URL is paybackUrl with channelLabel appended directly, with no
					// separator.
					plugin.setPayCallbackUrl(jsonObject.getString("paybackUrl")+channelLabel);
					
					JSONObject json=jsonObject.getJSONObject("channelConfig");
					
					// The plugin decides whether the channel config is usable; hasGetServerData is
					// set only when it accepts it.
					if(plugin.onGetParams(json))
					{
						hasGetServerData=true;						
						callChannelInit();
					}
					else
					{
						onInitFailed("获取渠道参数失败");
					}
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
				onInitFailed(MangoUtil.toValidString(e.getMessage()));
			}			
		}
	};
	
	/**
	 * After the order is registered, builds the bill data and sends it to the SDK server as the
	 * second pay request.
	 */
	private HttpCallback onPayResponse=new HttpCallback() {
		
		@Override
		public void onResponse(String response)
		{
			if(TextUtils.isEmpty(response))
			{
				onPayFailed("服务器无响应");
				return;	
			}
			
			try
			{
				response=URLDecoder.decode(response, "utf-8");
				JSONObject jsonObject=new JSONObject(response);
				int code=jsonObject.getInt(CODE);
				String message=jsonObject.getString(MESSAGE);
				
				if(code!=HTTP_OK)
				{
					onPayFailed(message);
				}
				else
				{
					// getPayData returns an empty string when building fails, and that case is
					// treated as a pay failure.
					String jsonString=getPayData();
					if(TextUtils.isEmpty(jsonString))
					{
						onPayFailed("创建支付数据失败");		
					}
					else
					{
						// Sent as a single form field named data that holds the URL-encoded JSON.
						jsonString=String.format("data=%s",URLEncoder.encode(jsonString, "utf-8"));
						MangoHttp.postPlainText(SDK_SERVER_URL+COMMAND_PAY_DATA,jsonString, onPayDataCollectResponse);
					}
				}			
			}
			catch(Exception e)
			{
				e.printStackTrace();
				onPayFailed(MangoUtil.toValidString(e.getMessage()));
			}
		}
	};
	
	/**
	 * Only code 200 moves on to the plugin's pay.
	 */
	private HttpCallback onPayDataCollectResponse=new HttpCallback() {
		@Override
		public void onResponse(String response) 
		{
			if(TextUtils.isEmpty(response))
			{
				onPayFailed("服务器无响应");
				return;	
			}
			
			try
			{
				response=URLDecoder.decode(response, "utf-8");
				JSONObject jo=new JSONObject(response);
				int code=jo.getInt(CODE);
				if(code==HTTP_OK)
					callChannelPay();
				else
				{
					// The message field is optional here; without it the text shown includes the
					// numeric code.
					String message=jo.has(MESSAGE)?jo.getString(MESSAGE):"未知错误"+code;
					onPayFailed(message);					
				}
			}
			catch (Exception e)
			{
				onPayFailed(MangoUtil.toValidString(e.getMessage()));
			}
		}
	};
	
	/**
	 * Reads each channel start tag by attribute position: index 0 is the numeric id, 1 is the
	 * plugin name, and an optional third attribute enables scaling when it equals true.
	 */
	private void getPluginMap(InputStream inputStream)
	{
		try
		{
			XmlPullParser xmlParser=Xml.newPullParser();
			xmlParser.setInput(inputStream, "UTF-8");
			int eventCode=xmlParser.getEventType();
			
			while(eventCode!=XmlPullParser.END_DOCUMENT)
			{
				if(eventCode==XmlPullParser.START_TAG)
				{
					String tag=xmlParser.getName();
					if(tag.equals(CHANNEL))
					{
						String id=xmlParser.getAttributeValue(0);
						String name=xmlParser.getAttributeValue(1);
						// With fewer than three attributes, scaling is off.
						boolean scaleSplashImage=xmlParser.getAttributeCount()>=3?xmlParser.getAttributeValue(2).equals("true"):false;
						// A repeated id replaces the earlier entry, and a non-numeric id throws
						// and stops parsing; entries added before that point remain in the map.
						pluginMap.put(Integer.parseInt(id), new ChannelInfo(name,scaleSplashImage));
					}				
				}
				
				eventCode=xmlParser.next();
			}		
		}
		catch(Exception e)
		{
			e.printStackTrace();
			Log.e(TAG,String.format("Parse channel exception:%s",MangoUtil.toValidString(e.getMessage())));
		}
	}
	
	/**
	 * Every server response must carry a code field equal to this value to count as success.
	 */
	private static final int HTTP_OK=200;
	private static final String SDK_SERVER_URL="https://portal.sdk-server.example:8080/sdk/";
	private static final String COMMAND_STATUS="connect";
	private static final String COMMAND_INIT="init";
	private static final String COMMAND_CUSTOM="keepEx";
	private static final String COMMAND_PAY_DATA="clientBill";
	
	private static final String DEBUG_MODE="debugMode";
	private static final String CHANNEL="channel";
	private static final String CODE="code";
	private static final String MESSAGE="message";
	private static final String DATA="data";
	
	/**
	 * Read from meta-data in InitPlugin; channelId 0 is mapped to 1 there.
	 */
	private int appId,channelId;
	private int exId;
	private String appSecret="";
	
	/**
	 * Keeps the text after the last dot of the class name; a name without a dot is returned whole.
	 */
	private String getActivityName(Activity activity)
	{
		if(activity==null)
			return "null activity";
		String s=activity.getClass().getName();
		int index=s.lastIndexOf(".");
		return s.substring(index+1);
	}
	
	/**
	 * Compares the last position of 10100 in the plugin's package id with the length minus five;
	 * for example, 100110100 yields true.
	 */
	private boolean isFtxSDK()
	{
		if(plugin!=null)
		{
			String packageId=String.valueOf(plugin.getPackageId());
			if(packageId.lastIndexOf("10100")==(packageId.length()-5))
				return true;
			else
				return false;
		}
		return false;
	}
	
	/**
	 * Counts as not initialized when the plugin failed to load.
	 */
	private boolean isInit()
	{
		if(plugin==null || !plugin.isInit())
			return false;
		return true;
	}
	
	private boolean isLogin()
	{
		if(plugin==null || !plugin.isLogin())
			return false;
		return true;
	}
	
	/**
	 * Builds the bill JSON for the second pay request; any exception is logged and the empty
	 * string is returned.
	 */
	private String getPayData()
	{		
		String data="";
		try 
		{
			JSONObject json=new JSONObject();
			json.put("userid", payParams.getUserId());
			json.put("type", 0);
			json.put("channelId", channelId);
			json.put("gameId", appId);
			json.put("gameZoneId", plugin.getZoneId()+"");
			json.put("gameBillNum", payParams.getOrderId());
			json.put("billFee", payParams.getTotalPrice());
			json.put("currency", "人民币分");
			if(!TextUtils.isEmpty(payParams.getCustomData()))
			{
				json.put("exInfo", payParams.getCustomData());
			}			
			
			// The sign is computed before the sign key is added, so it covers only the fields
			// above.
			json.put("sign", createSign(json));
			data=json.toString();
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
			Log.e(TAG,String.format("get pay data collection exception:%s",MangoUtil.toValidString(e.getMessage())));
		}
		return data;
	}
	
	/**
	 * Sorts keys through the TreeMap, joins key=value pairs with ampersands, appends appSecret and
	 * takes the MD5; for example, b=2 and a=1 become a=1&b=2 followed by the secret.
	 */
	private String createSign(JSONObject json)
	{
		String sign="";
		try 
		{
			TreeMap<String, String> treeMap=new TreeMap<String, String>();
			
			
			Iterator<String> keyIt=json.keys();
			
			while(keyIt.hasNext())
			{
				String key=keyIt.next();
				// Fields whose string value is empty are left out of the signed text; numbers such
				// as type 0 become "0" and stay in.
				String value=json.get(key)==null?"":String.valueOf(json.get(key));
				if(!TextUtils.isEmpty(value))
					treeMap.put(key, value);
			}
			
			Iterator<String> treeMapIt=treeMap.keySet().iterator();
			while(treeMapIt.hasNext())
			{
				String key=treeMapIt.next();
				sign+=String.format("&%s=%s", key,treeMap.get(key));
			}
			// Drops the leading ampersand that the loop put before the first pair.
			if(sign.length()>0)
				sign=sign.substring(1);			
			
			
			// On an exception, the empty string or the partly built string is returned unhashed.
			sign+=appSecret;
			sign=MangoUtil.getMd5(sign);
		} 
		catch (Exception e)
		{
			Log.e(TAG,String.format("create sign exception:%s",MangoUtil.toValidString(e.getMessage())));
		}
		return sign;
	}
}
