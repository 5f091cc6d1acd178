/*
 * Callbacks the JS bridge uses to drive the page that hosts it: closing and navigating pages,
 * showing loading state, messages and errors, and handing back cropped image data and payment
 * results.
 */
package com.obteria.macyandlarry.webview;

public interface JsCallbackListener {


    void closePage();

    void sendAction(int action);

    void showMessage(String msg);

    void onImageSaved(String cropArea, String ucode);

    void onPayResult(String status, String result, String callback);

    void setNeedReload(boolean isNeedReload);

    void closeAllPages();

    void showError(String msg);

    void showLoading();

    void showLoadingText(String msg);

    void hideLoading();

    void changeRootUrl(String url);

    void refresh();

    void setCurrentChapter(String chapter);

    void popToRoot();

    void setWxPayOrder(String params);

    void onWxPayResult();


}
