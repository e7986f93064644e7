/*
 * Groups the interfaces for the parking-lot screen: the activity view handles the lot list, popup
 * and tabs, the fragment view shows pages of spots, and the model fetches spots and lots
 * asynchronously through BaseCallBack. The presenter fetches lots for a location and page.
 */
package com.dorreno.pos.pages.parkingLots;

import android.content.Context;

import androidx.fragment.app.FragmentTransaction;

import com.dorreno.pos.bean.ParkingSpot;
import com.dorreno.pos.pages.BaseCallBack;
import com.dorreno.pos.pages.BaseModel;
import com.dorreno.pos.pages.BaseView;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONObject;

public interface ParkingLotsContract {
    interface  Model extends BaseModel{
        /**
         * Spot results come back as a raw JSONObject, while lot results come back already parsed
         * into a LotList.
         */
        void getSpots(Map<String, String> params, Map<String, String> headers, BaseCallBack<JSONObject> baseCallBack);
        void getLots(String location, String city, int page, BaseCallBack<LotList> callback);
    }

    interface FragmentView extends BaseView {
        /**
         * Delivers one page of spots together with the lot's spot counters.
         */
        void showParkingSpotList(ArrayList<ParkingSpot> parkingSpotList, int total, int occupy, int recorded, int unrecord);
        void onFailed(String title, String errMsg);
        Context getFragmentActivity();
    }

    interface ActivityView extends BaseView {
        void showLotPopWindow();
        void showLotList(LotList lotList);
        void onFailed(String title, String errMsg);
        void onClickTab(int tabIndex);
        void hideFragments(FragmentTransaction fragmentTransaction);
        Context getContext();
        void initView();
    }

    interface Presenter {
        /**
         * Takes only a location and a page; the model's getLots also needs a city, so the
         * presenter must supply one.
         */
        void getLots(String location, int page);
    }
}
