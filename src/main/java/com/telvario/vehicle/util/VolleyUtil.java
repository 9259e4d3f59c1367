/*
 * Sends POST requests through the request queue held by VehicleApplication. The helpers differ in
 * how they encode parameters and how they parse the reply. The JSON helpers put the parameter map
 * into a JSON body, while the string helper sends it as form fields. Each call only enqueues, so
 * callbacks run later, and cancelAllRequest hands cancellation to the application.
 */
package com.telvario.vehicle.util;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.telvario.vehicle.VehicleApplication;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class VolleyUtil {
    /**
     * 禁止实例化
     */
    private VolleyUtil() {
    }

    public static void cancelAllRequest() {
        VehicleApplication.getInstance().cancelPendingRequests();
    }

    /**
     * 发送一个{@link com.android.volley.toolbox.JsonObjectRequest}
     *
     * @param url             请求地址
     * @param params          请求参数
     * @param responseOK      请求返回成功时的回调
     * @param responseBad     请求返回失败时的回调
     */
    public static void jsonObjectRequest(
            String url, Map<String, String> params,
            Response.Listener<JSONObject> responseOK,
            Response.ErrorListener responseBad) {
        // The parameter map becomes the JSON request body, so the server receives
        // {"User":…,"Password":…} rather than form fields.
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, url, new JSONObject(params), responseOK, responseBad);
        VehicleApplication.getInstance().addToRequestQueue(jsonObjectRequest);
    }

    /**
     * 发送一个{@link com.android.volley.toolbox.JsonArrayRequest}
     *
     * @param url             请求地址
     * @param params          请求参数
     * @param responseOK      请求返回成功时的回调
     * @param responseBad     请求返回失败时的回调
     */
    public static void jsonArrayRequest(
            String url, Map<String, String> params,
            Response.Listener<JSONArray> responseOK, Response.ErrorListener responseBad) {
        // The body is a JSON object even though the reply is parsed as a JSON array.
        JsonArrayRequest jsonArrayRequest = new JsonArrayRequest(Request.Method.POST, url, new JSONObject(params), responseOK, responseBad);
        VehicleApplication.getInstance().addToRequestQueue(jsonArrayRequest);
    }

    /**
     * 发送一个{@link com.android.volley.toolbox.StringRequest}
     *
     * @param url             请求地址
     * @param params          请求参数
     * @param responseOK      请求返回成功时的回调
     * @param responseBad     请求返回失败时的回调
     */
    public static void stringRequest(
            String url, final Map<String, String> params,
            Response.Listener<String> responseOK, Response.ErrorListener responseBad) {
        VehicleApplication.getInstance().addToRequestQueue(
                new StringRequest(Request.Method.POST, url, responseOK, responseBad){
                    @Override
                    protected Map<String, String> getParams() throws AuthFailureError {
                        // Returns the caller's map itself, which Volley reads when it builds the
                        // body, so changes made to it before then are sent.
                        return params;
                    }
                });
    }
}
