/*
 * Robolectric tests that drive Main end to end: each one fills the URL field, clicks Run, then
 * answers the task's page loads by hand while checking the screen, the preferences and the CSV
 * file. The task runs on its own thread, so every check goes through waitFor, which keeps the main
 * looper running so that the task's posted loads and view updates take effect. Preferences such as
 * IS_RUNNUNG, URL_CACHE and TOTAL_EMAILS are seeded to act out an unfinished earlier run.
 */
package com.dravelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/** Plays the WebView's part: page-finished callback, then the page's HTML handed to HTMLOUT. */
@RunWith(RobolectricTestRunner.class)
public class MainTest {

	/**
	 * A page with a name heading, one email and one phone number in international form.
	 */
	private static final String CONTACT_PAGE = "<html><body><h1 class=\"n\">Jane Smith</h1>"
			+ "<p>Mail jane.smith@acme.io or call +1 650-253-0000</p></body></html>";
	/**
	 * Has a heading marked "t" beside the name heading, an escaped ampersand, and two emails that
	 * the first test expects to be left out of the row: one already seen on the contact page and
	 * one filtered out.
	 */
	private static final String CHATS_PAGE = "<html><body><h1 class=\"t\">Chats</h1><h1 class=\"n\">Bob &amp; Co</h1>"
			+ "<p>jane.smith@acme.io test@example.com</p></body></html>";

	private Main main;
	private ShadowWebView web;

	@Before
	public void setUp() {
		main = Robolectric.buildActivity(Main.class).setup().get();
		web = shadowOf((WebView) main.findViewById(R.id.web));
		// Sets no wait between URLs, so the tests do not sit out the default 5-second pause.
		AppUtils.putInt(main, "PAUSE_URLS", "PAUSE_URLS", 0);
	}

	@After
	public void stopRun() {
		// Ends any run still going and waits for it to finish, so a task thread never outlives its
		// test.
		if (button(R.id.run).getText().toString().equals("Stop")) button(R.id.run).performClick();
		waitFor(() -> button(R.id.run).getText().toString().equals("Run"));
	}

	@Test
	public void launchShowsTheScreen() {
		assertEquals("Run", button(R.id.run).getText().toString());
		assertEquals("Pause", button(R.id.pause).getText().toString());
		assertTrue(main.findViewById(R.id.urls).isEnabled());
		assertTrue(web.getJavascriptInterface("HTMLOUT") instanceof Main.HtmlOut);
	}

	@Test
	public void runWritesARowForEachPageAndSkipsSeenAndFilteredEmails() throws Exception {
		run("http://a.test/1\nhttp://a.test/2\nhttp://a.test/3");
		assertEquals("Stop", button(R.id.run).getText().toString());
		assertFalse(main.findViewById(R.id.urls).isEnabled());

		servePage("http://a.test/1", CONTACT_PAGE);
		waitFor(() -> log().contains("jane.smith@acme.io*http://a.test/1*"));

		servePage("http://a.test/2", CHATS_PAGE);
		// The task reloads pages 2 and 3 before logging them, so the same HTML is served a second
		// time.
		serveReload(CHATS_PAGE);
		// The log is newest first, with entries of the form email*url*, or *url* alone when a page
		// gave no new email.
		waitFor(() -> log().startsWith("*http://a.test/2*"));

		servePage("http://a.test/3", "<html><body>ann@ab.de</body></html>");
		serveReload("<html><body>ann@ab.de</body></html>");
		waitFor(() -> log().startsWith("ann@ab.de*http://a.test/3*"));

		// Two emails are kept across three pages. Each row holds a quoted name, the email, a
		// digits-only phone and a quoted URL, with empty fields where nothing was found and the
		// ampersand decoded.
		assertEquals("2", text(R.id.emailCount));
		assertEquals("Buffer: 0", text(R.id.buffer));
		assertEquals("\"Jane Smith\",jane.smith@acme.io,+16502530000,\"http://a.test/1\"\n"
				+ "\"Bob & Co\",,,\"http://a.test/2\"\n"
				+ "\"\",ann@ab.de,,\"http://a.test/3\"\n", csv());
		assertTrue(log().contains("leads.csv"));
	}

	@Test
	public void stopEndsTheRunAndClearsTheSavedQueue() {
		run("http://s.test/1\nhttp://s.test/2");
		servePage("http://s.test/1", CONTACT_PAGE);
		// The saved queue holding only the second URL shows that the first has been visited.
		waitFor(() -> AppUtils.getString(main, "URL_CACHE", "URL_CACHE", "").equals("http://s.test/2\n"));

		button(R.id.run).performClick();
		waitFor(() -> button(R.id.run).getText().toString().equals("Run"));
		assertEquals("Stopped!", ShadowToast.getTextOfLatestToast());
		// Stop clears the saved queue and the running flag, while the blocked-page and
		// lost-connection tests below keep both.
		assertEquals("", AppUtils.getString(main, "URL_CACHE", "URL_CACHE", "x"));
		assertFalse(AppUtils.getBoolean(main, "IS_RUNNUNG", "IS_RUNNUNG", true));
		assertTrue(main.findViewById(R.id.urls).isEnabled());
	}

	@Test
	public void pauseHoldsTheVisitingUntilResumed() throws Exception {
		run("http://p.test/1\nhttp://p.test/2");
		waitFor(() -> "http://p.test/1".equals(web.getLastLoadedUrl()));
		// Pausing happens before page 1 is served; that page is still processed, but no next URL
		// may load while the task is paused.
		button(R.id.pause).performClick();
		assertEquals("Resume", button(R.id.pause).getText().toString());
		servePage("http://p.test/1", CONTACT_PAGE);
		waitFor(() -> log().contains("*http://p.test/1*"));
		// Gives the task 1.5 s in which it could load the next URL; the last loaded URL must still
		// be page 1.
		Thread.sleep(1500);
		idle();
		assertEquals("http://p.test/1", web.getLastLoadedUrl());

		button(R.id.pause).performClick();
		assertEquals("Pause", button(R.id.pause).getText().toString());
		waitFor(() -> "http://p.test/2".equals(web.getLastLoadedUrl()));

		// The broadcasts reach the receiver that Main registered and flip its static flag.
		main.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		idle();
		assertFalse(ScreenReceiver.isScreenOn);
		main.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		idle();
		assertTrue(ScreenReceiver.isScreenOn);
	}

	@Test
	public void runCarriesOnWithTheSavedQueueAfterAnInterruption() {
		// The saved queue wins over the typed URL, so page 2 is served first and the email count
		// goes on from 4.
		AppUtils.putBoolean(main, "IS_RUNNUNG", "IS_RUNNUNG", true);
		AppUtils.putString(main, "URL_CACHE", "URL_CACHE", "http://r.test/2\nhttp://r.test/3\n");
		AppUtils.putInt(main, "TOTAL_EMAILS", "TOTAL_EMAILS", 4);

		run("http://r.test/1");
		servePage("http://r.test/2", CONTACT_PAGE);
		waitFor(() -> text(R.id.emailCount).equals("5"));
		// The visited URL is dropped from the saved queue.
		assertEquals("http://r.test/3\n", AppUtils.getString(main, "URL_CACHE", "URL_CACHE", ""));
	}

	@Test
	public void statsShowVisitedLinks() {
		StringBuilder urls = new StringBuilder();
		for (int i = 0; i < 20; i++) urls.append("http://t.test/").append(i).append('\n');
		run(urls.toString());
		// Serves pages until the stats line first appears, giving each page a distinct email.
		for (int i = 0; i < 20 && text(R.id.stats).isEmpty(); i++) {
			servePage("http://t.test/" + i, CONTACT_PAGE.replace("jane.smith", "jane.smith" + i));
		}
		waitFor(() -> text(R.id.stats).matches("Visited links: (19|20), links per minute: 0"));
	}

	@Test
	public void settingsPageTextSkipsPagesWithoutItAndCountryReadsPhones() throws Exception {
		button(R.id.settings).performClick();
		// The click only records an intent, so Settings is built from that intent by hand.
		Intent intent = shadowOf(main).getNextStartedActivity();
		ActivityController<Settings> settings = Robolectric.buildActivity(Settings.class, intent).setup();
		// Shows the 0 stored in setUp instead of the default 5.
		assertEquals("0", ((EditText) settings.get().findViewById(R.id.pauseSeconds)).getText().toString());
		((EditText) settings.get().findViewById(R.id.pageContains)).setText("Mail");
		((EditText) settings.get().findViewById(R.id.country)).setText("it");
		((EditText) settings.get().findViewById(R.id.pauseSeconds)).setText("");
		// pause() runs onPause, which saves the edited fields before the run starts.
		settings.pause().stop().destroy();

		run("http://c.test/1\nhttp://c.test/2");
		servePage("http://c.test/1", CHATS_PAGE);
		// CHATS_PAGE lacks "Mail", so the page is logged as skipped and gets no row.
		waitFor(() -> log().contains("Skipped because page not contains: 'Mail' *http://c.test/1*"));
		servePage("http://c.test/2", CONTACT_PAGE.replace("+1 650-253-0000", "312 345 6789"));
		waitFor(() -> log().contains("*http://c.test/2*"));
		// With country IT, the local number "312 345 6789" is written as +393123456789.
		assertEquals("\"Jane Smith\",jane.smith@acme.io,+393123456789,\"http://c.test/2\"\n", csv());
		// The blank pause field did not overwrite the saved 0.
		assertEquals(0, AppUtils.getInt(main, "PAUSE_URLS", "PAUSE_URLS", 5));
	}

	@Test
	public void blockedPageShowsOopsAndKeepsTheQueue() {
		AppUtils.putBoolean(main, "IS_RUNNUNG", "IS_RUNNUNG", true);
		AppUtils.putString(main, "URL_CACHE", "URL_CACHE", "http://b.test/1\nhttp://b.test/2\n");
		// An empty field still starts a run, which takes its URLs from the saved queue.
		run("");
		servePage("http://b.test/1", "<html><body>You're temporarily blocked</body></html>");
		waitFor(() -> button(R.id.run).getText().toString().equals("Run"));

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Oops...", shadowOf(dialog).getTitle().toString());
		// The queue, including the blocked URL, and the running flag are both kept, so a later run
		// can carry on.
		assertEquals("http://b.test/1\nhttp://b.test/2\n", AppUtils.getString(main, "URL_CACHE", "URL_CACHE", ""));
		assertTrue(AppUtils.getBoolean(main, "IS_RUNNUNG", "IS_RUNNUNG", false));
	}

	@Test
	public void lostInternetStopsTheRunAndKeepsTheQueue() {
		AppUtils.putBoolean(main, "IS_RUNNUNG", "IS_RUNNUNG", true);
		AppUtils.putString(main, "URL_CACHE", "URL_CACHE", "http://n.test/1\n");
		// With no active network the run ends before any page is served.
		shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		run("");
		waitFor(() -> button(R.id.run).getText().toString().equals("Run"));

		assertTrue(log().startsWith("*LOST internet connection*"));
		assertEquals("http://n.test/1\n", AppUtils.getString(main, "URL_CACHE", "URL_CACHE", ""));
	}

	private void run(String urls) {
		((EditText) main.findViewById(R.id.urls)).setText(urls);
		button(R.id.run).performClick();
	}

	private void servePage(String url, String html) {
		// Waits until the task has asked for this URL, so a page is never served ahead of its
		// request.
		waitFor(() -> url.equals(web.getLastLoadedUrl()));
		finishLoading(html);
	}

	private void serveReload(String html) {
		// Reloads are counted first, so that the wait matches only a reload made after this call.
		int reloads = web.getReloadInvocations();
		waitFor(() -> web.getReloadInvocations() > reloads);
		finishLoading(html);
	}

	private void finishLoading(String html) {
		// Fires onPageFinished as a real load would; the injected script does not run here, so the
		// bridge is then called directly.
		web.performSuccessfulPageLoadClientCallbacks();
		((Main.HtmlOut) web.getJavascriptInterface("HTMLOUT")).processHTML(html);
	}

	private void waitFor(BooleanSupplier condition) {
		// Waits up to 90 s; on timeout the failure message carries the screen log.
		long end = System.currentTimeMillis() + 90000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out: " + log(), System.currentTimeMillis() < end);
			// Runs work posted to the main looper, such as loadUrl's WebView calls and the task's
			// view updates.
			idle();
			try {
				// The sleep lets the task's own thread make progress between polls.
				Thread.sleep(50);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	private void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private Button button(int id) {
		return main.findViewById(id);
	}

	private String text(int id) {
		return ((TextView) main.findViewById(id)).getText().toString();
	}

	private String log() {
		return text(R.id.log);
	}

	private String csv() throws Exception {
		return new String(Files.readAllBytes(new File(main.getExternalFilesDir(null), Main.CSV_FILE_NAME).toPath()), StandardCharsets.UTF_8);
	}
}
