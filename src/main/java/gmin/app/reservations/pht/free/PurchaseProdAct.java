/*
 * Shows the app's in-app products from Google Play Billing, each with either its price and a buy
 * button or the date its purchase runs until. onCreate builds the BillingClient and connects it.
 * When setup succeeds, queryPurchases fetches SKU details for the PurchaseKeys list, then the
 * purchase history, consumes each history record through handlePurchase, and sends a local
 * broadcast. The receiver then runs reloadPurchases, which matches each SKU to a history record
 * and posts addProductView rows on the main thread. A 5-second timer restarts the activity through
 * the reload button if loading has not finished, and the times of still-valid purchases are stored
 * in SharedPreferences keyed by SKU.
 */
package gmin.app.reservations.pht.free;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetailsResponseListener;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import app.common.PurchaseKeys;
import app.common.ThemeUtils;
import app.util.StatusCheck;

public class PurchaseProdAct extends Activity {

	/**
	 * Static, so every instance of this activity shares it, including the instance the reload
	 * button starts; queryPurchases clears it before each new query, and the details callback
	 * replaces it, possibly with null.
	 */
	private static List<SkuDetails> skuDetailsList;
	/**
	 * Set only in the history callback, which never leaves it null; reloadPurchases iterates it
	 * without a null check and relies on running after that callback, since the only sender of the
	 * refresh broadcast shown is that callback.
	 */
	private static List<PurchaseHistoryRecord> purchaseHistory;
	/**
	 * Reset at the start of queryPurchases and set once SKU details arrive; the history callback
	 * broadcasts a refresh only when it is true.
	 */
	private static boolean skuDetailsLoaded = false;
	
	private CountDownTimer timeoutTimer;
	private Handler handler;
	/**
	 * Incremented before each product row so every buy button gets its own id; the row's text is
	 * then placed to the left of that id, e.g. the first row's button gets 2019.
	 */
	private int nextViewId = 2018;
	private BillingClient billingClient;
	// broadcasting mechanism:
	private LocalBroadcastManager broadcastManager;
	private IntentFilter filter;
	private BroadcastReceiver receiver;
	/**
	 * Nonzero from startTimeout until reloadPurchases finishes; a nonzero value when the timer
	 * ends means the list did not load within 5 seconds.
	 */
	private long requestStartTime=0;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ThemeUtils.applyTheme(this);
		// remove title
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.purchases_act);
		
		handler = new Handler();
		broadcastManager = LocalBroadcastManager.getInstance(this);
		// The same action string is sent by sendRefreshBroadcast, so a finished history query
		// leads to reloadPurchases here.
		filter = new IntentFilter(getPackageName()+".pu");
		receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				reloadPurchases();
			}
		};
		broadcastManager.registerReceiver(receiver, filter);

		// Reload finishes this activity after 300 ms and starts a fresh instance with extra "rst"
		// set to 1 and no transition animation; its onCreate builds a new billing client and
		// reconnects, and the timeout also uses this path through callOnClick.
		findViewById(R.id.reload_btn).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				(new Handler()).postDelayed(new Runnable() {
					@Override
					public void run() {
						setResult(android.app.Activity.RESULT_OK);
						finish();
						Intent mIntent = new Intent(PurchaseProdAct.this,
								PurchaseProdAct.this.getClass());
						mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						mIntent.putExtra("rst", 1);
						startActivity(mIntent);
						overridePendingTransition(0, 0);
					}
				}, 300);
			}
		});

		findViewById(R.id.cancel_btn).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

    // Results of launched purchase flows arrive in purchasesListener; the connection is
    // asynchronous, and the product list is loaded only from billingStateListener once setup
    // reports OK.
    billingClient = BillingClient
        .newBuilder(this)
        .setListener(purchasesListener)
        .enablePendingPurchases().build();
    billingClient.startConnection(billingStateListener);

		// The listener ignores this response; the product list is built from queryPurchases
		// instead.
		billingClient.queryPurchasesAsync("inapp",  // SkuType.INAPP
				new PurchasesResponseListener() {
					@Override
					public void onQueryPurchasesResponse(BillingResult resultCode, List<Purchase> list) {
					}
				}
		);
		// reload the activity if the purchase query 
		// lasts more than 5 seconds:
    this.startTimeout();
	};
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancelling the timer keeps its onFinish from clicking reload on a destroyed activity,
		// and unregistering keeps later broadcasts from calling reloadPurchases here.
		if(timeoutTimer!=null) try{ timeoutTimer.cancel(); } catch(Exception e) {}
		try{ if(receiver != null) broadcastManager.unregisterReceiver(receiver); } catch(Exception e) {}
	}
	
	@Override
	protected void onPause(){
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
    if(billingClient!=null) {
      // As in onCreate, the response is not used.
      billingClient.queryPurchasesAsync("inapp",  // SkuType.INAPP
        new PurchasesResponseListener() {
	        @Override
	        public void onQueryPurchasesResponse(BillingResult resultCode, List<Purchase> list) {

          }
        }
    );
    }

		// A network status of 0 is handled as no connection: the message is shown and the spinner
		// is hidden.
		if(StatusCheck.getNetworkStatus(this)==0) {
			((TextView)findViewById(R.id.progress_spinner_tv)).
			setText( getString(R.string.text_NoNetworkConn));
			((TextView)findViewById(R.id.progress_spinner_tv)).setVisibility(View.VISIBLE);
			findViewById(R.id.progress_spinner).setVisibility(View.GONE);
		}
		else {
			((TextView)findViewById(R.id.progress_spinner_tv)).
			setText( "");
			((TextView)findViewById(R.id.progress_spinner_tv)).setVisibility(View.GONE);
		}
	}

	@Override
	protected void onStart() {
		// The activity is about to become visible.
		super.onStart();
	}

	@Override
	protected void onStop() {
		// The activity is no longer visible (it is now "stopped")
		super.onStop();
		// The timer is started only in onCreate, so once it is cancelled here the timeout no
		// longer applies to this instance.
		if(timeoutTimer!=null) try{ timeoutTimer.cancel(); } catch(Exception e) {}
	}
	
	/**
	 * Builds one product row with a caption, either the price or the expiry date, and a basket
	 * button, and appends it to sku_list. It touches views, so reloadPurchases posts it to the
	 * main-thread handler. A null record means no matching purchase was found.
	 */
	private synchronized void addProductView(final SkuDetails sd,  String sku,
			PurchaseHistoryRecord record) {
		sd.getSku();
		TextView captionTextView = new TextView(getApplicationContext());
		ThemeUtils.applyTextStyle(getApplicationContext(), captionTextView, R.style.dataForm_labelStyle);
		captionTextView.setTextColor(ThemeUtils.resolveColor(this, R.attr.textWhiteColor));
		captionTextView.setText(sd.a());
		TextView priceTextView = new TextView(getApplicationContext());
		ThemeUtils.applyTextStyle(getApplicationContext(), priceTextView, R.style.dataForm_labelStyle);
		priceTextView.setTextColor(ThemeUtils.resolveColor(this, R.attr.textBlueColor));
		priceTextView.setPadding(
			getResources().getDimensionPixelSize(R.dimen.dialog_btn_paddingLeftRight), 
			getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin), 
			getResources().getDimensionPixelSize(R.dimen.dialog_btn_paddingLeftRight), 
			getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin));
		priceTextView.setText(getString(R.string.text_PriceC)+"  "+sd.getPrice());
		// expiration date:
		String untilDateStr = "";
		// Without a record the expiry text stays empty, but the row then shows the price view
		// instead.
		if(record!=null)
			untilDateStr = PurchaseKeys.getExpiryText(this, sku, record.getPurchaseTime());
		TextView untilDateTextView = new TextView(getApplicationContext());
		ThemeUtils.applyTextStyle(getApplicationContext(), untilDateTextView, R.style.dataForm_labelStyle);
		untilDateTextView.setTextColor(ThemeUtils.resolveColor(this, R.attr.textGreenColor));
		untilDateTextView.setText(getString(R.string.text_ToDateC)+"  "+untilDateStr);
		untilDateTextView.setPadding(
			getResources().getDimensionPixelSize(R.dimen.dialog_btn_paddingLeftRight), 
			getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin), 
			getResources().getDimensionPixelSize(R.dimen.dialog_btn_paddingLeftRight), 
			getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin));
		
		nextViewId++;
		ImageButton btn = new ImageButton(getApplicationContext());
		btn.setId(nextViewId);
		// Theme indexes below 4 use the plain basket icon; higher ones use the _thl variant.
		if(ThemeUtils.getThemeIndex(this)<4)
			btn.setImageResource(R.drawable.ic_shop_basket);
		else
			btn.setImageResource(R.drawable.ic_shop_basket_thl);
		btn.setBackgroundResource(ThemeUtils.resolveResourceId(this, R.attr.actFotterBtnBg));
		btn.setPadding(
			getResources().getDimensionPixelSize(R.dimen.dialog_btn_paddingLeftRight), 
			getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin), 
			getResources().getDimensionPixelSize(R.dimen.dialog_btn_paddingLeftRight), 
			getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin));
		PurchaseKeys pkeys = new PurchaseKeys();
		// A click handler is attached only when the product is unpurchased or its purchase has
		// expired by PurchaseKeys' rule; for a valid purchase the button also gets disabled below.
		if(record==null || pkeys.isExpired(sku, record.getPurchaseTime())) {
			btn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					// The flow result arrives asynchronously in purchasesListener, which consumes
					// the purchase and reloads the list.
					BillingFlowParams flowParams = BillingFlowParams.newBuilder()
						.setSkuDetails(sd)
                    			.build();
                    			int responseCode = billingClient.launchBillingFlow(PurchaseProdAct.this, flowParams).getResponseCode();
				}
			});
		}
		
		LinearLayout.LayoutParams paramsX = new LinearLayout.LayoutParams
				(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		paramsX.setMargins(0, 
				getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin), 
				0, getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin));
		// subscription panel:
		LinearLayout subscrPanel = new LinearLayout(getApplicationContext());
		LinearLayout.LayoutParams linlayprms1 = new LinearLayout.LayoutParams
				(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		subscrPanel.setLayoutParams(linlayprms1);
		subscrPanel.setOrientation(LinearLayout.VERTICAL);
		
		RelativeLayout subsrlineWrapper = new RelativeLayout(getApplicationContext());
		subsrlineWrapper.setBackgroundColor(0x44AAAAAA);
		subsrlineWrapper.setLayoutParams(new RelativeLayout.LayoutParams
        (RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
		subsrlineWrapper.setPadding(
			getResources().getDimensionPixelSize(R.dimen.dialog_btn_paddingLeftRight), 
			getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding), 
			getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding), 
			getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding));
		
		RelativeLayout.LayoutParams textContParam = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		textContParam.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		textContParam.addRule(RelativeLayout.CENTER_VERTICAL);
		// Keeps the caption and price from running under the button; this relies on nextViewId
		// matching the id set on btn above.
		textContParam.addRule(RelativeLayout.LEFT_OF, nextViewId);
		
		RelativeLayout.LayoutParams btnContParam = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		btnContParam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		btnContParam.addRule(RelativeLayout.CENTER_VERTICAL);
		
		subscrPanel.addView(captionTextView, linlayprms1);
		// purchase still valid:
		if(record!=null && !pkeys.isExpired(sku, record.getPurchaseTime())) {
			subscrPanel.addView(untilDateTextView, linlayprms1);
			btn.setEnabled(false);
			saveRecordTime(sku, record.getPurchaseTime());
		}
		else {
			subscrPanel.addView(priceTextView, linlayprms1);
		}
		subsrlineWrapper.addView(subscrPanel, textContParam);
		subsrlineWrapper.addView(btn, btnContParam);
		// add the product line to the list:
		((LinearLayout)findViewById(R.id.sku_list)).addView(subsrlineWrapper, paramsX);
	}
	
	/**
	 * Broadcasts the action this activity's receiver listens for, which triggers reloadPurchases;
	 * the null check covers a call before onCreate has created the manager.
	 */
	private void sendRefreshBroadcast() {
		if(broadcastManager != null) {
			Intent intent = new Intent();
			intent.setAction(getPackageName()+".pu");
			broadcastManager.sendBroadcast(intent);
		}
	}
	
	/**
	 * For each SKU it takes the first history record whose SKUs all equal that SKU. For example, a
	 * record with ["a"] matches SKU "a", while a record with ["a","b"] matches neither. A record
	 * with no SKUs leaves mismatch false and so matches any SKU. Rows are posted in skuDetailsList
	 * order.
	 */
	private synchronized void reloadPurchases() {
		Calendar purchaseCal = Calendar.getInstance();
		PurchaseKeys pkeys = new PurchaseKeys();
		PurchaseHistoryRecord purchasesRecord;
		if(skuDetailsList!=null) {
			for(final SkuDetails sd: skuDetailsList) {
				purchasesRecord = null;
				for(int x=0; x<purchaseHistory.size(); x++) {
					boolean mismatch = false;
					// find the record that belongs only to this sku:
					for(String ple:purchaseHistory.get(x).getSkus())
						if(!ple.equals(sd.getSku())) mismatch = true;
					if(mismatch==false) {
						purchasesRecord = purchaseHistory.get(x);
						// transform to date & time:
						purchaseCal.setTimeInMillis(purchaseHistory.get(x).getPurchaseTime());
						purchaseCal.setTimeInMillis(purchasesRecord.getPurchaseTime());
						break;
					}
				}
				// The loop variable is reassigned for every SKU, so the Runnable gets its own
				// final copy.
				final PurchaseHistoryRecord matched = purchasesRecord;
				
				// The handler was created on the main thread in onCreate, so the views are built
				// there.
				handler.post(new Runnable() {
					@Override public void run() { 
						addProductView(sd, sd.getSku(), matched);
					}
				});
			}
		}
		// hide the progress panel:
		handler.post(new Runnable() {
			@Override public void run() { 
				findViewById(R.id.running_circle_progress_rl).setVisibility(View.GONE);
			}
		});
		
		// Zeroing the start time and cancelling the timer marks the load as finished, so the
		// timeout will not restart the activity.
		requestStartTime = 0;
		if(timeoutTimer!=null) try{ timeoutTimer.cancel(); } catch(Exception e) {}
	}
	
	/**
	 * Clears the list and shows progress, stops early with a message when there is no network, and
	 * otherwise chains two asynchronous queries: SKU details, then purchase history. UI changes
	 * are posted to the handler because this also runs from billing callbacks.
	 */
	private synchronized void queryPurchases() {
		handler.post(new Runnable() {
			@Override public void run() { 
				((LinearLayout)findViewById(R.id.sku_list)).removeAllViews();
				findViewById(R.id.running_circle_progress_rl).setVisibility(View.VISIBLE);
			}
		});
		// if network is unavailable display appropriate status:
		if(StatusCheck.getNetworkStatus(this)==0) {
			handler.post(new Runnable() {@Override public void run() { 
					((TextView)findViewById(R.id.progress_spinner_tv)).
							setText( getString(R.string.text_NoNetworkConn));
					((TextView)findViewById(R.id.progress_spinner_tv)).setVisibility(View.VISIBLE);
			}});
			return;
		}
		else {
			handler.post(new Runnable() {@Override public void run() { 
				((TextView)findViewById(R.id.progress_spinner_tv)).setText("");
				((TextView)findViewById(R.id.progress_spinner_tv)).setVisibility(View.GONE);
				// display default animation:
				findViewById(R.id.progress_spinner).setVisibility(View.VISIBLE);
			}});
		}
		// The flag and both lists are reset before the new query, so a refresh cannot mix old and
		// new data.
		skuDetailsLoaded = false;
		if(skuDetailsList!=null) skuDetailsList.clear();		
		if(purchaseHistory!=null) purchaseHistory.clear();		
		List<String> skuList = (new PurchaseKeys()).getAllKeys();
		SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
		params.setSkusList(skuList).setType("inapp"); // SkuType.INAPP
		
		billingClient.querySkuDetailsAsync(params.build(), new SkuDetailsResponseListener() {
			@Override
			public void onSkuDetailsResponse(
					BillingResult billingResult,
					List<SkuDetails> skuDetailList) {
				// Stored exactly as returned, even when null; reloadPurchases checks for null
				// before iterating.
				skuDetailsList = skuDetailList;
				if(skuDetailList!=null) {
					for(SkuDetails skd : skuDetailList) {
					}
				}
				skuDetailsLoaded = true;

				// 2. load purchases:
				billingClient.queryPurchaseHistoryAsync("inapp",
						new PurchaseHistoryResponseListener() {

							@Override
							public void onPurchaseHistoryResponse(
									BillingResult billingResult,
									List<PurchaseHistoryRecord> purchaseHistoryRecords) {
								// When the service is disconnected, unavailable or timed out, the
								// progress is hidden and a message is shown with no broadcast;
								// requestStartTime stays nonzero, so a timer that is still running
								// will restart the activity.
								if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.SERVICE_DISCONNECTED 
										||billingResult.getResponseCode() == BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE
										||billingResult.getResponseCode() == BillingClient.BillingResponseCode.SERVICE_TIMEOUT) {
									handler.post(new Runnable() {
										@Override public void run() { 
											findViewById(R.id.running_circle_progress_rl).setVisibility(View.GONE);
										}
									});
									ThemeUtils.showMessage(PurchaseProdAct.this, 
											getString(R.string.text_ServerProblem_TryLater));
									return;
								}
								// create empty object instead:
								if(purchaseHistoryRecords==null) purchaseHistory 
										= new ArrayList<PurchaseHistoryRecord>();
								else
									purchaseHistory = purchaseHistoryRecords;

								if(purchaseHistoryRecords!=null ) {
									if(!purchaseHistoryRecords.isEmpty()) {
										for(PurchaseHistoryRecord ph : purchaseHistoryRecords) {
										}
									}
								}

								// Every SKU of every history record is passed to handlePurchase,
								// so a record with two SKUs is consumed twice with the same token.
								for(PurchaseHistoryRecord purch: purchaseHistory) {
									for(String purchSku:purch.getSkus()) {
										handlePurchase(purch.getPurchaseToken(), purchSku, purch.getPurchaseTime());
									}
								}
								// The refresh broadcast leads to reloadPurchases, which builds the
								// rows from both static lists.
								if(skuDetailsLoaded) sendRefreshBroadcast();
							}
						});
			}
		});
	}
	
	/**
	 * Stores the purchase time in milliseconds under the SKU key in preferences named after the
	 * package, replacing any earlier time for that SKU; commit writes synchronously.
	 */
	private synchronized void saveRecordTime(String sku, long createTime) {
		// save record time:
		SharedPreferences sharedPref = PurchaseProdAct.this.
				getSharedPreferences(
				getPackageName(), Context.MODE_PRIVATE);
		SharedPreferences.Editor sharedEd = sharedPref.edit();
		sharedEd.putLong(sku, createTime);
		sharedEd.commit();
	}
	
	/**
	 * A one-shot 5000 ms timer whose 1000 ms ticks do nothing; at the end it clicks reload only if
	 * reloadPurchases has not yet cleared requestStartTime.
	 */
	private void startTimeout() {
		requestStartTime = System.currentTimeMillis();
		timeoutTimer = new CountDownTimer( 
				5000, 1000) {
			
			@Override
			public void onTick(long arg0) {
			}
			
			@Override
			public void onFinish() {
				if(requestStartTime != 0) {
					findViewById(R.id.reload_btn).callOnClick();
				}
			}
		};
		timeoutTimer.start();
	}
	/**
	 * Only an OK setup starts queryPurchases; other results and disconnects do nothing, so the
	 * spinner stays until the timeout restarts the activity.
	 */
	private final BillingClientStateListener billingStateListener = new BillingClientStateListener() {
		@Override
  	  public void onBillingSetupFinished(BillingResult billingResult) {
			if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK) {
  	        // The billing client is ready; query the purchases.
				queryPurchases();
  	    }
    	}
    	@Override
		public void onBillingServiceDisconnected() {
		}
  };
	/**
	 * On OK with a purchase list, each SKU of each purchase is consumed, and queryPurchases
	 * rebuilds the list; other results, such as a cancelled flow, leave the screen unchanged.
	 */
	private final PurchasesUpdatedListener purchasesListener = 
			new PurchasesUpdatedListener() {
    	@Override
    	public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
			if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
          && purchases != null) {
			for (Purchase p : purchases) {
					for(String purchSku:p.getSkus()) {
						handlePurchase(p.getPurchaseToken(), purchSku, p.getPurchaseTime());
					}
				}
				queryPurchases();
			} else {
				billingResult.getResponseCode();
			}
		}
    };

    /**
     * Consumes the purchase by token so the item can be bought again, and keeps its validity
     * locally. The time is saved only after consumption returns OK, the SKU is non-empty and
     * PurchaseKeys does not report it as expired. Nothing happens before the billing client
     * exists.
     */
    synchronized void handlePurchase(
    		String purchaseToken, 
    		String sku, long purchaseTime) {
    	if(billingClient == null) 
    		return;
    	// consume the purchase and store its time:
    	ConsumeParams consumeParams = ConsumeParams.newBuilder().setPurchaseToken(purchaseToken).build();
		ConsumeResponseListener listener = new ConsumeResponseListener() {
			@Override
			public void onConsumeResponse(BillingResult billingResult, String purchaseToken1) {
				if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
        		// purchase was consumed, store its time if still valid
					PurchaseKeys pkeys = new PurchaseKeys();
					if(sku!=null && !sku.isEmpty()) { 
						if (!pkeys.isExpired(sku, purchaseTime))
							saveRecordTime(sku, purchaseTime);
					}
				}
			}
		};
		billingClient.consumeAsync(consumeParams, listener);
	}
}
