/*
 * Hosts the scraping screen: it reads the URL list, builds and starts a ScrapeTask that is given
 * the views it updates, and lends the task its WebView. Pages load on the UI thread; when each
 * finishes, injected JavaScript sends the whole document back through the HTMLOUT bridge into
 * currentHtml, which the task's thread reads. The screen receiver is registered in onCreate and
 * unregistered in onDestroy.
 */
package com.dravelor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.util.Pair;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class Main extends Activity {

	public static final String CSV_FILE_NAME = "leads.csv";

	/**
	 * Null until the bridge delivers the page loaded last; loadUrl and reloadPage reset it to
	 * null. Volatile because it is written on the bridge thread and read on another thread.
	 */
	public volatile String currentHtml = null;
	public volatile boolean reloadRequested = false;

	private Handler uiHandler = new Handler();
	private ScreenReceiver screenReceiver = new ScreenReceiver();
	private ScrapeTask scrapeTask;

	private EditText urlField;
	private Button runButton;
	private Button pauseButton;
	private TextView emailCountView;
	private TextView bufferView;
	private TextView statsView;
	private TextView logView;
	private WebView webView;

	class HtmlOut {
		@JavascriptInterface
		public void processHTML(String html) {
			currentHtml = html;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		urlField = findViewById(R.id.urls);
		runButton = findViewById(R.id.run);
		pauseButton = findViewById(R.id.pause);
		emailCountView = findViewById(R.id.emailCount);
		bufferView = findViewById(R.id.buffer);
		statsView = findViewById(R.id.stats);
		logView = findViewById(R.id.log);
		webView = findViewById(R.id.web);

		webView.getSettings().setJavaScriptEnabled(true);
		webView.addJavascriptInterface(new HtmlOut(), "HTMLOUT");
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				view.evaluateJavascript("HTMLOUT.processHTML(document.documentElement.outerHTML);", null);
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				// A failed load is recorded in a flag here rather than shown to the user.
				reloadRequested = true;
			}
		});

		IntentFilter screenFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
		screenFilter.addAction(Intent.ACTION_SCREEN_OFF);
		registerReceiver(screenReceiver, screenFilter);

		runButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Stopping is only a request: the task ends on its own, and Main never sets the
				// label back to Run, because the task holds the button.
				if (scrapeTask != null && scrapeTask.isRunning()) {
					scrapeTask.setStopRequested(true);
				} else {
					startExtraction();
				}
			}
		});

		pauseButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Does nothing before the first run.
				if (scrapeTask == null) return;
				scrapeTask.setPaused(!scrapeTask.isPaused());
				pauseButton.setText(scrapeTask.isPaused() ? "Resume" : "Pause");
			}
		});

		findViewById(R.id.settings).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(Main.this, Settings.class));
			}
		});
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(screenReceiver);
		super.onDestroy();
	}

	private void startExtraction() {
		// LinkedHashSet drops blank and duplicate trimmed lines but keeps the typed order: "a\n\n
		// a \nb\na" gives [a, b].
		Set<String> urls = new LinkedHashSet<String>();
		for (String line : urlField.getText().toString().split("\n")) {
			if (line.trim().length() > 0) urls.add(line.trim());
		}

		File csvFile = new File(getExternalFilesDir(null), CSV_FILE_NAME);
		// Prepended, so the log reads newest first.
		logView.setText("CSV file: " + csvFile.getAbsolutePath() + "\n" + logView.getText().toString());

		scrapeTask = new ScrapeTask();
		scrapeTask.setContext(this);
		scrapeTask.setMainActivity(this);
		scrapeTask.setUiHandler(uiHandler);
		scrapeTask.setUrlField(urlField);
		scrapeTask.setStartButton(runButton);
		scrapeTask.setEmailCountView(emailCountView);
		scrapeTask.setBufferView(bufferView);
		scrapeTask.setLogView(logView);
		scrapeTask.setInitialUrls(urls);
		scrapeTask.setOutputFileName(CSV_FILE_NAME);

		urlField.setEnabled(false);
		runButton.setText("Stop");
		pauseButton.setText("Pause");
		scrapeTask.execute();
	}

	public void loadUrl(final String url) {
		currentHtml = null;
		// Cleared before posting so that a waiting caller cannot take the previous page's HTML for
		// this one. The WebView is driven from the UI thread, hence the post.
		uiHandler.post(() -> webView.loadUrl(url));
	}

	public void reloadPage() {
		currentHtml = null;
		uiHandler.post(() -> webView.reload());
		// Blocks the calling thread for up to 300 × 200 ms = 60 s until the reloaded HTML arrives,
		// and ends early on interrupt; currentHtml may still be null afterwards. If this were
		// called on the UI thread, the posted reload could not run until the wait ended.
		for (int i = 0; i < 300 && currentHtml == null; i++) {
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
				break;
			}
		}
	}

	public void resumeExtraction() {
		scrapeTask.setPaused(false);
		pauseButton.setText("Pause");
	}

	public void updateStats() {
		// Pairs of (visited count, time in ms), of which only the first and last are used: (2,
		// 1000) and (12, 121000) give 10 × 60000 / 120000 = 5 per minute. With fewer than two
		// entries or no elapsed time the rate stays 0.
		List<Pair<Integer, Long>> history = scrapeTask.stepHistory;
		long perMinute = 0;
		if (history.size() > 1) {
			Pair<Integer, Long> first = history.get(0);
			Pair<Integer, Long> last = history.get(history.size() - 1);
			if (last.second > first.second) {
				perMinute = (last.first - first.first) * 60000L / (last.second - first.second);
			}
		}
		statsView.setText("Visited links: " + scrapeTask.stepCounter.get() + ", links per minute: " + perMinute);
	}

	public static void appendCsvRow(Context context, String fileName, String line) throws IOException {
		// The true argument opens the file in append mode; each row must carry its own line break,
		// and the file is closed after every write.
		try (FileWriter writer = new FileWriter(new File(context.getExternalFilesDir(null), fileName), true)) {
			writer.write(line);
		}
	}
}
