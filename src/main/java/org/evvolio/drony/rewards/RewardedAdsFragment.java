/*
 * Shows a stored reward counter and lets the user watch rewarded video ads to raise it.
 * onCreateView draws the count as text and as a circular progress bar, sets up the rewarded video
 * ad with this fragment as its listener, and starts loading. Tapping the view shows the ad once it
 * has loaded. onRewarded adds the reward amount to the database counter, caps it at the limit and
 * redraws; each close or failed load requests another ad, and pause, resume and destroy are passed
 * on to the ad.
 */
package org.evvolio.drony.rewards;

import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.mikhaellopez.circularprogressbar.CircularProgressBar;

import org.evvolio.drony.DronyApplication;
import org.evvolio.drony.R;
import org.evvolio.drony.database.DronyDatabase;
import org.evvolio.drony.database.RateWindow;

public class RewardedAdsFragment extends Fragment implements RewardedVideoAdListener {

    /**
     * Created in onCreateView. onPause, onResume and onDestroy call it directly, so they rely on
     * the view having been created.
     */
    private RewardedVideoAd rewardedVideoAd;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
    }

    private void loadRewardedAd() {
        rewardedVideoAd.loadAd(DronyApplication.AD_UNIT_ID_REWARD, new AdRequest.Builder().build());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_drony_adsrewards_edit, container, false);
        updateRewardView(view);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps before an ad has loaded do nothing. The instruction text tells the user
                // when an ad is ready.
                if (rewardedVideoAd.isLoaded()) {
                    rewardedVideoAd.show();
                }
            }
        });
        MobileAds.initialize(getActivity(), DronyApplication.ADMOB_APP_ID_ALT);
        rewardedVideoAd = MobileAds.getRewardedVideoAdInstance(this.getActivity());
        rewardedVideoAd.setRewardedVideoAdListener(this);
        loadRewardedAd();
        return view;
    }

    @Override
    public void onDestroy() {
        rewardedVideoAd.destroy(getActivity());
        super.onDestroy();
    }

    @Override
    public void onPause() {
        rewardedVideoAd.pause(getActivity());
        super.onPause();
    }

    @Override
    public void onResume() {
        rewardedVideoAd.resume(getActivity());
        super.onResume();
    }

    @Override
    public void onRewarded(RewardItem reward) {
        // Example: count 8, limit 10 and amount 5 give 13, which is capped to 10. startTs is reset
        // to the current time on each reward.
        RateWindow counter = getRewardState();
        counter.count += reward.getAmount();
        if (counter.count > counter.limit) {
            counter.count = counter.limit;
        }
        counter.startTs = System.currentTimeMillis();
        saveRewardState(counter);
        updateRewardView(getView());
    }

    @Override
    public void onRewardedVideoAdClosed() {
        ((TextView) getView().findViewById(R.id.adRewardsInstructions)).setText(R.string.ads_reward_wait_to_get_reward);
        // let's load next one
        loadRewardedAd();
        updateRewardView(getView());
    }

    @Override
    public void onRewardedVideoAdFailedToLoad(int errorCode) {
        // Retries immediately after each failed load, with no delay or limit on attempts.
        loadRewardedAd();
    }

    @Override
    public void onRewardedVideoAdLeftApplication() {
    }

    @Override
    public void onRewardedVideoAdLoaded() {
        // The fragment may have lost its view meanwhile; the next view loads its own ad.
        View view = getView();
        if (view != null)
            ((TextView) view.findViewById(R.id.adRewardsInstructions)).setText(R.string.ads_reward_click_to_get_reward);
    }

    @Override
    public void onRewardedVideoAdOpened() {
    }

    @Override
    public void onRewardedVideoCompleted() {
    }

    @Override
    public void onRewardedVideoStarted() {
    }

    private void updateRewardView(View view) {
        CircularProgressBar reward = (CircularProgressBar) view.findViewById(R.id.yourCircularProgressbar);
        TextView status = (TextView) view.findViewById(R.id.adRewardsStatus);
        RateWindow counter = getRewardState();
        // Shows count over limit, for example "3/10". The bar uses limit as its maximum and
        // animates to count.
        status.setText(String.format("%s/%s", counter.count, counter.limit));
        reward.setProgressMax(counter.limit);
        reward.setProgressWithAnimation(counter.count);
    }

    private RateWindow getRewardState() {
        // Read fresh from the database on each call, through the application context, so it also
        // works in callbacks that arrive after the view has changed.
        return DronyDatabase.getInstance(DronyApplication.appContext).getCounter();
    }

    private void saveRewardState(RateWindow ratewindow) {
        DronyDatabase.getInstance(DronyApplication.appContext).updateCounter(ratewindow);
    }
}
