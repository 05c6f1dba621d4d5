/*
 * Wraps the speech recognizer SDK for voice chat. InitSDK must run first: it registers the app key
 * and creates the recognizer with fixed audio, voice-detection and plain-text result settings, and
 * the other methods fetch that same instance through SpeechRecognizer.getRecognizer(). StartRecord
 * sets a save path and starts listening; partial texts accumulate in regResult until the last one,
 * and end, error or final text is reported to the game through EngineCallback.
 */
package IGIM;

import Common.EngineCallback;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.iflytek.cloud.ErrorCode;
import com.iflytek.cloud.InitListener;
import com.iflytek.cloud.RecognizerListener;
import com.iflytek.cloud.RecognizerResult;
import com.iflytek.cloud.SpeechConstant;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechRecognizer;
import com.iflytek.cloud.SpeechUtility;

import org.json.JSONException;
import org.json.JSONObject;

public class IMController {
		/**
		 * Text of the current recognition session; cleared by each StartListener call, so a new
		 * recording discards the previous text.
		 */
		public static String regResult;
	   public static void InitSDK(Context context,String key)
	   {
		   SpeechUtility.createUtility(context, "appid=" + key);
		   // Init failures are only logged, never reported to the game, and the parameters below
		   // are set right after creation.
		   SpeechRecognizer mAsr = SpeechRecognizer.createRecognizer(context, new InitListener() {
			   @Override
			   public void onInit(int code) {
				   if (code != ErrorCode.SUCCESS) {
					   String info = "ChatSpeaker Init Error=>errCode:" + code;
					   Log.e("ChatSpeaker",info);
				   }
			   }
				});
			mAsr.setParameter("volume", "100");//音量大小，范围0~100
			mAsr.setParameter("sample_rate","16000");//采样率
			mAsr.setParameter("speech_timeout", "15000");//录音超时时间
			mAsr.setParameter(SpeechConstant.AUDIO_FORMAT, "wav");//设置音频保存格式
			mAsr.setParameter(SpeechConstant.VAD_ENABLE, "1");//VAD
			mAsr.setParameter(SpeechConstant.VAD_BOS, "10000");//VAD起点
			mAsr.setParameter(SpeechConstant.VAD_EOS, "3000");//VAD尾点
			mAsr.setParameter(SpeechConstant.CLOUD_GRAMMAR, null);//不使用语法
			mAsr.setParameter(SpeechConstant.SUBJECT, null);
			mAsr.setParameter(SpeechConstant.RESULT_TYPE, "plain");//返回普通文字
			mAsr.setParameter(SpeechConstant.ENGINE_TYPE, null);
			
	   }
	   
		static void StartListener(final SpeechRecognizer mAsr,JSONObject m)
		{
			// Reset before listening starts so results from an earlier session are not carried
			// over.
			regResult = "";
			mAsr.startListening(new RecognizerListener() {

				@Override
				public void onBeginOfSpeech() {
					Log.d("ChatSpeaker","onBeginOfSpeech");
				}
				
				@Override
				public void onEndOfSpeech() {
					Log.i("ChatSpeaker", "onEndOfSpeech");
					EngineCallback.Do("ChatSpeaker", "onEndOfSpeech", "");
				}
				
				@Override
				public void onError(SpeechError error) {
					String errorInfo = error.getErrorDescription();
					// 10118: no speech detected, reported as end of speech
					if (error.getErrorCode() == 10118)
					{
						EngineCallback.Do("ChatSpeaker", "onEndOfSpeech", errorInfo);
					}
					else {
						// Any other error code reaches the game as onErrorOfSpeech, with the SDK's
						// description as the data.
						EngineCallback.Do("ChatSpeaker", "onErrorOfSpeech", errorInfo);
					}
				}
				
				@Override
				public void onEvent(int eventType, int arg1, int arg2, Bundle obj) {
				}
				
				@Override
				public void onResult(RecognizerResult result, boolean isLast) {
		        	// A null result is logged and skipped without sending anything to the game.
		        	if(result == null)
		        	{
		        		Log.w("ChatSpeaker", "onResultOfSpeech:Unrecognizable speech!!");
		        	}
		        	else 
		        	{
		        		// Partial strings join in arrival order: "hello " then "world" with isLast
		        		// on the second sends "hello world" as the onResultOfSpeech data.
		        		regResult += result.getResultString();
		        		if(isLast)
		        			EngineCallback.Do("ChatSpeaker","onResultOfSpeech",regResult);
		        	}
				}
				
				@Override
				public void onVolumeChanged(int volume, byte[] data) {
					Log.d("ChatSpeaker","onVolumeChanged");
					
				}
			});	
		}
		
		public static void StartRecord(JSONObject m)
		{
			SpeechRecognizer sr = SpeechRecognizer.getRecognizer();
			sr.setParameter(SpeechConstant.AUDIO_SOURCE, "1");//内置麦克风
			String audioPath = "";
			try {
				audioPath = m.getString("audioPath");
			} 
			catch (JSONException e) {
				e.printStackTrace();
			}
			sr.setParameter(SpeechConstant.ASR_AUDIO_PATH, audioPath); //设置音频保存路径
			// A missing audioPath has already been applied as "" above, but listening is not
			// started.
			if(audioPath.isEmpty())
				Log.e("ChatSpeaker", "ChatSpeaker StartRecord Error=>Receive a null audioPath!!");
			else
				StartListener(sr,m);
		}
		
		public static void StopRecord()
		{
			SpeechRecognizer sr = SpeechRecognizer.getRecognizer();
			// A StopRecord call with no session running does nothing.
			if(sr.isListening())
				sr.stopListening();
		}

		/**
		 * Maps the game's language names to LANGUAGE and ACCENT pairs; an unknown name leaves the
		 * current settings unchanged, and "en_us" clears the accent.
		 */
		public static void SetLanguage(JSONObject m)
		{
			SpeechRecognizer mAsr = SpeechRecognizer.getRecognizer();
			mAsr.getParameter(SpeechConstant.LANGUAGE);
			String language = "";
			try {
				language = m.getString("language");
			} catch (JSONException e) {
				Log.e("ChatSpeaker", "ChatSpeaker SetLanguage Error=>Receive a null language!!");
				return;
			}
			//语言
			if(language.equals("en_us"))
			{
				mAsr.setParameter(SpeechConstant.LANGUAGE, "en_us");
				mAsr.setParameter(SpeechConstant.ACCENT, null); 
			}
			//普通话 
			else if(language.equals("mandarin"))
			{
				mAsr.setParameter(SpeechConstant.LANGUAGE, "zh_cn");    
				mAsr.setParameter(SpeechConstant.ACCENT, "mandarin");    //普通话
			}
			//粤语
			else if(language.equals("cantonese"))
			{
				mAsr.setParameter(SpeechConstant.LANGUAGE, "zh_cn");    
				mAsr.setParameter(SpeechConstant.ACCENT, "cantonese");     //粤语
			}
			else if(language.equals("lmz"))
			{
				mAsr.setParameter(SpeechConstant.LANGUAGE, "zh_cn");    
				mAsr.setParameter(SpeechConstant.ACCENT, "lmz");
			}
		}
		
		/**
		 * Passes an arbitrary SDK parameter through; if either field is missing or empty, nothing
		 * is set, and a missing key does not stop the value from being read.
		 */
		public static void SetParamter(JSONObject m)
		{
			SpeechRecognizer mAsr = SpeechRecognizer.getRecognizer();
			String key = "";
			String value = "";
			try {
				key = m.getString("key");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			try {
				value = m.getString("value");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if(!key.isEmpty() && !value.isEmpty())
				mAsr.setParameter(key, value); 
		}
}
