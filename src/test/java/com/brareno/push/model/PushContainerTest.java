package com.brareno.push.model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Notification;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class PushContainerTest {
	/**
	 * Saved so each test can change the default locale and restore it afterwards.
	 */
	private final Locale locale = Locale.getDefault();

	@After
	public void restoreLocale() {
		Locale.setDefault(locale);
	}

	private PushContainer parse(String json) throws Exception {
		return new PushContainer(RuntimeEnvironment.getApplication(), new JSONObject(json));
	}

	@Test
	public void parsesLocaleTextsOptionsLightsAndPriority() throws Exception {
		Locale.setDefault(Locale.KOREA);
		// Text keys carry a language suffix; under Locale.KOREA the .KOR texts are picked.
		PushContainer push = parse("{\"type\":\"gift\",\"title.KOR\":\"선물\",\"content.KOR\":\"<b>받기</b>\",\"title.ENG\":\"Gift\","
				+ "\"defaults\":\"light|sound\",\"lights\":\"FF00FF00,300,700\",\"priority\":\"high\",\"badge\":3,\"ongoing\":\"TRUE\"}");

		assertTrue(push.isAvailable());
		assertEquals("선물", push.getTitleForHtml().toString());
		// HTML tags are dropped from the text returned.
		assertEquals("받기", push.getContentForHtml().toString());
		assertEquals(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_SOUND, push.getDefaults());
		// Lights parse as colour in hex, on millis and off millis.
		assertArrayEquals(new int[] {0xFF00FF00, 300, 700}, push.getLights());
		assertEquals(1, push.getPriority());
		assertEquals(3, push.getBadge());
		// ongoing given as "TRUE" still reads false.
		assertFalse(push.isOnGoing());
		assertFalse(push.isExpandNoti());
	}

	@Test
	public void missingFieldsTakeDefaults() throws Exception {
		Locale.setDefault(Locale.US);
		PushContainer push = parse("{\"type\":\"ad\",\"title.KOR\":\"광고\",\"content.KOR\":\"내용\",\"title_color\":\"ff000000\"}");

		// Under Locale.US, with only Korean texts given, the push is not available.
		assertFalse(push.isAvailable());
		assertEquals(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE, push.getDefaults());
		assertArrayEquals(new long[] {500, 500}, push.getVibrates());
		// Without lights the default is white with zero on and off times.
		assertArrayEquals(new int[] {0xFFFFFFFF, 0, 0}, push.getLights());
		assertEquals(0, push.getPriority());
		assertTrue(push.isAutoCancel());
		assertTrue(push.isExpandNoti());
	}
}
