/*
 * Wraps a native camera SDK as one shared instance: it finds a camera access point in Wi-Fi scan
 * results, joins it, opens the SDK link over a socket bound to Wi-Fi, and passes SDK events on as
 * Handler messages. startScan registers one of two scan receivers. CameraFilter reacts to matches,
 * and searchCamera picks the network and reports SDK_EVENTTYPE_SEARCH_COMPLETE through
 * SendEventSearchComplete. Open then joins enableConnectNetworkId, and Close restores the earlier
 * Wi-Fi. Static flags link the static SDKCallBackFunc to the instance methods, for example the
 * camera's GPS request that SetCameraGPSInfo answers. SetActivity and SetHandler must run before
 * any scan, GPS or connection call, because those use s_activity and s_handler.
 */
package com.syreria.app.photo_receiver;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;
import android.os.ParcelFileDescriptor;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Pattern;

import javax.net.SocketFactory;

/**
 * The only instance is built eagerly in s_ControlFFIR behind a private constructor, so loading the
 * libraries and calling Java_SDK_Init happen once, when the class is first initialised.
 */
public class ControlFFIR
{
	/**
	 * Decides whether the latest scan list holds a camera or emulator SSID. A match hands over to
	 * a rescan or to searchCamera. No match starts another scan. Cancel or timeout ends detection.
	 * Returns true only when a match was seen.
	 */
	final synchronized boolean CameraFilter()
	{
		boolean			isfound		= false;

		try
		{
			WifiManager	wifi = (WifiManager)s_activity.getSystemService(Context.WIFI_SERVICE);
			
			// The elapsed time is compared with SDK_DETECT_TIMEOUT of 20000 ms. For example, with
			// a start at t and a check at t+20000, the search stops and a completion event is
			// sent.
			if (isDetectCancel || (SDK_DETECT_TIMEOUT <= (System.currentTimeMillis() - m_detectStartTime)))
			{
				s_activity.unregisterReceiver(mBroadcastReceiver);
				
				// キャンセルまたはタイムアウト
				SendEventSearchComplete();
			}
			else
			{
				List<ScanResult> list = wifi.getScanResults();
				
				// 発見SSIDのリストの中からカメラを判定
				if (list.size() > 0)
				{
					String ssid;
					
					for (ScanResult result : list)
					{
						// 正式_SSID確認
						ssid = result.SSID;
						// The patterns come from Detect as "^" plus the filter, so the filter text
						// is read as a regular expression anchored at the start of the SSID. The
						// real-camera pattern is tried before the emulator one.
						if (Pattern.compile(SSID_REGEX_SCAN).matcher(ssid).find())
						{
							isfound = true;
							break;
						}
						// エミュレータ_SSID確認
						else if (Pattern.compile(SSID_REGEX_SCAN_EMU).matcher(ssid).find())
						{
							isfound = true;
							break;
						}
					}
				}
				
				if (isfound)
				{
					// The first hit waits 5 s and rescans through mRestartBroadcastReceiver, so
					// searchCamera works on fresh results. Later hits go straight to searchCamera.
					if (startScanCount == 1)
					{
						// 登録済Broadcastを解除
						s_activity.unregisterReceiver(mBroadcastReceiver);
						
						// 5sec待機
						Thread.sleep(5 * 1000);
						
						// 再スキャン実施
						startScan(wifi, true);
					}
					else
					{
						// 登録済Broadcastを解除
						s_activity.unregisterReceiver(mBroadcastReceiver);
						
						// カメラ検出を行う
						searchCamera();
					}
				}
				else
				{
					// 100ms待機
					Thread.sleep(100);
					
					// mBroadcastReceiver stays registered on this path, so the results of this new
					// scan come back through the same receiver. The 100 ms pause spaces out the
					// scan requests.
					wifi.startScan();
					
				}
			}
		}
		// カメラ未検出
		catch (Exception ex)
		{
			// SendEventSearchComplete runs before the unregister because the unregister itself can
			// throw, for example when the receiver was already removed. Any failure there is
			// swallowed.
			isfound = false;
            SendEventSearchComplete();
			try
			{
				// 登録済Broadcastを解除
				s_activity.unregisterReceiver(mBroadcastReceiver);
			}
			catch (Exception ex2)
			{
				
			}
		}

		return isfound;
	}

	/**
	 * Returns the eagerly created singleton; it is never null after class initialisation.
	 */
	public static ControlFFIR GetInstance() { return s_ControlFFIR; }

	/**
	 * Puts the same m_strNull instance into all six fields. GetGPSInfo calls this before each
	 * lookup, so no stale position is left when no location qualifies.
	 */
	private void InitGPSInfo()
	{
		m_gpsInfo.latitude	= m_strNull;
		m_gpsInfo.longitude	= m_strNull;
		m_gpsInfo.altitude	= m_strNull;
		m_gpsInfo.speed		= m_strNull;
		m_gpsInfo.date		= m_strNull;
		m_gpsInfo.time		= m_strNull;
	}

	/**
	 * Turns an SDK event into a Message whose what is the event type and, for most events, whose
	 * arg1 is the error code. Returns 1 only when a RECEIVING event finds a pending read cancel,
	 * and 0 otherwise. The hCamera, dataSize and internalName arguments are not read.
	 */
	public static int SDKCallBackFunc( int hCamera, int eventType, int errorCode, int dataSize, String internalName )
	{
		boolean	isCallBackResult = false;

		// Without a handler, only error and disconnect events are kept, through setLastEvent, so
		// that SetHandler can replay them. Each later one overwrites the earlier, and all other
		// events are dropped.
		if (s_handler == null)
		{
			if((eventType == SDK_EVENTTYPE_ERROR) || (eventType == SDK_EVENTTYPE_CAMERA_DISCONNECT))
			{
				setLastEvent(eventType, errorCode);
			}
			return 0;
		}

		Message msg = Message.obtain();

		switch(eventType)
		{
			case SDK_EVENTTYPE_ADDIMAGE:	// 画像追加
			{
				msg.what = eventType;
				s_handler.sendMessage(msg);
				break;
			}
			// A pending cancel is consumed here: the flag is cleared and the return value becomes
			// 1. The progress message with errorCode in arg1 is still sent.
			case SDK_EVENTTYPE_RECEIVING:	// 画像受信中
			{
				// キャンセルフラグの確認
				if(m_bCancelReadImageFlg)
				{
					// 解除
					m_bCancelReadImageFlg = false;
					// CallBack関数を抜ける
					isCallBackResult = true;
				}
				
				msg.what = eventType;
				msg.arg1 = errorCode;
				s_handler.sendMessage(msg);
				break;
			}
			// Clearing the flag on completion keeps a cancel that came too late from acting on the
			// next image read.
			case SDK_EVENTTYPE_RECEIVE_COMPLETE:	// 画像受信完了
			{
				// キャンセルフラグの確認
				if(m_bCancelReadImageFlg)
				{
					// 解除
					m_bCancelReadImageFlg = false;
				}
				
				msg.what = eventType;
				msg.arg1 = errorCode;
				s_handler.sendMessage(msg);
				break;
			}
			case SDK_EVENTTYPE_ERROR:			// エラー
			{
				// SetCameraGPSInfo reads this flag to skip its own Close after an error.
				m_bIsErrorCallBack = true;

				msg.what = eventType;
				msg.arg1 = errorCode;
				s_handler.sendMessage(msg);
				break;
			}
			case SDK_EVENTTYPE_CAMERA_DISCONNECT:			// Closeイベント 
			{
				// m_bIsClosedRequest makes SetCameraGPSInfo skip Close, and any pending camera GPS
				// request is dropped. The message is held back when SetFunctionMode has set
				// isNotCallDisconnectFlg after a failure; Open clears that flag.
				m_bIsClosedRequest = true;
				
				isClosedFlg = true;

				// 切断イベント
				if(m_bIsSetGPSInfoFlg)
				{
					m_bIsSetGPSInfoFlg = false;						
				}
				
				// 切断コールバックをフラグで回避 
				if (!isNotCallDisconnectFlg())
				{
					msg.what = eventType;
					s_handler.sendMessage(msg);
				}
				
				break;
			}
			case SDK_EVENTTYPE_GET_CAMERA_MODE:			// カメラモード取得
			{
				// Only the first camera-mode event after Open or Close is forwarded; later ones
				// are ignored until one of those resets the flag.
				if(!m_bIsFinishedSetFunctionModeFlg)
				{
					m_bIsFinishedSetFunctionModeFlg = true;
					msg.what = eventType;
					msg.arg1 = errorCode;
					s_handler.sendMessage(msg);
				}
				
				break;
			}
			case SDK_EVENTTYPE_IMAGE_VIEW:			// 画像モード移行完了
			{
				msg.what = eventType;
				msg.arg1 = errorCode;
				s_handler.sendMessage(msg);
				break;
			}
			case SDK_EVENTTYPE_CAMERA_REQUEST_GPS:			// カメラ位置情報要求
			{
				// No message is sent; the flag alone tells SetCameraGPSInfo that the camera is
				// waiting for a position.
				m_bIsSetGPSInfoFlg = true;
				break;
			}
			case SDK_EVENTTYPE_SET_GPSINFO:			// カメラ位置情報設定
			{
				msg.what = eventType;
				msg.arg1 = errorCode;
				s_handler.sendMessage(msg);
				break;
			}
			case SDK_EVENTTYPE_IMAGE_RECEIVE:			// 画像受信
			{
				msg.what = eventType;
				msg.arg1 = errorCode;
				s_handler.sendMessage(msg);
				break;
			}
			default:
			{
				break;
			}
		}

		return ((isCallBackResult == true)? 1 : 0);
	}

	/**
	 * Reports the end of detection once per search. A cancel forces failure. Failure sends arg1 0
	 * and sets undetected, so a second call then sends nothing. Success sends arg1 1 with the SSID
	 * in obj and records it in s_strDetectedCameraSSID.
	 */
	final void SendEventSearchComplete()
	{
		if (m_detectStatus != DetectState.undetected)
		{
			Message msg = Message.obtain();

			msg.what = SDK_EVENTTYPE_SEARCH_COMPLETE;	// 検出完了
			if (isDetectCancel)
			{
				strTargetSSID = "";
				isDetectCancel = false;
			}
			// This compares references. Every reset in this class assigns the literal "", which is
			// one interned instance, and searchCamera never stores an empty scan SSID.
			if (strTargetSSID == "")
			{
				// 検出失敗
				msg.arg1 = 0;
				msg.obj = strTargetSSID;
				m_detectStatus = DetectState.undetected;
			}
			else
			{
				// 検出成功
				msg.arg1 = 1;
				msg.obj = strTargetSSID;
				s_strDetectedCameraSSID = strTargetSSID;
				m_detectStatus = DetectState.detected;
			}

			// s_handler must already be set; with a null handler this throws, and in CameraFilter
			// that lands in its catch.
			s_handler.sendMessage(msg);
		}
	}

	/**
	 * Acts only after the camera asked for a position. It clears the request flag, polls
	 * GetGPSInfo, gives the strings to the SDK, and on success sends SDK_EVENTTYPE_SET_GPSINFO.
	 * Then it closes the connection unless an error or close callback came first. Returns 0, or
	 * GetErrorNumber on failure.
	 */
	final long SetCameraGPSInfo()
	{
		long	errCode = 0;

		try
		{
			if(m_bIsSetGPSInfoFlg)
			{
				// 設定する位置情報の取得
				CameraSettings gpsInfo = null;
				
				m_bIsSetGPSInfoFlg = false;
				
				// GPSの取得が終わるまで、GPS情報を取得する
				// タイムアウトは10秒
				int timeout = 0;
				
				// Poll every 200 ms for at most 10000 ms, so GetGPSInfo runs up to 50 times.
				// GetGPSInfo first resets every field to the m_strNull instance, so
				// gpsInfo.latitude is that very instance until SetGPSInfoByLocation formats a new
				// string. The reference test therefore means "no location yet".
				do
				{
					// GPS Info かNetWork Info 更新間隔が1分なので200ミリ秒毎に更新されたかを確認
					gpsInfo = GetGPSInfo();
					// The sleep also follows a successful lookup, so a position found on the third
					// try costs 600 ms in all.
					Thread.sleep(200);
					timeout = timeout + 200;
				}while( timeout < GET_GPS_INFO_TIMEOUT && gpsInfo.latitude == m_strNull);

				// GPS情報の取得に成功した場合
				if(gpsInfo.latitude != m_strNull)
				{
					// SDKにGPS情報を設定
					if( Java_SDK_SetGPSInfo( m_hCamera, gpsInfo.latitude, gpsInfo.longitude, gpsInfo.altitude, gpsInfo.speed, gpsInfo.date, gpsInfo.time ) != 0 )
					{
						// A non-zero SDK result becomes an exception, so errCode comes from
						// GetErrorNumber and the Close below is skipped.
						throw new Exception();
					}
					
					// 位置情報設定完了を通知
					Message msg = Message.obtain();
					msg.what = SDK_EVENTTYPE_SET_GPSINFO;	// 位置情報設定完了
					s_handler.sendMessage(msg);
				}
				else
				{
					// SDKにNULL情報を設定
					if( Java_SDK_SetGPSInfo( m_hCamera, gpsInfo.latitude, gpsInfo.longitude, gpsInfo.altitude, gpsInfo.speed, gpsInfo.date, gpsInfo.time ) != 0 )
					{
						throw new Exception();
					}
				}
				
				// 接続完了の場合かつエラーコールバックが来ていない場合
				if(m_connStatus == ConnectionState.connected && !m_bIsErrorCallBack && !m_bIsClosedRequest)
				{
					// SDK終了
					Close();
				}
				else 
				{
					// With no Close on this path, both callback flags are consumed here, so the
					// next GPS request starts with them cleared.
					if(m_bIsErrorCallBack)
					{
						m_bIsErrorCallBack = false;
					}

					// 接続解除要求を受け取っているのでWiFiを解除する必要なし
					if (m_bIsClosedRequest)
					{
						m_bIsClosedRequest = false;
					}
				}
			}
		}
		catch (Exception ex)
		{
			errCode = GetErrorNumber();
		}

		return errCode;
	}

	/**
	 * Writes a Location into m_gpsInfo as fixed-width strings with a hemisphere or unit suffix. A
	 * null location leaves the fields as they are. Returns -1 if formatting throws, in which case
	 * some fields may already be updated.
	 */
	private long SetGPSInfoByLocation(Location location)
	{
		long errCode = 0;

		try
		{
			if (null != location)
			{
				// Date and time come from the fix time in milliseconds and are formatted in UTC,
				// not in the phone's time zone.
				SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy:MM:dd");
				SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss.SSS");
				Date date = new Date(location.getTime());
				dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
				timeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

				double latitude = location.getLatitude();
				double longitude = location.getLongitude();

				// Numbers are written with a decimal point whatever the phone's language.
				// Degrees become ddmm.mmmmmm. For example, 35.5 gives 35*100 + 30.0 =
				// "3530.000000,N". Exactly 0 is labelled S.
				if (latitude > 0)
				{
					double deg = Math.floor(latitude);
					double min = (latitude - deg) * 60.0d;
					m_gpsInfo.latitude = String.format(Locale.US, "%1$011.6f,N", deg * 100.0d + min);
				}
				else
				{
					double deg = Math.floor(-latitude);
					double min = (-latitude - deg) * 60.0d;
					m_gpsInfo.latitude = String.format(Locale.US, "%1$011.6f,S", deg * 100.0d + min);
				}

				if (longitude > 0)
				{
					double deg = Math.floor(longitude);
					double min = (longitude - deg) * 60.0d;
					// Longitude is zero-padded to 12 characters. For example, 139.75 gives 139*100
					// + 45.0, written as "13945.000000,E"; a negative value gets W after the
					// absolute value is split the same way.
					m_gpsInfo.longitude = String.format(Locale.US, "%1$012.6f,E", deg * 100.0d + min);
				}
				else
				{
					double deg = Math.floor(-longitude);
					double min = (-longitude - deg) * 60.0d;
					m_gpsInfo.longitude = String.format(Locale.US, "%1$012.6f,W", deg * 100.0d + min);
				}

				double altitude = location.getAltitude();

				// Altitude in metres is zero-padded to 8 characters with two decimals, so 12.5
				// becomes "00012.50,M".
				m_gpsInfo.altitude = String.format(Locale.US, "%1$08.2f,M", altitude);

				float speed = location.getSpeed();
				// The metres-per-second reading is multiplied by 3600/1000. For example, 10 m/s
				// gives 36.0, which the next line writes as "036.0,K".
				double speedKnot = speed * 60 * 60 / 1000;

				m_gpsInfo.speed = String.format(Locale.US, "%1$05.1f,K", speedKnot);
				m_gpsInfo.date = dateFormat.format(date);
				m_gpsInfo.time = timeFormat.format(date);
			}
		}
		catch (Exception ex)
		{
			errCode = -1;
		}

		return errCode;
	}

	// LocationManager(GPS)起動
	private long StartGPSLocationListener()
	{
		// Returns -1 on an exception, SDK_ERRCODE_NO_GPS with no GPS provider, SDK_ERRCODE_OFF_GPS
		// when GPS could not be switched on, and 0 once updates are requested. The manager is kept
		// in m_locationManager for the stop and undo calls.
		long errCode = -1;

		try
		{
			m_locationManager = (LocationManager)s_activity.getSystemService(Context.LOCATION_SERVICE);

			// GPSが無いときはエラーとする
			if(null == m_locationManager.getProvider(LocationManager.GPS_PROVIDER))
			{
				// 必須モジュールなので、エラーを返す
				errCode = SDK_ERRCODE_NO_GPS;
			}
			else
			{
				// GPSがOFFの場合はONにし、フラグを設定する
				int	hr = changeGPSSetting( m_locationManager, true );
				
				// changeGPSSetting returns -1 on failure or the milliseconds it waited, and 0 when
				// GPS was already on. A value of 5000 means it never came on; 300 would mean it
				// came on after three polls.
				if( -1 == hr || SDK_GPS_ENABLE_TIMEOUT <= hr )
				{
					// GPSが起動できない場合、エラーとする
					errCode = SDK_ERRCODE_OFF_GPS;
				}
				else
				{
					// GPS使用開始
					m_locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, REQ_MIN_TIME_INTERVAL, REQ_MIN_DISTANCE,
							GPSLocationListener);
					errCode = 0;
				}
			}
		}
		// 例外：LocationManager(GPS)を起動できない場合
		catch (Exception ex)
		{
		}

		return errCode;
	}

	// LocationManager(NetWork)起動
	private long StartNetWorkLocationListener()
	{
		// Returns 0 even when there is no network provider. Only an exception gives -1. This
		// shares m_locationManager with the GPS listener.
		long errCode = -1;

		try
		{
			m_locationManager = (LocationManager)s_activity.getSystemService(Context.LOCATION_SERVICE);

			if(null != m_locationManager.getProvider(LocationManager.NETWORK_PROVIDER))
			{
				// ネットワーク使用開始
				m_locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, REQ_MIN_TIME_INTERVAL, REQ_MIN_DISTANCE,
						NetWorkLocationListener);
			}

			errCode = 0;

		}
		// 例外：LocationManager(NetWork)を起動できない場合
		catch (Exception ex)
		{

		}

		return errCode;
	}

	// LocationManager(GPS)停止
	private long StopGPSLocationListener()
	{
		// Leaves m_locationManager set on purpose: StopNetWorkLocationListener nulls it, so GPS
		// must be stopped first or its removal is skipped.
		long errCode = 0;

		try
		{
			if (null != m_locationManager && null != GPSLocationListener)
			{
				m_locationManager.removeUpdates(GPSLocationListener);
			}
		}
		// 例外：LocationManager(GPS)を停止できない場合
		catch (Exception ex)
		{
			errCode = -1;
		}

		return errCode;
	}

	// LocationManager(NetWork)停止
	private long StopNetWorkLocationListener()
	{
		long errCode = 0;

		try
		{
			if (null != m_locationManager && null != NetWorkLocationListener)
			{
				m_locationManager.removeUpdates(NetWorkLocationListener);
				m_locationManager = null;
			}
		}
		// 例外：LocationManager(NetWork)を停止できない場合
		catch (Exception ex)
		{
			errCode = -1;
		}

		return errCode;
	}

	private synchronized int changeGPSSetting(LocationManager locationManager, boolean isEnable)
	{
		// Switches the GPS provider through setGPSProviderToggle. When it switched GPS on, it
		// polls every 100 ms for up to 5000 ms and returns the time waited. It returns 0 when
		// nothing changed or when switching off, and -1 on an exception. m_GPSEnabledChange
		// records that this code turned GPS on, so undoGPS turns off only what was turned on.
		int result = 0;
		boolean isChange = false;

		try
		{
			if (isEnable)
			{
				// DISABLEの場合、ON
				if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
				{
					setGPSProviderToggle();
					isChange = true;
				}
			}
			else
			{
				// ENABLEの場合、OFF
				if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
				{
					setGPSProviderToggle();
					isChange = true;

					m_GPSEnabledChange = false;
				}
			}

			if (isEnable && isChange)
			{
				// ENABLEになるまで最大5秒待機
				for (result = 0; result < SDK_GPS_ENABLE_TIMEOUT; result += 100)
				{
					if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
					{
						m_GPSEnabledChange = true;
						break;
					}

					// wait needs the monitor of this object, which the synchronized method holds;
					// the monitor is released during each 100 ms wait, so other synchronized
					// methods can run.
					wait(100);
				}
			}
		}
		catch (Exception e)
		{
			result = -1;
		}

		return result;
	}

	/**
	 * Same pattern for Wi-Fi, with a wait of up to 20000 ms for WIFI_STATE_ENABLED. It returns the
	 * milliseconds waited, or 0 when Wi-Fi was already in the wanted state. m_WifiEnabledChange
	 * marks that this code switched Wi-Fi on, for undoWifi.
	 */
	final synchronized int changeWifiSetting(WifiManager wifi, boolean isEnable) throws InterruptedException
	{
		int result = 0;
		boolean isChange = false;

		if (isEnable)
		{
			// DISABLEの場合、ON
			if (!wifi.isWifiEnabled())
			{
				wifi.setWifiEnabled(true);
				isChange = true;
			}
		}
		else
		{
			// ENABLEの場合、OFF
			if (wifi.isWifiEnabled())
			{
				wifi.setWifiEnabled(false);
				isChange = true;

				m_WifiEnabledChange = false;
			}
		}

		if (isEnable && isChange)
		{
			// ENABLEになるまで最大20秒待機
			for (result = 0; result < SDK_DETECT_TIMEOUT; result += 100)
			{
				if (wifi.getWifiState() == WifiManager.WIFI_STATE_ENABLED)
				{
					m_WifiEnabledChange = true;
					break;
				}

				wait(100);
			}
		}

		return result;
	}

	/**
	 * Called only from finalize; ends the native SDK.
	 */
	private void dispose()
	{
		Java_SDK_Exit();
	}

	public static boolean isClosedFlg()
	{
		return isClosedFlg;
	}

	private static boolean isNotCallDisconnectFlg()
	{
		return isNotCallDisconnectFlg;
	}

	/**
	 * Chooses the camera network from the scan list and makes sure a saved Wi-Fi configuration
	 * exists for it. It sets enableConnectNetworkId, strTargetSSID and isEmulator, which Open
	 * reads, and then reports through SendEventSearchComplete unless it restarts the scan.
	 */
	final synchronized void searchCamera()
	{
		try
		{
			WifiManager wifi = (WifiManager) s_activity.getSystemService(Context.WIFI_SERVICE);
			WifiConfiguration conf = null;
			
			// Scan levels are in dBm and negative, so any real reading beats -1000. For example,
			// results at -70 then -55 end with the -55 network chosen.
			int retLevel = -1000;
			boolean bSetReg = false;
			boolean bRegistered = false;
			
			isDetected = false;
			
			List<ScanResult> list = wifi.getScanResults();
			
			// 取得できたらリスト内検索
			if (list.size() > 0)
			{
				String ssid;
				
				// 各種設定用
				conf = new WifiConfiguration();
				
				for (ScanResult result : list)
				{
					// SSIDが無ければcontinue
					ssid = result.SSID;
					// Hidden networks report a null or empty SSID and cannot be chosen.
					if (ssid == null || "".equals(ssid))
					{
						continue;
					}
					
					// フィルタが「FINEPIX_EMU」で対象SSIDが見つかった場合、即座にフラグ、各種設定をセットして終了
					if (Pattern.compile(SSID_REGEX_SCAN_EMU).matcher(s_strCameraSSIDFilter).find()
							&& Pattern.compile(SSID_REGEX_SCAN).matcher(ssid).find())
					{
						// 対象SSIDを発見
						isDetected = true;
						// The SSID is wrapped in double quotes for the configuration, and no key
						// management is set, so the network is added as an open one.
						conf.SSID = "\"" + result.SSID + "\"";
						conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
						strTargetSSID = result.SSID;
						isEmulator = true;
						break;
					}
					else
					{
						
						// 取得レベルが保持レベルより大きいかどうか
						if (retLevel < result.level)
						{
							if (Pattern.compile(SSID_REGEX_SCAN).matcher(ssid).find())	// 対象SSID発見時
							{
								isDetected = true;
								conf.SSID = "\"" + result.SSID + "\"";
								conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
								strTargetSSID = result.SSID;
								isEmulator = false;
								retLevel = result.level; // 新保持レベルセット
								
								bSetReg = true; // 通常接続優先
							}
							// Once any real-camera match sets bSetReg, emulator matches are
							// ignored even if stronger, but a stronger real camera can still
							// replace the current pick.
							if (Pattern.compile(SSID_REGEX_SCAN_EMU).matcher(ssid).find() && bSetReg == false) // 対象SSID＿エミュレータ発見時 かつ 通常接続フラグ立っていない場合
							{
								isDetected = true;
								conf.SSID = "\"" + result.SSID + "\"";
								conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
								strTargetSSID = result.SSID;
								isEmulator = true;
								retLevel = result.level; // 新保持レベルセット
							}		
						}
					}
				}
				
				if (isDetected)
				{
					if (wifi.getConfiguredNetworks().size() > 0)
					{
						WifiConfiguration conf2;
						
						for (Iterator<WifiConfiguration> i = wifi.getConfiguredNetworks().iterator(); i.hasNext();)
						{
							conf2 = i.next();
							
							// Both SSIDs carry their quotes, and the case-insensitive match reuses
							// an already saved network id instead of adding a duplicate.
							if(conf2.SSID != null && conf.SSID != null && conf2.SSID.equalsIgnoreCase(conf.SSID))
							{
								enableConnectNetworkId = conf2.networkId;
								bRegistered = true;
								break;
							}
						}
						
					}
				}
			}
			
			// On the rescan pass, a miss swaps back to mBroadcastReceiver through startScan(wifi,
			// false) without reporting anything yet.
			if(!isDetected && isRestartScan)
			{
				s_activity.unregisterReceiver(mRestartBroadcastReceiver);
				
				// 再度スキャン
				startScan(wifi, false);
				
				// The search goes on: its result is reported by a later scan, or by the timeout.
				return;
			}
			else if (!isDetected)
			{
				// カメラ未検出時は例外をスロー
				throw new Exception();
			}
			
			// 対象を含む登録情報が無い場合
			if(bRegistered == false)
			{
				// カメラが登録済み済でない場合、接続対象を新規登録
				if (conf.SSID == null || "".equals(conf.SSID))
				{
					// SSIDを取得できなかったので例外をスロー
					throw new Exception();
				}
				
				// Wi-Fi設定を追加
				enableConnectNetworkId = wifi.addNetwork(conf);
				
				// Wi-Fi設定の検出結果を保持
				if (enableConnectNetworkId < 0)
					throw new Exception();
				
				// 登録情報を保存
				wifi.saveConfiguration();
				
				// 設定を反映
				wifi.updateNetwork(conf);
			}
			
		}
		catch (Exception ex)
		{
			// Every failure, including "no camera", clears the target so that
			// SendEventSearchComplete reports failure; enableConnectNetworkId keeps whatever value
			// it had before.
			strTargetSSID = "";
		}
		
		// Kept in its own try so that a failure while reporting or unregistering cannot escape
		// this synchronized method.
		try 
		{
			// イベント送信
			SendEventSearchComplete();
			
			// isRestartScan is set only while this search runs on the rescan's results, and then
			// mRestartBroadcastReceiver is still registered.
			if(isRestartScan )
			{
				// 登録済Broadcastを解除
				s_activity.unregisterReceiver(mRestartBroadcastReceiver);
			}
		} 
		catch (Exception e) 
		{
			
		}
	}

	public static void setClosedFlg(boolean isFlg)
	{
		isClosedFlg = isFlg;
	}

	/**
	 * Sends a broadcast PendingIntent to the settings app's widget provider to change the GPS
	 * state. Any failure is swallowed, and changeGPSSetting checks the result by polling
	 * isProviderEnabled.
	 */
	private synchronized void setGPSProviderToggle()
	{
		try {
		    Intent intent = new Intent();
		    intent.setClassName(
		            "com.android.settings",
		            "com.android.settings.widget.SettingsAppWidgetProvider");
		    intent.addCategory(Intent.CATEGORY_ALTERNATIVE);
		    intent.setData(Uri.parse("custom:3"));
		    PendingIntent.getBroadcast(
		    		s_activity, 
		            0,
		            intent,
		            0
		    ).send();
		} 
		catch (Exception e)
		{
		   
		}
	}

	/**
	 * Holds just one event; a newer one replaces the older. SetHandler replays it and then clears
	 * it.
	 */
	public static void setLastEvent(int eventType, int errorCode)
	{
		LAST_SDK_EVENTTYPE = eventType;
		LAST_SDK_ERRORCODE = errorCode;
		
		isReceiveLastError = true;
	}

	private static void setNotCallDisconnectFlg(boolean isFlg)
	{
		isNotCallDisconnectFlg = isFlg;
	}

	/**
	 * Sets isRestartScan before registering, because searchCamera and CameraFilter use it to tell
	 * which receiver is active. The shared registered flag is set for both receivers.
	 */
	final void startScan(WifiManager wifi, boolean isRestart)
	{
		// 再スキャンフラグ
		isRestartScan = isRestart;
		
		if(!isRestartScan)
		{
			s_activity.registerReceiver(mBroadcastReceiver , new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
		}
		else
		{
			// 再スキャン用のBroadcastを登録
			s_activity.registerReceiver(mRestartBroadcastReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
		}
		
		isRegisteredBroadCastReceiver = true;
		
		boolean result = wifi.startScan();
		ReceiverUtils.logDebug(ControlFFIR.class.getSimpleName(), String.format("ControllFFIR::startScan result=[%s]", String.valueOf(result)));
	}

	/**
	 * Turns GPS off only when changeGPSSetting earlier turned it on; errors are ignored.
	 */
	private synchronized void undoGPS(LocationManager locationManager)
	{
		try
		{
			if (m_GPSEnabledChange)
			{
				changeGPSSetting(locationManager, false);
			}
		}
		catch (Exception ex)
		{
		}
	}

	/**
	 * Rejoins the network recorded by Open, if any, by retrying enableNetwork every 100 ms until
	 * Wi-Fi reports enabled or timeout ms pass; Close passes 40000, so at most 400 waits. It then
	 * turns Wi-Fi off only if this class turned it on.
	 */
	private synchronized void undoWifi(WifiManager wifi, int timeout)
	{
		try
		{
			if (wifi.isWifiEnabled() && m_BeforeNetworkId >= 0)
			{
				boolean result = wifi.enableNetwork(m_BeforeNetworkId, true);

				for (int i = 0; i < timeout; i += 100)
				{
					if (result)
					{
						if (wifi.getWifiState() == WifiManager.WIFI_STATE_ENABLED)
						{
							break;
						}
					}
					else
					{
						result = wifi.enableNetwork(m_BeforeNetworkId, true);
					}

					wait(100);
				}
			}

			if (m_WifiEnabledChange)
			{
				changeWifiSetting(wifi, false);
			}
		}
		catch (Exception e)
		{
			ReceiverUtils.logError("Exception ControlFFIR::undoWifi", e);
		}
	}

	/**
	 * Only the first call after startScan unregisters, because one flag covers both receivers; the
	 * direct unregisterReceiver calls elsewhere in this class leave the flag set.
	 */
	final synchronized void unregisterBroadcastReceiver(BroadcastReceiver broadcastReceiver)
	{
		if (isRegisteredBroadCastReceiver)
		{
			s_activity.unregisterReceiver(broadcastReceiver);
			isRegisteredBroadCastReceiver = false;
		}
	}
	
	/**
	 * Instance entry points report failure as -1, which each wrapper below turns into
	 * GetErrorNumber; m_hCamera is passed as the handle.
	 */
	private native int Java_SDK_Close( int hCamera );
	private native int Java_SDK_Exit();
	private native int Java_SDK_GetErrorNumber( int hCamera );
	private native int Java_SDK_GetFunctionVersion( int hCamera, int function );
	private native int Java_SDK_Init();
	private native int Java_SDK_Open( int isEmulator, String ipAddr, int port );
	private static native int Java_SDK_SetOpenSocket( int hCamera, int fileID, int port);
	private native int Java_SDK_ReadImage( int hCamera, int imageNo, byte[] pDataReceive, long dataSize );
	private native int Java_SDK_ReadImageInfo( int hCamera, int imageNo, String blData );
	private native int Java_SDK_ReadThumbnail( int hCamera, int imageNo, byte[] pDataReceive, int dataSize );
	private native int Java_SDK_SetDebugMode( int isDebugMode );
	private native int Java_SDK_SetFunctionMode( int hCamera, int functionMode );
	private native int Java_SDK_SetFunctionVersion( int hCamera, int function, long version );
	private native int Java_SDK_SetGPSInfo( int hCamera, String latitude, String longitude, String altitude, String speed, String date, String time );
	// 実寸の画像を圧縮
	private native int Java_SDK_SetImageCompressionRealInfo( int hCamera, int ImageCompressionValue );
	private native int Java_SDK_SetImageForceCompression( int hCamera, int ImageCompressionValue );

	public void NewReadImageInfoExArray( int maxReadNum )
	{
	}

	/**
	 * Each array has length 1, so index 0 is the only valid index. ReadImageInfo copies element 0
	 * of each array into ImageInfo right after Java_SDK_ReadImageInfo returns.
	 */
	public void SetstrInternalNameArrayElement( int index, String strFileName )
	{
		m_strInternalNameArray[index] = strFileName;
	}

	public void SetstrCaptureDateTimeArrayElement( int index, String strDateTime )
	{
		m_strCaptureDateTimeArray[index] = strDateTime;
	}

	public void SetformatArrayElement( int index, int format )
	{
		m_formatArray[index] = format;
	}

	public void SetformatThumbnailArrayElement( int index, int formatThumbnail )
	{
		m_formatThumbnailArray[index] = formatThumbnail;
	}

	public void SetdataSizeArrayElement( int index, long dataSize )
	{
		m_dataSizeArray[index] = dataSize;
	}

	public void SetdataSizeThumbnailArrayElement( int index, int dataSizeThumbnail )
	{
		m_dataSizeThumbnailArray[index] = dataSizeThumbnail;
	}

	public void SetpixelWidthArrayElement( int index, int pixelWidth )
	{
		m_pixelWidthArray[index] = pixelWidth;
	}

	public void SetpixelHeightArrayElement( int index, int pixelHeight )
	{
		m_pixelHeightArray[index] = pixelHeight;
	}

	public void SetpixelWidthThumbnailArrayElement( int index, int pixelWidthThumbnail )
	{
		m_pixelWidthThumbnailArray[index] = pixelWidthThumbnail;
	}

	public void SetpixelHeightThumbnailArrayElement( int index, int pixelHeightThumbnail )
	{
		m_pixelHeightThumbnailArray[index] = pixelHeightThumbnail;
	}

	public void SetOrientationArrayElement( int index, int orientation )
	{
		m_orientation[index] = orientation;
	}
	
	/**
	 * Open waits on this monitor for 1000 ms between socket attempts; no code in this class
	 * notifies it, so each wait runs the full second unless interrupted.
	 */
	private final static Object lock = new Object(); 
	
    /**
     * Connects a TCP socket on the given port through a Wi-Fi network's socket factory, so traffic
     * goes over Wi-Fi even when another network is the default. It then gives the descriptor to
     * the SDK. Returns the native result or SDK_ERROR.
     */
    public int SDK_SetOpenSocket(int port ) 
    {      
    	int ret = SDK_ERROR;
    	
        ReceiverUtils.logDebug("ControllFFIR:SDK_SetOpenSocket", "SetOpenSocket Called.");

        ConnectivityManager cm = (ConnectivityManager)s_activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        Network[] networks = cm.getAllNetworks();

        SocketFactory socketFactory = SocketFactory.getDefault();
        // With several Wi-Fi networks, the last one in the array wins; with none, the default
        // factory is used.
        for (Network network : networks)
        {
            NetworkCapabilities caps = cm.getNetworkCapabilities(network);

            if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) 
            {
                socketFactory = network.getSocketFactory();
            }
        }

        try
        {
        	ReceiverUtils.logDebug("ControllFFIR:SDK_SetOpenSocket", "socketFactory.createSocket Start.");
        	
			// The camera is reached at the address of the camera.address setting, 192.168.0.1
			// unless it is set. The connect timeout is 1000 ms.
			InetAddress address = InetAddress.getByName(System.getProperty("camera.address", "192.168.0.1"));
			Socket socket = socketFactory.createSocket();
			try
			{
				socket.connect(new InetSocketAddress(address, port), 1000);
			}
			catch (IOException e)
			{
				// A failed attempt closes its socket; Open tries again with a new one.
				socket.close();
				throw e;
			}
			
			ReceiverUtils.logDebug("ControllFFIR:SDK_SetOpenSocket", String.format("isConnected : %s", String.valueOf(socket.isConnected())));
			
			ReceiverUtils.logDebug("ControllFFIR:SDK_SetOpenSocket", String.format("IPAddress :[%s], portNo:[%d], isConnected : %s", address.getHostAddress(), port, String.valueOf(socket.isConnected())));			

            // SDKにファイルディスクリプタを通知
            if (socket.isConnected()) 
            {
                ReceiverUtils.logDebug("ControllFFIR:SDK_SetOpenSocket", "Socket is Connected.");
            	
                ParcelFileDescriptor pfd = ParcelFileDescriptor.fromSocket(socket);
                ReceiverUtils.logDebug("ControllFFIR:SDK_SetOpenSocket", String.format("isConnected : %s", String.valueOf(socket.isConnected())));

                // The descriptor is handed over to the SDK, so the wrapper no longer closes it.
                ret = Java_SDK_SetOpenSocket(m_hCamera, pfd.detachFd(), port);
                // fromSocket holds a duplicate of the socket's descriptor, so closing the Java
                // socket here leaves the detached duplicate open for the SDK.
                socket.close();
                ReceiverUtils.logDebug("ControllFFIR:SDK_SetOpenSocket", String.format("Java_SDK_SetOpenSocket return [%d]", ret));
            }
            else
            {
                ReceiverUtils.logDebug("ControllFFIR:SDK_SetOpenSocket", "Socket is not Connected.");
                ret = SDK_ERROR;
            }
        }
        catch (UnknownHostException e)
        {
            ReceiverUtils.logError("ControllFFIR:SDK_SetOpenSocket", e);
            ret = SDK_ERROR;
        }
        catch (IOException e)
        {
            ReceiverUtils.logError("ControllFFIR:SDK_SetOpenSocket", e);
            ret = SDK_ERROR;
        }
        catch (Exception e)
        {
            ReceiverUtils.logError("ControllFFIR:SDK_SetOpenSocket", e);
            ret = SDK_ERROR;
        }
        
        ReceiverUtils.logDebug("ControllFFIR:SDK_SetOpenSocket", String.format("SetOpenSocket Return[%d]", ret));
        
        return ret;
    }
	
	/**
	 * Set by CancelReadImage, consumed by the RECEIVING callback, and cleared by RECEIVE_COMPLETE,
	 * Open and Close.
	 */
	private static boolean m_bCancelReadImageFlg = false;
	/**
	 * Set by the camera's GPS request callback and consumed by SetCameraGPSInfo; disconnect, Open
	 * and Close clear it.
	 */
	private static boolean m_bIsSetGPSInfoFlg = false;
	// エラーコールバック受信フラグ
	static boolean m_bIsErrorCallBack = false;
	// 切断イベント要求が来た時の対応
	static boolean m_bIsClosedRequest = false;
	
	/**
	 * Lets only the first camera-mode event per connection reach the handler.
	 */
	private static boolean m_bIsFinishedSetFunctionModeFlg = false;
	
	// 切断完了フラグ
	private static boolean isClosedFlg = false;
	// 切断コールバック抑制
	private static boolean isNotCallDisconnectFlg = false;
	// 最終イベントコード、エラーコードを受け取ったかを判定するフラグ
	private static boolean isReceiveLastError = false;

	public static final int SDK_ERROR = -1;
	public static final int SDK_COMPLETE = 0;
	public static final int SDK_CANCEL = 1;
	public static final int SDK_IMAGEFORMAT_INCLUDED_JPEG = 1;
	public static final int SDK_IMAGEFORMAT_THUMB = 2;
	public static final int SDK_IMAGEFORMAT_THUMB_RESIZE = 3;
	public static final int SDK_ORIENTATION_0 = 1;
	public static final int SDK_ORIENTATION_90 = 2;
	public static final int SDK_ORIENTATION_180 = 3;
	public static final int SDK_ORIENTATION_270 = 4;
	/**
	 * Event types are sent as Message.what, so handler code compares against these values; the
	 * error event shares -1 with SDK_ERROR.
	 */
	public static final int SDK_EVENTTYPE_NO_EVENT = 0;
	public static final int SDK_EVENTTYPE_ADDIMAGE = 1;
	public static final int SDK_EVENTTYPE_RECEIVING = 5;
	public static final int SDK_EVENTTYPE_RECEIVE_COMPLETE = 6;
	public static final int SDK_EVENTTYPE_CAMERA_DISCONNECT = 7;
	public static final int SDK_EVENTTYPE_SEARCHING = 8;
	public static final int SDK_EVENTTYPE_SEARCH_COMPLETE = 9;
	public static final int SDK_EVENTTYPE_ERROR = -1;
	public static final int SDK_EVENTTYPE_GET_CAMERA_MODE = 11;
	public static final int SDK_EVENTTYPE_IMAGE_VIEW = 12;
	public static final int SDK_EVENTTYPE_CAMERA_REQUEST_GPS = 13;
	public static final int SDK_EVENTTYPE_SET_GPSINFO = 14;
	public static final int SDK_EVENTTYPE_IMAGE_RECEIVE = 15;
	public static final int SDK_EVENTTYPE_PROPERTY_NUMBER = 16;
	
	public static final int SDK_MODE_IMAGE_RECEIVE = 1;
	public static final int SDK_MODE_IMAGE_VIEW = 2;
	public static final int SDK_MODE_NEUTRAL = 4;
	public static final int SDK_MODE_NEUTRAL20 = 6;
	public static final int SDK_MODE_UNKNOWN = 7;
	public static final int SDK_MODE_NEUTRAL_IMAGE_RECEIVE = 8;
	public static final int SDK_MODE_NEUTRAL_IMAGE_VIEW = 9;
	public static final int SDK_MODE_NEUTRAL_GPS_SET = 10;
	public static final int SDK_MODE_GPS_SET = 17;

	/**
	 * Wrappers return these either through GetErrorNumber or directly: Open gives
	 * SDK_ERRCODE_COMMUNICATION, and the GPS start gives NO_GPS or OFF_GPS.
	 */
	public static final int SDK_ERRCODE_NOERR = 0;
	public static final int SDK_ERRCODE_SEQUENCE = 4097;
	public static final int SDK_ERRCODE_PARAM = 4098;
	public static final int SDK_ERRCODE_INVALID_CAMERA = 4099;
	public static final int SDK_ERRCODE_LOADLIB = 4100;
	public static final int SDK_ERRCODE_UNSUPPORTED = 4101;
	public static final int SDK_ERRCODE_BUSY = 4102;
	public static final int SDK_ERRCODE_USING_CAMERA = 4129;
	public static final int SDK_ERRCODE_NO_GPS = 4145;
	public static final int SDK_ERRCODE_OFF_GPS = 4146;
	public static final int SDK_ERRCODE_INVALID_IMAGE = 4161;
	public static final int SDK_ERRCODE_COMMUNICATION = 8193;
	public static final int SDK_ERRCODE_TIMEOUT = 8194;
	public static final int SDK_ERRCODE_INTERNAL = 36865;
	public static final int SDK_ERRCODE_MEMFULL = 36866;
	public static final int SDK_ERRCODE_UNKNOWN = 37120;
	
	// ファンクションバージョン判別用(PhotoReceiver)
	public static final int Fpcsh_VersionGPSSet = 57137;
	public static final int Fpcsh_VersionPhotoReceive = 57121;
	public static final int Fpcsh_VersionPhotoView = 57122;
	
	/**
	 * Hold the error or disconnect event seen while no handler was set, until SetHandler replays
	 * it.
	 */
	private static int LAST_SDK_EVENTTYPE = 0;
	private static int LAST_SDK_ERRORCODE = 0;
	
	/**
	 * m_version is read by GetFunctionVersion after its native call; m_hCamera is 0 from
	 * construction and from Open, and is passed to every native call.
	 */
	public long m_version;
	public int m_ERRCode;
	public int m_hCamera;

	public String[] m_strInternalNameArray;
	public String[] m_strCaptureDateTimeArray;
	public int[] m_formatArray;
	public int[] m_formatThumbnailArray;
	public long[] m_dataSizeArray;
	public int[] m_dataSizeThumbnailArray;
	public int[] m_pixelWidthArray;
	public int[] m_pixelHeightArray;
	public int[] m_pixelWidthThumbnailArray;
	public int[] m_pixelHeightThumbnailArray;
	public int[] m_orientation;

	private final static int CAMERA_AP_WAITTIME = 10000;
	/**
	 * All timeouts are in milliseconds: 10000 allows 50 GPS polls, 40000 limits both Open loops,
	 * 5000 limits GPS enabling, and 20000 limits detection and Wi-Fi enabling.
	 */
	private final static int GET_GPS_INFO_TIMEOUT = 10000;

	private static final int SDK_OPEN_TIMEOUT = 40000;
	private static final int SDK_GPS_ENABLE_TIMEOUT = 5000;
	private static final int SDK_DETECT_TIMEOUT = 20000;

	private static final int SDK_COMPRESSION_ON = 1;
	private static final int SDK_COMPRESSION_OFF = 0;
	private static final int SDK_COMPRESSION_REAL_INFO_ON = 1;
	private static final int SDK_COMPRESSION_REAL_INFO_OFF = 0;
	
	/**
	 * Built by Detect from the filter; the CONFIG forms start with a quote, as saved configuration
	 * SSIDs do.
	 */
	static String SSID_REGEX_SCAN;
	static String SSID_REGEX_SCAN_EMU;
	static String SSID_REGEX_CONFIG;
	static String SSID_REGEX_CONFIG_EMU;
	
	private LocationManager m_locationManager;
	private boolean m_GPSEnabledChange;
	private boolean m_WifiEnabledChange;
	private CameraSettings m_gpsInfo;

	String m_strSmartPhoneID = "";
	/**
	 * undetect is the idle state that Close and StopGPSAssist restore, and it lets the first
	 * completion report through; undetected is set after a failed report.
	 */
	DetectState m_detectStatus = DetectState.undetect;
	ConnectionState m_connStatus = ConnectionState.unconnect;
	GpsAssistState m_GPSAssistStatus = GpsAssistState.unassist;
	boolean m_bIsStopGPSAssistFlg;

	static String s_strCameraSSIDFilter;
	static String s_strDetectedCameraSSID;

	static Activity s_activity;
	static Handler s_handler;

	/**
	 * Location updates are requested at most once a minute with no distance limit, and a
	 * last-known fix older than 7200000 ms, two hours, is ignored.
	 */
	final static long REQ_MIN_TIME_INTERVAL = 60000; // 1分
	final static long REQ_MIN_DISTANCE = 0; // 0m
	final static long GPS_INFO_SET_POLLING_INTERVAL = 10000; // 10秒
	final static long GPS_INFO_EXISTED_LIMITED_TIME = 7200000;// 2時間
	
	/**
	 * Used by identity, not by content: a field still holding this instance means no location was
	 * written.
	 */
	private final String m_strNull;
	/**
	 * The network joined before Open, restored by undoWifi; -1 means there is nothing to restore.
	 */
	private int m_BeforeNetworkId;
	
	/**
	 * -1 until searchCamera finds or adds the camera network; Open enables this id.
	 */
	static int enableConnectNetworkId = -1;
	static int startScanCount = 0;
	static boolean isEmulator = false;
	static boolean isDetected = false;
	static boolean isRestartScan = false;
	static boolean isDetectCancel = false;
	static boolean isCreateSocketCancel = false;
	static String strTargetSSID = "";
	static boolean isRegisteredBroadCastReceiver = false;

	long m_detectStartTime = 0;
	static long detectInterval = 0;
	static long  detectTimeout = 0;

	final BroadcastReceiver mBroadcastReceiver = new WifiScanReceiver(this);
	final BroadcastReceiver mRestartBroadcastReceiver = new RestartScanReceiver(this);
	
	private static ControlFFIR  s_ControlFFIR = new ControlFFIR();
	
	/**
	 * The eleven per-image arrays hold one element each for ReadImageInfo. Both libraries are
	 * loaded before the first native call, and the debug mode follows ReceiverUtils.debugEnabled.
	 */
	private ControlFFIR()
	{
		m_strInternalNameArray	= new String[1];
		m_strCaptureDateTimeArray = new String[1];
		m_formatArray			= new int[1];
		m_formatThumbnailArray	= new int[1];
		m_dataSizeArray			= new long[1];
		m_dataSizeThumbnailArray	= new int[1];
		m_pixelWidthArray		= new int[1];
		m_pixelHeightArray		= new int[1];
		m_pixelWidthThumbnailArray	= new int[1];
		m_pixelHeightThumbnailArray	= new int[1];
		m_orientation			= new int[1];
		m_gpsInfo				= new CameraSettings();
		m_strNull				= "";
		m_GPSEnabledChange	= false;
		m_bIsStopGPSAssistFlg	= true;
		m_BeforeNetworkId		= -1;
		m_WifiEnabledChange	= false;

		// System.loadLibrary throws UnsatisfiedLinkError when a library is missing, which would
		// fail class initialisation through s_ControlFFIR.
		System.loadLibrary("FTLPTPIP");
		System.loadLibrary("FFIR");

		if (ReceiverUtils.debugEnabled)
		{
			Java_SDK_SetDebugMode(1);
		}
		else
		{
			Java_SDK_SetDebugMode(0);
		}

		Java_SDK_Init();

		m_hCamera = 0;

	}

	LocationListener NetWorkLocationListener = new LocationStatusListener(this);
	LocationListener GPSLocationListener = new GpsStatusListener(this);

	/**
	 * Open's socket loop reads this flag and stops after the current failed attempt; only that
	 * failure path clears it.
	 */
	public long CancelCreateSocket()
	{
		isCreateSocketCancel = true;
		return SDK_COMPLETE;
	}
	
	/**
	 * CameraFilter ends the search on its next run, and SendEventSearchComplete then clears the
	 * flag and reports failure.
	 */
	public long CancelDetect() {
		ReceiverUtils.logDebug(ControlFFIR.class.getSimpleName(),"ControllFFIR::CancelDetect");		
		isDetectCancel = true;

		return SDK_COMPLETE;
	}

	/**
	 * Takes effect at the next RECEIVING callback, which makes SDKCallBackFunc return 1.
	 */
	public long CancelReadImage()
	{
		m_bCancelReadImageFlg = true;

		return SDK_COMPLETE;
	}

	/**
	 * Clears the per-connection flags, closes the native link and rejoins the earlier Wi-Fi. Both
	 * states are reset even when an exception gave a non-zero code.
	 */
	public long Close()
	{
		// コネクションフラグの解除
		m_bIsFinishedSetFunctionModeFlg = false;

		long errCode = 0;

		try
		{
			// キャンセルフラグ解除
			if(m_bCancelReadImageFlg)
			{
				m_bCancelReadImageFlg = false;						
			}

			if(m_bIsSetGPSInfoFlg)
			{
				m_bIsSetGPSInfoFlg = false;						
			}

			// 切断
			Java_SDK_Close(m_hCamera);

			// WiFiを元の状態に戻す
			WifiManager wifi = (WifiManager)s_activity.getSystemService(Context.WIFI_SERVICE);
			undoWifi(wifi, SDK_OPEN_TIMEOUT);
		}
		catch (Exception ex)
		{
			errCode = GetErrorNumber();
		}

		m_connStatus = ConnectionState.unconnect;
		m_detectStatus = DetectState.undetect;

		return errCode;
	}

	/**
	 * Builds the patterns, for example filter "CAM-" gives "^CAM-" and "^\"CAM-", and resets the
	 * search state. It then starts a DetectStartTask thread and returns at once; the outcome
	 * arrives as SDK_EVENTTYPE_SEARCH_COMPLETE.
	 */
	public long Detect(String ssid, long timeout)
	{
		s_strCameraSSIDFilter = ssid;
		s_strDetectedCameraSSID = "";
		
		// RegEx-data
		SSID_REGEX_SCAN = "^" + ssid;
		SSID_REGEX_CONFIG = "^\"" + ssid;
		
		SSID_REGEX_SCAN_EMU = "^FINEPIX_EMU";
		SSID_REGEX_CONFIG_EMU = "^\"FINEPIX_EMU"; // クォートがつく
		
		isEmulator		= false;
		isDetected		= false;
		startScanCount	= 0;
		strTargetSSID	= "";
		m_WifiEnabledChange = false;
		detectInterval	= 0;
		detectTimeout	= timeout;
		
		 DetectStartTask	task		= new DetectStartTask(this);
		( new Thread( task ) ).start();
		
		return SDK_COMPLETE;
	}

	/**
	 * Returns the field m_ERRCode after calling Java_SDK_GetErrorNumber; the native call's own
	 * return value is not used.
	 */
	public long GetErrorNumber()
	{		
		Java_SDK_GetErrorNumber(m_hCamera);
		
		return m_ERRCode;
	}

	/**
	 * Returns a raw list of two Long values: index 0 the error code and index 1 the version, which
	 * stays 0 on failure.
	 */
	public ArrayList GetFunctionVersion(int functionKind)
	{
		ArrayList retArrayList = new ArrayList();
		long verNo = 0;
		long errCode = 0;

		try
		{
			int result = Java_SDK_GetFunctionVersion(m_hCamera, functionKind);
			if (result == -1)
			{
				throw new Exception();
			}
			verNo = m_version;
		}
		catch (Exception ex)
		{
			errCode = GetErrorNumber();
		}

		retArrayList.add(0, errCode);
		retArrayList.add(1, verNo);

		return retArrayList;
	}

	/**
	 * Prefers the last GPS fix if it is younger than two hours, else a network fix within the same
	 * age, else leaves every field as m_strNull. For example, a three-hour-old GPS fix and a
	 * ten-minute-old network fix give the network position. The shared m_gpsInfo object itself is
	 * returned.
	 */
	public CameraSettings GetGPSInfo()
	{
		try
		{
			LocationManager locationManager = (LocationManager)s_activity.getSystemService(Context.LOCATION_SERVICE);

			// 例外発生或いはLocation情報が存在しない場合用 のGPS情報を初期化
			InitGPSInfo();

			long nowTime = System.currentTimeMillis();

			Location gpsLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);

			// 存在するGPS情報の生存期間が許容時間内の場合
			if (null != gpsLocation && (nowTime - gpsLocation.getTime()) < GPS_INFO_EXISTED_LIMITED_TIME)
			{
				// 存在するGPS情報をセットする
				SetGPSInfoByLocation(gpsLocation);
			}
			else
			{
				Location networkLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

				// 存在するNetworkの情報の生存期間が許容時間内の場合
				if (null != networkLocation && (nowTime - networkLocation.getTime() < GPS_INFO_EXISTED_LIMITED_TIME))
				{
					// 存在するネットワーク情報をセットする
					SetGPSInfoByLocation(networkLocation);
				}
			}
		}
		// 例外:いずれのLocation情報も存在しない場合
		catch (Exception ex)
		{
			// GPS情報をクリアする
			InitGPSInfo();
		}

		return m_gpsInfo;
	}

	/**
	 * Switches to the camera network, obtains a Wi-Fi-bound socket on Lollipop and later, then
	 * opens the SDK link. Returns 0, SDK_ERRCODE_COMMUNICATION on a Wi-Fi timeout, the socket
	 * result, or an SDK error code.
	 */
	public long Open(String ipAddr, int port)
	{
		m_BeforeNetworkId = -1;
		m_connStatus = ConnectionState.connecting;
		
		m_bIsFinishedSetFunctionModeFlg = false;
		isClosedFlg = false;
		isNotCallDisconnectFlg = false;

		long errCode = 0;

		int result = 0;
		
		try
		{
			m_hCamera = 0;

			WifiManager wifi = (WifiManager)s_activity.getSystemService(Context.WIFI_SERVICE);
			
			m_BeforeNetworkId = wifi.getConnectionInfo().getNetworkId();
			
			boolean enabled = false;
			int timeout = 0;
			
			// When the phone is already on the camera network, the earlier id is dropped to -1, so
			// undoWifi does not switch away later.
			if(m_BeforeNetworkId != enableConnectNetworkId)
			{
				// NetworkIdを参照し、見つかったSSIDを上書きして接続
				enabled = wifi.enableNetwork(enableConnectNetworkId, true );
				
				// Each pass costs 100 ms; enableNetwork is retried until it succeeds, and after
				// that only the Wi-Fi state is checked.
				for (timeout = 0; timeout < SDK_OPEN_TIMEOUT; timeout += 100)
				{
					if(enabled)
					{
						if (wifi.getWifiState() == WifiManager.WIFI_STATE_ENABLED)
						{
							break;
						}
					}
					else
					{
						enabled = wifi.enableNetwork(enableConnectNetworkId, true );
					}
					
					Thread.sleep(100);
				}
				
				// タイムアウト判定
				if (timeout >= SDK_OPEN_TIMEOUT)
				{
					// Restores the earlier network before giving up, so a failed Open does not
					// leave the phone on the camera network.
					undoWifi(wifi, SDK_OPEN_TIMEOUT);
					
					return SDK_ERRCODE_COMMUNICATION;
				}
			}
			else
			{
				// 現在接続のpathは選択しない
				m_BeforeNetworkId = -1;
				timeout = 0;
			}
			
			if (ReceiverUtils.isLollipop())
			{
				ReceiverUtils.logDebug("ControlFFIR:Open", "OS Over Lollipop.");
				
				// Socketの作成
				// LOLLIPOP以降はWiFi回線で割り当てられたSocketFDを利用する必要あり。
				do 
				{
				    // The one-second waits continue the Wi-Fi loop's count; time spent in connect
				    // is not counted. For example, starting at 3000 ms allows 37 attempts before
				    // reaching 40000.
				    result = SDK_SetOpenSocket(SocketPort.PORT_BASE_SOCK.getPort());
				    
					if (result != 0 && !isCreateSocketCancel)
					{
						synchronized (lock)
						{
							try
							{
								ReceiverUtils.logDebug("ControlFFIR:Open", "SDK_SetOpenSocket Wait Start.");
								lock.wait(1000);
								timeout += 1000;
							}
							catch (InterruptedException e)
							{
								ReceiverUtils.logError("ControlFFIR:Open", e);
							}
						}
					}
					else
					{
						// Reached on success as well as on a cancel; either way, setting the
						// timeout to the limit ends the loop.
						timeout = SDK_OPEN_TIMEOUT;
					}
				} while(result != 0 && timeout < SDK_OPEN_TIMEOUT);
				
				// ソケットディスクリプタを取得できなかった場合、その結果を返す
				if (result != 0)
				{
					isCreateSocketCancel = false;
					return result;
				}
			}

			// Open(エミュレータ/実機のアドレスを整数で指定)
			result = Java_SDK_Open(isEmulator?-1408169082:-1062731775, ipAddr, port);
			
			if (result == -1)
			{
				throw new Exception();
			}

			// キャンセルフラグ解除
			m_bCancelReadImageFlg = false;
			// Cleared after a successful open so that flags left from an earlier session cannot
			// act on this one.
			m_bIsSetGPSInfoFlg = false;
			m_bIsErrorCallBack = false;
			m_bIsClosedRequest = false;

			m_connStatus = ConnectionState.connected;
		}
		catch (Exception ex)
		{
			// A native -1 is turned into the SDK's error number; any other exception, such as an
			// interrupted sleep, is reported as a communication error.
			errCode = result == -1 ? GetErrorNumber() : SDK_ERRCODE_COMMUNICATION;
			m_connStatus = ConnectionState.unconnected;
		}

		return errCode;
	}

	/**
	 * Like the other thin wrappers below, this gives 0 on success and GetErrorNumber when the
	 * native call returns -1.
	 */
	public long ReadImage(int imageNo, byte[] data, long dataSize)
	{
		long errCode = 0;

		try
		{
			int result = Java_SDK_ReadImage(m_hCamera, imageNo, data, dataSize);
			if (result == -1)
			{
				throw new Exception();
			}
		}
		catch (Exception ex)
		{
			errCode = GetErrorNumber();
		}

		return errCode;
	}

	/**
	 * The fields are valid only when the native call succeeds, so they are copied after the -1
	 * check.
	 */
	public long ReadImageInfo(int imageNo, String blData, ImageInfo imageInfo)
	{
		long errCode = 0;

		try
		{
			int result = Java_SDK_ReadImageInfo(m_hCamera, imageNo, "");
			if (result == -1)
			{
				throw new Exception();
			}

			imageInfo.internalName	= m_strInternalNameArray[0];
			imageInfo.captureDateTime	= m_strCaptureDateTimeArray[0];
			imageInfo.format			= m_formatArray[0];
			imageInfo.formatThumbnail	= m_formatThumbnailArray[0];
			imageInfo.dataSize		= m_dataSizeArray[0];
			imageInfo.dataSizeThumbnail	= m_dataSizeThumbnailArray[0];
			imageInfo.pixelWidth		= m_pixelWidthArray[0];
			imageInfo.pixelHeight		= m_pixelHeightArray[0];
			imageInfo.pixelWidthThumbnail	= m_pixelWidthThumbnailArray[0];
			imageInfo.pixelHeightThumbnail	= m_pixelHeightThumbnailArray[0];
			imageInfo.orientation		= m_orientation[0];
		}
		catch (Exception ex)
		{
			errCode = GetErrorNumber();
		}

		return errCode;
	}

	public long ReadThumbnail(int imageNo, byte[] data, int imageLen)
	{
		long errCode = 0;

		try
		{
			int result = Java_SDK_ReadThumbnail(m_hCamera, imageNo, data, imageLen);
			if (result == -1)
			{
				throw new Exception();
			}
		}
		catch (Exception ex)
		{
			errCode = GetErrorNumber();
		}

		return errCode;
	}

	public void SetActivity(Activity activity)
	{
		ControlFFIR.s_activity = activity;
	}

	/**
	 * On native failure it sets isNotCallDisconnectFlg, so the disconnect that follows is not
	 * forwarded. In GPS_SET mode it starts both location listeners and returns the GPS start
	 * result. If the GPS start fails, it stops the network listener, which also nulls
	 * m_locationManager.
	 */
	public long SetFunctionMode(int functionMode)
	{
		long errCode = 0;

		try
		{
			int result = Java_SDK_SetFunctionMode(m_hCamera, functionMode);
			if (result == -1)
			{
				setNotCallDisconnectFlg(true);
				throw new Exception();
			}

			// カメラモードがGPS_SETの場合、GPS情報を設定する
			if (functionMode == SDK_MODE_GPS_SET)
			{
				// LocationManager(NetWork)起動
				StartNetWorkLocationListener();

				// LocationManager(GPS)起動
				errCode = StartGPSLocationListener();

				if(errCode != 0)
				{
					// LocationManager(NetWork)停止
					StopNetWorkLocationListener();
				}
			}
		}
		catch (Exception ex)
		{
			errCode = GetErrorNumber();
		}

		return errCode;
	}

	public long SetFunctionVersion(int functionKind,long version )
	{
		long errCode = 0;

		try
		{
			int result = Java_SDK_SetFunctionVersion(m_hCamera, functionKind, version);
			if (result == -1)
			{
				throw new Exception();
			}
		}
		catch (Exception ex)
		{
			errCode = GetErrorNumber();
		}

		return errCode;
	}

	/**
	 * A stored event is put at the front of the queue, ahead of newer messages, with arg1 set only
	 * for a non-zero error code. It is cleared in finally, so a failed send is not retried.
	 */
	public void SetHandler(Handler handler)
	{
		s_handler = handler;

		if(isReceiveLastError)
		{
			try
			{
				ReceiverUtils.logDebug("ControlFFIR", String.format("LAST_SDK_EVENTTYPE=[%d], LAST_SDK_ERRORCODE=[%d]", LAST_SDK_EVENTTYPE, LAST_SDK_ERRORCODE));

				// ハンドラ設定時点で、エラーが存在していた場合、コールバックする				
				Message msg = Message.obtain();
				msg.what = LAST_SDK_EVENTTYPE;
				
				if(LAST_SDK_ERRORCODE != SDK_ERRCODE_NOERR)
				{
					msg.arg1 = LAST_SDK_ERRORCODE;
				}
				
				s_handler.sendMessageAtFrontOfQueue(msg);
			}
			catch (Exception e) 
			{
				ReceiverUtils.logDebug("ControlFFIR", "ハンドラ登録時にメッセージ送信失敗：" + e.getMessage());
			}
			finally
			{
				clearLastEvent();				
			}
		}
	}

	/**
	 * Clears the stop flag before the GpsAssistTask thread starts, so the task does not see a
	 * stale stop request.
	 */
	public long StartGPSAssist(String ssid,String uuid)
	{
		s_strCameraSSIDFilter = ssid;
		m_strSmartPhoneID = uuid;

		m_bIsStopGPSAssistFlg = false;
		 GpsAssistTask	task		= new GpsAssistTask(this);	
		( new Thread( task ) ).start();

		return SDK_COMPLETE;
	}

	public long StartImageView()
	{
		long errCode = 0;

		try
		{
			// Real-info compression is on while image view runs; StopImageView turns it off, and
			// the thumbnail pair toggles forced compression the same way.
			int result = Java_SDK_SetImageCompressionRealInfo(m_hCamera, SDK_COMPRESSION_REAL_INFO_ON);
			if (result == -1)
			{
				throw new Exception();
			}
		}
		catch (Exception ex)
		{
			errCode = GetErrorNumber();
		}

		return errCode;
	}

	public long StartThumbnailView()
	{
		long errCode = 0;

		try
		{
			int result = Java_SDK_SetImageForceCompression(m_hCamera, SDK_COMPRESSION_ON);
			if (result == -1)
			{
				throw new Exception();
			}
		}
		catch (Exception ex)
		{
			errCode = GetErrorNumber();
		}

		return errCode;
	}

	/**
	 * Blocks the caller, checking once a second until the assist state leaves assisting. Then it
	 * undoes GPS and stops the GPS listener before the network one, because the network stop nulls
	 * m_locationManager.
	 */
	public long StopGPSAssist()
	{
		int errCode = 0;

		try
		{
			m_bIsStopGPSAssistFlg = true;

			while (m_GPSAssistStatus == GpsAssistState.assisting)
			{
				Thread.sleep(1000);
			}

			if (m_locationManager != null)
			{
				undoGPS( m_locationManager );

				// LocationManager(GPS)停止
				StopGPSLocationListener();
				// LocationManager(NetWork)停止
				StopNetWorkLocationListener();
			}

			m_connStatus = ConnectionState.unconnect;
			m_detectStatus = DetectState.undetect;
		}
		catch (Exception ex)
		{
			errCode = -1;
		}

		return errCode;
	}

	public long StopImageView()
	{		
		long errCode = 0;

		try
		{
			int result = Java_SDK_SetImageCompressionRealInfo(m_hCamera, SDK_COMPRESSION_REAL_INFO_OFF);
			if (result == -1)
			{
				throw new Exception();
			}
		}
		catch (Exception ex)
		{
			errCode = GetErrorNumber();
		}

		return errCode;
	}

	public long StopThumbnailView()
	{
		long errCode = 0;

		try
		{
			int result = Java_SDK_SetImageForceCompression(m_hCamera, SDK_COMPRESSION_OFF);
			if (result == -1)
			{
				throw new Exception();
			}
		}
		catch (Exception ex)
		{
			errCode = GetErrorNumber();
		}

		return errCode;
	}

	/**
	 * Resets the stored event to no event and no error so that SetHandler replays nothing.
	 */
	public void clearLastEvent()
	{
		LAST_SDK_EVENTTYPE = SDK_EVENTTYPE_NO_EVENT;
		LAST_SDK_ERRORCODE = SDK_ERRCODE_NOERR;
		
		isReceiveLastError = false;
	}

	/**
	 * dispose runs in finally, so the SDK exit happens even if super.finalize throws.
	 */
	@Override
	protected void finalize() throws Throwable
	{
		try
		{
			super.finalize();
		}
		finally
		{
			this.dispose();
		}
	}

	public boolean isReceiveLastError()
	{
		return isReceiveLastError;
	}
}
