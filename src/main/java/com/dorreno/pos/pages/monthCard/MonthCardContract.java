/*
 * Declares the model, presenter and view roles for the month-card screen. The model fetches raw
 * cards using headers and params from the caller and reports through a callback, and the view gets
 * either the card list or a failure given as a title and a message.
 */
package com.dorreno.pos.pages.monthCard;

import android.content.Context;

import com.dorreno.pos.bean.MonthCard;
import com.dorreno.pos.pages.BaseCallBack;
import com.dorreno.pos.pages.BaseModel;
import com.dorreno.pos.pages.BaseView;

import java.util.ArrayList;
import java.util.Map;

public interface MonthCardContract {

    interface Model extends BaseModel {
        void getRawCardList(Map<String,String> headerMap,Map<String,String> paramsMap, BaseCallBack<ArrayList<MonthCard>> callBack);
    }

    interface Presenter {
        void getRawCardList();
    }

    interface View extends BaseView {
        Context getContext();
        void onFailed(final String title, final String errMsg);

        void showRawCardList(ArrayList<MonthCard> cardList);
    }
}
