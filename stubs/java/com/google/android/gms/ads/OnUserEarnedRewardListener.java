// Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads): the user watched enough to earn
// the reward.
package com.google.android.gms.ads;

import com.google.android.gms.ads.rewarded.RewardItem;

public interface OnUserEarnedRewardListener {
    void onUserEarnedReward(RewardItem rewardItem);
}
