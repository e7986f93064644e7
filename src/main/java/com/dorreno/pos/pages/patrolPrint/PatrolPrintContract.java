/*
 * Declares the three roles of the patrol-print screen. The view asks the presenter for parking
 * lots or print info. The presenter reads the cookie, builds request maps and calls the model. The
 * model reports back through BaseCallBack, and the presenter turns that into view calls.
 */
package com.dorreno.pos.pages.patrolPrint;

import android.content.Context;

import com.dorreno.pos.bean.PrintInfo;
import com.dorreno.pos.pages.BaseCallBack;
import com.dorreno.pos.pages.BaseModel;
import com.dorreno.pos.pages.BaseView;
import com.dorreno.pos.pages.parkingLots.LotList;

import java.util.Map;

public interface PatrolPrintContract {
    interface Presenter{
        void getLots(String location, int page);
        void getPatrolPrintInfo(String lotId, String currSpotId, boolean reverse);
        /**
         * The three-argument form forwards here with reget set to false, and both flags reach the
         * server as query parameters.
         */
        void getPatrolPrintInfo(String lotId, String currSpotId, boolean reverse, boolean reget);
        void uploadPrintInfo(String ticketId);
    }

    interface View extends BaseView{
        void showLotList(LotList list);
        void showLotPopWindow();
        void showPrintInfo(PrintInfo printInfo);
        void uploadPrintInfoSuccess();
        void onFailed(String title, String message);
        Context getContext();
    }

    interface Model extends BaseModel{
        /**
         * This call takes the raw cookie and builds its own headers, while the other two receive
         * ready-made header and parameter maps.
         */
        void getLots(String cookie, String location, int page, BaseCallBack<LotList> baseCallBack);
        void getPatrolPrintInfo(Map<String, String> headers, Map<String, String> params, BaseCallBack<PrintInfo> baseCallBack);
        void uploadPrintInfo(String ticketId,Map<String, String> headers, Map<String, String> params, BaseCallBack<String> baseCallBack);
    }
}
