/*
 * Robolectric tests of the game activity's JSON bridge. Before each test, Launcher.start opens the
 * game with a default PlayBilling. The checks then read UnityPlayer.sent, the window, the speech
 * recognizer, the crash reporter or files in a temporary folder.
 */
package Common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.BatteryManager;
import android.provider.Settings;

import com.iflytek.cloud.SpeechConstant;
import com.iflytek.cloud.SpeechRecognizer;
import com.tencent.bugly.crashreport.CrashReport;
import com.unity3d.player.UnityPlayer;

import de.sciss.jump3r.Main;

import java.io.File;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.Launcher;
import standin.PlayBilling;

@RunWith(RobolectricTestRunner.class)
public class EngineActivityTest {
	@Rule
	public TemporaryFolder dir = new TemporaryFolder();
	private EngineActivity game;

	@Before
	public void start() throws Exception {
		game = Launcher.start(new PlayBilling());
	}

	/**
	 * fields is spliced in as raw JSON text, so it must be empty or start with a comma, and its
	 * values are not escaped.
	 */
	private void call(String module, String func, String fields) {
		game.GameCallInto("{\"module\":\"" + module + "\",\"func\":\"" + func + "\"" + fields + "}");
	}

	/**
	 * Records into the temporary folder for millis of wall time between StartRecord and
	 * StopRecord, and returns the WAV path.
	 */
	private String record(String name, long millis) throws Exception {
		String wav = new File(dir.getRoot(), name).getPath();
		call("ChatSpeaker", "StartRecord", ",\"audioPath\":\"" + wav + "\"");
		Thread.sleep(millis);
		call("ChatSpeaker", "StopRecord", "");
		return wav;
	}

	@Test
	public void batteryLevelAndChargingReachTheGameNowAndOnChange() throws Exception {
		call("BatteryModule", "Init", "");
		// Launcher sets a sticky battery broadcast of 80 of 100, discharging, so Init can report
		// it at once; the backslashes appear because the data is JSON inside a JSON string.
		assertTrue(UnityPlayer.sent.get(0).contains("{\\\"level\\\":80,\\\"charging\\\":false}"));
		game.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 30)
				.putExtra(BatteryManager.EXTRA_SCALE, 50).putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING));
		// The level is a percentage of the scale, so 30 of 50 gives 60; it arrives by broadcast,
		// so the main looper must run first.
		assertTrue(Launcher.await(() -> UnityPlayer.sent.get(UnityPlayer.sent.size() - 1).contains("{\\\"level\\\":60,\\\"charging\\\":true}"), 10));
	}

	@Test
	public void setBrightChangesTheWindowAndGetBrightReadsTheSystem() {
		call("SystemBright", "SetBright", ",\"bright\":51");
		// 51 of Android's 0 to 255 brightness range gives 0.2 for the window.
		assertEquals(0.2f, game.getWindow().getAttributes().screenBrightness, 0.001f);
		Settings.System.putInt(game.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 77);
		assertEquals(77, game.CallIntFunc("{\"module\":\"SystemBright\",\"func\":\"GetBright\"}"));
	}

	@Test
	public void convertWritesAnMp3OfTheRecording() throws Exception {
		String wav = record("voice.wav", 1000);
		String mp3 = new File(dir.getRoot(), "voice.mp3").getPath();
		call("ChatSpeaker", "Convert", ",\"wavPath\":\"" + wav + "\",\"mp3Path\":\"" + mp3 + "\"");
		File decoded = new File(dir.getRoot(), "decoded.wav");
		assertEquals(0, new Main().run(new String[] {"--silent", "--decode", mp3, decoded.getPath()}));
		long length = new File(wav).length();
		// One second at the recognizer's default 16000 Hz of 16-bit samples is about 32000 bytes;
		// the decoded MP3 must match the WAV length within a tenth.
		assertTrue(length > 30000 && Math.abs(decoded.length() - length) < length / 10);
	}

	@Test
	public void voiceChatRecordsAndReportsTheEndOfSpeech() throws Exception {
		SpeechRecognizer recognizer = SpeechRecognizer.getRecognizer();
		call("ChatSpeaker", "StartRecord", "");
		assertFalse(recognizer.isListening());

		String wav = record("voice.wav", 100);
		// More than the 44-byte WAV header means samples were written.
		assertTrue(new File(wav).length() > 44);
		assertTrue(UnityPlayer.sent.get(0).contains("\"func\":\"onEndOfSpeech\""));

		call("ChatSpeaker", "SetLanguage", ",\"language\":\"mandarin\"");
		assertEquals("zh_cn", recognizer.getParameter(SpeechConstant.LANGUAGE));
		assertEquals("mandarin", recognizer.getParameter(SpeechConstant.ACCENT));
		call("ChatSpeaker", "SetLanguage", ",\"language\":\"en_us\"");
		assertEquals("en_us", recognizer.getParameter(SpeechConstant.LANGUAGE));
		assertNull(recognizer.getParameter(SpeechConstant.ACCENT));

		call("ChatSpeaker", "SetParamter", ",\"key\":\"vad_eos\",\"value\":\"\"");
		// After an empty value, vad_eos reads 3000.
		assertEquals("3000", recognizer.getParameter(SpeechConstant.VAD_EOS));

		UnityPlayer.sent.clear();
		call("ChatSpeaker", "StartRecord", ",\"audioPath\":\"" + wav + "\"");
		call("ChatSpeaker", "CancelRecord", "");
		assertFalse(recognizer.isListening());
		// CancelRecord must send nothing to the game, unlike StopRecord, which reports
		// onEndOfSpeech.
		assertEquals(0, UnityPlayer.sent.size());
	}

	@Test
	public void crashReportUserIsSetOnceFromTheFirstRoleData() {
		game.InitBuglySDK();
		assertEquals("local", CrashReport.getAppID());
		call("SDKPlatform", "SubmitExtendData", ",\"type\":\"101\",\"server_name\":\"S1\",\"role_name\":\"Hero\"");
		call("SDKPlatform", "SubmitExtendData", ",\"type\":\"101\",\"server_name\":\"S2\",\"role_name\":\"Other\"");
		// Only the first submission of type 101 sets the user, as server name and role name joined
		// by a comma.
		assertEquals("S1,Hero", CrashReport.getUserId());
	}
}
