/*
 * Wraps two synchronous HTTP calls made through HttpUtility. The version check sends the app id
 * and parses the body as an integer. The SMS call posts the phone number, the code followed by a
 * localized message, facID and pas, then reads the reply as a JSON array of Record maps. Both
 * catch every exception, so callers only see numbers: a version, or 0 for failure, and 1 or 0 for
 * the SMS result.
 */
package com.syrarel.wi.dao.settingdao;

import com.alibaba.fastjson.JSON;
import com.syrarel.wi.R;
import com.syrarel.wi.bean.Record;
import com.syrarel.wi.support.http.HttpMethod;
import com.syrarel.wi.support.http.HttpUtility;
import com.syrarel.wi.support.utils.AppLogger;
import com.syrarel.wi.support.utils.Constants;
import com.syrarel.wi.support.utils.GlobalContext;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SettingDao {
    public static int getAppVersion() {
        Map<String, String> paramsMap = new HashMap<>();
        int versionCode = 0;
        try {
            paramsMap.put("appid", "witsmart");
            String result = HttpUtility.getInstance().executeNormalTask(HttpMethod.Get, Constants.CHECK_VERSION, paramsMap);
            // An empty body leaves the result at 0; a body of "12" gives 12, and "abc" is caught
            // and gives 0.
            if (result.length() > 0) {
                try {
                    versionCode = Integer.parseInt(result) + 0;
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                    versionCode = 0;
                }
            }
        } catch (Exception e2) {
            e2.printStackTrace();
            versionCode = 0;
        }
        return versionCode;
    }

    public static int sendSMS(String phone, String facId, String psw, String code) {
        Map<String, String> paramsMap = new HashMap<>();
        paramsMap.put("phone", phone);
        paramsMap.put("sms", String.valueOf(code) + " " + GlobalContext.getInstance().getString(R.string.sms_register_massage));
        paramsMap.put("facID", facId);
        paramsMap.put("pas", psw);
        try {
            String result = HttpUtility.getInstance().executeNormalTask(HttpMethod.Post, Constants.SEND_SMS, paramsMap);
            List<Record> records = JSON.parseArray(result, Record.class);
            if (records != null && !records.isEmpty()) {
                Record record = records.get(0);
                int errorCode = record.getInt("ErrorCode");
                String errorMsg = record.getString("ErrorMSG");
                AppLogger.i("errorCode : " + errorCode + "errorMsg : " + errorMsg);
                // Only the first record is inspected, and a missing ErrorCode reads as 0 through
                // Record.getInt, which counts as success and returns 1.
                return errorCode == 0 ? 1 : 0;
            }
            return 0;
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }
}
