/*
 * Sends results from native code back to the game by packing module, function name and payload
 * into one JSON object delivered to the Unity "SDKManager" object's "CallGameFunc" method, and
 * sets the crash-report user id.
 */
package Common;

import android.util.Log;

import com.tencent.bugly.crashreport.CrashReport;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;

public class EngineCallback {

    public static void Do(String module,String func,String data)
    {
        JSONObject json = new JSONObject();
        try {
            json.put("module",module);
            json.put("func",func);
            json.put("data",data);
            UnityPlayer.UnitySendMessage("SDKManager", "CallGameFunc", json.toString());
            Log.i("EngineCallback","EngineCallback:" + json.toString());
        }catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    
    
    public static void SetCrashReportUser(String info)
    {   
    	CrashReport.setUserId(info);
    }

}
