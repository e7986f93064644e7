/*
 * Declares the photo-taking screen's view and presenter contract, in which the presenter's only
 * job is to initialize the OCR access token.
 */
package com.dorreno.pos.pages.platePhotoTake;

import android.content.Context;

import com.dorreno.pos.pages.BaseView;

public interface PlatePhotoTakeContract {
    interface View extends BaseView {
        void initView();

        void onFailed(String title, String message);

        Context getContext();
    }

    interface Presenter {
        void initOcrAccessToken();
    }
}
