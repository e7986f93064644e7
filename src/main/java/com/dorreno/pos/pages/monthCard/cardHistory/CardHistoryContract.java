/*
 * Declares the model, view and presenter roles for the card history screen. The model fetches with
 * caller-supplied header and parameter maps and reports through a BaseCallBack. The view adds
 * failure, context and list rendering to what BaseView provides. The presenter exposes a single
 * fetch entry point.
 */
package com.dorreno.pos.pages.monthCard.cardHistory;

import android.content.Context;

import com.dorreno.pos.bean.MonthCard;
import com.dorreno.pos.pages.BaseCallBack;
import com.dorreno.pos.pages.BaseModel;
import com.dorreno.pos.pages.BaseView;

import java.util.ArrayList;
import java.util.Map;

public interface CardHistoryContract {
    interface Model extends BaseModel {
        void getCardHistory(
                Map<String, String> headerMap,
                Map<String, String> paramsMap,
                BaseCallBack<ArrayList<MonthCard>> callBack);
    }

    interface View extends BaseView {
        void onFailed(String title, String errMsg);

        Context getContext();

        void showHistoryList(ArrayList<MonthCard> cardList);
    }

    interface Presenter {
        void getCardHistory();
    }
}
