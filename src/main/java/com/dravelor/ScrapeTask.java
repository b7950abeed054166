package com.dravelor;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;
import android.util.Pair;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.i18n.phonenumbers.PhoneNumberMatch;
import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.security.Security;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.validator.EmailValidator;

public class ScrapeTask extends AsyncTask<String, Void, Void> {

	Handler uiHandler;

	public static String countryCode = "US";

	Object urlLock = new Object();
	Object csvLock = new Object();
	private int pauseSeconds = 5;

	private EditText urlField;
	private EditText countField;
	private Set<String> initialUrls;
	private int bufferSize = 20000;
	private Main mainActivity;
	private boolean showLinkTag = true;
	private TextView emailCountView;
	private TextView logView;
	private TextView bufferView;
	private Button startButton;
	private int threadCount = 1;


	private String outputFileName;
	private boolean paused = false;

	ConcurrentHashMap<String, List<String>> urlQueue = null;
	ConcurrentHashMap<String, List<String>> processedQueue = null;
	
	Set<String> seenEmails = Collections.synchronizedSet(new HashSet<String>());
	
	private int progress = 0;
	private boolean running = false;
	private boolean persistQueue = true;
	private boolean stopRequested = false;
	private boolean keepCache = false;
	private Context context;
	private static int idleRetryLimit = 2;

	public void setProgress(int progress) {
		this.progress = progress;
	}
	
	public void setContext(Context context) {
		this.context = context;
	}
	
	public void setUrlField(EditText urlField) {
		this.urlField  = urlField;
	}
	public void setCountField(EditText countField) {
		this.countField  = countField;
	}

	public void setStopRequested(boolean stopRequested) {
		running = false;
		this.stopRequested = stopRequested;
	}
	
	public void setStopRequestedKeepCache(boolean stopRequested) {
		running = false;
		this.stopRequested = stopRequested;
		keepCache = true;
	}

	public void setUiHandler(Handler handler) {
		uiHandler = handler;
	}

	public void setInitialUrls(Set<String> initialUrls) {
		this.initialUrls = initialUrls;
	}

	public void setBufferSize(int bufferSize) {
		this.bufferSize = bufferSize;
	}

	public void setMainActivity(Main mainActivity) {
		this.mainActivity = mainActivity;
	}

	public void setStartButton(Button startButton) {
		this.startButton = startButton;
	}

	public void setPaused(boolean paused) {
		this.paused = paused;
	}

	public void setOutputFileName(String outputFileName) {
		this.outputFileName = outputFileName;
	}

	public void setShowLinkTag(boolean showLinkTag) {
		this.showLinkTag = showLinkTag;
	}

	public void setEmailCountView(TextView emailCountView) {
		this.emailCountView = emailCountView;
	}
	
	public void setLogView(TextView logView) {
		this.logView = logView;
	}
	
	public void setBufferView(TextView bufferView) {
		this.bufferView = bufferView;
	}

	public void setThreadCount(int threadCount) {
		this.threadCount = threadCount;
	}

	@Override
	protected void onPreExecute() {
		
		
		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "My Tag");
		wakeLock.acquire();

		countryCode = AppUtils.getString(context, "COUNTRY_SCAN", "COUNTRY_SCAN", AppUtils.getCountryCode(context));


		pauseSeconds  = AppUtils.getInt(context, "PAUSE_URLS", "PAUSE_URLS", 5);
		
		String blackMXStr = AppUtils.getString(context, "BLACK_MX_SERVER", "BLACK_MX_SERVER", "");
		String blackMXArray[] = blackMXStr.split("[\\r\\n]+");
		
		WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF , "TAG");
     	wifiLock.acquire();

		if(urlQueue == null) {			
			urlQueue = new ConcurrentHashMap<String, List<String>>();
			urlQueue.put("common", Collections.synchronizedList(new ArrayList<String>(bufferSize + 100)));
		}
		
		if(processedQueue == null) {
			processedQueue = new ConcurrentHashMap<String, List<String>>();
			processedQueue.put("common", Collections.synchronizedList(new ArrayList<String>(bufferSize + 100)));
		}
		
		if(seenEmails == null) {
			seenEmails = new HashSet<String>();
		}

		running = true;

		if(mainActivity != null) {
			if(AppUtils.getBoolean(mainActivity, "KEEPSCREENON", "KEEPSCREENON", true)) {
				mainActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			}else {
				mainActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			}
		}
	}
	
	@Override
	protected void onPostExecute(Void result) {

		urlQueue = null;
		processedQueue = null;
		running = false;
		seenEmails = null;
		
		try {
			if(countField != null)
				countField.setEnabled(true);
			if(urlField != null)
				urlField.setEnabled(true);
			if(startButton != null)
				startButton.setText("Run");
		}catch(Throwable t) {
			t.printStackTrace();
		}
		
		if (wakeLock != null) wakeLock.release();
		if (wifiLock != null) wifiLock.release();

		if(mainActivity != null) {
			mainActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}


		Toast.makeText(context, "Stopped!", Toast.LENGTH_LONG).show();
	}
	
	
	private String findEmail(String tmpText, String currentLink) {



		String foundEmail = "";
		Matcher matcher = emailPattern.matcher(tmpText);
		while (matcher.find()) {
			String email = matcher.group();
			if(isAcceptableEmail(email)) {
				Log.e(AppConstants.TAG, "email found: " + email + ", currentURL: " + currentLink);
				synchronized (urlLock) {
					if(seenEmails.add(email))
						foundEmail += email;
					break;
				}
			}
		}

		return foundEmail;
	}
	
	private String extractName(String extractFrom) {
		
		String prefix = "<h1 ";
		int index = extractFrom.indexOf(prefix);
		
		if(index < 0) return "";
		
		int start = extractFrom.indexOf(">", index);
		if(start < 0) return "";
		
		int end = extractFrom.indexOf("</h1>", index);
		if(end < 0) return "";
		
		
		String nameExtracted = extractFrom.substring(start + 1, end);
		nameExtracted = AppUtils.cleanText(nameExtracted); 
		
		Log.e(AppConstants.TAG, "got name: " + nameExtracted);
		
		if(nameExtracted.equals("Chats")  || nameExtracted.equals("Notifications")) {
			
			
			index = extractFrom.indexOf(prefix, index + 3);
			if(index < 0) return "";
			
			start = extractFrom.indexOf(">", index);
			if(start < 0) return "";
			
			end = extractFrom.indexOf("</h1>", index);
			if(end < 0) return "";
			
			
			nameExtracted = extractFrom.substring(start + 1, end);
			nameExtracted = AppUtils.cleanText(nameExtracted); 
			
			Log.e(AppConstants.TAG, "got name1: " + nameExtracted);
			
			if(nameExtracted.equals("Chats")  || nameExtracted.equals("Notifications")) {
				
				
				index = extractFrom.indexOf(prefix, index + 3);
				if(index < 0) return "";
				
				start = extractFrom.indexOf(">", index);
				if(start < 0) return "";
				
				end = extractFrom.indexOf("</h1>", index);
				if(end < 0) return "";
				
				
				nameExtracted = extractFrom.substring(start + 1, end);
				nameExtracted = AppUtils.cleanText(nameExtracted); 
				
				Log.e(AppConstants.TAG, "got name2: " + nameExtracted);
				
				if(nameExtracted.equals("Chats")  || nameExtracted.equals("Notifications")) {
					
					
					index = extractFrom.indexOf(prefix, index + 3);
					if(index < 0) return "";
					
					start = extractFrom.indexOf(">", index);
					if(start < 0) return "";
					
					end = extractFrom.indexOf("</h1>", index);
					if(end < 0) return "";
					
					
					nameExtracted = extractFrom.substring(start + 1, end);
					nameExtracted = AppUtils.cleanText(nameExtracted); 
					
				} else {
					nameExtracted = AppUtils.cleanText(nameExtracted);
				}
				
			}
			
		}
		
		return nameExtracted;		
	}
	

	private String extractPhone(String tmpText, StringBuffer currentHTML, String currentLink) {

		try {

			PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
			Iterable<PhoneNumberMatch> phoneMatches = phoneUtil.findNumbers(tmpText, countryCode);
			if (phoneMatches.iterator().hasNext()) {
				String simpleFormat = phoneUtil.format(phoneMatches.iterator().next().number(), PhoneNumberUtil.PhoneNumberFormat.E164);
				if (simpleFormat.length() >= 8) return simpleFormat;
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}



		Matcher phoneMatcher = phonePattern.matcher(tmpText);
		while (phoneMatcher.find()) {
			String phone = phoneMatcher.group();
			phone = phone.trim();

			int index = currentHTML.indexOf(phone);
			if(index < 0) continue;

			index = tmpText.indexOf(phone);
			if(index < 0) continue;

			if(index > 0) {
				if( 'a' <= tmpText.charAt(index -  1) && tmpText.charAt(index -  1) <= 'z') continue;
				if( 'A' <= tmpText.charAt(index -  1) && tmpText.charAt(index -  1) <= 'Z') continue;
			}

			try {
				if( 'a' <= tmpText.charAt(index +  phone.length()) && tmpText.charAt(index +  phone.length()) <= 'z') continue;
				if( 'A' <= tmpText.charAt(index +  phone.length()) && tmpText.charAt(index +  phone.length()) <= 'Z') continue;

				if( '%' ==  tmpText.charAt(index + phone.length())) continue;
			}catch(Exception e) {e.printStackTrace();}


			String bestPhone = parsePhone(phone);

			if(bestPhone == null) continue;

			Log.e(AppConstants.TAG, "before: " + phone + ", good phone found:  " + bestPhone + " : " + currentLink);


			if(bestPhone != null) {
				return bestPhone;
			}

		}

		return "";
	}

	private static String parsePhone(String phonenumber) {

		if(phonenumber.length() < 8) return null;

		try {

			PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
			return phoneUtil.format(phoneUtil.parse(phonenumber, countryCode), PhoneNumberUtil.PhoneNumberFormat.E164);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
  
	private static boolean isPlausibleEmailFormat(String email) {

		int index = email.indexOf("@");
    	if(index == 1 || index == 2 || index == 0) return false;
    	
    	String beforeAT = email.substring(0, index);
    	
    	try {
    		Integer.parseInt(beforeAT);
    		return false;
    	}catch(Throwable t) {}

		if (email.length() <= index + 1) return false;

		if (email.charAt(0) == '-' || email.charAt(index + 1) == '-') return false;

		// the dot counting below moves index, so keep where the domain starts
		int domainStart = index + 1;
		int countDot = 0;

        if(index > 0) {
        	while(index < email.length()) {
        		if(email != null) {
        			if(email.charAt(index) == '.') ++countDot;
        		}
        		++index;
        	}
        }

        if(countDot > 2) return false;
        
		String[] parts = email.substring(domainStart).split("[.]");
			 	
		for (String part : parts) {

			if(part != null) {
				if(part.length() < 2) return false;
			}
			

			if (part.charAt(0) == '-') return false;

			try {
				Integer.parseInt(part);
				return false;
			}catch(Throwable t) {}
		}
		
		return true;
	}

	private static boolean isAcceptableEmail(String email) {

		if(email.length() < 4) return false;
		if(!EmailValidator.getInstance().isValid(email)) return false;
		if(email.contains("test@")) return false;
		if(email.contains("somewhere")) return false;
		if(email.contains("sini.")) return false;
		if(email.contains("myname@")) return false;
		if(email.contains("hotmiil.com")) return false;
		if(email.contains("lists.typo3.org")) return false;
		if(email.contains("<")) return false;
		if(email.contains(">")) return false;
		if(email.contains("%")) return false;
		if(email.contains("xxxx")) return false;
		if(email.contains("xxx.")) return false;
		if(email.contains(":")) return false;
		if(email.contains("*")) return false;
		if(email.contains("inbox.com")) return false;
		if(email.contains("yourcom")) return false;
		if(email.contains("yourdomain")) return false;
		if(email.contains("companyname")) return false;
		if(email.contains("livefyre")) return false;
		if(email.contains("__")) return false;
		if(email.contains("..")) return false;
		if(email.contains("fbi.")) return false;
		if(email.contains("cia.")) return false;
		if(email.contains("you.")) return false;
		if(email.contains("you@")) return false;
		if(email.contains("domain")) return false;


		if(!isPlausibleEmailFormat(email)) return false;

		if(email.contains("example")) return false;
		if(email.contains("*")) return false;
		if(email.contains("nobody")) return false;
		if(email.contains("example")) return false;


		if(email.contains("me@mydomain")) return false;
		if(email.contains("@craigslist")) return false;
		if(email.contains("name@")) return false;
		if(email.contains("@n0")) return false;
		if(email.contains("your@email")) return false;
		if(email.contains("@v1")) return false;
		if(email.contains("@mai.gmail.com")) return false;
		if(email.contains("doe")) return false;
		if(email.contains("!")) return false;
		if(email.contains("/")) return false;
		if(email.contains("\\")) return false;
		if(email.contains(" ")) return false;
		if(email.contains("someplace")) return false;
		if(email.contains("..")) return false;
		if(email.contains("yourname")) return false;
		if(email.contains("email.")) return false;
		if(email.contains("no-reply")) return false;
		if(email.contains("noreply")) return false;
		if(email.contains("hello")) return false;
		if(email.contains("\"")) return false;
		if(email.contains("www")) return false;
		if(email.contains("2x.")) return false; //2x. jpg
		if(email.contains(",")) return false;
		if(email.contains("'")) return false;
		if(email.contains("you@")) return false;
		if(email.contains("\\")) return false;

		return true;

	}


	PowerManager.WakeLock wakeLock = null;
	WifiManager.WifiLock wifiLock = null;

	Pattern phonePattern = Pattern.compile("(\\+*\\d*\\(*\\.*\\d+\\s*\\)*\\.*\\s*\\-*\\d*\\.*\\s*-*\\s*\\d*\\.*\\s*-*\\s*\\d*\\.*\\s*-*\\s*\\d*)+");

	Pattern emailPattern = Pattern.compile("[A-Z0-9a-z._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,6}");

	int emailCount = 0;

	AtomicInteger stepCounter = new AtomicInteger(0);

	List<Pair<Integer, Long>> stepHistory = new ArrayList<>();

	@Override
	protected Void doInBackground(String... params) {
		
		Security.setProperty("networkaddress.cache.ttl" , "0");
		mainActivity.reloadRequested = false;

		if(AppUtils.getBoolean(context, "IS_RUNNUNG", "IS_RUNNUNG", false) && AppUtils.getString(context, "URL_CACHE", "URL_CACHE", "").length() > 0) {
			String urlList[] = AppUtils.getString(context, "URL_CACHE", "URL_CACHE", "").split("\n");
			for(String url : urlList) {
				if(url != null && url.length() > 0) {
					urlQueue.get("common").add(url);
				}
			}
			emailCount = AppUtils.getInt(context, "TOTAL_EMAILS", "TOTAL_EMAILS", 0);
		}else {
			urlQueue.get("common").addAll(initialUrls);
			AppUtils.putInt(context, "TOTAL_EMAILS", "TOTAL_EMAILS", 0);
		}
		
		running = true;
		AppUtils.putBoolean(context, "IS_RUNNUNG", "IS_RUNNUNG", true);
		AppUtils.putBoolean(context, "IS_PUSHING", "IS_PUSHING", false);


		final LinkWorker[] linkWorker = new LinkWorker[threadCount];

		for (int i = 0; i < threadCount; i++) {
			linkWorker[i] = new LinkWorker();
			linkWorker[i].start();
		}


		int sleepMillis = 10000;
		for (int i = 0; i < 10; i++) {
			try {
				if(!stopRequested) Thread.sleep(sleepMillis / 2);
			} catch (Throwable t) {
				t.printStackTrace();
				break;
			}
		}

		boolean isNoWiFi = false;
		while (true) {
			if (stepHistory.size() > 60) {
				for (int ii = 0; ii < stepHistory.size() - 60; ii++) {
					stepHistory.remove(0);
				}
			}
			stepHistory.add(Pair.create(stepCounter.get(), System.currentTimeMillis()));
			Log.e("count steps", "" + stepCounter.get());

			try {
				if(stopRequested || (urlQueue.get("common") != null && urlQueue.get("common").size() < 20)) {
					sleepMillis = 1000;
				}
				Log.e("+====sleep", "" + sleepMillis);
				Thread.sleep(sleepMillis);
			}catch(Throwable t) {
				t.printStackTrace();
			}


			boolean hasAllFinish = true;
			for (int l = 0; l < threadCount; l++) {
				if (linkWorker[l].isAlive()) hasAllFinish = false;
			}

			if (!AppUtils.isAnyWifiOrInternetAvailable(context)) {

				try {
					Security.setProperty("networkaddress.cache.ttl" , "0");

					context.sendBroadcast(new Intent("com.google.android.intent.action.GTALK_HEARTBEAT"));
					context.sendBroadcast(new Intent("com.google.android.intent.action.MCS_HEARTBEAT"));

					Thread.sleep(1500);
				} catch (Throwable t) {
					t.printStackTrace();
				}

				if (!AppUtils.isAnyWifiOrInternetAvailable(context)) {

					try {
						Security.setProperty("networkaddress.cache.ttl" , "0");

						context.sendBroadcast(new Intent("com.google.android.intent.action.GTALK_HEARTBEAT"));
						context.sendBroadcast(new Intent("com.google.android.intent.action.MCS_HEARTBEAT"));

						Thread.sleep(2500);
					} catch (Throwable t) {
						t.printStackTrace();
					}

					if (!AppUtils.isAnyWifiOrInternetAvailable(context)) {


						uiHandler.post(new Runnable() {
							@Override
							public void run() {

								logView.setText("*LOST internet connection*\nClick 'Start' to resume, but please check internet connection first and add app to battery whitelist to make it run smoothly!\n" + logView.getText().toString());

							}
						});




						Log.e("nowifi", "stop!");

						stopRequested = true;
						isNoWiFi = true;
					}

				}
			}

			if (hasAllFinish || stopRequested) {
				break;
			}
		}

		if(!isNoWiFi && !keepCache) {
			AppUtils.putBoolean(context, "IS_RUNNUNG", "IS_RUNNUNG", false);
			AppUtils.putBoolean(context, "IS_PUSHING", "IS_PUSHING", false);
			AppUtils.putString(context, "URL_CACHE", "URL_CACHE", "");
		}

		running = false;
		return null;
		
	}
	
	private class LinkWorker extends Thread {

		String currentLink = null;

		public LinkWorker() {
			super();
		}

		@Override
		public void run() {
			super.run();
			long lastAliveTime = System.currentTimeMillis();
			final String pageContains = AppUtils.getString(context, "PAGE_CONTAINS", "PAGE_CONTAINS", "");

			int countEmpty = 0;
			int cnt = 0;
			while (true) {
				if (stopRequested) break;

				if(paused) {
					try {
						Thread.sleep(1000);
						continue;
					} catch (Throwable t) {
						t.printStackTrace();
					}
				}

				if(!AppUtils.isNetworkUsable(context)) {
					try {

						Thread.sleep(2000);
						continue;

					} catch (Throwable t) {
						t.printStackTrace();
					}
				}

				if (ScreenReceiver.isScreenOn) {
					lastAliveTime = System.currentTimeMillis();
				}

				if (AppUtils.getBoolean(context, AppConstants.PAUSE_ON_SCREEN_OFF, AppConstants.PAUSE_ON_SCREEN_OFF, true) && !ScreenReceiver.isScreenOn && lastAliveTime < System.currentTimeMillis() - 5L * 60L * 1000L) {


					uiHandler.post(() -> {
						try {
							Toast.makeText(context, "Auto pause lead extracting because screen off...", Toast.LENGTH_LONG).show();
						} catch (Throwable t) {
							t.printStackTrace();
						}
					});



					while (!ScreenReceiver.isScreenOn && !stopRequested && !paused) {
						try {
							Thread.sleep(4000);
						} catch (Throwable t) {
							t.printStackTrace();
						}
					}

					if (ScreenReceiver.isScreenOn) {
						lastAliveTime = System.currentTimeMillis();

						try {
							Thread.sleep(2000);
						} catch (Throwable t) {
							t.printStackTrace();
						}

						uiHandler.post(() -> {
							try {
								mainActivity.resumeExtraction();
								Toast.makeText(context, "Auto resume lead extracting because screen on...", Toast.LENGTH_LONG).show();
							} catch (Throwable t) {
								t.printStackTrace();
							}
						});

						try {
							Thread.sleep(3000);
						} catch (Throwable t) {
						}


					}
				}


				if (urlQueue.get("common").isEmpty()) {
					AppUtils.putString(context, "URL_CACHE", "URL_CACHE", "");
					if(countEmpty < idleRetryLimit + (persistQueue ? 0 : 20)) {
						try {
							Thread.sleep(1000);
							++countEmpty;
						} catch (Throwable t) {
							t.printStackTrace();
						}
						continue;
					}else {
						break;
					}
				}


				if (stepCounter.get() < 400 && (stepCounter.get() % 20) == 19 || stepCounter.get() >= 400 && (stepCounter.get() % 15) == 14) {
					uiHandler.post(() -> {
						try {

							mainActivity.updateStats();
						} catch (Throwable t) {
							t.printStackTrace();
						}
					});
				}
				stepCounter.incrementAndGet();

				++cnt;

				if (cnt % 200 == 0) {
					System.gc();
				}

				long st = System.currentTimeMillis();
				try {
					currentLink = urlQueue.get("common").remove(0);
					final String pageLink = currentLink;
					if (!persistQueue)
						processedQueue.get("common").add(currentLink);
					else {

						AppUtils.putBoolean(context, "IS_PUSHING", "IS_PUSHING", false);
					}

					Log.e(AppConstants.TAG,  " loadWebLinkloadWebLink : " + currentLink);
					mainActivity.loadUrl(currentLink);
					AppUtils.putBoolean(context, "IS_RUNNUNG", "IS_RUNNUNG", true);


					for (int i = 0; i < 300; i++) {
						Thread.sleep(200);
						if(mainActivity.reloadRequested) {
							mainActivity.reloadRequested = false;
							Thread.sleep(2500);
							mainActivity.reloadPage();
						}
						if (mainActivity.currentHtml != null) {
							Log.e(AppConstants.TAG, "OK loaded sub page.");
							break;
						}
					}


					AppUtils.logDebug(AppConstants.TAG, "exit from loop scrolling currentHTML: " + mainActivity.currentHtml);
					if (mainActivity.currentHtml != null) {
						String email = "";
						String nameExtracted = "";
						String phoneFound = "";
						try {
							st = System.currentTimeMillis();

							if(pageContains != null && pageContains.length() > 0 && !mainActivity.currentHtml.toLowerCase().contains(pageContains.toLowerCase())) {
								uiHandler.post(new Runnable() {
									@Override
									public void run() {

										logView.setText("Skipped because page not contains: '" + pageContains + "' *" + pageLink + "*\n" + logView.getText().toString());
									}
								});

								continue;
							}

							if(mainActivity.currentHtml.indexOf("temporarily blocked") > 0) {
								uiHandler.post(new Runnable() {
									@Override
									public void run() {

										AlertDialog.Builder dialog = new AlertDialog.Builder(context);
										dialog.setTitle("Oops...");
										dialog.setMessage("Facebook has temporarily blocked this action, but no worries, just wait couple hours and continue!");
										dialog.setPositiveButton("Ok to Exit", new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int which) {
												new Thread(new Runnable() {
													@Override
													public void run() {
														try{Thread.sleep(2000);}catch(Exception e) {e.printStackTrace();}
														System.exit(0);
													}
												}).start();

											}
										});
										dialog.create().show();

									}
								});

								setStopRequestedKeepCache(true);
								return;
							}

							String tmpText = AppUtils.cleanText(mainActivity.currentHtml);
							AppUtils.logDebug(AppConstants.TAG, "tmpText currentHTML: " + tmpText);
							if(tmpText.contains("Bad URL hash")) {
								continue;
							}
							if(tmpText.contains("going to a link outside Facebook")) {
								continue;
							}


							email = findEmail(tmpText, currentLink);
							phoneFound = extractPhone(tmpText, new StringBuffer(mainActivity.currentHtml), currentLink);
							nameExtracted = extractName(mainActivity.currentHtml);
							Log.e(AppConstants.TAG, "extracted email takes milisec: " + (System.currentTimeMillis() - st));

							if (email == null || email.length() < 10) {
								Log.e(AppConstants.TAG, "extracted email not found, wait and retry ...");
								seenEmails.remove(email);
								Thread.sleep(2000);
								mainActivity.reloadPage();
								if(mainActivity.currentHtml == null) {
									continue;
								}
								st = System.currentTimeMillis();
								email = findEmail(AppUtils.cleanText(mainActivity.currentHtml), currentLink);
								phoneFound = extractPhone(AppUtils.cleanText(mainActivity.currentHtml), new StringBuffer(mainActivity.currentHtml), currentLink);
								nameExtracted = extractName(mainActivity.currentHtml);
								Log.e(AppConstants.TAG, "nameExtracted: " + nameExtracted);
								Log.e(AppConstants.TAG, "extracted email retry takes milisec: " + (System.currentTimeMillis() - st));
							}
							mainActivity.currentHtml = null;
						} catch (Throwable t) {
							t.printStackTrace();
						}

						try {
							if (persistQueue) {
								synchronized (urlLock) {
									StringBuffer buffer = new StringBuffer("");
									for (String link : urlQueue.get("common")) {
										buffer.append(link);
										buffer.append("\n");
									}
									AppUtils.putString(context, "URL_CACHE", "URL_CACHE", buffer.toString());
								}
							}
						} catch (Throwable t) {
							t.printStackTrace();
						}

						//update UI
						final String emailText = email;

						final String phoneText = phoneFound;
						final String nameText = nameExtracted;
						uiHandler.post(new Runnable() {
							@Override
							public void run() {
								
								if (urlQueue == null) {
									urlQueue = new ConcurrentHashMap<String, List<String>>();
									urlQueue.put("common", Collections.synchronizedList(new ArrayList<String>(bufferSize + 100)));
								}
								
								bufferView.setText("Buffer: " + urlQueue.get("common").size());

								if(new Random().nextInt(4) == 1) { 
									if(logView.getText().toString().length() > 5000) {
										logView.setText(logView.getText().toString().substring(0, 3000));
									}
								}
								
								if (showLinkTag) {
									logView.setText(emailText + "*" + pageLink + "*\n" + logView.getText().toString());
								} else {
									logView.setText(emailText + logView.getText().toString());
								}


								//update ui:
								if (emailText.length() > 0) ++emailCount;
								emailCountView.setText("" + emailCount);
								AppUtils.putInt(context, "TOTAL_EMAILS", "TOTAL_EMAILS", emailCount);



								if (emailText.length() > 4 || phoneText.length() > 4 || nameText.length() > 3) {

									synchronized (csvLock) {

										try {
											String lineToWrite =  "\"" + nameText.replaceAll("\"", "\"\"") + "\"" + ",";
											lineToWrite += emailText + ",";
											lineToWrite += phoneText + ",";

											lineToWrite += "\"" + pageLink.replaceAll("\"", "\"\"") + "\"" + "\n";


											Main.appendCsvRow(context, outputFileName, lineToWrite);
										} catch (Throwable t) {
											t.printStackTrace();
										}
									}
								}
							}
						});

						try {

							if(pauseSeconds > 0) {
								Thread.sleep(pauseSeconds * 1000);
							}
						} catch (Throwable t) {
							t.printStackTrace();
						}

					}
				} catch (Throwable t) {
					try {
						Thread.sleep(2000);
					} catch (Throwable t1) {
						t1.printStackTrace();
					}
					t.printStackTrace();
				}
			}
		}

	}


	public int getProgress() {
		return progress;
	}
	
	public boolean isPaused() {
		return paused;
	}
	
	public boolean isRunning() {
		return running;
	}
}
