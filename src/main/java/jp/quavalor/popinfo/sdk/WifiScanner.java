/*
 * Scans nearby Wi-Fi access points, matches each seen BSSID, SSID and signal level against entries
 * in a local SQLite database, reports matching ids to a server, and records the server's verdict
 * for each id. processScanResults drives the flow: it checks preferences and the radio,
 * reschedules the next scan alarm, and turns scan results into SsidQuery objects. buildRequest and
 * queryMatchingInfo then collect WifiInfoEntry rows, makeReqJson turns them into JSON, and
 * processResponse sends the JSON and writes tb_sendInfo or tb_retryInfo rows. Each database helper
 * opens and closes its own connection.
 */
package jp.quavalor.popinfo.sdk;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import jp.quavalor.popinfo.sdk.data.SendResponse;
import jp.quavalor.popinfo.sdk.data.SsidQuery;
import jp.quavalor.popinfo.sdk.data.WifiInfoEntry;
import org.json.JSONArray;
import org.json.JSONObject;

public final class WifiScanner
{
	/**
	 * Set to true by acquireWifiLock and to false by releaseWifiLock; it tracks those calls and
	 * does not ask the lock itself.
	 */
	private boolean lockHeld;
	private Context context;
	private WifiManager wifiManager;
	private WifiManager.WifiLock wifiLock;
	/**
	 * Created lazily by getInstance, which keeps the Context from the first call and ignores the
	 * Context passed on later calls.
	 */
	private static WifiScanner instance = null/* Inicializa instancia */;

	private WifiScanner(Context trivialContext)
	{
		context = trivialContext;
		wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		lockHeld = false;
	}

	public static WifiScanner getInstance(Context trivialContext)
	{
		if (instance == null)
	    {
	      instance = new WifiScanner(trivialContext);
	    }
	    return instance;
	}

  /***************************************************************************
   * Función con la que se devuelve el array de JSON con la información de
   * cada entrada WiFi encontrada. Devuelve null si falla.
   * Entradas:
   * 			Array de la clase ArrayList.
   * Salida:
   *         Array de JSON.
   ****************************************************************************/
  private static JSONArray makeReqJson(ArrayList wifiInfoArray)
  {
    
    JSONArray wifiArray = new JSONArray();
    try
    {
      for (int i = 0; i < wifiInfoArray.size(); i++)
      {
        JSONObject result = new JSONObject();
        result.put("info_id", ((WifiInfoEntry)wifiInfoArray.get(i)).infoId);
        result.put("essid", ((WifiInfoEntry)wifiInfoArray.get(i)).essid);
        result.put("bssid", ((WifiInfoEntry)wifiInfoArray.get(i)).bssid);
        // The level is sent as a decimal string, so a level of -67 becomes "-67".
        result.put("level", Integer.toString(((WifiInfoEntry)wifiInfoArray.get(i)).level));
        wifiArray.put(result);
      }
    }
    catch (Exception e)
    {
      // Any exception yields null rather than a partial array, and processResponse then sends
      // nothing.
      wifiArray = null;
    }
    
    return wifiArray;
  }

	/**
	 * Each query first purges expired retry rows, so the retry window is checked against the
	 * current clock before that query's lookup. If the purge fails, the failure is swallowed and
	 * the lookup still runs.
	 */
	private JSONArray buildRequest(List<SsidQuery> ssidList)
	{
	    ArrayList wifiInfoArray = new ArrayList();
	    for(int i = 0/* Inicializa i */;i<ssidList.size();i++)
	    {
	        SsidQuery ssidInfo = ssidList.get(i);
	        SQLiteDatabase db = null;
	        try
	        {
	            Calendar cal = Calendar.getInstance();
	            cal.setTimeInMillis(System.currentTimeMillis());
	            String sql = String.format("delete from tb_retryInfo where retryaftertime<%d", 
	            		cal.getTimeInMillis());
	            db = EventStore.openDatabase(context);                    
	            db.execSQL(sql);
	        }
	        catch (Exception e)
	        {
	            // The connection is set to null after closing, so the finally block below does not
	            // close it a second time.
	            if(db != null && db.isOpen())
	            {
	                db.close();
	                db = null;
	            }
	        }
	        finally 
	        {
	        	if(db != null && db.isOpen())
	            {
	                db.close();
	                db = null;
	            }
	        }
	        queryMatchingInfo(ssidInfo, wifiInfoArray);
	    }

	    return makeReqJson(wifiInfoArray);
	}

	/**
	 * Appends one entry per matching info_id row. An id matches when a tb_ssids row matches on
	 * BSSID alone (stored essid empty), on SSID alone (stored bssid empty), or on both, with
	 * BSSIDs compared case-insensitively. The stored level must be at most the scanned level, so a
	 * stored -70 matches a scan at -65 but not one at -80.
	 */
	private void queryMatchingInfo(SsidQuery ssidInfo, ArrayList wifiInfoArray)
	{
		long nowTimeInMs;
		String selection;
		Cursor cursor = null;
		String sql;

		java.util.Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(System.currentTimeMillis());
		nowTimeInMs = calendar.getTimeInMillis();
		// The period bounds refer to the outer tb_periods row, so only periods strictly containing
		// the current time count.
		selection = String.format(
			"(tb_periods.start < %d) AND (tb_periods.end > %d)", 
			nowTimeInMs,
			nowTimeInMs);

		SQLiteDatabase db = EventStore.openDatabase(context);
  
		try
		{
		    // Ids already in tb_sendInfo or tb_retryInfo are left out, so an id is not reported
		    // again while either row exists.
		    sql = "SELECT info_id" +            
		        " FROM tb_periods" + 
		        " WHERE info_id IN ( SELECT info_id FROM tb_ssids" + 
		        " WHERE ((bssid=? COLLATE NOCASE AND essid='') OR (bssid='' AND essid=?) OR (bssid=? COLLATE NOCASE AND essid=?))" + 
		        " AND (level<=?) AND "+ selection +") AND info_id NOT IN (select info_id from tb_sendInfo)" + 
		        " AND info_id NOT IN (select info_id from tb_retryInfo)";

	        // rawQuery binds string arguments, so missing fields are bound as empty strings,
	        // matching the empty stored columns that stand for "any".
	        String bssidQuery = (ssidInfo.bssid == null) ? "" : ssidInfo.bssid;
	        String essidQuery = (ssidInfo.essid == null) ? "" : ssidInfo.essid;
			
			cursor = db.rawQuery(sql, 
				new String[]{bssidQuery, essidQuery, bssidQuery, essidQuery, Integer.toString(ssidInfo.level)});
	        // When there are no rows, the method returns early; the finally block still closes the
	        // cursor and the database.
	        if(!cursor.moveToFirst())
	        {
	            return;
	        }
			for(int i = 0/* Inicializa i */;i<cursor.getCount();i++)
		    {
		        WifiInfoEntry wifiInfo = new WifiInfoEntry();
		        // info_id -> posicion 0
		        wifiInfo.infoId = cursor.getString(0);
		        // The entry carries the scanned BSSID, SSID and level rather than the stored ones,
		        // so the report describes what the device saw.
		        if(ssidInfo.bssid != null) 
		        {
		        	wifiInfo.bssid = ssidInfo.bssid;
		        }
		        else
		        {
		        	wifiInfo.bssid = null;
		        }
		        if(ssidInfo.essid != null)
		        {
		        	wifiInfo.essid = ssidInfo.essid;
		        }
		        else
		        {
		        	wifiInfo.essid = null;
		        }
		        wifiInfo.level = ssidInfo.level;
		        wifiInfoArray.add(wifiInfo);
	            cursor.moveToNext();
		    }
		}
		catch(Exception e)
		{
		    // An error ends the lookup, but entries already appended stay in the caller's list.
		    return;
		}
	    finally
	    {
	        if(cursor != null)
	        {
	            cursor.close();
	            cursor = null;
	        }
	        if(db != null && db.isOpen())
	        {
	            db.close();
	            db = null;
	        }
	    }
	}

	/**
	 * Parses every reply item before writing anything, so a malformed item, or a "retry" item with
	 * no integer retryafter, aborts with no database change. The id from a "sent" or "ignored"
	 * item goes to tb_sendInfo. The id from a "retry" item goes to tb_retryInfo, timed retryafter
	 * seconds from now. Any other status is skipped.
	 */
	private void processResponse(JSONArray wifiInfo)
	{
		JSONArray response;
		  JSONObject jsonObj;
		  SendResponse sendResult;
		  int i;
		  if(wifiInfo != null && wifiInfo.length() > 0)
		  {
		    // A null reply from the server leaves the database untouched.
		    if((response = PopinfoApi.sendWifiSsids(context, wifiInfo)) != null)
		    {   
		      sendResult = new SendResponse();
		      try
		      {
		        final int itemsCount = response.length();
		        for(i=0;i<itemsCount;i++)
		        {
		          jsonObj = response.getJSONObject(i);
		          SendResponse.ResponseItem item = sendResult.new ResponseItem();
		          item.infoId = jsonObj.getString("info_id");
		          item.status = jsonObj.getString("status");
		          if(item.status.equals("retry"))
		          {
		            item.retryAfter = jsonObj.getInt("retryafter");
		            sendResult.items.add(item);
		          }
		          else
		          {
		            sendResult.items.add(item);
		          }
		        }
		      }
		      catch(Exception e)
		      {
		        return;
		      }

		      final int resultCount = sendResult.items.size();
		      for(i=0;i<resultCount;i++)
		      {
		    	final SendResponse.ResponseItem item = (SendResponse.ResponseItem) sendResult.items.get(i);
		        if(item.status.equals("sent"))
		        {
		        	this.addSendInfo2(item.infoId);
		        }
		        else if(item.status.equals("ignored"))
		        {
		        	this.addSendInfo2(item.infoId);
		        }
		        else if(item.status.equals("retry"))
		        {
		            java.util.Calendar calendar = Calendar.getInstance();
		            // The retryafter value is in seconds: 600 gives a timestamp ten minutes ahead,
		            // and buildRequest deletes the row once that time has passed.
		            calendar.add(Calendar.SECOND, (int)item.retryAfter);
		            this.addRetryInfo2(item.infoId, calendar.getTimeInMillis());
		        }
		      }  
		    }
		  }
	}

	/**
	 * Stores the id with the earliest start and latest end across its periods. clearOldInfoId2
	 * later removes the row once that end has passed. Returns false only when an exception occurs,
	 * and true even when no row was inserted.
	 */
	private boolean addSendInfo2(String infoId)
	{
		Cursor cursor = null;
	    SQLiteDatabase db = null;
	    try
	    {
	        db = EventStore.openDatabase(context);
			String foundPeriod = "SELECT DISTINCT info_id,MIN(start),MAX(end) FROM tb_periods WHERE info_id=?";
		
	        cursor = db.rawQuery(foundPeriod, new String[]{infoId});	
		
		    // An aggregate query without GROUP BY returns one row even when the id has no periods.
		    if(cursor.moveToFirst())
		    {
		        String registerReport = "insert into tb_sendInfo (info_id,start,end) values (?,?,?)";
		        db.execSQL(registerReport, new Object[]{infoId, cursor.getLong(1), cursor.getLong(2)});
		    }
		}
	    catch(Exception e)
	    {
	        return false;
	    }
		finally
		{
			if(cursor != null)
			{
			    cursor.close();
			    cursor = null;
			}
			if(db != null && db.isOpen())
			{
				db.close();
                db = null;
			}
		}
		return true;
	}

	/**
	 * Replaces any existing row for the id by deleting it and then inserting, so each call leaves
	 * one row per id with the newest time. Returns false on any exception.
	 */
	private boolean addRetryInfo2(String infoId, long retryAfterTime)
	{
		Cursor cursor = null;
	    SQLiteDatabase db = null;

	    try
	    {
	        db = EventStore.openDatabase(context);
	        String sql = "SELECT info_id,retryaftertime FROM tb_retryInfo WHERE info_id=?";
	
	        cursor = db.rawQuery(sql, new String[]{infoId});
	
	        if(cursor.getCount() <= 0)
	        {
	            sql = "insert into tb_retryInfo (info_id,retryaftertime) values (?,?)";
	            db.execSQL(sql, new Object[]{infoId, retryAfterTime});
	        }
	        else
	        {
	            sql = "delete from tb_retryInfo where info_id=?";

	            db.execSQL(sql, new Object[]{infoId});

	            sql = "insert into tb_retryInfo (info_id,retryaftertime) values (?,?)";
	            db.execSQL(sql, new Object[]{infoId, retryAfterTime});
	        }
	    }
	    catch (Exception e)
	    {
	        return false;
	    }
	    finally
	    {
	    	if(cursor != null)
	    	{
	    		cursor.close();
	    		cursor = null;
	    	}
	        if(db != null && db.isOpen())
	        {
	        	db.close();
	        	db = null;
	        }
	    }
	    return true;
	}

	/**********************************************************************************************/
	/*                                GET, SET, wifiLock                                          */
	public final boolean isLocked()
	{
		return lockHeld;
	}
	
	public final boolean isWifiEnabled()
	{
		return wifiManager.isWifiEnabled();
	}

	public final void acquireWifiLock()
	{
		// Releasing first keeps an earlier lock from being left held when the field is
		// overwritten. The new lock is scan-only.
		releaseWifiLock();
		wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_SCAN_ONLY, "LockTag");
		wifiLock.acquire();
		lockHeld = true;
	}

	public final void requestScan()
	{
		ArrayList wifiScanResults = new ArrayList();
		wifiScanResults.clear();
		// startScan only asks the system to scan; processScanResults reads the results later
		// through getScanResults.
		wifiManager.startScan();
	}
	
	public final void processScanResults()
	{
		JSONArray wifiInfo;
		
		SsidQuery ssidQuery;
		
        // When reporting is off, unregistered, disabled in preferences, or the radio is off, the
        // alarm is scheduled with -1 instead of a time, and no scan results are read.
        if( !PreferenceStore.getBoolean(context, "popinfo_enabled")
        		|| !PreferenceStore.isRegistered(context)
                || !PreferenceStore.isWifiEnabled(context)
        		|| !wifiManager.isWifiEnabled() ) 
        {
        	long nextTime = -1L;
        	PopinfoUtils.scheduleWifiScanAlarm(context, nextTime);
            return;
        }
        
        // The next alarm time is based on elapsedRealtime, so it counts time since boot, not
        // wall-clock time.
        long nowTimeInMs = SystemClock.elapsedRealtime();
        long wifiScanInterval = PreferenceStore.getWifiScanInterval(context);
        long nextTime = nowTimeInMs + wifiScanInterval;
        // desfase aleatorio de hasta +-5 segundos
        int randomFuzzy = ((int) ( ((Math.random()-0.5 ) * 10000 )));
        nextTime += randomFuzzy;
        PopinfoUtils.scheduleWifiScanAlarm(context, nextTime);
        
		ArrayList scanHits = new ArrayList();
		List<ScanResult> currentScanResults = wifiManager.getScanResults();
		if(currentScanResults != null && currentScanResults.size() > 0)
		{
			for(ScanResult scanResult:currentScanResults/* Inicializa scanResult */)
			{
		        ssidQuery = new SsidQuery();
		        // Empty BSSIDs and SSIDs are normalised to null, which queryMatchingInfo then
		        // binds as empty strings.
		        if(scanResult.BSSID == null)
		        {
		        	ssidQuery.bssid = null;
		        }
		        else if(scanResult.BSSID.equals(""))
		        {
		        	ssidQuery.bssid = null;
		        }
		        else
		        {
		        	ssidQuery.bssid = scanResult.BSSID;
		        }
		        if(scanResult.SSID == null)
		        {
		        	ssidQuery.essid = null;
		        }
		        else if(scanResult.SSID.equals(""))
		        {
		        	ssidQuery.essid = null;
		        }
		        else
		        {
		        	ssidQuery.essid = scanResult.SSID;
		        }
		        ssidQuery.level = scanResult.level;
		        scanHits.add(ssidQuery);
			}
			
			// This step runs only when there was at least one scan result, so an empty scan sends
			// nothing.
			wifiInfo = buildRequest(scanHits);
			processResponse(wifiInfo);
			
		}
		return;
	}

	public final void releaseWifiLock()
	{
		// Works even if no lock was ever created, and lockHeld is cleared in every case.
		if(wifiLock != null)
		{
			if(wifiLock.isHeld())
			{
				wifiLock.release();
			}
		}
		lockHeld = false;
	}

	/**
	 * Removes retry rows whose id no longer exists in tb_ssids, and send rows whose stored end is
	 * before now, which lets those ids match again. If the first delete fails, the second one is
	 * skipped.
	 */
	public final void clearOldInfoId2()
	{
	    SQLiteDatabase db = null;
	    try
	    {
	        db = EventStore.openDatabase(context);
	        String oldRetryInfos = "delete from tb_retryInfo where info_id not in (select info_id from tb_ssids)";
	        db.execSQL(oldRetryInfos);
	        
	        Calendar cal = Calendar.getInstance();
	        cal.setTimeInMillis(System.currentTimeMillis());
	        String oldSendInfos = String.format("delete from tb_sendinfo where end<%d", 
					cal.getTimeInMillis());          
	        db.execSQL(oldSendInfos);
	    }
	    catch(Exception e)
	    {
	        return;
	    }
	    finally
	    {
	        if(db != null && db.isOpen())
	        {
	            db.close();
	            db = null;
	        }
	    }		
	}
}
