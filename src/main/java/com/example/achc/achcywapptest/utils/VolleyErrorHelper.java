/*
 * Maps a failed Volley request to one of four user messages by its error class, with a general
 * message for any class not listed.
 */
package com.example.achc.achcywapptest.utils;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;

/** Turns a Volley error into a message for the user. */
public class VolleyErrorHelper {
    public static String getMessage(VolleyError error, Context context) {
        if (error instanceof TimeoutError) {
            return "连接服务器超时，请稍后重试";
        } else if (error instanceof NoConnectionError || error instanceof NetworkError) {
            // NoConnectionError extends NetworkError in Volley, so both reach this message; a
            // timeout is tested first.
            return "网络连接失败，请检查网络";
        } else if (error instanceof ServerError || error instanceof AuthFailureError) {
            return "服务器异常，请稍后重试";
        }
        return "请求失败，请稍后重试";
    }
}
