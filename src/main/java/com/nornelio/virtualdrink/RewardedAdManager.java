/*
 * Wraps Unity Ads rewarded video for an Activity. The constructor initializes the SDK with the
 * game ID from resources and registers this object for its callbacks. showRewardedAd then plays
 * the "rewardedVideo" placement, and a fully watched video calls back into the RewardListener
 * passed to setListener.
 */
package com.nornelio.virtualdrink;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import com.unity3d.ads.IUnityAdsListener;
import com.unity3d.ads.UnityAds;

/*
 * リワード広告の表示を管理するクラス
 */
public class RewardedAdManager implements IUnityAdsListener
{
    /**
     * Static, so every construction overwrites it with this class's simple name and all instances
     * share it.
     */
    private static String tag;

    private RewardListener listener = null;

    private Context context;

    /*
     * 広告を表示するアクティビティ
     */
    public RewardedAdManager( Context context, boolean testMode )
    {
        tag = this.getClass().getSimpleName();
        this.context = context;

        // UnityAdsの初期化(ゲームID, リスナークラス, テストモードか)
        UnityAds.initialize( ( Activity )this.context, this.context.getResources().getString( R.string.unity_id ), this, testMode );
        UnityAds.setListener( this );
    }

    /*
     * リワードを得るときに行う処理をセット
     */
    public void setListener( RewardListener listener )
    {
        this.listener = listener;
    }

    /*
     * リワード広告を表示
     */
    public void showRewardedAd()
    {
        // Fails until the SDK has loaded this placement, so a call made soon after construction
        // shows the toast instead.
        if( UnityAds.isReady( "rewardedVideo" ) )
        {
            UnityAds.show( (Activity)context, "rewardedVideo" );
        }
        else
        {
            // 表示に失敗したらメッセージを返す
            Toast.makeText( context, context.getString( R.string.notdownload ), Toast.LENGTH_SHORT ).show();
        }
    }

    /*
     * リワード獲得時に呼ばれるコールバック
     */
    public interface RewardListener
    {
        void onRewarded();
    }

    @Override
    public void onUnityAdsReady( String placementId ){}

    @Override
    public void onUnityAdsStart( String placementId ){}

    @Override
    public void onUnityAdsFinish( String placementId, UnityAds.FinishState result )
    {
        // リワードの取得に成功している場合のみリワード用処理を実行
        if( result ==  UnityAds.FinishState.COMPLETED )
        {
            // Skipped or errored playback gives no reward; setListener must have been called
            // before any ad completes.
            listener.onRewarded();
        }
    }

    @Override
    public void onUnityAdsError( UnityAds.UnityAdsError error, String message ){}
}
