/*
 * Simulates a channel plugin so the SDK's flows can be tested without a real channel: init, login,
 * pay and exit each show a dialog where a tester picks success or failure, and the choice is
 * reported through the base class's onPlugin* callbacks. Two fake users are built in onGetParams,
 * and currentUserInfo records which one is logged in; pay checks the order's userId against a
 * server id derived from that user. While logged in, each resumed activity gets a floating image,
 * tracked in floatViewMap so onPause can remove it.
 */
package com.syroro.mangosdk.plugins;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import com.syroro.mangosdk.MGPayParams;
import com.syroro.mangosdk.MangoGameData;
import com.syroro.mangosdk.MangoHttp;
import com.syroro.mangosdk.MangoPlugin;
import com.syroro.mangosdk.MangoUtil;
import com.syroro.mangosdk.UserInfo;
import com.syroro.mangosdk.callback.HttpCallback;

import java.io.InputStream;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * sample插件,用于模拟插件开发
 */
@SuppressWarnings("unused")
public class Sample extends MangoPlugin {

	// 默认用户id
	private static final String USER_ID1 = "userId_123456";
	private static final String USER_ID2 = "userId_654321";
	/**
	 * Server-side ids used by getCurrentUserId: USER_ID1 maps to SERVER_USER_ID1, and any other
	 * logged-in user maps to SERVER_USER_ID2.
	 */
	private static final String SERVER_USER_ID1 = "ftx_123";
	private static final String SERVER_USER_ID2 = "ftx_456";
	/**
	 * Filled in onGetParams; getAnotherUserInfo compares these by reference, so they must be the
	 * exact objects stored in currentUserInfo.
	 */
	private UserInfo userInfo1 = new UserInfo(), userInfo2 = new UserInfo(); // 用来模拟两个用户信息
	/**
	 * Null means logged out; set on login success and switchAccount, cleared by logout and
	 * releaseResource.
	 */
	private UserInfo currentUserInfo; // 保存当前用户信息

	@Override
	protected boolean onGetParams(JSONObject paramsJO) {
		// The incoming paramsJO is ignored; the users are hard-coded and true is always returned.
		JSONObject exInfo = new JSONObject();
		try {
			exInfo.put("ex", "ex");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// The token holds characters reserved in query strings, such as +, space, /, ?, %, #, &
		// and =, so it exercises how the token is escaped wherever it is sent; user 1 also has an
		// empty user name.
		userInfo1.setToken("token_123456_特殊字符测试+ /?%#&=");
		userInfo1.setUserId(USER_ID1);
		userInfo1.setUserName("");
		userInfo1.setExInfo(exInfo.toString());

		userInfo2.setToken("token_654321");
		userInfo2.setUserId(USER_ID2);
		userInfo2.setUserName("测试用户名");
		return true;
	}

	@Override
	protected void init(final Activity activity) {
		// The init dialog appears only after the splash image has been removed, and if the image
		// asset is missing, showInitImage reports failure itself, so this dialog never shows.
		showInitImage(activity, new InitImageCallback() {
			@Override
			public void showInitImageFinish() {
				Dialog dialog = new AlertDialog.Builder(activity)
						.setTitle("模拟用户初始化")
						.setCancelable(false)
						.setMessage("模拟初始化成功?")
						.setPositiveButton("成功",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										onPluginInitSucceed();
									}
								})
						.setNegativeButton("失败",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										onPluginInitFailed("模拟初始化失败");
									}
								}).create();
				dialog.show();
			}
		});
	}

	@Override
	protected void splash(Activity activity) {
		// No splash is simulated, so it finishes at once.
		onSplashFinish();
	}

	@Override
	protected void login(final Activity activity) {
		Dialog dialog = new AlertDialog.Builder(activity)
				.setTitle("模拟登录")
				.setCancelable(true)
				.setMessage("模拟登录成功?")
				.setPositiveButton("成功",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// The first login picks userInfo1, and later logins reuse the
								// current user, so a login after switchAccount keeps the switched
								// account.
								UserInfo userInfo = (currentUserInfo == null ? userInfo1
										: currentUserInfo);
								onPluginLoginSucceed(activity,
										userInfo.getToken(),
										userInfo.getUserId(),
										userInfo.getUserName(),
										userInfo.getExInfo());
								currentUserInfo = userInfo;
							}
						})
				.setNeutralButton("失败", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						onPluginLoginFailed(activity, "模拟登录失败");
					}
				}).create();
		dialog.show();
	}

	@Override
	protected void logout(final Activity activity) {
		// The user is cleared before the logout is reported.
		currentUserInfo = null;
		onPluginLogout(activity);
	}

	@Override
	protected void pay(final Activity activity, MGPayParams goods) {
		// When logged out, getCurrentUserId returns an empty string, so the order's userId fails
		// to match; when logged in as userInfo1, the order must carry "ftx_123".
		if (!goods.getUserId().equals(getCurrentUserId())) {
			onPluginPayFailed("错误的userId");
		} else {
			showPayDialog(activity, goods);
		}
	}

	@Override
	protected void submitData(Activity activity, MangoGameData data) {
		// Exit-time data is only logged, with no dialog, since the game is closing.
		if (data.isExit()) {
			Log.i(TAG, "退出游戏提交数据成功");
		} else {
			showGameDataDialog(activity, data);
		}
	}

	@Override
	protected void exit(final Activity activity) {
		// The tester chooses whether the channel supplies its own exit UI; "没有" reports the exit
		// straight to the game.
		Dialog dialog = new AlertDialog.Builder(activity)
				.setTitle("退出游戏")
				.setCancelable(false)
				.setMessage("渠道有退出界面?")
				.setPositiveButton("有", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						showChannelExitDialog(activity);
					}
				})
				.setNegativeButton("没有",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								onGameExit();
							}
						}).create();
		dialog.show();
	}

	@Override
	protected void releaseResource(Activity activity) {
		currentUserInfo = null;
		Log.i(TAG, "已释放资源");
	}

	@Override
	protected void onPause(Activity activity) {
		// Float views are removed on pause and re-added on resume, which keeps one view per
		// visible activity.
		super.onPause(activity);
		removeFloatView(activity);
	}

	@Override
	protected void onResume(Activity activity) {
		super.onResume(activity);
		// The float view is added only while the base class reports a logged-in state.
		if (isLogin()) {
			addFloatView(activity);
		}
	}
	
	private void requestPayServer(Activity activity, MGPayParams goods) {
		try {
			// The request body is only the order id; payment succeeds only if the response text is
			// exactly "success".
			String param = String.format("orderid=%s", goods.getOrderId());
			MangoHttp.postPlainText(PAY_URL, param, new HttpCallback() {
				@Override
				public void onResponse(String response) {
					if ("success".equals(response)) {
						onPluginPaySucceed();
					} else {
						onPluginPayFailed("还是失败了，服务器问题");
					}
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
			// Exceptions thrown while building or posting the request fail the payment, with the
			// message passed through MangoUtil.toValidString.
			onPluginPayFailed("支付失败:" + MangoUtil.toValidString(e.getMessage()));
		}
	}
	
	private static final String PAY_URL = "https://sdk.stg.example:8080/sdk/charge/sample";

	private void showPayDialog(final Activity activity, final MGPayParams goods) {
		StringBuilder sb = new StringBuilder();
		// Every order field is listed so the tester can check what the game passed before choosing
		// an outcome.
		sb.append("orderId:" + goods.getOrderId());
		sb.append("\ngoodsId:" + goods.getGoodsId());
		sb.append("\ngoodsName:" + goods.getGoodsName());
		sb.append("\ngoodsDes:" + goods.getGoodsDes());
		sb.append("\ntotalPrice:" + goods.getTotalPrice());
		sb.append("\namount:" + goods.getAmount());
		sb.append("\ncurrency:" + goods.getCurrency());
		sb.append("\nuserId:" + goods.getUserId());
		sb.append("\ncustomData:" + goods.getCustomData());
		Dialog dialog = new AlertDialog.Builder(activity)
				.setTitle("请核对商品信息")
				.setCancelable(false)
				.setMessage(sb.toString())
				.setPositiveButton("支付成功",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// The "支付成功" choice still asks the pay server, so a success click
								// can end as a failure.
								requestPayServer(activity, goods);
							}
						})
				.setNegativeButton("支付失败",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								onPluginPayFailed("模拟支付失败");
							}
						}).create();
		dialog.show();
	}

	private void showChannelExitDialog(final Activity activity) {
		Dialog dialog = new AlertDialog.Builder(activity)
				.setCancelable(false)
				.setMessage("是否通过渠道的退出界面退出游戏？")
				.setPositiveButton("是", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// "否" does nothing, so the dialog closes and the game keeps running.
						onChannelExit();
					}
				})
				.setNegativeButton("否", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				}).create();
		dialog.show();
	}

	private void showGameDataDialog(final Activity activity,
			final MangoGameData data) {
		// Every submitted role field is shown so the tester can check it; confirming only closes
		// the dialog and reports nothing.
		StringBuilder sb = new StringBuilder();
		sb.append("type:" + data.getType());
		sb.append("\nroleId:" + data.getRoleId());
		sb.append("\nroleName:" + data.getRoleName());
		sb.append("\nroleLevel:" + data.getRoleLevel());
		sb.append("\nzoneId:" + data.getZoneId());
		sb.append("\nzoneName:" + data.getZoneName());
		sb.append("\nbalance:" + data.getBalance());
		sb.append("\nvipLevel:" + data.getVipLevel());
		sb.append("\npartyName:" + data.getPartyName());
		sb.append("\nroleCreateTime:" + data.getRoleCreateTime());
		sb.append("\nroleLevelChangeTime:" + data.getRoleLevelChangeTime());
		Dialog dialog = new AlertDialog.Builder(activity)
				.setTitle("请检查数据正确性")
				.setCancelable(false)
				.setMessage(sb.toString())
				.setNegativeButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).create();
		dialog.show();
	}

	/**
	 * Pairs a float view with the WindowManager that added it, so removal uses that same manager.
	 */
	class FloatViewInfo {
		private WindowManager windowManager;
		private ImageView imageView;

		public FloatViewInfo(WindowManager windowManager, ImageView imageView) {
			this.windowManager = windowManager;
			this.imageView = imageView;
		}

		public void removeFloatView() {
			windowManager.removeView(imageView);
		}
	}

	/**
	 * Keyed by activity; entries are added in addFloatView and removed in removeFloatView.
	 */
	private HashMap<Activity, FloatViewInfo> floatViewMap = new HashMap<Activity, FloatViewInfo>();

	// 添加悬浮窗
	private void addFloatView(final Activity activity) {
		// With no float_view.png asset, no float view is added and nothing is reported.
		Bitmap bitmap = getFloatViewBitmap(activity);
		if (bitmap == null) {
			return;
		}
		final ImageView imageView = new ImageView(activity);
		imageView.setImageBitmap(bitmap);
		imageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showFloatViewDialog(activity);
			}
		});
		WindowManager windowManager = (WindowManager) activity
				.getSystemService(Context.WINDOW_SERVICE);
		// Not focusable and not touch-modal, so keys and touches outside the image still reach the
		// activity's window underneath.
		WindowManager.LayoutParams wmParams = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.TYPE_APPLICATION,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
						| WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
				PixelFormat.TRANSLUCENT);
		// The view sits at the window's leading edge, centred vertically.
		wmParams.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
		windowManager.addView(imageView, wmParams);
		FloatViewInfo floatViewInfo = new FloatViewInfo(windowManager,
				imageView);
		// Stored so onPause can find and remove this activity's view.
		floatViewMap.put(activity, floatViewInfo);
	}

	// 删除悬浮窗
	private void removeFloatView(Activity activity) {
		FloatViewInfo floatViewInfo = floatViewMap.get(activity);
		if (floatViewInfo != null) {
			floatViewInfo.removeFloatView();
			floatViewMap.remove(activity);
		}
	}

	private Bitmap getFloatViewBitmap(Activity activity) {
		Bitmap bitmap = null;
		try {
			// Any failure to open or decode the asset is logged and leaves bitmap null, so the
			// method returns null.
			InputStream inputStream = activity.getApplication().getAssets()
					.open("float_view.png");
			bitmap = BitmapFactory.decodeStream(inputStream);
			inputStream.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (bitmap != null) {
			return Bitmap.createScaledBitmap(bitmap, bitmap.getWidth(),
					bitmap.getHeight(), true);
		} else {
			return null;
		}
	}

	// 点击悬浮窗显示的对话框
	private void showFloatViewDialog(Activity activity) {
		Dialog dialog = new AlertDialog.Builder(activity)
				.setMessage("模拟渠道用户中心")
				.setPositiveButton("注销", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Logout is reported with no activity, from the float view's user-center
						// dialog.
						onPluginLogout(null);
					}
				})
				.setNegativeButton("切换账号",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								switchAccount();
							}
						}).setCancelable(true).create();
		dialog.show();
	}

	private void switchAccount() {
		// Toggles between the two fake users and reports the result as a fresh login success.
		UserInfo userInfo = this.getAnotherUserInfo();
		this.onPluginLoginSucceed(null, userInfo.getToken(),
				userInfo.getUserId(), userInfo.getUserName(),
				userInfo.getExInfo());
		currentUserInfo = userInfo;
	}

	private UserInfo getAnotherUserInfo() {
		// Compared by reference: if the current user is userInfo1, this returns userInfo2; if it
		// is userInfo2 or null, it returns userInfo1.
		return (currentUserInfo == userInfo1 ? userInfo2 : userInfo1);
	}

	private String getCurrentUserId() {
		if (currentUserInfo == null) {
			return "";
		}
		// For example, logged in as "userId_654321", this returns "ftx_456".
		return (currentUserInfo.getUserId().equals(USER_ID1) ? SERVER_USER_ID1
				: SERVER_USER_ID2);
	}

	/**
	 * Called once the init image has been removed from the content view.
	 */
	interface InitImageCallback {
		void showInitImageFinish();
	}

	private void showInitImage(Activity activity, final InitImageCallback callback) {
		// 初始化图片名称
		String imageName = "mango_init_"
				+ (this.isLandscape() ? "landscape" : "portrait");
		Bitmap bitmap = this.getInitBitmap(activity, imageName);
		if (bitmap == null) {
			this.onPluginInitFailed("初始化图片缺失");
			return;
		}
		final ImageView image = new ImageView(activity);
		image.setImageBitmap(bitmap);
		// Added on top of the activity's existing content and stretched to fill it.
		activity.addContentView(image,
				new WindowManager.LayoutParams(
						WindowManager.LayoutParams.FILL_PARENT,
						WindowManager.LayoutParams.FILL_PARENT));
		image.setScaleType(ImageView.ScaleType.FIT_XY);

		// 3秒后隐藏初始化图片
		Handler handler = new Handler();
		// The Handler binds to the calling thread's looper, so the image is removed and the
		// callback fires on that thread after 3000 ms.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				ViewGroup parent = (ViewGroup) image.getParent();
				parent.removeView(image);
				callback.showInitImageFinish();
			}
		}, 3000);
	}

	/**
	 * Loads assets/<imageName>.png the same way getFloatViewBitmap does, returning null on any
	 * failure.
	 */
	private Bitmap getInitBitmap(Activity activity, String imageName) {
		Bitmap bitmap = null;
		try {
			InputStream inputStream = activity.getApplication().getAssets()
					.open(imageName + ".png");
			bitmap = BitmapFactory.decodeStream(inputStream);
			inputStream.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (bitmap != null) {
			return Bitmap.createScaledBitmap(bitmap, bitmap.getWidth(),
					bitmap.getHeight(), true);
		} else {
			return null;
		}
	}
}
