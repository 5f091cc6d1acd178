/*
 * modifyClass and changeTeacherClass make the same call, and changeStudentClass goes to another
 * endpoint. All replies land in the same two listeners, so they are judged by the same status
 * rules. No per-request state is held, so overlapping requests each end in their own callbacks.
 */
package com.obteria.macyandlarry.business.classmodify;

import android.content.Context;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.obteria.macyandlarry.api.ClassApi;

import org.json.JSONObject;

/**
 * Sends a class change for a teacher (op "A" add, "D" remove) or a student, and reports to the callback.
 * The reply is {"status":{"code":1,...}} on success, else its status or error message is shown.
 */
public class ClassModifyController {
    private final ClassModifyCallback callback;

    public ClassModifyController(Object view, ClassModifyCallback callback) {
        this.callback = callback;
    }

    public void modifyClass(Context context, String op, String schoolId, String gradeCode, String classCode, String classId) {
        callback.showLoading();
        ClassApi.changeTeacherClass(context, op, schoolId, gradeCode, classCode, classId, listener, errorListener);
    }

    public void changeTeacherClass(Context context, String op, String schoolId, String gradeCode, String classCode, String classId) {
        modifyClass(context, op, schoolId, gradeCode, classCode, classId);
    }

    public void changeStudentClass(Context context, String studentAccount, String schoolId, String gradeCode, String classCode) {
        callback.showLoading();
        ClassApi.changeStudentClass(context, studentAccount, schoolId, gradeCode, classCode, listener, errorListener);
    }

    /**
     * Field initializers run before the constructor body, so both listeners exist before any
     * request can use them.
     */
    private final Response.Listener<String> listener = new Response.Listener<String>() {
        @Override
        public void onResponse(String response) {
            callback.hideLoading();
            try {
                JSONObject json = new JSONObject(response);
                JSONObject status = json.optJSONObject("status");
                // Checks run in this order: status code 1 is success; any other status shows its
                // message; with no status, the message of an error object is shown, else the raw
                // reply. Example: {"error":{"message":"x"}} shows x.
                if (status != null && status.optInt("code") == 1) {
                    callback.onSuccess(json);
                } else if (status != null) {
                    callback.showError(status.optString("message"));
                } else {
                    JSONObject error = json.optJSONObject("error");
                    callback.showError(error != null ? error.optString("message") : response);
                }
            } catch (Exception e) {
                // A reply that is not JSON is shown as it came.
                callback.showError(response);
            }
        }
    };

    private final Response.ErrorListener errorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            callback.hideLoading();
            callback.onError(error);
        }
    };
}
