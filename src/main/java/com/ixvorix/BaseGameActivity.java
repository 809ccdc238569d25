/*
 * Hosts a full-screen game whose logic lives in native code. onCreate lays out a black vertical
 * LinearLayout holding a RelativeLayout with the OpenGL view, then wires up billing, the native
 * library, ads and the consent prompt, in that order. A subclass supplies every title, ad
 * identifier, URL and purchase list through gameDelegate, so that field must be set before
 * onCreate runs. Native code calls back through the listener installed in initGame to show ads,
 * buy, vibrate, share, rate, open links and fetch server time. The activity reports prices,
 * purchases, server time, pauses and shares back through static NativeNDKLibrary calls.
 */
package com.ixvorix;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.view.View;
import android.view.ViewManager;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import org.json.JSONException;
import org.json.JSONObject;

public class BaseGameActivity extends Activity {

    protected OpenGLView graphicsView;
	protected RelativeLayout mainLayout;
	protected LinearLayout rootLayout;
	/**
	 * Optional overlay on top of the game view; updateViewState detaches it from its parent and
	 * clears it.
	 */
	protected View secondView;
	/**
	 * GAME is the only state, so every state change leaves the game view showing and enabled.
	 */
	enum ViewState { GAME }
    ViewState viewState = ViewState.GAME;

	/**
	 * Counts a network that is still connecting as connected, and reports false when the
	 * connectivity service is unavailable.
	 */
	public boolean isConnectedToNetwork() {
		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivityManager != null) {
			NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
			return (networkInfo != null && networkInfo.isConnectedOrConnecting());
		}		
		return false;
	}
	
	/**
	 * Registered in onResume and unregistered in onPause, so connectivity changes are only handled
	 * while the activity is in the foreground.
	 */
	private BroadcastReceiver networkStateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			reachabilityChanged();
		}
	};
	
	/**
	 * Acts only when a connection exists after the change. It then asks native code to reload
	 * server time and re-checks whether the consent prompt is due.
	 */
	void reachabilityChanged() {
		if (isConnectedToNetwork()) {
			NativeNDKLibrary.nativeAskReloadServerTime();
			GDPR.Instance().showIfNeed();
		}
	}
	
	protected AdManager adManager;
    protected BillingEngine billingEngine;

	/**
	 * Dialog title plus the three item labels; showRateScreenIfNotDisabled tells the choices apart
	 * by comparing these label strings.
	 */
	public static class RateAlertStrings {
		public RateAlertStrings(String title, String now, String later, String never) {
			this.title = title;
			this.now = now;
			this.later = later;
			this.never = never;
		}

		public String title, now, later, never;
	}

	/**
	 * Everything app-specific comes from this delegate; onCreate reads adIdentifiers, isDebug,
	 * analyticsApiKey, backgroundColor, allPurchaseInfos and restoreAlertStrings, and the other
	 * methods are read on demand.
	 */
	public interface BaseGameActivityDelegate {
		String appTitle();
		String shareDialogTitle();
		RateAlertStrings rateAlertStrings();
		AdManager.AdIdentifiers adIdentifiers();
		String analyticsApiKey();
		String removeAdPurchaseName();
		BillingEngine.PurchaseInfo[] allPurchaseInfos();
		String termsUrl();
		int backgroundColor();
		boolean isDebug();
		BillingEngine.RestoreAlertStrings restoreAlertStrings();
	}

	protected BaseGameActivityDelegate gameDelegate;

	/**
	 * Stores the state, removes any overlay from its parent and re-enables the OpenGL view so it
	 * takes input again.
	 */
	void updateViewState(ViewState state) {
		viewState = state;
		switch (viewState) {
            default:
        }
        if (secondView != null) {
            ((ViewManager)secondView.getParent()).removeView(secondView);
        }
        secondView = null;
        graphicsView.setEnabled(true);
    }

	/**
	 * Order matters here. The window flags must precede setContentView, GDPR and analytics get
	 * their context before anything can prompt, and billingEngine exists before initGame so native
	 * purchase callbacks find it. adManager is only assigned after initGame, so the ad callbacks
	 * read the field when they are called.
	 */
	@Override 
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// requestWindowFeature only works before content is set, which happens further down.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		GDPR.Instance().setContext(this);
		// A null gameDelegate fails here with a NullPointerException, so the subclass has to
		// assign it beforehand.
		GDPR.Instance().publisherId = gameDelegate.adIdentifiers().AdPublisherID;
		GDPR.Instance().isDebug = gameDelegate.isDebug();
        Analitics.Instance().setContext(this, getApplication(), gameDelegate.analyticsApiKey());

        rootLayout = new LinearLayout(this);
		rootLayout.setBackgroundColor(Color.BLACK);
		rootLayout.setOrientation(LinearLayout.VERTICAL);
		setContentView(rootLayout);

		mainLayout = new RelativeLayout(this);
		rootLayout.addView(mainLayout, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

		// Built with the application context and the delegate's background colour, and it fills
		// the RelativeLayout from its top-left corner.
		graphicsView = new OpenGLView(getApplication(), gameDelegate.backgroundColor());
        final RelativeLayout.LayoutParams genParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        genParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        genParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        mainLayout.addView(graphicsView, genParams);

        // The listener below receives billing events and forwards them to native code.
        this.billingEngine = new BillingEngine(this, gameDelegate.allPurchaseInfos(), gameDelegate.restoreAlertStrings(),
                new BillingEngine.EventsListener() {
                    @Override
					public void onReloadedPurchases() {
						// Pushes a price for each known purchase; a missing price is sent as an
						// empty string, so native code never gets null. Then it signals that the
						// reload is complete.
						for (BillingEngine.PurchaseInfo i: billingEngine.purchaseInfos) {
							String price = billingEngine.price(i.name);
							if (price == null) {
								price = "";
                                }
							NativeNDKLibrary.nativeSetPurchasePrice(i.name, price);
                            }
						NativeNDKLibrary.nativeNotifyPurchasesReloaded();
                        }

					@Override
					public void onBoughtPurchaseSuccesefully(String purchaseName) {
						// The name check ignores case. Buying the ad-removal product persists the
						// flag before refreshing the banners, so the refresh can see it. Native
						// code is notified for every purchase, including that one.
						if (purchaseName.equalsIgnoreCase(gameDelegate.removeAdPurchaseName())) {
							UserDefaults.setAdRemoved(true, getApplicationContext());
							adManager.updateBunners();
                            }
						NativeNDKLibrary.nativeNotifyPurchase(purchaseName);
                        }
                });

		// Native code is initialised and the callback listener installed before ads are created.
		initGame();
        
        adManager = new AdManager(gameDelegate.adIdentifiers(), gameDelegate.isDebug());
        // Ad views are attached to rootLayout, not to mainLayout, so they sit outside the game's
        // RelativeLayout in the vertical stack.
        adManager.initAdBlocks(this, rootLayout);
        
        // Applies the initial GAME state, which enables the game view.
        updateViewState(viewState);
                
        GDPR.Instance().showIfNeed();
    }
		
	/**
	 * Every pause, including the one before a dialog activity or the share chooser, tells native
	 * code to show its pause menu.
	 */
	@Override protected void onPause() {
		super.onPause(); 
		graphicsView.onPause();

        NativeNDKLibrary.nativeShowPauseGameMenu();
        
        // Pairs with the registration in onResume; Android throws if a receiver is unregistered
        // without having been registered.
        unregisterReceiver(networkStateReceiver);
	}
	
	@Override protected void onResume() {
		super.onResume();
		graphicsView.onResume();
                
        // Listens for the connectivity broadcast only while resumed; each broadcast goes through
        // reachabilityChanged.
        registerReceiver(networkStateReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
	}

    /**
     * Native code shows its pause menu first, then the default handling runs, which finishes the
     * activity.
     */
    @Override
    public void onBackPressed() {
        NativeNDKLibrary.nativeShowPauseGameMenu();
        super.onBackPressed();
    }

    /**
     * The documents path must be passed before nativeInitGame so native code knows where to store
     * files. The display density lets it scale to the screen.
     */
    protected void initGame() {
        NativeNDKLibrary.nativeInitDocPath(getFilesDir().getAbsolutePath());
        NativeNDKLibrary.nativeInitGame(getResources().getDisplayMetrics().density);

        // Static field, so the most recently created activity's listener replaces any earlier one.
        NativeNDKLibrary.eventListener = new NativeNDKLibrary.GameEventsListener() {
                                                   @Override
                                                   public void ShowAdGDPRTerms() {
                                                       GDPR.Instance().ShowAdGDPRTerms();
                                                   }

                                                   @Override
                                                   public boolean UpdateGDPR(boolean isForbidAnalytics, boolean isForbidPersonalizedAds) {
                                                       return GDPR.Instance().updateAnalyticsAndPersonalizedAds(isForbidAnalytics, isForbidPersonalizedAds);
                                                   }

                                                   @Override
                                                   public boolean IsForbidAnalytics() {
                                                       return GDPR.Instance().isForbidAnalytics();
                                                   }

                                                   @Override
                                                   public boolean IsForbidPersonalizedAds() {
                                                       return GDPR.Instance().isForbidPersonalizedAds();
                                                   }

                                                   @Override
                                                   public void ShowAdInterstitial() {
                                                       adManager.showInterstitial();
                                                   }

                                                   @Override
                                                   public void LoadAdInterstitial() {
                                                       adManager.loadInterstitial();
                                                   }

                                                   @Override
                                                   public boolean IsInterstitialAdReady() {
                                                       return adManager.isAdInterstitialReady();
                                                   }

                                                   @Override
                                                   public void ShowAdRewardedVideo() {
                                                       adManager.showAdRewardedVideo();
                                                   }

                                                   @Override
                                                   public void LoadAdRewardedVideo() {
                                                       adManager.loadAdRewardedVideo();
                                                   }

                                                   @Override
                                                   public boolean IsRewardAdReady() {
                                                       return adManager.isAdRewardedVideoReady();
                                                   }

                                                   @Override
                                                   public void DoVibrate() {
                                                       Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                                                       // Vibrates for 500 ms: through VibrationEffect at
                                                       // the default amplitude on API 26 and above, and
                                                       // through the older millisecond overload below that.
                                                       if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                                           v.vibrate(VibrationEffect.createOneShot(500, VibrationEffect.DEFAULT_AMPLITUDE));
                                                       } else {
                                                           v.vibrate(500);
                                                       }
                                                   }

                                                   @Override
                                                   public void SyncServerTime() {
                                                       syncServerTime();
                                                   }

                                                   @Override
                                                   public void ShowShareScreen(String text) {
                                                       showShareScreen(text);
                                                   }

                                                   @Override
                                                   public void ShowRateDialog() {
                                                       // A zero next time means that choosing later leaves
                                                       // the stored rate time unchanged.
                                                       showRateScreenIfNotDisabled(0);
                                                   }

                                                   // Opens the delegate's terms URL with whatever app
                                                   // handles ACTION_VIEW.
                                                   @Override
                                                   public void ShowTerms() {
                                                       Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(gameDelegate.termsUrl()));
                                                       startActivity(browserIntent);
                                                   }

                                                   @Override
                                                   public void ReloadPurchases() {
                                                       // Each billing call is skipped if billingEngine is
                                                       // still null.
                                                       if (billingEngine != null) {
                                                           billingEngine.reloadPurchases();
                                                       }
                                                   }

                                                   @Override
                                                   public void RestorePurchases() {
                                                       if (billingEngine != null) {
                                                           billingEngine.restorePurchases();
                                                       }
                                                   }

                                                   @Override
                                                   public void OpenBuy(String purchaseName) {
                                                       if (billingEngine != null) {
                                                           billingEngine.buy(purchaseName);
                                                       }
                                                   }

                                                   @Override
                                                   public void ShowBrowser(String url) {
                                                       Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                                       startActivity(browserIntent);
                                                   }
                                               };
    }

    /**
     * Shows the rate dialog unless the stored next time is the -1 "disabled" marker. Rate and
     * never store -1 so the prompt never returns, and rate also opens the store. Later stores
     * nextTimeToShow only when it is non-zero.
     */
    public void showRateScreenIfNotDisabled(long nextTimeToShow) {
        final Long RateDisabledTime = -1L;
        Long nextTime = UserDefaults.rateNextTime(this);
        if (RateDisabledTime.equals(nextTime)) {
            return;
        }

        // The three labels are shown in the order rate, later, never.
        final RateAlertStrings rateAlertStrings = gameDelegate.rateAlertStrings();
        final String[] btnTitles = new String[] {
                rateAlertStrings.now,
                rateAlertStrings.later,
                rateAlertStrings.never
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(BaseGameActivity.this, android.R.style.Theme_Material_Dialog_Alert);
        builder.setTitle(rateAlertStrings.title)
                .setItems(btnTitles, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Choices are matched by label text, ignoring case, so if two labels were
                        // equal the earlier branch would always win.
                        if (btnTitles[which].equalsIgnoreCase(rateAlertStrings.now)){
                            Analitics.Instance().trackEvent("RateMe/Rate");
                            UserDefaults.setRateNextTime(RateDisabledTime, getApplicationContext());
                            GoToAppMarket();
                        } else if (btnTitles[which].equalsIgnoreCase(rateAlertStrings.later)){
                            Analitics.Instance().trackEvent("RateMe/Later");
                            if (nextTimeToShow != 0) {
                                UserDefaults.setRateNextTime(nextTimeToShow, getApplicationContext());
                            }
                        } else if (btnTitles[which].equalsIgnoreCase(rateAlertStrings.never)){
                            Analitics.Instance().trackEvent("RateMe/Never");
                            UserDefaults.setRateNextTime(RateDisabledTime, getApplicationContext());
                        }

                    }
                })
                .setCancelable(false)
                .show();
    }

    /**
     * Times are in seconds. With nothing stored (0), the first call schedules the prompt a day
     * ahead and does not show it. For example, at now=1,000,000 it stores 1,086,400. A later call
     * at 1,090,000 finds 1,086,400 < now and shows the dialog with nextShowTime=1,176,400, so
     * choosing later defers it another day.
     */
    public void showRateScreenIfNeedByDefault()
    {
        final Long RateDisabledTime = -1L;
        Long nextTime = UserDefaults.rateNextTime(this);
        if (RateDisabledTime.equals(nextTime)) {
            return;
        }

        final Long day = 24 * 60 * 60L;
        Long now = System.currentTimeMillis()/1000;
        Long nextShowTime = now + day;
        // Because nextTime becomes now + day here, the check below is false on this call.
        if (nextTime == 0) {
            UserDefaults.setRateNextTime(nextShowTime, this);
            nextTime = nextShowTime;
        }
        if (nextTime < now) {
            showRateScreenIfNotDisabled(nextShowTime);
        }
    }

    /**
     * Tries the store app's market URI first and falls back to the web page when no activity can
     * handle it.
     */
    private void GoToAppMarket()
    {
        String appPackageName = getPackageName();
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
        } catch (ActivityNotFoundException anfe) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
        }
    }

    /**
     * Created lazily on the first sync and reused for later requests.
     */
    RequestQueue requestQueue = null;

    /**
     * Asynchronous. Volley delivers the response on the main thread, and only a positive "raw"
     * value is passed to native code. A missing or non-numeric field or a network error leaves
     * native server time unchanged.
     */
    private void syncServerTime() {
        if(requestQueue == null) {
            requestQueue = Volley.newRequestQueue(this);
        }

        // Request a JSON object response from the time server.
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest
                (Request.Method.GET, "http://timeserver.example/time.php", null, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            long raw = response.getLong("raw");
                            if (raw > 0) {
                                NativeNDKLibrary.nativeSetServerTime(raw);
                            }
                        } catch (JSONException e) {
                        }
                    }
                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                    }
                });

        // Add the request to the RequestQueue.
        requestQueue.add(jsonObjectRequest);
    }

    /**
     * Request code that onActivityResult uses to recognise the return from the share chooser.
     */
    final static int SHARE_REQUEST_CODE = 1;

    /**
     * The subject is the given text, or the app title when it is null. The body is always the
     * store page link built from the package name.
     */
    private void showShareScreen(String shareText) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        if (shareText != null) {
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, shareText);
        } else {
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, gameDelegate.appTitle());
        }
        shareIntent.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=" + getPackageName());
        // Launched for a result so that returning from the chooser triggers onActivityResult.
        startActivityForResult(Intent.createChooser(shareIntent, gameDelegate.shareDialogTitle()), SHARE_REQUEST_CODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Notifies native code whenever the chooser returns, whatever the result code, so a
        // cancelled share is reported too.
        if (requestCode == SHARE_REQUEST_CODE) {
            NativeNDKLibrary.nativeNotifyUserSharedApp();
        }
    }
}
