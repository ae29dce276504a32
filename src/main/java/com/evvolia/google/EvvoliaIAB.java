package com.evvolia.google;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>
 * 유니티 Java 이벤트 SendMessage 처리를 위한 Bridging 이벤트 로직 Class<br>
 * 유니티 Activity에 멤버함수로 구성
 * </p>
 * 
 */
public class EvvoliaIAB extends UnityPlayerActivity 
{
	// (arbitrary) request code for the purchase flow
	static final int RC_REQUEST = 10001;

	// The helper object
	private IabHelper mHelper;

	protected EvvoliaIAB _instance;
	private String unityEventListenerObjectName;
    
	String[] skuCodes;
    
	public EvvoliaIAB() {
		super();
	}

	static final int MSG_CHARGE = 106;

	public Handler mHandler = new Handler() { 

		@Override 
		public void handleMessage(Message msg) 
		{ 
			try 
			{ 
				// Process purchase requests
				if( msg.what == MSG_CHARGE )
				{
					if (mHelper != null)
					{
						// Runs on the handler's thread, not the Unity caller's thread; Unity is
						// told the purchase started only after the flow launched without throwing.
						mHelper.launchPurchaseFlow(UnityPlayer.currentActivity, (String)msg.obj, RC_REQUEST, mPurchaseFinishedListener);
						UnityPlayer.UnitySendMessage(unityEventListenerObjectName, "onPurchaseStart", (String)msg.obj);
					}
				}
			} 
			catch (Exception e) 
			{
				Log.e("Unity", "PurchaseItem : " + e.getMessage());
				// Billing unavailable is reported to Unity whenever launching the purchase flow throws.
				UnityPlayer.UnitySendMessage(unityEventListenerObjectName, "onError", Integer.toString(IabHelper.BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE));
			}
			// Purchase messages are left out of this log; other message codes are only logged.
			if( msg.what != MSG_CHARGE )
				Log.d("Unity", "HandleMessage :  / " + msg.what + " / " + msg.obj);
			super.handleMessage(msg); 
		} 
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		_instance = this;
		Log.d("Unity", "> EvvoliaIAB::onCreate > " + savedInstanceState);
	}

	@Override
	protected void onDestroy() {
		if (mHelper != null) {
			mHelper.dispose();
			mHelper = null;
		}		
		super.onDestroy();
		Log.d("Unity", "> EvvoliaGoogleIAB_Bridge::onDestroy > ");
	}  

	/**
	 * <p>
	 * EvvoliaIAB 이벤트들은 해당 이벤트를 구현한 유니티 스크립트의 오브젝트를 알려줘야 하므로 이벤트 전달을 위한 오브젝트 이름 설정<br>
	 * 유니티 이벤트 캐칭 로직   ※ 주의 > 유니티 함수로 등록되어 있는 코드와 이름이 일치해야 함<br>
	 * {@code onSetupFinished} : 인앱 결제 초기화 결과에 대한 Callback<br>
	 * {@code onRecivedSKUPrice} : SKU 가격 요청에 대한 Callback<br>
	 * {@code onRecoveryPurchaseStart} : 아이템 복구를 위한 인앱결제 조회 시작에 대한 Callback<br>
	 * {@code onPurchaseStart} : 인앱결제 시작에 대한 Callback<br>
	 * {@code onPurchaseFinished} : 인앱결제 완료에 대한 Callback<br>
	 * {@code onError} : 결제에 대한 Error Callback
	 * {@code ※ 주의} > 유니티 함수로 등록되어 있는 코드와 이름이 일치해야 함<br>
	 * </p>
	 * @param name
	 * @return void
	 */
	public void SetEventListenerObjectName(String name) 
	{
		Log.d("Unity", "Set Unity Listener name : " + name);
		unityEventListenerObjectName = name;
	}
	/**
	 * <p>
	 * 인앱결제 초기화 함수, 인앱결제 모듈을 사용하기 전에 필수적으로 실행해야 함
	 * </p>
	 *
	 * @param GameID 게임 ID
	 * @param FreeGame Free Game Flag
	 * @param DeBugMode Log Writer `ON/OFF`
	 * @param ProductCodes 상품코드 값을 ,로 Split해서 전달
	 * @param useVerifyServer 검증 서버 사용 여부
	 * @return void 인앱결제 초기화 결과는 {@code onSetupFinished}로 전달
	 */
	public void Initilaize(String GameID, boolean FreeGame, boolean DeBugMode, String ProductCodes, boolean useVerifyServer) 
	{
		// A second Initilaize call disposes the previous helper before replacing it.
		if (mHelper != null) 
		{
			mHelper.dispose();
			mHelper = null;
		}
		// Product codes come comma-separated, e.g. "a,b" gives two SKUs; this order is used for
		// price strings and recovery.
		skuCodes = ProductCodes.split(",");
		mHelper = new IabHelper(this, GameID, FreeGame ? "0" : "1", useVerifyServer);
		mHelper.enableDebugLogging(DeBugMode);
		
		// The setup result is sent to Unity first, and on any non-zero response the helper is
		// disposed and nulled so later calls skip it.
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() 
		{
			public void onIabSetupFinished(IabResult result) 
			{
				UnityPlayer.UnitySendMessage(unityEventListenerObjectName, "onSetupFinished", Integer.toString(result.getResponse()));
								
				if (result.getResponse() != IabHelper.BILLING_RESPONSE_RESULT_OK)
				{
					if (mHelper != null)
					{
						mHelper.dispose();
						mHelper = null;
					}
				}
			}
		});
	}	
	

	public void CheckRecoveryPurchase() 
	{
		// Requires a set-up helper with a bound service; otherwise nothing is sent to Unity.
		if(mHelper != null && mHelper.mService != null) 
		{
			List<String> additionalSkuList = new ArrayList<String>();
			for (int i=0; i<skuCodes.length; i++)
				additionalSkuList.add(skuCodes[i]);

			try 
			{
				Inventory inv = mHelper.queryInventory(true, additionalSkuList);
				
				// Only the first owned SKU is consumed per call because of the break; further
				// owned SKUs need another call after consumption finishes.
				for (int i=0; i<skuCodes.length; i++)
				{
					Log.e("Unity", ">> Recovery Check >>>>>>> Has : " + inv.hasPurchase(skuCodes[i]) + ", Price : " + (inv.getSkuDetails(skuCodes[i]) == null ? null : inv.getSkuDetails(skuCodes[i]).getPrice()));
					if (inv.hasPurchase(skuCodes[i]))
					{
						Log.e("Unity", "start Recovery : " + skuCodes[i]);
						UnityPlayer.UnitySendMessage(unityEventListenerObjectName, "onRecoveryPurchaseStart", skuCodes[i]);
						mHelper.consumeAsync(inv.getPurchase(skuCodes[i]), mConsumeFinishedListener);
						break;
					}
				}
				// Always sent, even after a recovery start, so Unity gets an empty SKU marking the
				// end of the check.
				UnityPlayer.UnitySendMessage(unityEventListenerObjectName, "onRecoveryPurchaseStart", "");
			}
			catch(Exception e)
			{
				Log.e("Unity", "CheckRecoveryPurchase error : " + e.getMessage());
				UnityPlayer.UnitySendMessage(unityEventListenerObjectName, "onError", "-1011");
			}
		}
	}	
    
    
	/**
	 * <p>
	 * 인앱결제 아이템 요청 개체, 해당 함수는 단순 인앱 결제 진행 구간에 대한 호출 명령을 하는 것이기 때문에 인앱결제 아이템 전달 프로세스는 별도로 진행됨<br>
	 * 해당 함수를 통해 실제 인앱결제 성공시 메세지 전달은 {@code onPurchaseFinished}를 통해 전달
	 * </p>
	 * @param item 상품코드 값
	 * @return void 인앱결제 성공에 대한 결과는 {@code onPurchaseFinished}로 전달
	 */
	public void PurchaseItem(String item) 
	{
		// Posted to mHandler so the purchase flow is launched through the handler rather than
		// directly on the calling thread.
		Message msg = new Message();
		msg.what = MSG_CHARGE;
		msg.obj = item;
		mHandler.sendMessage(msg);
	}
	
	/**
	 * <p>
	 * SKU Prices Request, 가격 목록은 @로 구분해서 {@code onRecivedSKUPrice}로 전달
	 * </p>
	 * @return void
	 */
	public void RequestSKUPrices() 
	{
		// Throws if Initilaize was never called, since skuCodes is then null and this runs outside
		// the try.
		List<String> additionalSkuList = new ArrayList<String>();
		for (int i=0; i<skuCodes.length; i++)
			additionalSkuList.add(skuCodes[i]);			

		Inventory inventory;
		try 
		{
			if( mHelper != null) 
			{
				inventory = mHelper.queryInventory(true, additionalSkuList);
				if (inventory == null)
				{
					UnityPlayer.UnitySendMessage(unityEventListenerObjectName, "onRecivedSKUPrice", "Error");
				}
				else
				{
					String prices = "";
					// Prices are joined in skuCodes order with '@', e.g. two SKUs give
					// "$0.99@$1.99"; a missing SKU detail throws and becomes "Error".
					for (int i=0; i<skuCodes.length; i++)
					{
						if (i != 0) prices += "@";
						prices += inventory.getSkuDetails(skuCodes[i]).getPrice();
					}
					UnityPlayer.UnitySendMessage(unityEventListenerObjectName, "onRecivedSKUPrice", prices);
				}
			}
		} 
		catch (Exception ex) 
		{
			UnityPlayer.UnitySendMessage(unityEventListenerObjectName, "onRecivedSKUPrice", "Error");
		}
	}	
	

	/**
	 * On success the purchase is consumed at once; Unity learns of the item only from the consume
	 * callback.
	 */
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() 
	{
        @Override
        public void onIabPurchaseFinished(IabResult result, Purchase info) 
        {
        	// if there was an error
        	if (result.isFailure()) 
			{
        		Log.e("Unity", "Failed to purchase the item > " + result);
				UnityPlayer.UnitySendMessage(unityEventListenerObjectName, "onError", Integer.toString(result.getResponse()));
			}
            else          
			{
            	try
            	{
            		mHelper.consumeAsync(info, mConsumeFinishedListener);
            	}
            	catch(Exception e)
            	{
            		UnityPlayer.UnitySendMessage(unityEventListenerObjectName, "onError", "-1006");
            	}
			}
        }
    };

	// Called when consumption is complete
	IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() 
	{
		@Override
		public void onConsumeFinished(Purchase purchase, IabResult result) 
		{	
			// On success onPurchaseFinished carries the SKU; on failure it carries the numeric
			// response code instead, so Unity must tell the two apart.
			if (result.isSuccess()) 
			{				
				boolean isFind = false;

				for (int i=0; i<skuCodes.length; i++)
				{
					if (purchase.getSku().equals(skuCodes[i]))
					{
						Log.e("Unity", "> InsertItem :" + skuCodes[i]);
						UnityPlayer.UnitySendMessage(unityEventListenerObjectName, "onPurchaseFinished", skuCodes[i]);
						isFind = true;
						break;
					}
				}

				// A consumed SKU not in skuCodes sends nothing to Unity.
				if (isFind)
					return;
			}
			else 
			{
				UnityPlayer.UnitySendMessage(unityEventListenerObjectName, "onPurchaseFinished", Integer.toString(result.getResponse()));
			}
		}
	};

	@Override
	public void onActivityResult(int request, int response, Intent data) {
		Log.e("Unity", "onActivityResult : " + request);
		// Results the helper does not handle, or that make it throw, go to the base Activity; with
		// no helper, nothing is forwarded.
		try
		{
			// Pass on the activity result to the helper for handling
			if (mHelper != null) 
			{
				if (!mHelper.handleActivityResult(request, response, data)) {
					super.onActivityResult(request, response, data);
				}
			}
		}
		catch(Exception e)
		{
			super.onActivityResult(request, response, data);
		}
	}


}
