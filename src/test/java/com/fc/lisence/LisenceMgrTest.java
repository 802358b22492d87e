/*
 * Drives LisenceMgr against a Robolectric activity. Each test writes a plain license.properties,
 * has makeLisenceFile encrypt it into license.data, runs checkLisence, and then reads the dialog
 * it raised through ShadowAlertDialog. clickOk presses the dialog's positive button, and the test
 * then checks whether the activity was finished or another activity was started. Licence paths
 * come from the temporary folder, from the fc.config.path override, or from external storage.
 */
package com.fc.lisence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.util.Base64;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSystemProperties;

@RunWith(RobolectricTestRunner.class)
public class LisenceMgrTest {

	/**
	 * These dates are far from any run date, so whether a demo licence has expired never depends
	 * on when the test runs. Their yyyy-MM-dd form is what LisenceMgr.df parses.
	 */
	static final String FUTURE = "2099-12-31";
	static final String PAST = "2000-01-01";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private Activity activity;

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@After
	public void tearDown() {
		System.clearProperty("vpd.softVersion");
		// the library keeps a found licence while it exists: leave none behind
		new File(Environment.getExternalStorageDirectory(), "license.data").delete();
	}

	/** a hand-written license.properties, ending in a newline, made into license.data by the library */
	private static String licence(File folder, boolean demo, String date, boolean needCheckActive, boolean demoTip) throws Exception {
		return licence(folder, "demo:" + demo + ";demoValidDate:" + date + ";server:lic.example.com;needCheckActive:"
				+ needCheckActive + ";userPath:/mnt/sdcard/fc;demoTip:" + demoTip + ";\n");
	}

	private static String licence(File folder, String props) throws Exception {
		Files.write(new File(folder, "license.properties").toPath(), props.getBytes(StandardCharsets.UTF_8));
		// makeLisenceFile writes license.data beside the properties file, which is why the helper
		// returns that path.
		LisenceMgr.makeLisenceFile(folder.getPath());
		return folder.getPath() + "/license.data";
	}

	private String licence(boolean demo, String date, boolean needCheckActive, boolean demoTip) throws Exception {
		return licence(tmp.getRoot(), demo, date, needCheckActive, demoTip);
	}

	private static String dialogMessage() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Returns null when no dialog has been shown since the last reset, so a test can assert
		// that none appeared.
		return dialog == null ? null : shadowOf(dialog).getMessage().toString();
	}

	private static void clickOk() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling the main looper runs whatever the click posted before the test looks at the
		// activity.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void missingLicenceShowsErrorAndOkFinishes() {
		// No file exists at this path. The result still holds the defaults: not a demo, with the
		// default server.
		LisenceInfo info = LisenceMgr.checkLisence(activity, tmp.getRoot() + "/license.data");

		assertEquals(LisenceMgr.tipError, dialogMessage());
		assertFalse(info.isDemo());
		assertEquals("http://api.media-portal.example", info.getServer());
		clickOk();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void validDemoTipsItsDateOnlyWithDemoTip() throws Exception {
		LisenceInfo info = LisenceMgr.checkLisence(activity, licence(true, FUTURE, false, true));
		assertEquals(LisenceMgr.tipDemo + FUTURE, dialogMessage());
		assertTrue(info.isDemo());
		// OK on the demo tip leaves the activity running, unlike the error and expired dialogs.
		clickOk();
		assertFalse(activity.isFinishing());

		// Clears the earlier dialog, so a null message proves that the second check showed none.
		ShadowAlertDialog.reset();
		LisenceMgr.checkLisence(activity, licence(true, FUTURE, false, false));
		assertNull(dialogMessage());
	}

	@Test
	public void expiredDemoShowsExpiredAndOkFinishes() throws Exception {
		LisenceMgr.checkLisence(activity, licence(true, PAST, false, true));

		assertEquals(LisenceMgr.tipDemoOfDate, dialogMessage());
		clickOk();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void notActivatedOpensSettingsUnlessIgnored() throws Exception {
		// The activity check is requested, and the stub always reports the device as not
		// activated.
		String path = licence(false, FUTURE, true, true);
		// The third argument skips the activation check, so no dialog appears.
		LisenceMgr.checkLisence(activity, path, true);
		assertNull(dialogMessage());

		LisenceMgr.checkLisence(activity, path);
		assertEquals(LisenceMgr.tipNotActived, dialogMessage());
		clickOk();
		// OK on the not-activated tip opens the settings activity with tag JUMPACTIVE and finishes
		// this one.
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals("com.fc.setting.FCSettingActivity", started.getComponent().getClassName());
		assertEquals("com.fc.setting", started.getComponent().getPackageName());
		assertEquals("JUMPACTIVE", started.getStringExtra("tag"));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void defaultLicenceIsInConfigPathElseExternalStorage() throws Exception {
		ShadowSystemProperties.override("fc.config.path", tmp.getRoot() + "/");
		assertEquals(tmp.getRoot() + "/", LisenceMgr.getFcConfigPath());
		// An expired licence is put in the config path and a valid one in external storage. The
		// expired tip then shows that the config path is searched first.
		licence(true, PAST, false, true);
		licence(Environment.getExternalStorageDirectory(), true, FUTURE, false, true);
		LisenceMgr.checkLisence(activity);
		assertEquals(LisenceMgr.tipDemoOfDate, dialogMessage());

		// With the property empty and the config-path file deleted, the lookup falls back to
		// external storage and finds the valid demo.
		ShadowSystemProperties.override("fc.config.path", "");
		new File(tmp.getRoot(), "license.data").delete();
		LisenceMgr.checkLisence(activity);
		assertEquals(LisenceMgr.tipDemo + FUTURE, dialogMessage());
	}

	@Test
	public void configPathFollowsSoftVersion() {
		// No softVersion and no override give an empty config path. Each version below selects its
		// own folder.
		assertEquals("", LisenceMgr.getFcConfigPath());
		System.setProperty("vpd.softVersion", "U100-1-V1.0");
		assertEquals("/cache/config/", LisenceMgr.getFcConfigPath());
		System.setProperty("vpd.softVersion", "T100-1-V1.0");
		assertEquals("/data/fc/config/", LisenceMgr.getFcConfigPath());
		System.setProperty("vpd.softVersion", "A100-1-V1.0");
		assertEquals("/fc/config/", LisenceMgr.getFcConfigPath());
	}

	@Test
	public void getLisenceDataReadsEveryFieldElseDefault() throws Exception {
		// Every field is read back, including demoTip false, and the date is available both as the
		// raw string and as a parsed Date.
		LisenceInfo info = LisenceMgr.getLisenceData(licence(true, FUTURE, true, false));
		assertTrue(info.isDemo());
		assertEquals(FUTURE, info.getDemoValidDateStr());
		assertEquals(LisenceMgr.df.parse(FUTURE), info.getDemoValidDate());
		assertEquals("http://lic.example.com", info.getServer());
		assertTrue(info.isNeedCheckActive());
		assertEquals("/mnt/sdcard/fc", info.getUserPath());
		assertFalse(info.isDemoTip());

		String fourFields = licence(tmp.getRoot(), "demo:true;demoValidDate:" + FUTURE + ";server:a;needCheckActive:true");
		assertEquals("http://api.media-portal.example", LisenceMgr.getLisenceData(fourFields).getServer());
	}

	@Test
	public void makeLisenceFileEncryptsProperties() throws Exception {
		String data = new String(Files.readAllBytes(new File(licence(true, FUTURE, false, true)).toPath()), StandardCharsets.UTF_8);
		assertFalse(data.contains("demo"));
		assertFalse(data.contains("lic.example.com"));

		// Plain Base64 of valid fields, without encryption, is rejected: getLisenceData gives the
		// default server, and checkLisence shows the error tip.
		byte[] plain = ("demo:true;demoValidDate:" + FUTURE + ";server:a;needCheckActive:true;userPath:b").getBytes(StandardCharsets.UTF_8);
		Files.write(new File(tmp.getRoot(), "license.data").toPath(), Base64.encode(plain, Base64.NO_WRAP));
		assertEquals("http://api.media-portal.example", LisenceMgr.getLisenceData(tmp.getRoot() + "/license.data").getServer());
		LisenceMgr.checkLisence(activity, tmp.getRoot() + "/license.data");
		assertEquals(LisenceMgr.tipError, dialogMessage());

		// A folder with no license.properties gives "" from makeLisenceFile.
		assertEquals("", LisenceMgr.makeLisenceFile(tmp.newFolder("empty").getPath()));
	}

	@Test
	public void rewriteServerChangesOnlyANewServer() throws Exception {
		// With the config path overridden, checkLisence(activity) finds this licence, and
		// rewriteServer then rewrites that same file.
		ShadowSystemProperties.override("fc.config.path", tmp.getRoot() + "/");
		String path = licence(true, FUTURE, false, true);
		LisenceMgr.checkLisence(activity);

		// Only the server changes: the date and demoTip read back unchanged.
		assertTrue(LisenceMgr.rewriteServer("new.example.com"));
		LisenceInfo info = LisenceMgr.getLisenceData(path);
		assertEquals("http://new.example.com", info.getServer());
		assertEquals(FUTURE, info.getDemoValidDateStr());
		assertTrue(info.isDemoTip());
		// Setting the same server again, or an empty one, returns false.
		assertFalse(LisenceMgr.rewriteServer("new.example.com"));
		assertFalse(LisenceMgr.rewriteServer(""));
	}
}
