package de.seltato.meinchatportal.json;

import android.content.Context;

import com.google.gson.annotations.SerializedName;

import de.seltato.meinchatportal.helper.UserStatusHelper;

/**
 * This is the PriceListItem for a Text Chat Item
 */
public class PriceListItem {
    /**
     * Each per-flatrate field holds a cost status code (-1, 1 or 2). staticcost holds the actual
     * cost.
     */
    @SerializedName("Basic")
    private Integer mCostStatusBasic;
    @SerializedName("FlatS")
    private Integer mCostStatusFlatS;
    @SerializedName("FlatM")
    private Integer mCostStatusFlatM;
    @SerializedName("FlatL")
    private Integer mCostStatusFlatL;
    @SerializedName("staticcost")
    private Integer mDefaultCosts;
    /**
     * This element contains the url of the picture that shall be shown if the
     * user status is not allowed to see the correct image of the chat partner
     */
    @SerializedName("imagefree")
    private String mImageFreeUrl;

    @Override
    public String toString() {
        return "PriceListItem{" +
                "mCostStatusBasic=" + mCostStatusBasic +
                ", mCostStatusFlatS=" + mCostStatusFlatS +
                ", mCostStatusFlatM=" + mCostStatusFlatM +
                ", mCostStatusFlatL=" + mCostStatusFlatL +
                ", mDefaultCosts=" + mDefaultCosts +
                ", mImageFreeUrl='" + mImageFreeUrl + '\'' +
                '}';
    }

    public String getImageFreeUrl() {
        return mImageFreeUrl;
    }

    /**
     * Cost states:
     * -1 the status is not allowed to chat
     * 1 the user has to pay the costs
     * 2 in Basic the chat is free if the free balance covers the costs, otherwise the costs apply;
     *   in the flatrates the costs apply
     *
     * @return 0 if the chat is free, the costs if they apply, -1 if the status is not enabled to chat
     */
    public int getCosts(PaymentPackage.FlatrateType flatrateType, Context context){
        // When the status for the given flatrate is absent, or is a code other than -1, 1 or 2,
        // the cost stays 0 and the chat counts as free.
        int cost = 0;

        switch (flatrateType){
            case Basic:
                if(mCostStatusBasic == null){
                    break;
                }
                if(-1 == mCostStatusBasic){
                    cost = -1;
                    break;
                }
                if(1 == mCostStatusBasic){
                    cost = mDefaultCosts;
                    break;
                }
                // A negative free balance is not treated as covering the costs, so the default
                // cost applies. For example, a balance of 50 with a cost of 30 gives 0, and a
                // balance of 20 gives 30.
                if(2 == mCostStatusBasic){
                    // free balance covers the costs
                    if(UserStatusHelper.getBalanceFreeAsNumber(context) > -1 && mDefaultCosts <= UserStatusHelper.getBalanceFreeAsNumber(context)){
                        cost = 0;
                        break;
                    }
                    // otherwise use the default price
                    cost = mDefaultCosts;
                    break;
                }
                break;
            case FlatS:
                if(mCostStatusFlatS == null){
                    break;
                }
                if(-1 == mCostStatusFlatS){
                    cost = -1;
                    break;
                }
                // In the flatrates, status 1 and status 2 both charge the default cost. Only Basic
                // uses the free balance.
                if(1 == mCostStatusFlatS || 2 == mCostStatusFlatS){
                    cost = mDefaultCosts;
                    break;
                }
                break;
            case FlatM:
                if(mCostStatusFlatM == null){
                    break;
                }
                if(-1 == mCostStatusFlatM){
                    cost = -1;
                    break;
                }
                if(1 == mCostStatusFlatM || 2 == mCostStatusFlatM){
                    cost = mDefaultCosts;
                    break;
                }
                break;
            case FlatL:
                if(mCostStatusFlatL == null){
                    break;
                }
                if(-1 == mCostStatusFlatL){
                    cost = -1;
                    break;
                }
                if(1 == mCostStatusFlatL || 2 == mCostStatusFlatL){
                    cost = mDefaultCosts;
                    break;
                }
                break;
        }


        return cost;
    }

    /**
     * Returns the raw status code stored for the given flatrate. The -1 default stays only if no
     * case matches.
     */
    public int getCostStatus(PaymentPackage.FlatrateType flatrateType){
        int costStatus = -1;

        switch (flatrateType){
            case Basic:
                costStatus = mCostStatusBasic;
                break;
            case FlatS:
                costStatus = mCostStatusFlatS;
                break;
            case FlatM:
                costStatus = mCostStatusFlatM;
                break;
            case FlatL:
                costStatus = mCostStatusFlatL;
                break;
        }


        return costStatus;
    }
}
