// Stand-in for the classroom-PC link library (not served): the notifications it sends to the app.
package com.valrivel.teachHelper;

public interface HelperCallBackInterface {
    void serverFoundNotify(String server);

    void serverDeleteNotify(String server);

    void openPPTRetNotify(String openPPTRet);

    void PPTIndexNotify(int index);

    void serverDisplayNotify(int x, int y);

    void uploadFileNotify(int index, int percent);

    void InvokeFailNotify();

    void loginStatusNotify(String ret);
}
