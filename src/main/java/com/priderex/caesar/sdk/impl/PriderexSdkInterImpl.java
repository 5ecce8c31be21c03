/*
 * Implements the SDK's public entry points on top of several controllers. init stores the app
 * credentials and server URL as parameters, then starts crash logging and usage statistics once
 * per process and may check for a downloadable update. getDeviceId and generateDeviceId validate
 * their input, then ask PriderexDidController for a device id and score through listener
 * callbacks, serving cached values where they can. The static HmMobileClientStub.isRunning and
 * runCount act as a shared busy flag and outstanding-response counter across these requests. A
 * failed request can register a connectivity receiver for retry, and handleMessage acts on the
 * results reported back.
 */
package com.priderex.caesar.sdk.impl;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Patterns;
import android.webkit.WebView;
import android.widget.EditText;

import com.priderex.caesar.sdk.EnumAccount;
import com.priderex.caesar.sdk.EnumTag;
import com.priderex.caesar.sdk.EnumUploadPolicy;
import com.priderex.caesar.sdk.MonitorCallback;
import com.priderex.caesar.sdk.PriderexBaseContext;
import com.priderex.caesar.sdk.PriderexDidCallback;
import com.priderex.caesar.sdk.PriderexDidMessage;
import com.priderex.caesar.sdk.Threaten;
import com.priderex.caesar.sdk.common.EGISSDKBaseController;
import com.priderex.caesar.sdk.common.HmMobileClientStub;
import com.priderex.caesar.sdk.common.InfoCollecter;
import com.priderex.caesar.sdk.common.PriderexDidController;
import com.priderex.caesar.sdk.common.PriderexLoadRunnable;
import com.priderex.caesar.sdk.dload.IPaegisMonitorService;
import com.priderex.caesar.sdk.dload.PriderexDloadController;
import com.priderex.caesar.sdk.dload.PriderexSdkInter;
import com.priderex.caesar.sdk.exception.CrashHandler;
import com.priderex.caesar.sdk.machine.Sensor;
import com.priderex.caesar.sdk.monitor.monitor.AttackMonitor;
import com.priderex.caesar.sdk.monitor.monitor.MonitorContext;
import com.priderex.caesar.sdk.monitor.monitor.ScreenshotMonitor;
import com.priderex.caesar.sdk.receiver.NetworkBroadcastReceiver;
import com.priderex.caesar.sdk.stat.PriderexStatController;
import com.priderex.caesar.sdk.util.CommonUtil;
import com.priderex.caesar.sdk.util.StringUtil;
import com.priderex.caesar.sdk.util.common.PriderexLogger;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.priderex.caesar.sdk.volley.toolbox.FormRequestWithJSONResult;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 高层业务逻辑实现类，和SDK用户主要调用的接口类
 */
public class PriderexSdkInterImpl implements Handler.Callback,PriderexSdkInter {

	/**
	 * Returned by getVersion and sent as sdk_version in the update check.
	 */
	public static final String DEX_VERSION = "8.0.2.2";

	/**
	 * Application context saved by either init. saveLatestVersion, saveData and every statistics
	 * wrapper read it, so they need init to have run first.
	 */
	private Context mContext;
	
	/**
	 * When true at the first init, init runs checkNewVersion. Set it through setNeedHotUpdate
	 * before calling init.
	 */
	private boolean isNeedHotUpdate = false;
	
	
	/**
	 * Written to the "is_need_dynamic_data" parameter on each init, so setNeedDynamicData only
	 * takes effect if it is called before init.
	 */
	private boolean isNeedDynamicData = false;


	/**
	 * 是否第一次进行分佩尔
	 */
	private boolean isFirstMake = true;

	/**
	 * Static, so the one-time setup in init (crash handler, upload policy, statistics, update
	 * check) runs once per process even when several instances call init.
	 */
	private static boolean isInit = false;

	/**
	 * In-memory device id cache. getDeviceId(PriderexBaseContext, ...) answers from it when it and
	 * currentScore are both non-empty, and a successful obtainFromServerOrUpdate reply overwrites
	 * it.
	 */
	private String currentDid;

	/**
	 * Guards initThreaten, so threat and screenshot monitoring start at most once per instance.
	 */
	private boolean isInitThreaten = false;

	/**
	 * Pairs with currentDid. Both must be non-empty for the memory cache to be used.
	 */
	private String currentScore;

	/**
	 * Filled only by loadMonitorService, and stays null if the reflective load fails.
	 */
	private IPaegisMonitorService monitorService;

	private MonitorContext mc;

	/**
	 * When true, a failure with status 105, 107 or 109 that ends the last outstanding request
	 * registers a connectivity receiver.
	 */
	private boolean isBgTry = false;

	public boolean isBgTry() {
		return isBgTry;
	}


	public void setNeedHotUpdate(boolean isNeedHotUpdate) {
		this.isNeedHotUpdate = isNeedHotUpdate;
	}

	public void setNeedDynamicData(boolean isNeedDynamicData) {
		this.isNeedDynamicData = isNeedDynamicData;
	}


	/**
	 * Switching this off also unregisters a live connectivity receiver.
	 */
	public void setBgTry(boolean bgTry) {
		isBgTry = bgTry;
		if(!isBgTry && isRegisterNetworkReceiver){
			unRegisterNetworkReceiver();
		}
	}

	/**
	 * Set by getDeviceId and generateDeviceId once validation passes. obtainFromServer,
	 * generateFastMake and the network receiver methods read its context and server URL, so they
	 * assume one of those calls has already run.
	 */
	private PriderexBaseContext priderexBaseContext;

	private AttackMonitor attackMonitor;

	@Override
	public String getVersion() {
		return DEX_VERSION;
	}

	@Override
	public void init(Application context, String appId, String appKey, String didServerUrl, int versionType) {
		// getProcessName may return null. In that case the check below lets init continue as it
		// would for the main process.
		String processName = getProcessName(context, android.os.Process.myPid());
		PriderexLogger.neccesary("PriderexSdkInterImpl instance init. " + isInit + " ,process:" + processName);
		mContext = context;
		// A process whose name contains ":remoteservice" keeps mContext but skips every parameter
		// write and all one-time setup.
		if(!TextUtils.isEmpty(processName) && processName.contains(":remoteservice")){
			return;
		}
		StringUtil.setParam(context, "is_need_dynamic_data", isNeedDynamicData);
		StringUtil.setParam(context, "cdseq", appId);
		StringUtil.setParam(context, "vrrr", appKey);
		// A blank or malformed URL leaves HOST_URL unchanged, and the value stored under "url"
		// below is whichever HOST_URL is then current.
		if (!TextUtils.isEmpty(didServerUrl) && Patterns.WEB_URL.matcher(didServerUrl).matches()) {
			PriderexDidController.HOST_URL = didServerUrl;
		}
		PriderexDidController.versionType = versionType;
		StringUtil.setParam(context, "url", PriderexDidController.HOST_URL);
		// Only the first init in the process enters this block. Later calls still refresh the
		// stored parameters above and set isInit again.
		if (!isInit) {
			// The crash handler is initialized here and again by each validated entry point, using
			// the credentials passed to that call.
			CrashHandler.getInstance().init(context, appId, appKey);
			// 设置上传策略（初始化阶段）
			initUploadPolicy(context);
			// 调用应用统计接口
			trackApplicationBegin();
			trackPageViews(context);
			// 检测更新
			if (isNeedHotUpdate) {
				// checkNewVersion reads the "url" parameter written just above, so this call must
				// stay after that write.
				checkNewVersion(context, appId, appKey, versionType);
			}
		}
		isInit = true;
	}

	/**
	 * Called from the success listeners only when the server flags a threat and the base context
	 * holds an Application.
	 */
	private void initThreaten(Application application,String appId,String appKey,String url) {
		if(!isInitThreaten){
			isInitThreaten = true;
			Threaten.getInstance().monitorThreaten(application, appId, appKey,url);
			ScreenshotMonitor.getInstance().registerObserver();
		}
	}

	/**
	 * Works like the five-argument init, except that secret_id is stored first, before the
	 * remote-process check, so it is written in every process.
	 */
	@Override
	public void init(Application context, String appId, String appKey, String didServerUrl, int versionType, String secret_id) {
		String processName = getProcessName(context, android.os.Process.myPid());
		PriderexLogger.neccesary("PriderexSdkInterImpl instance init. " + isInit + " ,process:" + processName);
		mContext = context;
		StringUtil.setParam(context, "secret_id", secret_id);
		if(!TextUtils.isEmpty(processName) && processName.contains(":remoteservice")){
			return;
		}
		StringUtil.setParam(context, "is_need_dynamic_data", isNeedDynamicData);
		StringUtil.setParam(context, "cdseq", appId);
		StringUtil.setParam(context, "vrrr", appKey);
		if (!TextUtils.isEmpty(didServerUrl) && Patterns.WEB_URL.matcher(didServerUrl).matches()) {
			PriderexDidController.HOST_URL = didServerUrl;
		}
		PriderexDidController.versionType = versionType;
		StringUtil.setParam(context, "url", PriderexDidController.HOST_URL);
		if (!isInit) {
			CrashHandler.getInstance().init(context, appId, appKey);
			// 设置上传策略（初始化阶段）
			initUploadPolicy(context);
			// 调用应用统计接口
			trackApplicationBegin();
			trackPageViews(context);
			// 检测更新
			if (isNeedHotUpdate) {
				checkNewVersion(context, appId, appKey, versionType);
			}
		}
		isInit = true;
	}

    /**
     * Builds an AttackMonitor from mc and runs its hijack check once.
     */
    private void initHijack() {
        AttackMonitor attackMonitor = new AttackMonitor(mc);
        attackMonitor.isHijacking();
	}


	private void trackPageViews(Application context) {
		PriderexStatController.getInstance(context).trackPageViews(context);
	}


	/**
	 * Instantiates the monitor service by class name through its public no-argument constructor.
	 * Any reflective failure is only printed, and monitorService keeps its previous value.
	 */
	private void loadMonitorService(){
		try {
			Class<?> monitorCls = Class.forName("com.priderex.caesar.sdk.monitor.MonitorService");
			Constructor<?> constructor = monitorCls.getConstructor();
			monitorService = (IPaegisMonitorService) constructor.newInstance();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		} catch (InstantiationException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Does nothing when loadMonitorService has not produced a service.
	 */
	private void initMonitorSdk(String appId,String appKey,String url,Application application){
		if(monitorService != null){
			monitorService.init(appId,appKey,url,application);
		}
	}

	@Override
	public void setWebview(PriderexBaseContext pgsContext, WebView webview) {
		// The credential rule shared by every entry point here: the app id and key must both be
		// non-empty and contain no space.
		if (!TextUtils.isEmpty(pgsContext.getAppId())
				&& !TextUtils.isEmpty(pgsContext.getAppKey())
				&& !pgsContext.getAppId().contains(" ") && !pgsContext.getAppKey().contains(" ")) {
			CrashHandler crashHandler = CrashHandler.getInstance();
			crashHandler.init(pgsContext.getContext(), pgsContext.getAppId(), pgsContext.getAppKey());
			crashHandler.appendCrashLog("sdk start setWebview");
			PriderexDidController.getInstance().setWebview(pgsContext, webview);
		} else {
			PriderexLogger.e("payegisdidsdk", "APPID或者APPKEY非法");
		}
	}

	/**
	 * Returns null when the credentials fail validation. Otherwise it returns the web view session
	 * id from PriderexDidController.
	 */
	@Override
	public String getUaSuffix(PriderexBaseContext pgsContext) {
		String sessionId = null;
		if (!TextUtils.isEmpty(pgsContext.getAppId())
				&& !TextUtils.isEmpty(pgsContext.getAppKey())
				&& !pgsContext.getAppId().contains(" ") && !pgsContext.getAppKey().contains(" ")) {
			CrashHandler crashHandler = CrashHandler.getInstance();
			crashHandler.init(pgsContext.getContext(), pgsContext.getAppId(), pgsContext.getAppKey());
			crashHandler.appendCrashLog("sdk start setWebview");
			sessionId = PriderexDidController.getInstance().getWebViewSessionId(pgsContext);
		} else {
			PriderexLogger.e("payegisdidsdk", "APPID或者APPKEY非法");
		}
		return sessionId;
	}

	/**
	 * Status codes: 104 for bad credentials, 107 for a bad URL, 103 for an unknown tag, 101 when a
	 * request is already running, and 0 for success. The success message carries no data, so
	 * callers read the result through getDeviceId() and getScore().
	 */
	@Override
	public void getDeviceId(PriderexBaseContext pgsContext, PriderexDidCallback pDidCallback) {
		PriderexLogger.d("init","sync sdk start excute");
		// The empty branch is the passing case, and the else rejects the call.
		if (!TextUtils.isEmpty(pgsContext.getAppId())
				&& !TextUtils.isEmpty(pgsContext.getAppKey())
				&& !pgsContext.getAppId().contains(" ") && !pgsContext.getAppKey().contains(" ")) {
		} else {
			if (null != pDidCallback) {
				PriderexDidMessage pgsMessage = new PriderexDidMessage();
				pgsMessage.setStatus(104);
				pgsMessage.setMessage("APPID或者APPKEY格式不正确");
				pDidCallback.actionFailed(pgsMessage);
			}
			return;
		}
		// The app id and key are stored before the URL and tag checks, so they stay saved even if
		// a later check rejects the call.
		StringUtil.setParam(pgsContext.getContext(), "cdseq", pgsContext.getAppId());
		StringUtil.setParam(pgsContext.getContext(), "vrrr", pgsContext.getAppKey());
		String realDeviceIdHostUrl = pgsContext.getDidServerUrl();
		// A blank URL keeps the current HOST_URL. A non-blank one must pass Patterns.WEB_URL, or
		// the call fails with 107.
		if (!TextUtils.isEmpty(realDeviceIdHostUrl)) {
			if (!Patterns.WEB_URL.matcher(realDeviceIdHostUrl).matches()) {
				if (null != pDidCallback) {
					PriderexDidMessage pgsMessage = new PriderexDidMessage();
					pgsMessage.setStatus(107);
					pgsMessage.setMessage("The URL is invalid");
					pDidCallback.actionFailed(pgsMessage);
				}
				return;
			}
			PriderexDidController.HOST_URL = realDeviceIdHostUrl;
		}
		StringUtil.setParam(pgsContext.getContext(), "url", PriderexDidController.HOST_URL);
		PriderexLogger.e("did init start","did init start");
		// A missing tag defaults to EnumTag.OTHERS. A given tag must exactly match an EnumTag
		// name.
		if (TextUtils.isEmpty(pgsContext.getTag())) {
			pgsContext.setTag(EnumTag.OTHERS.toString());
		} else if (!isTagValid(pgsContext.getTag())) {
			if (null != pDidCallback) {
				PriderexDidMessage pgsMessage = new PriderexDidMessage();
				pgsMessage.setStatus(103);
				pgsMessage.setMessage("tag is error");
				pDidCallback.actionFailed(pgsMessage);
			}
			return;
		}
		// Stored only after every validation step has passed.
		priderexBaseContext = pgsContext;
		CrashHandler crashHandler = CrashHandler.getInstance();
		crashHandler.init(pgsContext.getContext(), pgsContext.getAppId(), pgsContext.getAppKey());
		crashHandler.appendCrashLog("sdk start getDeviceId");

		// isRunning is static, so a call made while any request is in flight is refused with 101
		// rather than queued.
		if (HmMobileClientStub.isRunning) {
			if (null != pDidCallback) {
				PriderexDidMessage pgsMessage = new PriderexDidMessage();
				pgsMessage.setStatus(101);
				pgsMessage.setMessage("sdk is initializing");
				pDidCallback.actionFailed(pgsMessage);
				PriderexLogger.e("return data to customer", "return data to customer (from mermery)" + (new Date()).toString());
			}
		} else {
			// Set before any lookup. The listeners in obtainFromServerOrUpdate clear it when the
			// server answers.
			HmMobileClientStub.isRunning = true;
			// On a memory hit the caller gets Success at once. The refresh below runs with
			// isCallBack false, so its result only updates the cache and is never reported.
			if(!TextUtils.isEmpty(currentDid) && !TextUtils.isEmpty(currentScore)){
				if (null != pDidCallback) {
					PriderexDidMessage pgsMessage = new PriderexDidMessage();
					pgsMessage.setStatus(0);
					pgsMessage.setMessage("Success");
					pDidCallback.actionSucceed(pgsMessage);
					PriderexLogger.e("return data to customer", "return data to customer (from mermery)" + (new Date()).toString());
				}
				obtainFromServerOrUpdate(pgsContext,pDidCallback,false);
			}else{
				// Values stored in mode 2 are used only when both id and score exist and
				// isDeviceChange reports no change. In that case the caller gets Success straight
				// away and a silent refresh follows.
				String keyDid = InfoCollecter.getStoredValue(pgsContext.getContext(), InfoCollecter.KEY_DEVICE_ID, 2);
				String keyScore = InfoCollecter.getStoredValue(pgsContext.getContext(), "repScore", 2);
				if(!TextUtils.isEmpty(keyDid)&& !TextUtils.isEmpty(keyScore)){
					if(!HmMobileClientStub.getInstance(pgsContext.getContext()).isDeviceChange(2, pgsContext.getContext())){
						currentDid = keyDid;
						currentScore = keyScore;
						PriderexLogger.e("did_from_store","did_from_store: " + currentDid);
						PriderexLogger.e("score_from_store","score_from_store: " + currentScore);
						if(null != pDidCallback){
							PriderexLogger.e("return data to customer", "return data to customer (from local)" + (new Date()).toString());
							PriderexDidMessage pgsMessage = new PriderexDidMessage();
							pgsMessage.setStatus(0);
							pgsMessage.setMessage("Success");
							pDidCallback.actionSucceed(pgsMessage);
						}
						obtainFromServerOrUpdate(pgsContext,pDidCallback,false);
					}else{
						// Stored values exist but the device is reported as changed, so the caller
						// waits for the server answer instead.
						obtainFromServerOrUpdate(pgsContext,pDidCallback,true);
					}
				}else{
					obtainFromServerOrUpdate(pgsContext,pDidCallback,true);
				}
			}
		}
		try {
			if(isFirstMake){
				isFirstMake = false;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns the cached id, which is null until a stored value or a server reply fills it.
	 */
	@Override
	public String getDeviceId() {
		return currentDid;
	}

	@Override
	public String getScore() {
		return currentScore;
	}

	@Override
	public void setThreatenCallback(MonitorCallback mcallback) {
		ScreenshotMonitor.getInstance().setCallback(mcallback);
		Threaten.getInstance().setThreatenCallback(mcallback);
	}

	/**
	 * Status codes: 104 for bad credentials, -306 for an empty session id or one of 128 or more
	 * characters, 107 for a bad URL, 103 for an unknown tag, and 101 when busy without a uuid. For
	 * example, a 127-character session id passes and a 128-character one is rejected. When
	 * isGetDeviceId is true, the success message also carries the device id as data.
	 */
	@Override
	public void generateDeviceId(PriderexBaseContext pgsContext, String sessionid, PriderexDidCallback pDidCallback, boolean isGetDeviceId) {
		PriderexLogger.timeConsumeStat("async sdk start excute");
		PriderexLogger.neccesary("Sdk start generateDeviceId");
		if (!TextUtils.isEmpty(pgsContext.getAppId())
				&& !TextUtils.isEmpty(pgsContext.getAppKey())
				&& !pgsContext.getAppId().contains(" ") && !pgsContext.getAppKey().contains(" ")) {
		} else {
			if (null != pDidCallback) {
				PriderexDidMessage pgsMessage = new PriderexDidMessage();
				pgsMessage.setStatus(104);
				pgsMessage.setMessage("APPID或者APPKEY格式不正确");
				pDidCallback.actionFailed(pgsMessage);
			}
			return;
		}
		StringUtil.setParam(pgsContext.getContext(), "cdseq", pgsContext.getAppId());
		StringUtil.setParam(pgsContext.getContext(), "vrrr", pgsContext.getAppKey());
		if (TextUtils.isEmpty(sessionid) || sessionid.length() >= 128) {
			if (null != pDidCallback) {
				PriderexDidMessage pgsMessage = new PriderexDidMessage();
				pgsMessage.setStatus(-306);
				pgsMessage.setMessage("SessionId is blank or too long");
				pDidCallback.actionFailed(pgsMessage);
			}
			return;
		}

		String realDeviceIdHostUrl = pgsContext.getDidServerUrl();
		if (!TextUtils.isEmpty(realDeviceIdHostUrl)) {
			if (!Patterns.WEB_URL.matcher(realDeviceIdHostUrl).matches()) {
				if (null != pDidCallback) {
					PriderexDidMessage pgsMessage = new PriderexDidMessage();
					pgsMessage.setStatus(107);
					pgsMessage.setMessage("The URL is invalid");
					pDidCallback.actionFailed(pgsMessage);
				}
				return;
			}
			PriderexDidController.HOST_URL = realDeviceIdHostUrl;
		}
		StringUtil.setParam(pgsContext.getContext(), "url", PriderexDidController.HOST_URL);

		if (TextUtils.isEmpty(pgsContext.getTag())) {
			pgsContext.setTag(EnumTag.OTHERS.toString());
		} else if (!isTagValid(pgsContext.getTag())) {
			if (null != pDidCallback) {
				PriderexDidMessage pgsMessage = new PriderexDidMessage();
				pgsMessage.setStatus(103);
				pgsMessage.setMessage("Tag is error");
				pDidCallback.actionFailed(pgsMessage);
			}
			return;
		}
		// priderexBaseContext must be set before obtainFromServer and generateFastMake, which read
		// the server URL and context from it.
		priderexBaseContext = pgsContext;
		// The session id is kept on the shared base context and later saved under "sessionid".
		priderexBaseContext.setSessionId(sessionid);
		CrashHandler crashHandler = CrashHandler.getInstance();
		crashHandler.init(pgsContext.getContext(), pgsContext.getAppId(), pgsContext.getAppKey());
		crashHandler.appendCrashLog("sdk start generateDeviceid");
		PriderexLogger.timeConsumeStat("cost-check");
		// The uuid is looked up in mode 1. Whether it exists decides both the quick path below and
		// whether a busy call can fall back to generateFastMake.
		HmMobileClientStub stub = HmMobileClientStub.getInstance(pgsContext.getContext());
		String uuid = stub.getUuid(pgsContext.getContext(),1);
		PriderexLogger.timeConsumeStat("cost-getUuid");
		PriderexLogger.neccesary("sdk start isRunning:"+HmMobileClientStub.isRunning+","+ HmMobileClientStub.runCount);
		// A new request starts only when nothing is running and no responses are outstanding.
		if (!HmMobileClientStub.isRunning
				&& HmMobileClientStub.runCount <= 0) {
			if (!TextUtils.isEmpty(uuid)) {
				PriderexLogger.e("uuid not null", "uuid not null uuid is " + uuid);
				// quickly is true only when a uuid exists and isDeviceChange reports no change. A
				// new or changed device takes the full path.
				if(!stub.isDeviceChange(1,pgsContext.getContext())){
					obtainFromServer(pDidCallback, true, true, isGetDeviceId);
				}else{
					obtainFromServer(pDidCallback, true, false, isGetDeviceId);
				}
			} else {
				PriderexLogger.e("uuid is null", "uuid is null");
					obtainFromServer(pDidCallback, true, false, isGetDeviceId);
			}
			// Set after obtainFromServer has already raised runCount. The listeners clear it when
			// the count falls back to zero.
			HmMobileClientStub.isRunning = true;
			// 设置最后一个芝麻分佩使用的session_id
			StringUtil.setParam(pgsContext.getContext(), "sessionid", priderexBaseContext.getSessionId());
			if(isFirstMake){
				isFirstMake = false;
			}
			try{
				if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP || Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1){
				}
			}catch (Exception e){
				e.printStackTrace();
			}
		} else {
			// While busy, a caller with a stored uuid still gets an answer through fast make, and
			// one without a uuid gets 101. A null callback makes this branch do nothing.
			if (null != pDidCallback) {
				if (!TextUtils.isEmpty(uuid)) {
					generateFastMake(pDidCallback, 1, isGetDeviceId);
				} else {
					PriderexDidMessage pgsMessage = new PriderexDidMessage();
					pgsMessage.setStatus(101);
					pgsMessage.setMessage("sdk is initializing, please don't init repeatedly");
					PriderexLogger.neccesary("sdk is initializing, please don't init repeatedly");
					pDidCallback.actionFailed(pgsMessage);
				}

			}
		}
	}
	@Override
	public  PriderexBaseContext getPriderexBaseContext(){
		return priderexBaseContext;
	}

	/**
	 * Used while another request is running. It changes neither runCount nor isRunning, so the
	 * outstanding count of that request is left intact.
	 */
	private void generateFastMake(final PriderexDidCallback priderexDidCallback, int model, boolean isGetDeviceId) {
		// A non-blank server URL from the base context overrides HOST_URL here without the format
		// check that the public methods apply.
		String realDeviceIdHostUrl = priderexBaseContext.getDidServerUrl();
		PriderexLogger.e("generateFastMake");
		if (!TextUtils.isEmpty(realDeviceIdHostUrl)) {
			PriderexDidController.HOST_URL = realDeviceIdHostUrl;
		}

		EGISSDKBaseController.ObtainListener obtainListener = new EGISSDKBaseController.ObtainListener() {
			@Override
			public void obtainSucceed(String message, String deviceId, boolean isThreaten) {
				PriderexLogger.neccesary("obtainSucceed");
				if (null != priderexDidCallback) {
					PriderexLogger.e("return data to customer", "return data to customer (from server)" + (new Date()).toString());
					PriderexDidMessage pgsMessage = new PriderexDidMessage();
					pgsMessage.setStatus(0);
					if (isGetDeviceId) {
						pgsMessage.setData(deviceId);
					}
					pgsMessage.setMessage(message);
					CrashHandler.getInstance().appendCrashLog("did obtainSucceed fast make");

					// Unlike obtainFromServer, this listener never unregisters the controller's
					// receiver.
					priderexDidCallback.actionSucceed(pgsMessage);
					saveStableVersion();
					// Threat monitoring can start only after the caller has been told of success,
					// and only when a callback was supplied.
					if(isThreaten && null != priderexBaseContext && priderexBaseContext.getContext() instanceof Application){
						initThreaten((Application)priderexBaseContext.getContext(),priderexBaseContext.getAppId(),priderexBaseContext.getAppKey(),PriderexDidController.HOST_URL);
					}
				}

			}

			@Override
			public void obtainFailed(int status, String message) {
				PriderexLogger.neccesary("obtainFailed :" + status);
				if (null != priderexDidCallback) {
					PriderexDidMessage pgsMessage = new PriderexDidMessage();
					pgsMessage.setStatus(status);
					pgsMessage.setMessage(message);
					CrashHandler.getInstance().appendCrashLog("did obtainFailed" + message);

					priderexDidCallback.actionFailed(pgsMessage);
				}
			}

			@Override
			public void obtainParams(int model, Map<String, String> headers, Map<String, String> signParams) {
			}
		};
		// A new tid is generated before each request, both here and in obtainFromServer.
		PriderexDidController.getInstance().generateTid();
		PriderexDidController.getInstance().getDeviceIdFastMake(priderexBaseContext, obtainListener, model);
	}

	/**
	 * runCount records how many listener calls this request expects: 2 on the quick path and 1
	 * otherwise. Only the call that sees the starting count is reported. Quick trace: the count
	 * goes from 0 to 2; the first reply sees 2, is reported, and drops the count to 1; the second
	 * reply sees 1, is not reported, and drops the count to 0, which clears isRunning. Full trace:
	 * the count goes from 0 to 1, and the single reply is reported and clears the state.
	 */
	private void obtainFromServer(final PriderexDidCallback priderexDidCallback, final boolean isCallBack, final boolean quickly, boolean isGetDeviceId) {
		String realDeviceIdHostUrl = priderexBaseContext.getDidServerUrl();
		PriderexLogger.e("async obtainFromServer nCallback:" + isCallBack + " ,quick:" + quickly);
		if (!TextUtils.isEmpty(realDeviceIdHostUrl)) {
			PriderexDidController.HOST_URL = realDeviceIdHostUrl;
		}

		if (quickly) {
			HmMobileClientStub.runCount += 2;
		} else {
			HmMobileClientStub.runCount++;
		}
		PriderexLogger.neccesary("obtainFromServer isRunning:" + HmMobileClientStub.isRunning + "," + HmMobileClientStub.runCount);
		EGISSDKBaseController.ObtainListener obtainListener = new EGISSDKBaseController.ObtainListener() {
			@Override
			public void obtainSucceed(String message, String deviceId, boolean isThreaten) {
				PriderexLogger.d("obtainSucceed count:" + HmMobileClientStub.runCount
						+ " ,isquickly:" + quickly + " ,message:" + message);
				PriderexLogger.neccesary("Common obtainSucceed");
				// This count test keeps the second reply on the quick path from reaching the
				// caller a second time.
				if (null != priderexDidCallback 
						&& isCallBack
						&& ((HmMobileClientStub.runCount == 2 && quickly) || (HmMobileClientStub.runCount == 1 && !quickly))) {
					PriderexLogger.i("obtainSucceed return data to customer", "return data to customer (from server)" + (new Date()).toString());
					PriderexLogger.e("return data to customer", "return data to customer (from server)" + (new Date()).toString());
					PriderexDidMessage pgsMessage = new PriderexDidMessage();
					pgsMessage.setStatus(0);
					pgsMessage.setMessage(message);
					if (isGetDeviceId) {
						pgsMessage.setData(deviceId);
					}
					CrashHandler.getInstance().appendCrashLog("did obtainSucceed");
					// Unregisters before the success callback, in addition to the unregister done
					// when the count reaches zero.
					PriderexDidController.getInstance().unregisterReceiver();
					saveStableVersion();
					priderexDidCallback.actionSucceed(pgsMessage);
					if(isThreaten && null != priderexBaseContext && priderexBaseContext.getContext() instanceof Application){
						initThreaten((Application)priderexBaseContext.getContext(),priderexBaseContext.getAppId(),priderexBaseContext.getAppKey(),PriderexDidController.HOST_URL);
					}
				}
				// Every listener call, reported or not, consumes one expected response. At zero or
				// below, the shared busy state is reset for the next request.
				HmMobileClientStub.runCount--;
				if (HmMobileClientStub.runCount <= 0) {
					HmMobileClientStub.isRunning = false;
					HmMobileClientStub.runCount = 0;
					PriderexDidController.getInstance().unregisterReceiver();
					PriderexLogger.neccesary("obtainSucceed clear status");
				}
			}

			@Override
			public void obtainFailed(int status, String message) {
				PriderexLogger.neccesary("Common obtainFailed :" + status);
				if (null != priderexDidCallback 
						&& isCallBack
						&& ((HmMobileClientStub.runCount == 2 && quickly) || (HmMobileClientStub.runCount == 1 && !quickly))) {
					PriderexDidMessage pgsMessage = new PriderexDidMessage();
					pgsMessage.setStatus(status);
					pgsMessage.setMessage(message);
					CrashHandler.getInstance().appendCrashLog("did obtainFailed" + message);
					// clearFailedStatus runs on both branches, so every failure consumes one
					// expected response.
					clearFailedStatus(status);
					priderexDidCallback.actionFailed(pgsMessage);
				}else{
					clearFailedStatus(status);
				}
			}

			// Delivers signing headers and parameters instead of a result. Model 3 marks the
			// message as fast make, model 4 as not fast make, and any other model leaves the flag
			// unset. The delivery is not gated by isCallBack or the count test, and it also
			// consumes one expected response.
			@Override
			public void obtainParams(int model, Map<String, String> headers, Map<String, String> signParams) {
				PriderexLogger.d(headers.toString());
				PriderexDidMessage pgsMessage = new PriderexDidMessage();
				pgsMessage.setStatus(0);
				pgsMessage.setHeaders(headers);
				pgsMessage.setParams(signParams);
				if (model == 3) {
					pgsMessage.setFastMake(true);
				} else if (model == 4) {
					pgsMessage.setFastMake(false);
				}
				if (null != priderexDidCallback) {
					priderexDidCallback.actionSucceed(pgsMessage);
				}
				HmMobileClientStub.runCount--;
				if (HmMobileClientStub.runCount <= 0) {
					HmMobileClientStub.isRunning = false;
					HmMobileClientStub.runCount = 0;
					PriderexDidController.getInstance().unregisterReceiver();
					PriderexLogger.neccesary("obtainSucceed clear status");
				}
			}
		};
		PriderexDidController.getInstance().generateTid();
		// The listeners unregister this receiver once the count reaches zero.
		PriderexDidController.getInstance().registerReceiver(priderexBaseContext.getContext());
		// Passes quickly through and uses mode 1, whereas obtainFromServerOrUpdate always passes
		// false and mode 2.
		PriderexDidController.getInstance().getDeviceId(priderexBaseContext, quickly, obtainListener, 1);
	}

	/**
	 * Shared failure bookkeeping that decrements the outstanding count. When the count reaches
	 * zero, it resets the busy state and, if isBgTry is on and the status is 105, 107 or 109,
	 * starts listening for connectivity changes. Any other status ends without a receiver.
	 */
	private void clearFailedStatus(int status){
		HmMobileClientStub.runCount--;
		if (HmMobileClientStub.runCount <= 0) {
			HmMobileClientStub.isRunning = false;
			HmMobileClientStub.runCount = 0;
			PriderexDidController.getInstance().unregisterReceiver();
			PriderexLogger.neccesary("obtainFailed :" + status);
			if(isBgTry && (status == 105 || status == 109 || status == 107)){
				registerNetworkReceiver();
			}
		}
	}

	/**
	 * Called only from getDeviceId. Any reply, success or failure, sets runCount to 0 and
	 * isRunning to false at once rather than counting down. isCallBack decides whether the caller
	 * hears the outcome, but a successful reply updates the cache either way.
	 */
	private void obtainFromServerOrUpdate(PriderexBaseContext context, final PriderexDidCallback priderexDidCallback, final boolean isCallBack) {
		String realDeviceIdHostUrl = context.getDidServerUrl();
		PriderexLogger.e("sync obtainFromServerOrUpdate nCallback:" + isCallBack);
		if (!TextUtils.isEmpty(realDeviceIdHostUrl)) {
			PriderexDidController.HOST_URL = realDeviceIdHostUrl;
		}
		HmMobileClientStub.runCount++;
		EGISSDKBaseController.ObtainListener obtainListener = new EGISSDKBaseController.ObtainListener() {
			@Override
			public void obtainSucceed(String message, String deviceId, boolean isThreaten) {
				HmMobileClientStub.runCount = 0;
				HmMobileClientStub.isRunning = false;
				PriderexLogger.e("sync version obtailsuccess:" + message);
				PriderexDidController.getInstance().unregisterReceiver();
				try {
					// The reply message is parsed as JSON. A missing key yields an empty string
					// from optString, which makes the memory cache miss on the next call. A
					// message that is not JSON reports 108 and leaves the cache unchanged.
					JSONObject obj = new JSONObject(message);
					currentDid = obj.optString("deviceId");
					currentScore = obj.optString("repScore");
					PriderexLogger.e("return data to customer", "return data to customer (from server)" + (new Date()).toString());
					if (null != priderexDidCallback && isCallBack) {
						PriderexDidMessage pgsMessage = new PriderexDidMessage();
						pgsMessage.setStatus(0);
						pgsMessage.setMessage("Success");
						CrashHandler.getInstance().appendCrashLog("did obtainSucceed");
						priderexDidCallback.actionSucceed(pgsMessage);
					}
				} catch (JSONException e) {
					if (null != priderexDidCallback && isCallBack) {
						PriderexDidMessage pgsMessage = new PriderexDidMessage();
						pgsMessage.setStatus(108);
						pgsMessage.setMessage("数据格式错误");
						CrashHandler.getInstance().appendCrashLog("did obtainFailed 数据格式错误");
						priderexDidCallback.actionFailed(pgsMessage);
					}
				}

			}

			@Override
			public void obtainFailed(int status, String message) {
				HmMobileClientStub.runCount = 0;
				HmMobileClientStub.isRunning = false;
				PriderexDidController.getInstance().unregisterReceiver();
				if (null != priderexDidCallback && isCallBack) {
					PriderexDidMessage pgsMessage = new PriderexDidMessage();
					pgsMessage.setStatus(status);
					pgsMessage.setMessage(message);
					CrashHandler.getInstance().appendCrashLog("did obtainFailed" + message);
					priderexDidCallback.actionFailed(pgsMessage);
				}
			}

			@Override
			public void obtainParams(int model, Map<String, String> headers, Map<String, String> signParams) {
			}
		};
		PriderexDidController.getInstance().registerReceiver(context.getContext());
		PriderexDidController.getInstance().getDeviceId(context, false, obtainListener, 2);
	}

	/**
	 * Needs priderexBaseContext, which getDeviceId or generateDeviceId sets. Any exception is
	 * swallowed and the flag then stays false, so a later call tries again.
	 */
	private void registerNetworkReceiver(){
		try {
			if(!isRegisterNetworkReceiver){
                PriderexLogger.i(getClass().getCanonicalName(),"register networkreceiver");
                // The receiver is handed this instance, which is also a Handler.Callback.
                // handleMessage later reads the receiver's getTimes count.
                networkBroadcastReceiver = new NetworkBroadcastReceiver(this);
				IntentFilter intentFilter = new IntentFilter();
				intentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
				priderexBaseContext.getContext().registerReceiver(networkBroadcastReceiver, intentFilter);
				// Set only after a successful register, so a failure leaves the flag false and a
				// later call tries again.
				isRegisterNetworkReceiver = true;
			}
		}catch (Exception e){

		}
	}

	/**
	 * Clears isBgTry too, so no receiver is registered again until setBgTry(true) is called. Both
	 * flags are cleared before the unregister attempt, so a failed unregister is not retried.
	 */
	private void unRegisterNetworkReceiver(){
		if(isRegisterNetworkReceiver){
			isBgTry = false;
			isRegisterNetworkReceiver = false;
			try {
				PriderexLogger.i(getClass().getCanonicalName(),"unregister networkreceiver");
				priderexBaseContext.getContext().unregisterReceiver(networkBroadcastReceiver);
				networkBroadcastReceiver = null;
			}catch (Exception e){

			}
		}
	}

	/**
	 * Message 1 carries a "responseStr" JSON with a code. For 105, 107 or 109 the receiver is kept
	 * until its getTimes() count reaches 5, and any other code, success included, unregisters it
	 * at once. A parse failure leaves the receiver as it is. Message 20 saves "version_info" as
	 * the latest downloaded version. Returning false lets the Handler's own handleMessage run as
	 * well.
	 */
	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
			case 1:
				try {
					int code = new JSONObject(String.valueOf(msg.getData().get("responseStr"))).getInt("code");
					if (code == 105 || code == 109 || code == 107) {
						if(networkBroadcastReceiver != null && networkBroadcastReceiver.getTimes()>=5){
							unRegisterNetworkReceiver();
						}
					} else {
						unRegisterNetworkReceiver();
					}
				} catch (Exception e) {

				}
				break;

			case 20:
				saveLatestVersion(String.valueOf(msg.getData().get("version_info")));
				break;
		}
		return false;
	}

	private NetworkBroadcastReceiver networkBroadcastReceiver = null;
	private boolean isRegisterNetworkReceiver = false;
	/**
	 * Compares the tag, case-sensitively and exactly, against each EnumTag's toString. Both
	 * callers check for emptiness before calling, so the tag is never null here.
	 */
	private boolean isTagValid(String tag) {
		boolean result = false;
		for (EnumTag enumTag : EnumTag.values()) {
			if (tag.equals(enumTag.toString())) {
				result = true;
				break;
			}
		}
		return result;
	}

	/**
	 * Only unregisters the DID controller's receiver. The connectivity receiver and the statistics
	 * controller are left alone.
	 */
	@Override
	@Deprecated
	public void destroy() {
		PriderexDidController.getInstance().unregisterReceiver();
	}

	// ____________________________为了解决分佩尔动态更新所需要实现类___________________________

	/**
	 * 保存最新更新的版本信息
	 * 
	 * @param verInfo
	 */
	private void saveLatestVersion(String verInfo) {
		PriderexLogger.neccesary("download success");
		PriderexLogger.d("save latest version:" + verInfo);
		// Writes to the "priderex_dload" preferences file under the key "ver_latest". An empty
		// verInfo is not written.
		SharedPreferences sfp = mContext.getSharedPreferences("priderex_dload", Context.MODE_PRIVATE);
		if (sfp != null && !TextUtils.isEmpty(verInfo)) {
			SharedPreferences.Editor edit = sfp.edit();
			edit.putString("ver_latest", verInfo);
			// commit writes synchronously and returns only after the write has finished.
			edit.commit();
		}
	}

	private void saveStableVersion() {
	}

	/**
	 * Sends a single POST to the stored "url" host plus "/rest/update/sdk". It carries the did and
	 * uuid stored for versionType, this SDK version and the current dynamic version. A reply with
	 * status "1" and non-empty "data" starts the download, and errors are only logged.
	 */
	private void checkNewVersion(final Context context, final String appId, final String appKey,
			final int versionType) {
		PriderexLogger.neccesary("check new version");
		RequestQueue requestQueue = HmMobileClientStub.getInstance(context).getRequestQueue(context);
		Map<String, String> params = new HashMap<String, String>();
		String did = StringUtil.getDeviceId(context, versionType);
		String uuid = StringUtil.getUuid(context, versionType);
		params.put("did", did);
		params.put("uuid", uuid);
		params.put("sdk_version", DEX_VERSION);
		params.put("dynamic_version", PriderexDloadController.getCurrentVersion());
		// Reads the "url" parameter, so it relies on init having written it first. An empty value
		// skips the request entirely.
		String host = (String) StringUtil.getParam(context, "url", "");

		if(TextUtils.isEmpty(host)) {
			PriderexLogger.e("The host is null");
		} else {
			String url = host + "/rest/update/sdk";
		
			Map<String, String> headMap = new HashMap<String, String>();
			long time = System.currentTimeMillis();
			headMap.put("app-type", "android");
			// The timestamp is the current time in milliseconds, written as a decimal string.
			headMap.put("timestamp", "" + time);

			FormRequestWithJSONResult req = new FormRequestWithJSONResult(appId, appKey,
					Request.Method.POST, url,
					params, headMap,
					new Response.Listener<JSONObject>() {

						@Override
						public void onResponse(JSONObject response) {
							PriderexLogger.d("check new version response success:" + response.toString());
							// 1表示有更新
							if ("1".equals(response.optString("status"))) {
								String versionData = response.optString("data");
								if (!TextUtils.isEmpty(versionData))
									checkUpdate(appId, appKey, versionData);
							}
						}
					},
					new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							PriderexLogger.d("check new version response error:" + error.getCause());
							error.printStackTrace();
						}
					}, false);
			req.setNeedAuth(true);
			requestQueue.add(req);
		}
	}

	/**
	 * 检查新的分佩尔版本
	 * 
	 * @param versionData
	 */
	private void checkUpdate(String appId, String appKey, String versionData) {
		PriderexLogger.neccesary("check update start");
		// new Handler(this) binds to the calling thread's Looper, so this method must run on a
		// thread that has one. The download runnable reports back to handleMessage through this
		// handler.
		Handler handler = new Handler(this);
		PriderexLoadRunnable loadRunnable = new PriderexLoadRunnable(handler, appId, appKey, versionData);
		Thread downloadTask = new Thread(loadRunnable);
		downloadTask.start();
	}

	// ______________________________为了内置统计扩展所需实现_________________________________
	private void beginUpload(){
		// Asks the statistics controller to upload the data queued for application start.
		PriderexStatController.getInstance(mContext).uploadWhenApplicationBegin();
	}
	
	/**
	 * The value is also persisted under "upload_policy", so initUploadPolicy can restore it at the
	 * next first init.
	 */
	public void setUploadPolicy(EnumUploadPolicy policy){
		PriderexStatController.getInstance(mContext).setUploadPolicy(policy);
		StringUtil.setParam(mContext, "upload_policy", policy.value());
	}
	
	public void setAccount(String account,EnumAccount accType){
		PriderexStatController.getInstance(mContext).setAccount(account,accType);
	}
	
	/**
	 * Uses the context's simple class name as the page name; for example, a context of class
	 * MainActivity gives "MainActivity". The matching trackPageViewEnd must be called for the same
	 * class to produce the same name.
	 */
	public void trackPageViewBegin(Context context){
		trackPageViewBegin(context.getClass().getSimpleName());
	}
	
	public void trackPageViewBegin(String pageName){
		PriderexStatController.getInstance(mContext).trackPageViewBegin(pageName);
	}
	
	public void trackPageViewEnd(Context context){
		trackPageViewEnd(context.getClass().getSimpleName());
	}

	public void trackPageViewEnd(String pageName){
		PriderexStatController.getInstance(mContext).trackPageViewEnd(pageName);
	}

	/**
	 * The single-argument event methods pass null attributes to the controller.
	 */
	public void trackCustomEvent(String eventID){
		trackCustomEvent(eventID, null);
	}

	public void trackCustomEvent(String eventID, Map<String, String> attributes){
		PriderexStatController.getInstance(mContext).trackCustomEvent(eventID, attributes);
	}

	public void trackCustomEventBegin(String eventID){
		trackCustomEventBegin(eventID, null);
	}

	public void trackCustomEventBegin(String eventID, Map<String, String> attributes){
		PriderexStatController.getInstance(mContext).trackCustomEventBegin(eventID, attributes);
	}

	public void trackCustomEventEnd(String eventID){
		trackCustomEventEnd(eventID, null);
	}

	public void trackCustomEventEnd(String eventID, Map<String, String> attributes){
		PriderexStatController.getInstance(mContext).trackCustomEventEnd(eventID, attributes);
	}

	public void trackCustomKeyValueEventDuration(long duration, String eventID){
		trackCustomKeyValueEventDuration(duration, eventID, null);
	}

	public void trackCustomKeyValueEventDuration(long duration, String eventID, Map<String, String> attributes){
		PriderexStatController.getInstance(mContext).trackCustomKeyValueEventDuration(duration, eventID, attributes);
	}

	public void trackApplicationBegin(){
		PriderexStatController.getInstance(mContext).trackApplicationBegin();
	}

	public void trackApplicationEnd(){
		PriderexStatController.getInstance(mContext).trackApplicationEnd();
	}

	public void onKillProcess(){
		PriderexStatController.getInstance(mContext).onKillProcess();
	}
	
	public void setApplicationInterval(long interval){
		PriderexStatController.getInstance(mContext).setApplicationInterval(interval);
	}
	
	public void setDebugMode(boolean isDebug){
		PriderexStatController.getInstance(mContext).setDebugMode(isDebug);
	}
	
	/**
	 * Persisted under "batch_count". initUploadPolicy restores it only when the stored value is
	 * greater than zero.
	 */
	public void setBatchEventCount(int count){
		PriderexStatController.getInstance(mContext).setBatchEventCount(count);
		StringUtil.setParam(mContext, "batch_count", count);
	}

	public void textFilter(String text, PriderexDidCallback callback){
		PriderexStatController.getInstance(mContext).textFilter(text, callback);
	}
	
	public String getChannel(Context context){
		return CommonUtil.getChannel(context);
	}
	
	/**
	 * Restores the settings saved by setUploadPolicy and setBatchEventCount. When
	 * EnumUploadPolicy.getEnumName returns null, the controller's policy is left unchanged. A
	 * restored policy is written back again through setUploadPolicy.
	 */
	private void initUploadPolicy(Context context){
		int policy =  (Integer) StringUtil.getParam(context, "upload_policy", 0);
		EnumUploadPolicy enumPolicy = EnumUploadPolicy.getEnumName(policy);
		if(enumPolicy != null){
			setUploadPolicy(enumPolicy);
		}
		
		int batchCount = (Integer) StringUtil.getParam(context, "batch_count", 0);
		if(batchCount > 0){
			setBatchEventCount(batchCount);
		}
	}

	/**
	 * Searches the running app processes one by one for the given pid. Returns null when the
	 * service, its list or a matching entry is missing.
	 */
	private static String getProcessName(Context cxt, int pid) {
		ActivityManager am = (ActivityManager) cxt.getSystemService(Context.ACTIVITY_SERVICE);
		if (am == null) return null;
		List<ActivityManager.RunningAppProcessInfo> runningApps = am.getRunningAppProcesses();
		if (runningApps == null) return null;
		for (ActivityManager.RunningAppProcessInfo procInfo : runningApps) {
			if (procInfo.pid == pid) {
				return procInfo.processName;
			}
		}
		return null;
	}

	public void registerEditText(EditText et, Context ctx) {
		Sensor.getInstance(ctx).registerEditText(et);
	}

	public void startCollection(Context ctx) {
		Sensor.getInstance(ctx).startCollection();
	}

	public String stopCollection(Context ctx, String touchInfo, String modelName) {
		return Sensor.getInstance(ctx).stopCollection(ctx, touchInfo, modelName);
	}


	/**
	 * Turns a raw server reply into the SDK's own status JSON. Status "1" starts saveData on a
	 * background thread and returns {"status":0,"message":"Success"} straight away, before
	 * anything is saved. Any other status passes "status" and "errorMessage" through. Unparseable
	 * input returns null.
	 */
	public String setResult(String resultStr, boolean isQuickly){
		try{
			JSONObject resultObj = new JSONObject(resultStr);
			if("1".equals(resultObj.optString("status"))){
				saveData(resultObj, isQuickly);
				PriderexLogger.timeConsumeStat("cost-cachesave");
				JSONObject obj = new JSONObject();
				obj.put("status", 0);
				obj.put("message", "Success");
				return obj.toString();
			}else{
				JSONObject obj = new JSONObject();
				obj.put("status", resultObj.optString("status"));
				obj.put("message", resultObj.optString("errorMessage"));
				return obj.toString();
			}
		}catch (Exception e){
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Runs on a new thread. On the full path (isQuickly false), it reads the stored app_type, uuid
	 * and device id in mode 1, and an empty app_type marks a first run that seeds the save map
	 * from InfoCollecter.getKeyInfo. On the quick path nothing is read, so the stored uuid counts
	 * as missing and the map is never written to storage.
	 */
	private void saveData(final JSONObject resultObj, final boolean isQuickly){
		new Thread(){
			@Override
			public void run() {
				try {
					boolean isFirstInit = false;
					Map<String,String> saveMap = new HashMap<String, String>();
					ArrayList<String> getKeyList = new ArrayList<String>();
					getKeyList.add("app_type");
					getKeyList.add(InfoCollecter.KEY_UUID);
					getKeyList.add(InfoCollecter.KEY_DEVICE_ID);
					Map<String, String> getValueMap = new HashMap<String, String>();
					PriderexLogger.timeConsumeStat("cachesave");
					if(!isQuickly){
						getValueMap = InfoCollecter.getStoredValue(mContext, getKeyList, 1);
						String valueAppType = getValueMap.get("app_type");
						if(valueAppType == null || "".equals(valueAppType)){
							isFirstInit = true;
							// On a first run the save map is replaced by the collected key info,
							// and the items below are added to it.
							saveMap = InfoCollecter.getKeyInfo(mContext);
							HmMobileClientStub.getInstance(mContext).setKeyAppType(saveMap.get("app_type"));
						}
					}

					// The raw value is saved through StringUtil first and then replaced in
					// resultObj by its decrypted form. The decrypted uuid is queued and pushed to
					// the stub only if it differs from the stored one or this is a first run.
					if (resultObj.has("uuid")) {
						String uuid = resultObj.optString("uuid");
						StringUtil.saveUuid(mContext,1, uuid);
						uuid = StringUtil.decrypted(uuid);
						resultObj.put("uuid", uuid);
						PriderexLogger.d("uuid: " + uuid);
						String valueUUID = getValueMap.get(InfoCollecter.KEY_UUID);
						if(valueUUID == null || !valueUUID.equals(uuid) || isFirstInit){
							saveMap.put(InfoCollecter.KEY_UUID,uuid);
							HmMobileClientStub.getInstance(mContext).setUuid(uuid);
						}
					}

					// The score is decrypted and always queued for storage.
					if (resultObj.has("repScore")) {
						String repscore = StringUtil.decrypted(resultObj.optString("repScore"));
						resultObj.put("repScore", repscore);
						PriderexLogger.d("score: " + repscore);
						saveMap.put("repScore",repscore);
					}

					// Follows the same order as the uuid: the raw value is saved through
					// StringUtil, then the decrypted value is queued.
					if (resultObj.has("deviceId")) {
						String deviceid = resultObj.optString("deviceId");
						StringUtil.saveDeviceId(mContext, 1, deviceid);
						deviceid = StringUtil.decrypted(deviceid);
						resultObj.put("deviceId", deviceid);
						PriderexLogger.d("deviceid is " + deviceid);
						saveMap.put("deviceId", deviceid);
					}

					// Stored only when the object contains new_info_version, and the version
					// number also goes under its own integer key.
					if(resultObj.has("new_info")){
						JSONObject newInfoObj = resultObj.optJSONObject("new_info");
						if(newInfoObj != null && newInfoObj.has("new_info_version")){
							SharedPreferences websession = mContext.getSharedPreferences("websession", Context.MODE_PRIVATE);
							SharedPreferences.Editor editor = websession.edit();
							editor.putString("new_info",  newInfoObj.toString());
							editor.putInt("new_info_version",  newInfoObj.optInt("new_info_version"));
							editor.commit();
						}
					}


					if(resultObj.has("cloud_phone_package")){
						// getJSONObject throws when the value is not an object. The outer catch
						// then ends the run, so the final save below does not happen.
						JSONObject cloudPhoneJson = resultObj.getJSONObject("cloud_phone_package");
						if(cloudPhoneJson != null && cloudPhoneJson.has("cloud_phone_version")){
							SharedPreferences websession = mContext.getSharedPreferences("websession", Context.MODE_PRIVATE);
							SharedPreferences.Editor editor = websession.edit();
							editor.putString("cloud_info",  cloudPhoneJson.toString());
							editor.commit();
						}
					}

					// The map is written to storage only on the full path, and only when something
					// was queued.
					if(!saveMap.isEmpty() && !isQuickly){
						InfoCollecter.saveStoredValue(mContext, saveMap, 1);
					}

				} catch (Exception e) {
					// Any exception, including a decrypt or JSON failure, is printed and skips
					// every remaining step.
					e.printStackTrace();
				}
			}
		}.start();
	}
}
