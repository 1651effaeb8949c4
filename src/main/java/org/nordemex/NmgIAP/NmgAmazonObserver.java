/*
 * Bridges the Amazon in-app purchasing SDK to the NmgIAP layer. The constructor enables the SDK's
 * response receiver and registers this observer, and from then on the SDK's callbacks drive
 * everything. onSdkAvailable decides whether billing can be used and calls RestorePurchases, which
 * asks for the user id and item data. A successful user id starts a purchase-updates request from
 * an offset saved per user, and each updates response may chain another request. Every callback is
 * posted to the main looper, which runs an AsyncTask that fills the shared Inventory and product
 * list and reports through NmgIAP static callbacks, while a static counter tells NmgIAP when async
 * work starts and when all of it has finished.
 */
package org.nordemex.NmgIAP;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import com.amazon.inapp.purchasing.BasePurchasingObserver;
import com.amazon.inapp.purchasing.GetUserIdResponse;
import com.amazon.inapp.purchasing.Item;
import com.amazon.inapp.purchasing.ItemDataResponse;
import com.amazon.inapp.purchasing.Offset;
import com.amazon.inapp.purchasing.PurchaseResponse;
import com.amazon.inapp.purchasing.PurchaseUpdatesResponse;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.amazon.inapp.purchasing.Receipt;
import com.amazon.inapp.purchasing.ResponseReceiver;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.nordemex.NmgIAP.Common.Inventory;
import org.nordemex.NmgIAP.Common.Purchase;
import org.nordemex.NmgIAP.Common.SkuDetails;
import org.nordemex.NmgSystem.NmgDebug;

public class NmgAmazonObserver extends BasePurchasingObserver implements NmgIAP.NmgPurchaseObserver {
	
	private static final String TAG = "NmgAmazonObserver";
	/**
	 * Key for the last purchase-updates Offset, stored inside a SharedPreferences file whose name
	 * is the current user id.
	 */
	private static final String OFFSET = "offset";
	
	/**
	 * Count of async steps in flight. It is static, so it is shared by every instance; each step
	 * raises it before starting and lowers it when it ends or fails to start.
	 */
	private static int s_numConcurrentAsyncRequests = 0;

	private Activity m_hostActivity = null;

	/**
	 * SKUs sent in item data requests. SetProductListDictionary replaces the list, and entitled
	 * receipts append any SKU it does not yet contain.
	 */
	private ArrayList<String> m_productList = null;
	private boolean	m_billingServiceAvailable = false;
	/**
	 * Set in onSdkAvailable; while true, RestorePurchases writes the tester config file before
	 * sending any requests.
	 */
	private boolean m_billingServiceIsSandbox = false;

	/**
	 * Owned purchases and SKU details. The async tasks fill it while holding a lock on this
	 * object, and the synchronized Get* methods read it.
	 */
	private Inventory	m_purchaseInventory = null;
	
	/**
	 * SKU of the latest RequestPurchase. Failed, invalid and already-entitled responses carry no
	 * receipt, so they are reported against this value; the purchase task's onPostExecute clears
	 * it.
	 */
	private String m_currentPendingPurchaseSku = "";

	/**
	 * Start is signalled only on a move from zero to a positive count, and finish whenever the
	 * count lands on zero. For example, 0→1 fires OnStartAsyncOperation, 1→2 and 2→1 fire nothing,
	 * and 1→0 fires OnFinishAsyncOperation.
	 */
	private static void UpdateNumConcurrentAsyncRequests(int delta, String reason) {
		int old = s_numConcurrentAsyncRequests;
		s_numConcurrentAsyncRequests += delta;

		if ((old == 0) && (s_numConcurrentAsyncRequests > 0)) {
			NmgIAP.OnStartAsyncOperation();
		}
		NmgDebug.v(TAG, "Async Requests: " + old + " to " + s_numConcurrentAsyncRequests + ". Reason: " + reason);
		if (s_numConcurrentAsyncRequests == 0) {
			NmgIAP.OnFinishAsyncOperation();
		}
	}

	/**
	 * Maps each purchase request id to itself; it is read only to log which request a failed or
	 * invalid purchase response belongs to.
	 */
	public Map<String,String> m_requestIds;
	/**
	 * Amazon user id from the latest successful user id response or from a purchase response for a
	 * different user. Worker threads read and write it only through the synchronized accessors.
	 */
	private String m_currentUser;

	/**
	 * Enabling ResponseReceiver lets the SDK deliver responses to this app. The counter raised
	 * here is lowered in onSdkAvailable's finally block, so NmgIAP sees async work pending until
	 * the SDK reports it is available. Until then billing stays unavailable and RequestPurchase
	 * fails at once.
	 */
	public NmgAmazonObserver(Activity p_hostActivity) {
		super(p_hostActivity);

		m_hostActivity = p_hostActivity;
		ComponentName receiver = new ComponentName(m_hostActivity, ResponseReceiver.class);
		m_hostActivity.getPackageManager().setComponentEnabledSetting(receiver, PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
				       PackageManager.DONT_KILL_APP);
		
		UpdateNumConcurrentAsyncRequests(1, "onSdkAvailable pending");
		m_productList = new ArrayList<String>();
		m_purchaseInventory = new Inventory();
		
		m_billingServiceAvailable = false;
       
		m_requestIds = new HashMap<String, String>();
		// Registration comes last, so every field is set before the SDK learns about this
		// observer.
		PurchasingManager.registerObserver(this);
	}

	/**
	 * Disables the receiver that the constructor enabled.
	 */
	public void Dispose() {
		ComponentName receiver = new ComponentName(m_hostActivity, ResponseReceiver.class);
		m_hostActivity.getPackageManager().setComponentEnabledSetting(receiver, PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
				       PackageManager.DONT_KILL_APP);
	}
	
	/**
	 * Expects JSON such as
	 * {"Products":{"Consumable":[...],"Non-Consumable":[...],"Subscription":[...]}}. All three
	 * arrays must exist, because getJSONArray throws on a missing key. The list is built in a
	 * temporary first, so a parse error leaves the old list in place and skips the restore. The
	 * product types are flattened into one list of SKUs and are not kept.
	 */
	public void SetProductListDictionary(String p_dict)
	{
		ArrayList<String> tmpProductList = new ArrayList<String>();
		try
		{
			JSONObject	productsJson = new JSONObject(p_dict).getJSONObject("Products");

			String[] productTypeList = {"Consumable", "Non-Consumable", "Subscription"};

			for (int iC = 0; iC < productTypeList.length; ++iC)
			{
				JSONArray productList = productsJson.getJSONArray(productTypeList[iC]);

				for (int pC = 0; pC < productList.length(); ++pC)
				{
					String itemId = productList.getString(pC);
					NmgDebug.v(TAG, "Product: " + itemId + " (" + productTypeList[iC] + ")");

					tmpProductList.add(itemId);
				}
			}

			synchronized (m_productList) {
				m_productList = tmpProductList;
			}
						
			// Request product data from amazon only if amazon sdk tool is available or application is not running in sandbox mode
			RestorePurchases();
						
		}
		catch (JSONException e)
		{
			NmgDebug.e(TAG, "Failed to retrieve product ids", e);
		}
	}
	
	/**
	 * In sandbox mode it first writes a mock product file for the SDK tester: three fixed test
	 * items, then every known SKU at price 0.99. If billing is available it then requests the user
	 * id and item data. Any exception is logged and swallowed, so callers never see a failure.
	 */
	public void RestorePurchases() {
		//debug util that will save "faked" in-app products from mock dictionary when running in sandbox mode
        try {
	        if (m_billingServiceIsSandbox) {
		        StringBuilder builder = new StringBuilder();
	            builder.append("{");
	            builder.append("\"amazon.test.consumable\" : { \"itemType\": \"CONSUMABLE\", \"price\": \"0.99\", \"title\": \"Test Consumable\", \"description\": \"Test Consumable\" },");
		        builder.append("\"amazon.test.nonconsumable\" : { \"itemType\": \"ENTITLED\", \"price\": \"0.99\", \"title\": \"Test Non-Consumable\", \"description\": \"Test Non-Consumable\" },");
		        builder.append("\"amazon.test.subscription\" : { \"itemType\": \"SUBSCRIPTION\", \"price\": \"0.99\", \"title\": \"Test Subscription\", \"description\": \"Test Subscription\" }");
		        // The three fixed entries end without a trailing comma, so each loop entry is
		        // written with a leading separator instead.
		        for (String sku : m_productList)
		        {
	        		// Only consumable or ENTITLED is written here, so product-list subscriptions
	        		// appear to the tester as ENTITLED.
	        		String itemType = NmgIAP.IsProductConsumable(sku) ? "CONSUMABLE" : "ENTITLED";
		            builder.append(", ");
	        		// For a consumable SKU "gems" this writes "gems": { "itemType": "CONSUMABLE",
	        		// "price": "0.99", "title": "gems", "description": "gems" }, with the SKU used
	        		// as its own title and description.
	        		builder.append(String.format("\"%s\": { \"itemType\": \"%s\", \"price\": \"%.2f\", \"title\": \"%s\", \"description\": \"%s\" }", sku, itemType.toUpperCase(), 0.99f, sku, sku));
		        }	        		        		        
		        builder.append("}");
		        
		        try {
		        	// The file is overwritten whole each time. A write failure is only logged, and
		        	// the requests below still run.
		        	File tmpRoot = Environment.getExternalStorageDirectory();
		        	File configFile = new File(tmpRoot.getAbsolutePath(), "amazon.sdktester.json");
	        		if (!configFile.exists()) {				    			
	        			configFile.createNewFile();
		    		}
			    	FileOutputStream out = new FileOutputStream(configFile);
			    	out.write(builder.toString().getBytes());
			    	out.flush();
			    	out.close();				    			    		
				}
		        catch (Exception e) {
					NmgDebug.w(TAG, "Failed exporting 'amazon.sdktester.json' dictionary", e);
				}
	        }
	        
	        // Request product data from amazon only if amazon sdk tool is available or application is not running in sandbox mode
        	if (m_billingServiceAvailable) {
				// The user id response leads on to a purchase-updates request. Item data is
				// requested only when the product list is non-empty.
				PurchasingManager.initiateGetUserIdRequest();
        		synchronized (m_productList) {
    				if (m_productList.size() > 0) {
				        PurchasingManager.initiateItemDataRequest(new HashSet<String>(m_productList));
    				}
    			}
        	}
        }
        catch (Exception e) {
		 	NmgDebug.e(TAG, "RestorePurchases processing failed.", e);	
		}  			
	}
	
	/**
	 * Requesting the user id again restarts the chain that ends in a purchase-updates request, so
	 * purchases made or revoked while paused, or a change of user, are picked up.
	 */
	public void onActivityResume() {
		NmgDebug.v(TAG, "Refreshing user id.");
        PurchasingManager.initiateGetUserIdRequest();
	}
	
	/**
	 * Returns PURCHASE_ITEM_FAILED until onSdkAvailable has enabled billing; otherwise the outcome
	 * arrives later in onPurchaseResponse. Only one pending SKU is kept, so a second request made
	 * before the first response replaces it.
	 */
	public int RequestPurchase(String p_itemId, String p_developerPayload) {
		if (!m_billingServiceAvailable) {
			return NmgIAP.PURCHASE_ITEM_FAILED;
		}
		
		m_currentPendingPurchaseSku = p_itemId;
		String requestId = PurchasingManager.initiatePurchaseRequest(p_itemId);

		m_requestIds.put(requestId, requestId);

		return NmgIAP.PURCHASE_ITEM_REQUESTED;
	}
	
	/**
	 * True only when the SKU is among the inventory's owned SKUs, which are filled from ENTITLED
	 * receipts; consumables are never stored there.
	 */
	public synchronized boolean GetIsItemPurchased(String p_itemId) {
		
		if (m_purchaseInventory != null) {
	        final Set<String> skuSet = m_purchaseInventory.getAllOwnedSkus();
	        for (String sku : skuSet) {
	        	if (p_itemId.equals(sku)) {
	        		return true;
	        	}
	        }
		}
		
		return false;
	}
		
	/**
	 * Returns null until an item data response has stored details for the SKU; the other price
	 * getters behave the same way.
	 */
	public synchronized String GetLocalisedTitleString(String p_itemId) {

		if (m_purchaseInventory != null) {
			SkuDetails skuDetails = m_purchaseInventory.getSkuDetails(p_itemId);
			if (skuDetails != null) {
				return skuDetails.getTitle();
			}
		}

		return null;
	}

	public synchronized String GetLocalisedPriceStringISOCurrencyCode(String p_itemId) {

		if (m_purchaseInventory != null) {
			SkuDetails skuDetails = m_purchaseInventory.getSkuDetails(p_itemId);
			if (skuDetails != null) {
				return skuDetails.getPriceCurrencyCode();
			}
		}

		return null;
	}

	public synchronized String GetLocalisedPriceStringWithSymbol(String p_itemId) {

		if (m_purchaseInventory != null) {
			SkuDetails skuDetails = m_purchaseInventory.getSkuDetails(p_itemId);
			if (skuDetails != null) {
				return skuDetails.getPrice();
			}
		}

		return null;
	}
	
	/**
	 * Converts micros to whole units, for example 990000 micros / 1000000 gives "0.99".
	 */
	public synchronized String GetLocalisedPriceString(String p_itemId) {

		if (m_purchaseInventory != null) {
			SkuDetails skuDetails = m_purchaseInventory.getSkuDetails(p_itemId);
			if (skuDetails != null) {
				return Float.toString(skuDetails.getPriceMicros() / 1000000.0f);
			}
		}

		return null;
	}
	
	/**
	 * Returns 0.0f for an unknown SKU, so a caller cannot tell a missing price from a free item.
	 */
	public synchronized float GetLocalisedPriceNoSymbols(String p_itemId) {

		if (m_purchaseInventory != null) {
			SkuDetails skuDetails = m_purchaseInventory.getSkuDetails(p_itemId);
			if (skuDetails != null) {
				return skuDetails.getPriceMicros() / 1000000.0f;
			}
		}

		return 0.0f;
	}

	/**
	 * Amazon results arrive through the observer callbacks rather than activity results, so this
	 * never claims a result.
	 */
	public boolean onActivityResult(int p_requestCode, int p_resultCode, Intent p_data)
	{
		return false;
	}
	
	/**
	 * In sandbox mode billing counts as available only when the SDK tester package is installed;
	 * getPackageInfo throws when it is absent. The finally block lowers the counter raised in the
	 * constructor, and it runs even after the early return in the catch.
	 */
	@Override
	public void onSdkAvailable(final boolean isSandboxMode) {		 
		NmgDebug.v(TAG, "onSdkAvailable: " + isSandboxMode);
		
		m_billingServiceAvailable = true;
		m_billingServiceIsSandbox = isSandboxMode;
		
        try {
			// Check if amazon sdk testing tool is installed
			if (isSandboxMode)
			{
				NmgDebug.d(TAG,"SDK running in sandbox mode.");
				try {
					m_billingServiceAvailable = m_hostActivity.getPackageManager().getPackageInfo("com.amazon.mas.test", 0) != null;
				}
				catch (Exception e) {
					NmgDebug.w(TAG, "Could not find required Amazon SDK Tester tool installed.");
					m_billingServiceAvailable = false;
				}			
			}

	        RestorePurchases();
        }
        catch (Exception e) {
		 	NmgDebug.e(TAG, "onSdkAvailable processing failed.", e);	
		    return;  
		}
        finally {
			UpdateNumConcurrentAsyncRequests(-1, "onSdkAvailable finished");
        }        
	}

	/**
	 * The response is handed to the main looper, and the AsyncTask is executed from there. The
	 * counter is raised before posting and lowered in onPostExecute, or at once if posting throws.
	 */
	@Override
	public void onPurchaseUpdatesResponse(final PurchaseUpdatesResponse response) {
		NmgDebug.v(TAG, "onPurchaseUpdatesResponse: " + response);
		class PurchaseUpdatesAsyncTask extends AsyncTask<PurchaseUpdatesResponse, Void, Boolean>
		{
			@Override
			protected Boolean doInBackground(PurchaseUpdatesResponse... response) {
				PurchaseUpdatesResponse resp = response[0];
				boolean result = false;

				String userId = getCurrentUser();

				// Until a user id has been stored, getCurrentUser returns null, equals fails, and
				// every updates response is dropped.
				if (!resp.getUserId().equals(userId)) {
					//If we get the items for a different user, ignore the response.
					return false;
				}
									
	           	// Revoked
	           	Set<String> revokedSkusSet = resp.getRevokedSkus();					 			
	            // Revocations are handled whatever the request status is. Only SKUs already in the
	            // inventory are reported as refunded and removed; the lock keeps the check and the
	            // removal together against the other tasks.
	            for (String revokedSku : revokedSkusSet) {
	            	synchronized (m_purchaseInventory) {
		        		if (m_purchaseInventory.hasPurchase(revokedSku)) {
		        			NmgDebug.i(TAG,"Revoked Sku:" +revokedSku);
		                    NmgIAP.OnBuyFeatureRefundComplete(revokedSku);
		        			m_purchaseInventory.erasePurchase(revokedSku);
	        			}
	    			}
	           	}
	           	     	
				switch(resp.getPurchaseUpdatesRequestStatus()){
				case SUCCESSFUL:
					// Process receipts
					List<Receipt> receipts = new LinkedList<Receipt>();
					
					for (Iterator<Receipt> iterator = resp.getReceipts().iterator(); iterator.hasNext();) {
						Receipt rt = iterator.next();	
						String sku = rt.getSku();	

						switch (rt.getItemType()) {
						case SUBSCRIPTION:
							NmgDebug.w(TAG, "Subscriptions not supported.");
							break;
						// Each receipt becomes a Purchase whose only real fields are productId and
						// purchaseToken; the order id, payload and time are empty or zero.
						// OnBuyFeatureRestored is reported for every entitled receipt, including
						// ones already in the inventory.
						case ENTITLED:

							try {
								synchronized (m_purchaseInventory) {
									if (!m_purchaseInventory.hasPurchase(sku)) {
										// Build purchase
										String purchaseJson = String.format("{\"packageName:\":\"\",\"orderId\":\"\",\"productId\":\"%s\",\"developerPayload\":\"\",\"purchaseTime\":0,\"purchaseState\":0,\"purchaseToken\":\"%s\"}", sku, rt.getPurchaseToken());
										Purchase purchase = new Purchase("inapp", purchaseJson, "");
										NmgDebug.v(TAG, "Purchase added to inventory: "+ purchase);
										m_purchaseInventory.addPurchase(purchase);
									}
								}

								NmgIAP.OnBuyFeatureRestored(sku);

								synchronized (m_productList) {
									if (!m_productList.contains(sku)) {
										m_productList.add(sku);
									}
								}
							}
							catch (JSONException e) {
								//Unable to build purchase json object. Drop item.
								NmgDebug.e(TAG, "Failed to parse purchase item.", e);
							}
							break;
						// Consumable receipts stay out of the inventory; their delivery is
						// reported from onPurchaseResponse.
						case CONSUMABLE:
							//do nothing
							break;
						default:
							break;
						}
						printReceipt(rt);
					}
					
					// Save offset
		            Offset newOffset = resp.getOffset();		            
		            String userIdKey = getCurrentUser();
		            SharedPreferences.Editor editor = m_hostActivity.getApplicationContext()
		            		.getSharedPreferences(userIdKey, Context.MODE_PRIVATE).edit();
		            editor.putString(OFFSET, newOffset.toString());
		            editor.commit();

					// Second query
					if(resp.isMore()){
						PurchasingManager.initiatePurchaseUpdatesRequest(newOffset);
					} 
					
					result = true;
				    break;
				case FAILED:
					NmgDebug.w(TAG, "Product update failed.");
				default:
					break;
				}
				
				return result;
			}

			protected void onPostExecute(Boolean result) {
				super.onPostExecute(result);
				UpdateNumConcurrentAsyncRequests(-1, "PurchaseUpdatesAsyncTask finished.");
			}
		}

		try {
			UpdateNumConcurrentAsyncRequests(1, "PurchaseUpdatesAsyncTask started.");
			// The post only schedules the work, so failures inside the task never reach the catch
			// below; that catch covers only the posting itself.
			Handler handler = new Handler(Looper.getMainLooper());
			//Launches on UI thread.
			handler.post(new Runnable(){
				@Override
				public void run() {
					PurchaseUpdatesAsyncTask task = new PurchaseUpdatesAsyncTask();
					task.execute(response);
				}
			});

		} catch (Exception e) {
			NmgDebug.e(TAG, "Failed to trigger PurchaseUpdatesAsyncTask.");
			UpdateNumConcurrentAsyncRequests(-1, "PurchaseUpdatesAsyncTask failed.");
		}
	}

	@Override
	public void onPurchaseResponse(final PurchaseResponse response) {
		NmgDebug.v(TAG, "onPurchaseResponse: " + response);

		// Runs the purchase outcome off the main thread and reports it to NmgIAP; onPostExecute
		// then clears the pending state on the main thread whatever the status was.
		class PurchaseAsyncTask extends AsyncTask<PurchaseResponse, Void, Boolean> {
			@Override
			protected Boolean doInBackground(PurchaseResponse... response) {
				PurchaseResponse resp = response[0];
				boolean result = false;

				String currentUser = getCurrentUser();

				//Check we are still the same user and refresh the purchase updates if not.
				if (!resp.getUserId().equals(currentUser)) {
					setCurrentUser(resp.getUserId());

					String userIdKey = getCurrentUser();
					Offset currentOffset = Offset.fromString(m_hostActivity.getApplicationContext()
							.getSharedPreferences(userIdKey, Context.MODE_PRIVATE).getString(OFFSET, Offset.BEGINNING.toString()));
					PurchasingManager.initiatePurchaseUpdatesRequest(currentOffset);
				}

				// Check purchase status
				switch (resp.getPurchaseRequestStatus()) {
					case SUCCESSFUL:
						NmgDebug.i(TAG, "Purchase successful.");

						// Get receipt
						Receipt rt = resp.getReceipt();
						final String sku = rt.getSku();
						// The receipt id is taken from the receipt's string form, up to the first comma.
						String rtStr = rt.toString();
						final String receiptId = rtStr.substring(1, rtStr.indexOf(","));
						final String userId = currentUser;
						printReceipt(rt);

                        // Stays empty if the receipt type matches none of the cases below, and is
                        // then written empty into the receipt JSON.
                        String itemType = "";
						switch (rt.getItemType()) {
							case SUBSCRIPTION:
                                itemType = "SUBSCRIPTION";
								break;
							case CONSUMABLE:
                                itemType = "CONSUMABLE";
                                break;
							case ENTITLED:
                                itemType = "ENTITLED";

								try {
									//Build a purchase structure to hold in the inventory.
									String purchaseJson = String.format("{\"packageName:\":\"\",\"orderId\":\"\",\"productId\":\"%s\",\"developerPayload\":\"\",\"purchaseTime\":0,\"purchaseState\":0,\"purchaseToken\":\"%s\"}", sku, rt.getPurchaseToken());
									Purchase purchase = new Purchase("inapp", purchaseJson, "");
									NmgDebug.v(TAG, "Purchase added to inventory: "+ purchase);

                                    synchronized (m_purchaseInventory)
	                                {
		                                m_purchaseInventory.addPurchase(purchase);
	                                }

									synchronized (m_productList) {
										if (!m_productList.contains(sku)) {
											m_productList.add(sku);
										}
									}
								}
								catch (JSONException e) {
									//Unable to build purchase json object. Drop this item.
									NmgDebug.i(TAG, "Failed to parse purchase item.", e);
								}

								break;
						}

                        // The receipt JSON is built by hand. Line breaks are removed from the
                        // token because it is placed inside a string literal, while the other
                        // values are inserted as they are, and subscriptionPeriod is always
                        // written as null.
                        String receiptIdLabel        = "\n    \"receiptId\": \""+ receiptId +"\",";
                        String skuLabel              = "\n    \"sku\": \""        + sku + "\",";
                        String itemTypeLabel         = "\n    \"itemType\": \""   + itemType + "\",";
                        String subscriptionPeriodLabel = "\n    \"subscriptionPeriod\": null,";
	                    String rt_purchaseToken = rt.getPurchaseToken().replace("\n", "").replace("\r","");

                        String payloadLabel = "\n    \"purchaseToken\": \"" + rt_purchaseToken + "\",";
                        String userIdTypeLabel = "\n    \"userId\": \""     + userId + "\"";
                        String receipt = "{" + receiptIdLabel + skuLabel + itemTypeLabel + subscriptionPeriodLabel + payloadLabel + userIdTypeLabel +"\n}";
                        NmgDebug.v(TAG, "Purchase receipt (JSON):\n" + receipt);
                        // Every successful purchase is reported through this call, consumables
                        // included, with an empty second argument.
                        NmgIAP.OnBuyFeatureReceiptValidated(sku, "", receipt);
						result = true;
						break;
					case FAILED:
						NmgDebug.e(TAG, "Purchase failed. Canceled or error occurred.");
                        NmgDebug.d(TAG, "Failed purchase for request: " + m_requestIds.get(resp.getRequestId()));

						// A failed response, whether cancelled or an error, is reported as
						// cancelled against the remembered pending SKU.
						NmgIAP.OnBuyFeatureCanceled(m_currentPendingPurchaseSku);
						result = false;
						break;
					case INVALID_SKU:
						NmgDebug.w(TAG, "Purchase failed. Invalid SKU.");
						NmgDebug.d(TAG, "Invalid purchase for request: " + m_requestIds.get(resp.getRequestId()));

						NmgIAP.OnBuyFeatureFailed(m_currentPendingPurchaseSku, -1);
						result = false;
						break;
					case ALREADY_ENTITLED:
						NmgDebug.i(TAG, "Purchase failed. Already entitled.");
                        NmgDebug.d(TAG, "Failed purchase for request: " + m_requestIds.get(resp.getRequestId()));

						// An already-entitled response is treated as a restore of the pending SKU
						// and counts as success.
						NmgIAP.OnBuyFeatureRestored(m_currentPendingPurchaseSku);
						result = true;
						break;

				}

				return result;
			}

			protected void onPostExecute(Boolean result) {
				super.onPostExecute(result);

				// Both resets run whatever the status was, so the next RequestPurchase starts with
				// no pending SKU.
				NmgIAP.s_numTransactions = 0;
				m_currentPendingPurchaseSku = "";

				UpdateNumConcurrentAsyncRequests(-1, "PurchaseAsyncTask finished.");
			}
		}

		try {
			UpdateNumConcurrentAsyncRequests(1, "PurchaseAsyncTask started.");
			Handler handler = new Handler(Looper.getMainLooper());
			//Launches on UI thread.
			handler.post(new Runnable(){
				@Override
				public void run() {
					PurchaseAsyncTask task = new PurchaseAsyncTask();
					task.execute(response);
				}
			});

		} catch (Exception e) {
			NmgDebug.e(TAG, "Failed to trigger PurchaseAsyncTask.");
			UpdateNumConcurrentAsyncRequests(-1, "PurchaseAsyncTask failed.");
			m_currentPendingPurchaseSku = "";
		}
	}
	
	@Override
	public void onItemDataResponse(final ItemDataResponse itemDataResponse) {
		NmgDebug.v(TAG, "onItemDataResponse: " + itemDataResponse);

		// Turns item data into SkuDetails in the shared inventory; the getters return null for a
		// SKU until this has stored it.
		class ItemDataAsyncTask extends AsyncTask<ItemDataResponse, Void,Void> {
			@Override
			protected Void doInBackground(ItemDataResponse... response) {

				ItemDataResponse itemDrResponse = response[0];
				
				switch (itemDrResponse.getItemDataRequestStatus()) {
				// Having no break here is needed: unavailable SKUs are logged, then the available
				// items are processed as in the SUCCESSFUL case.
				case SUCCESSFUL_WITH_UNAVAILABLE_SKUS:
					// log the unavailable SKUs
					Set<String> unavailableSkus = itemDrResponse.getUnavailableSkus();         
					if (unavailableSkus.size() > 0) {
						for (String sku : unavailableSkus) {
							NmgDebug.i(TAG, "SKU: " + sku + " (unavailable)");
						}		
					}
				case SUCCESSFUL:
					// Get item data map
					Map<String, Item> mapItemData = itemDrResponse.getItemData();
					final Set <String> mapItemDataKeys = mapItemData.keySet();
						for (String keyString : mapItemDataKeys) {
							Item item = mapItemData.get(keyString);
							try {
								synchronized (m_purchaseInventory) {
									// Details are stored only once per SKU, so later responses
									// never refresh a stored title or price. Subscriptions get
									// type "subs", everything else "inapp".
									if (!m_purchaseInventory.hasDetails(item.getSku())) {
										String type = item.getItemType() == Item.ItemType.SUBSCRIPTION ? "subs" : "inapp";
										String itemJson = String.format(
												"{\"title:\":\"%s\",\"price\":\"%s\",\"type\":\"%s\",\"description\":\"%s\",\"productId\":\"%s\"}",
												item.getTitle(),
												item.getPrice(),
												type,
												item.getDescription(),
												item.getSku());
										SkuDetails details = new SkuDetails(type, itemJson);
										NmgDebug.d(TAG, "Got SKU details: " + details);
										m_purchaseInventory.addSkuDetails(details);
									}
								}
							} catch (JSONException e) {
								//Unable to parse the item JSON data. Item has been discarded.
								NmgDebug.e(TAG, "Invalid purchase item JSON.", e);
							}
						}			
					break;
				case FAILED:
					NmgDebug.e(TAG, "Failed retrieving item data.");
				default:
					break;
				}

				return null;
			}

			protected void onPostExecute(Void v) {
				UpdateNumConcurrentAsyncRequests(-1, "ItemDataAsyncTask finished.");
			}
		}

		try {
			UpdateNumConcurrentAsyncRequests(1, "ItemDataAsyncTask started.");
			Handler handler = new Handler(Looper.getMainLooper());
			//Launches on UI thread.
			handler.post(new Runnable(){
				@Override
				public void run() {
					ItemDataAsyncTask task = new ItemDataAsyncTask();
					task.execute(itemDataResponse);
				}
			});

		} catch (Exception e) {
			NmgDebug.e(TAG, "Failed to trigger ItemDataAsyncTask.");
			UpdateNumConcurrentAsyncRequests(-1, "ItemDataAsyncTask failed.");
		}
	}
	
	/**
	 * Only a successful response stores the user id. onPostExecute then starts a purchase-updates
	 * request from that user's saved offset.
	 */
	@Override
	public void onGetUserIdResponse(final GetUserIdResponse response) {
		NmgDebug.v(TAG, "onGetUserIdResponse: " + response);

		class GetUserIdAsyncTask extends AsyncTask<GetUserIdResponse, Void, Boolean>
		{
			@Override
			protected Boolean doInBackground(GetUserIdResponse... response) {
				boolean result = false;
				final GetUserIdResponse userIdResponse = response[0];

				switch (userIdResponse.getUserIdRequestStatus()) {
					case SUCCESSFUL:

						final String userId = userIdResponse.getUserId();
						setCurrentUser(userId);
						result = true;
						break;

					default:

						NmgDebug.e(TAG, "Unable to get User Id.");
						break;
				}

				return result;
			}

			protected void onPostExecute(Boolean result) {
				super.onPostExecute(result);
				if (result) {

					String currentUser = getCurrentUser();
					// A user with no saved offset falls back to Offset.BEGINNING, so that user's
					// full purchase history is fetched.
					Offset currentOffset = Offset.fromString(m_hostActivity.getApplicationContext()
							.getSharedPreferences(currentUser, Context.MODE_PRIVATE).getString(OFFSET, Offset.BEGINNING.toString()));

					PurchasingManager.initiatePurchaseUpdatesRequest(currentOffset);
				}

				// Lowered after the updates request has been sent, so the count does not reach
				// zero between the two steps.
				UpdateNumConcurrentAsyncRequests(-1, "GetUserIdAsyncTask finished. (" + result + ")");
			}
		}

		try {
			UpdateNumConcurrentAsyncRequests(1, "GetUserIdAsyncTask started.");
			Handler handler = new Handler(Looper.getMainLooper());
			//Launches on UI thread.
			handler.post(new Runnable(){
				@Override
				public void run() {
					GetUserIdAsyncTask task = new GetUserIdAsyncTask();
					task.execute(response);
				}
			});

		} catch (Exception e) {
			NmgDebug.e(TAG, "Failed to trigger GetUserIdAsyncTask.");
			UpdateNumConcurrentAsyncRequests(-1, "GetUserIdAsyncTask failed.");
		}
	}

	/**
	 * Synchronized on this instance, the same lock the public Get* methods use, so background
	 * tasks and callers see a consistent user id.
	 */
	private synchronized String getCurrentUser(){return m_currentUser;}
	private synchronized void setCurrentUser(String userId){m_currentUser = userId;}

	/**
	 * Logs the receipt's type, SKU and subscription period at info level; both async tasks call it
	 * for every receipt they handle.
	 */
	private void printReceipt(Receipt receipt) {
        NmgDebug.i(
                TAG,
                String.format(
                        "Receipt: ItemType: %s Sku: %s SubscriptionPeriod: %s",
                        receipt.getItemType(), receipt.getSku(),
                        receipt.getSubscriptionPeriod()));
    }

}
