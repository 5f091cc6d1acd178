/*
 * Callbacks for the daily performance screen: send progress and errors, success for a positive or
 * a negative comment, and the two template lists. A failed template load also arrives through
 * onSendError.
 */
package com.obteria.macyandlarry.business.perform;

import com.android.volley.VolleyError;
import com.obteria.macyandlarry.entity.TemplateContent;

import java.util.List;

public interface PerformCallback {

    void onSendStart();

    void onSendError(VolleyError error);

    void onSendEnd();

    void onPositiveSendSuccess();

    void onNegativeSendSuccess();

    void onPositiveTemplatesLoaded(List<TemplateContent> templates);

    void onNegativeTemplatesLoaded(List<TemplateContent> templates);
}
