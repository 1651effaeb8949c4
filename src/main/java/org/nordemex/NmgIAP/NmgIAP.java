/*
 * Connects native code to an in-app purchase back end that sits behind the NmgPurchaseObserver
 * interface. The static block runs the native init when the class loads. Initialise registers this
 * object for activity resume and result events and stores a NmgGoogleObserver in a static field
 * that every instance shares. Each public call forwards to that observer, and returns a default
 * when no observer is set, which is the case before Initialise or after Deinitialise. The static
 * native methods at the end are implemented in native code.
 */
package org.nordemex.NmgIAP;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import org.nordemex.NmgSystem.NmgActivityEventsBroadcast;
import org.nordemex.NmgSystem.NmgActivityEventsReceiver;
import org.nordemex.NmgSystem.NmgDebug;

public class NmgIAP implements NmgActivityEventsReceiver
{
	/** Debug tag */
	private static final String TAG = "NmgIAP";
    
	/**
	 * Contract for a store back end; Initialise installs NmgGoogleObserver as the only
	 * implementation, and RequestPurchase is expected to return one of the PURCHASE_ITEM_* codes
	 * below.
	 */
	public interface NmgPurchaseObserver {
		public void 		Dispose();

		public void 		SetProductListDictionary(String productListJSON);
		public void			RestorePurchases();
		public int			RequestPurchase(String productId, String payloadData);
		public boolean		GetIsItemPurchased(String productId);
		
		public String		GetLocalisedPriceString(String productId);
		public String		GetLocalisedTitleString(String productId);
		public String		GetLocalisedPriceStringWithSymbol(String productId);
		public float		GetLocalisedPriceNoSymbols(String productId);
		public String		GetLocalisedPriceStringISOCurrencyCode(String productId);
		
		public void			onActivityResume();
		public boolean		onActivityResult(int requestCode, int resultCode, Intent data);
	};
	
	// Observers
	private static NmgPurchaseObserver	s_purchaseObserver = null;
	
	/**
	 * Result codes of PurchaseItem; of these, only PURCHASE_ITEM_REQUESTED counts toward the
	 * transaction counter.
	 */
	public static final int PURCHASE_ITEM_INVALID = 0;
	public static final int PURCHASE_ITEM_NOT_ALLOWED = 1;
	public static final int PURCHASE_ITEM_FAILED = 2;
	public static final int PURCHASE_ITEM_ALREADY_OWNED = 3;
	public static final int PURCHASE_ITEM_MELDELIX_CHECK_DEFFERED = 4;
	public static final int PURCHASE_ITEM_MELDELIX_CHECK_BLOCKED = 5;
	public static final int PURCHASE_ITEM_REQUESTED = 6;
	
    //##############################################
    // INITIALISE SYSTEM
    //##############################################
    static
    {
    	// Runs once, on first use of the class, so the native side is set up before any instance
    	// method can call in.
    	onNativeInit();
    }
    private static native void	onNativeInit();
    
    /**
     * Listens for the two events handleActivityEvents switches on.
     */
    public void Initialise(Activity activity)
    {
    	// The activity goes to NmgGoogleObserver; the registration covers exactly the two events
    	// that handleActivityEvents switches on.
    	NmgDebug.i(TAG, "Initialise");  
    	
    	// Register for resume and activity result events
		NmgActivityEventsBroadcast.RegisterEventsListener(this, NmgActivityEventsBroadcast.EVENT_ON_ACTIVITY_RESUME | NmgActivityEventsBroadcast.EVENT_ON_ACTIVITY_RESULT);
		
		//Google observere
		s_purchaseObserver = new NmgGoogleObserver(activity);      
    }
    
    public void Deinitialise()
    {
    	// After the observer is disposed and cleared, every forwarding method returns its default
    	// until Initialise runs again.
    	if (s_purchaseObserver!=null)
    	{
    		s_purchaseObserver.Dispose();
    	}
    	s_purchaseObserver = null;
    	
    	// stop listening
		NmgActivityEventsBroadcast.UnregisterEventsListener(this);
    }

    public void SetProductListDictionary(String productListJSON)
    {
    	if (s_purchaseObserver!=null)
    	{
    		s_purchaseObserver.SetProductListDictionary(productListJSON);
    	}
    }
    
    public void RestorePurchases()
    {
    	if (s_purchaseObserver!=null)
    	{
    		s_purchaseObserver.RestorePurchases();
    	}
    }
    
    /**
     * Static counter shared by all instances; PurchaseItem only ever increments it.
     */
    static int s_numTransactions = 0;
    
    /// should return PURCHASE_ITEM_*
    public int PurchaseItem(String szItemID, String payloadData)
    {
    	NmgDebug.i(TAG, "PurchaseItem: GooglePlay (" + szItemID + ")" );
    	// Stays PURCHASE_ITEM_FAILED when there is no observer, so a purchase before Initialise
    	// reports failure, not an invalid item.
    	int iRet = PURCHASE_ITEM_FAILED;
     
        if (s_purchaseObserver!=null)
        {
        	iRet = s_purchaseObserver.RequestPurchase(szItemID, payloadData);
        }
        
        // For example, a result of PURCHASE_ITEM_ALREADY_OWNED (3) returns unchanged and the
        // counter stays as it was; only 6 adds one.
        if (iRet==PURCHASE_ITEM_REQUESTED)
        {
    	    ++s_numTransactions;
        }
        
        return iRet;
    }
    
    /// return true if this item has been purchased prev
    public boolean GetIsItemPurchased(String szItemID)
    {
    	NmgDebug.i(TAG, "GetIsItemPurchased:  GooglePlay (" + szItemID + ")" );
    	boolean bPurchased = false;
    	if (s_purchaseObserver!=null)
    	{
    		bPurchased = s_purchaseObserver.GetIsItemPurchased(szItemID);
    	}
    	return bPurchased;
    }
    
    /// return localised price string for this item if available
    public String GetLocalisedPriceString(String szItemID)
    {
    	// Returns null when there is no observer, so callers must handle a missing price string.
    	String szPriceString = null;
    	if (s_purchaseObserver!=null)
    	{
    		szPriceString = s_purchaseObserver.GetLocalisedPriceString(szItemID);
    	}
    	return szPriceString;
    }
    
    /// return localised title string for this item if available
    public String GetLocalisedTitleString(String szItemID)
    {
    	String szTitleString = null;
    	if (s_purchaseObserver!=null)
    	{
    		szTitleString = s_purchaseObserver.GetLocalisedTitleString(szItemID);
    	}
    	return szTitleString;
    }
    
    /// return localised price embedded with symbols.
    public String GetLocalisedPriceStringWithSymbol(String szItemID)
    {
    	String szPriceString = null;
    	if (s_purchaseObserver!=null)
    	{
    		szPriceString = s_purchaseObserver.GetLocalisedPriceStringWithSymbol(szItemID);
    	}
    	return szPriceString;
    }
    
    /// return localised price as float with no symbols. 
    public float GetLocalisedPriceNoSymbols(String szItemID)
    {
    	// Returns 0 when there is no observer, which callers cannot tell apart from an observer
    	// that reports a price of 0.
    	float price = 0;
    	if (s_purchaseObserver!=null)
    	{
    		price = s_purchaseObserver.GetLocalisedPriceNoSymbols(szItemID);
    	}
    	return price;

    }

    /// return ISO currency code of the price, e.g. USD
    public String GetLocalisedPriceStringISOCurrencyCode(String szItemID)
    {
    	String szPriceString = null;
    	if (s_purchaseObserver!=null)
    	{
    		szPriceString = s_purchaseObserver.GetLocalisedPriceStringISOCurrencyCode(szItemID);
    	}
    	return szPriceString;
    }
    
    /**
     * Returns the running count of purchases that reached PURCHASE_ITEM_REQUESTED.
     */
    public int GetNumTransactionsInProgess(){ return s_numTransactions; }

	@Override
	public boolean handleActivityEvents(int what, Activity activity, Intent data, Bundle args)
	{
		switch (what)
		{
		case NmgActivityEventsBroadcast.EVENT_ON_ACTIVITY_RESULT:
			// The codes come from the args bundle under these keys; Bundle.getInt yields 0 for a
			// missing key.
			int requestCode = args.getInt("requestCode");
			int resultCode = args.getInt("resultCode");
			
			// observer consumes the event
	    	if (s_purchaseObserver!=null)
	    	{
	    		// A true result is passed back as consumed; otherwise the case breaks and the
	    		// method returns false.
	    		if(s_purchaseObserver.onActivityResult(requestCode, resultCode, data))
	    		{
	    			NmgDebug.v(TAG, "onActivityResult consumed by NmgGoogleObserver.");
	    			return true;
	    		}
	    	}
	    	
			break;
			
		case NmgActivityEventsBroadcast.EVENT_ON_ACTIVITY_RESUME:
	    	// The resume event is forwarded for the observer's own use but never reported as
	    	// consumed.
	    	if (s_purchaseObserver!=null)
	    	{
	    		s_purchaseObserver.onActivityResume();
	    	}
			break;
		}
		return false;
	}
	
    //##############################################
    // PRODUCT FUNCTIONS
    //##############################################
    public static native void 	OnBuyFeatureComplete( String szItemID);
    /**
     * Native entry points for purchase outcomes, consumability and receipt checks, async operation
     * brackets and service connection status.
     */
    public static native void 	OnBuyFeatureFailed( String szItemID, int code );
    public static native void 	OnBuyFeatureCanceled( String szItemID );
    public static native void 	OnBuyFeatureRestored( String szItemID );
    public static native boolean	IsProductConsumable( String szItemID );
    public static native void 	OnBuyFeatureRefundComplete( String szItemID  );
    public static native void  OnBuyFeatureReceiptValidated( String szItemID, String transactionId, String receipt);
    public static native boolean	VerifyPurchase( String szItemID, String orderId, String receipt);
    public static native void  OnStartAsyncOperation();
    public static native void  OnFinishAsyncOperation();
    public static native void  OnServiceConnected(int index, boolean success, boolean supported);
}
