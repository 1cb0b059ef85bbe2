package com.brareno.core.internal.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.util.Base64;

import com.brareno.base.PPBase;
import com.brareno.core.model.PackageInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.util.zip.GZIPInputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

@RunWith(RobolectricTestRunner.class)
public class PackageSurveyTest {
	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Registers a launcher activity for packageName; FLAG_SYSTEM marks it as a system app the
	 * survey leaves out.
	 */
	private void launchable(String packageName, int flags) {
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new ActivityInfo();
		info.activityInfo.packageName = packageName;
		info.activityInfo.applicationInfo = new ApplicationInfo();
		info.activityInfo.applicationInfo.flags = flags;
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), info);
	}

	private static String gunzip(byte[] data) throws Exception {
		return new String(new GZIPInputStream(new ByteArrayInputStream(data)).readAllBytes());
	}

	@Test
	public void listsLaunchableAppsSortedAndOnlyWhenChanged() throws Exception {
		PPBase.initialize(app);
		launchable("org.zeta.chat", 0);
		launchable("android.settings", ApplicationInfo.FLAG_SYSTEM);
		launchable("com.alpha.maps", 0);

		PackageInfo first = PackageSurvey.getPackageListWithHash(app);
		// Sorted by name, each name followed by ';', system apps left out; the test's own package
		// is listed though not registered here.
		String list = "com.alpha.maps;com.prilevik.game.fantasyworld;org.zeta.chat;";
		assertEquals(list, first.getPackageList());
		assertEquals(Util.getSha256(list), first.getHash());
		// Nothing changed since the last call, so the survey answers null.
		assertNull(PackageSurvey.getPackageListWithHash(app));
		// The full list comes back gzipped and Base64 encoded without line breaks.
		assertEquals(list, gunzip(Base64.decode(PackageSurvey.getAllNonSystemPackages(app), Base64.NO_WRAP)));
	}

	@Test
	public void encryptedListDecryptsBack() throws Exception {
		SecretKeySpec key = new SecretKeySpec("0123456789abcdef".getBytes(), "AES");
		String encrypted = PackageSurvey.gzipAndEncryptPackageList("a.b;c.d;", key);

		// The decrypt uses ECB with PKCS5 padding; a different mode or padding would fail or give
		// other bytes.
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, key);
		assertEquals("a.b;c.d;", gunzip(cipher.doFinal(Base64.decode(encrypted, Base64.NO_WRAP))));
	}
}
