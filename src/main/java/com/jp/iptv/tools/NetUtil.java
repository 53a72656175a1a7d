/*
 * Checks connectivity and Wi-Fi state through Android system services, switches Wi-Fi on or off,
 * holds a Wi-Fi lock, and runs blocking HTTP POST and GET requests that return the response text
 * or null. The three request methods and stopupload are synchronized on the class. They share the
 * static connection and reader fields, so only one request runs at a time. Each request opens the
 * connection, sets headers and timeouts, connects, optionally reads the body, records elapsedTime
 * and then reads the status code. Its finally block closes the reader, disconnects and clears both
 * fields. A caught exception or any status other than 200 yields null.
 */
package com.jp.iptv.tools;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;

/**
 *
 * @category 运行网络的工具类
 *
 */
public class NetUtil {

    /**
     * Both values are milliseconds, so 10 seconds each; doPost and doGet use them, while
     * doGetUrlCheck takes its timeouts from the caller.
     */
    private static final int CONNECT_TIMEOUT = 10000;
    private static final int READ_TIMEOUT = 10000;

    /**
     * Set when a request opens its connection and reset to null in that request's finally block,
     * so between requests it is normally null.
     */
    static HttpURLConnection urlConn = null;
    /**
     * Holds the reader over the response body only while a request is reading; it is cleared in
     * the same finally block as the connection.
     */
    static InputStreamReader in = null;
    /**
     * Milliseconds from just before the URL is parsed until the body has been read, or until the
     * body is written when no result is wanted; the response-code call is not included. A request
     * that throws before that point leaves the previous value in place.
     */
    public static long elapsedTime = 0;
    /**
     * One lock for the whole process, created lazily by takeWifiLock and dropped by
     * releaseWifiLock.
     */
    static WifiManager.WifiLock wifiLock = null;

    /*************************************************************
     * Function Name :： isNetAvailable
     *
     * Description :： 获取网络是否可用
     */
    public static boolean isNetAvailable(Context context) {
        // Returns true only when there is an active network that reports itself available; with no
        // active network the info is null and the result is false.
        ConnectivityManager cwjManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkinfo = cwjManager.getActiveNetworkInfo();
        if (networkinfo != null && networkinfo.isAvailable()) {
            return true;
        }
        return false;
    }

    /*************************************************************
     * Function Name :： isWIFIActivate
     *
     * Description :： 获取WIFI是否开启
     */
    public static boolean isWIFIActivate(Context context) {
        // Reports whether the Wi-Fi radio is enabled, not whether it is connected to an access
        // point.
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        return wifiManager.isWifiEnabled();
    }

    /*************************************************************
     * Function Name :： changeWIFIStatus
     *
     * Description :： 修改Wifi连接状态
     */
    public static void changeWIFIStatus(Context context, boolean statu) {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        // The boolean that setWifiEnabled returns, which says whether the request was accepted, is
        // ignored.
        wifiManager.setWifiEnabled(statu);
    }

    /*************************************************************
     * Function Name :： takeWifiLock
     *
     * Description :： 设备wifi锁，用于在休眠时仍需下载的设备
     */
    public static void takeWifiLock(Context context) {
        LogUtil.d("takeWifiLock", "Taking wifi lock");
        // The lock is built once and reused by later calls until releaseWifiLock clears it.
        if (wifiLock == null) {

            WifiManager mgr = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            wifiLock = mgr.createWifiLock("TPIV");
            // With reference counting off, any number of acquire calls are undone by one release,
            // so repeated takeWifiLock calls need no matching releases.
            wifiLock.setReferenceCounted(false);
        }

        wifiLock.acquire();
    }

    /*************************************************************
     * Function Name :： releaseWifiLock
     *
     * Description :： 释放wifi锁，使wifi状态可改变
     */
    public static void releaseWifiLock() {
        LogUtil.d("releaseWifiLock", "Releasing wifi lock");
        if (wifiLock != null) {
            // Clearing the field after release makes the next takeWifiLock build a new lock;
            // calling this when no lock is held does nothing.
            wifiLock.release();
            wifiLock = null;
        }
    }

    /*************************************************************
     * Function Name :： doPost
     *
     * Description :： HTTP POST 方法
     */
    public synchronized static String doPost(final String url, final String[] msg, final String[] paramter, final boolean getResult) {
        // Starting from "" rather than null means a 200 response with getResult false returns "",
        // so callers can tell success without a body from failure.
        String reString = "";
        StringBuffer buffer = null;
        // Stays 0 when an exception fires before the status is read, which also forces null at the
        // end.
        int retCode = 0;

        try {

            long startTime = System.currentTimeMillis();
            URL _url = new URL(url);

            urlConn = (HttpURLConnection) _url.openConnection();
            urlConn.setDoInput(true);
            urlConn.setDoOutput(true);
            urlConn.setRequestMethod("POST");
            urlConn.setUseCaches(false);
            urlConn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            urlConn.setRequestProperty("Charset", "utf-8");
            urlConn.setConnectTimeout(CONNECT_TIMEOUT);
            urlConn.setReadTimeout(READ_TIMEOUT);

            urlConn.connect();
            // The body stream is opened after connect, and the request is sent when it is written
            // and closed.
            DataOutputStream dos = new DataOutputStream(urlConn.getOutputStream());
            buffer = new StringBuffer();
            // Builds a form body of name=value& pairs, with the names appended raw and only the
            // values URL-encoded as UTF-8; if encoding fails the raw value is used. For example,
            // msg {"id","q"} and paramter {"7","a b"} give "id=7&q=a+b&app=wist&". The loop runs
            // over paramter's length and uses the same index into msg.
            if (msg != null) {
                for (int i = 0; i < paramter.length; i++) {
                    try {
                        buffer.append(msg[i]).append("=").append(URLEncoder.encode(paramter[i], "utf-8")).append("&");
                    } catch (UnsupportedEncodingException ex) {
                        ex.getMessage();
                        buffer.append(msg[i]).append("=").append(paramter[i]).append("&");
                    }
                }
            }
            // Appended on every call, even when msg is null, so the body is never empty and always
            // ends in "&".
            buffer.append("app=wist&");

            // writeBytes sends one byte per char, its low eight bits; URL-encoded values contain
            // only ASCII characters.
            dos.writeBytes(buffer.toString());
            dos.flush();
            dos.close();

            // readLine drops line terminators, so the lines are joined with nothing between them:
            // a body of "a\nb" is returned as "ab". The reader uses the platform default charset.
            if (getResult) {
                in = new InputStreamReader(urlConn.getInputStream());
                BufferedReader buffer1 = new BufferedReader(in);
                String inputLine = null;
                while ((inputLine = buffer1.readLine()) != null) {
                    reString += inputLine;
                }
                in.close();
            }
            elapsedTime = System.currentTimeMillis() - startTime;

            // The status is read after the body. For a 404 or 410, getInputStream throws
            // FileNotFoundException before this line is reached when getResult is true, and the
            // catch turns that into null.
            retCode = urlConn.getResponseCode();

        } catch (SocketTimeoutException e) {
            LogUtil.d("HttpConnection", "Socket Timeout Exception");
            e.printStackTrace();
            reString = null;
        } catch (MalformedURLException e) {
            LogUtil.d("HttpConnection", "Malformed URL Exception");
            e.printStackTrace();
            reString = null;
        } catch (SocketException e) {
            LogUtil.d("HttpConnection", "Socket Exception");
            e.printStackTrace();
            reString = null;
        } catch (FileNotFoundException e) {
            LogUtil.d("HttpConnection", "File Not Found Exception");
            e.printStackTrace();
            reString = null;
        } catch (IOException e) {
            LogUtil.d("HttpConnection", "IO Exception");
            e.printStackTrace();
            reString = null;
        } catch (Exception e) {
            LogUtil.d("HttpConnection", "Exception");
            e.printStackTrace();
            reString = null;
        } finally {
            // Clearing the shared fields here leaves no stale connection or reader for the next
            // request or for stopupload.
            if (in != null) {
                try {
                    in.close();
                    in = null;
                } catch (IOException e) {

                }
            }
            if (urlConn != null) {
                urlConn.disconnect();
                urlConn = null;
            }
        }
        // Any status other than exactly 200, including 201 or 204, discards the body that was read
        // and returns null.
        if (retCode != 200) {
            reString = null;
        }
        return reString;

    }

    /*************************************************************
     * Function Name :： doGet
     *
     * Description :： HTTP GET 方法
     */
    public synchronized static String doGet(final String url, final boolean getResult) {
        // Follows the same steps as doPost, except that no body is written; the form Content-Type
        // header is still sent.
        String reString = "";
        int retCode = 0;
        try {

            long startTime = System.currentTimeMillis();
            URL _url = new URL(url);

            urlConn = (HttpURLConnection) _url.openConnection();
            urlConn.setDoInput(true);
            // No output: on Android's stack an output-enabled GET goes out as POST.
            urlConn.setDoOutput(false);
            urlConn.setRequestMethod("GET");
            urlConn.setUseCaches(false);
            /**** ***** begin header definition in HTTP ******** *******/
            urlConn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            urlConn.setRequestProperty("Charset", "utf-8");
            /**** ***** end header definition in HTTP ******** *******/
            urlConn.setConnectTimeout(CONNECT_TIMEOUT);
            urlConn.setReadTimeout(READ_TIMEOUT);

            urlConn.connect();

            // Reads the body the same way doPost does: lines are joined without separators and
            // decoded with the default charset.
            if (getResult) {
                in = new InputStreamReader(urlConn.getInputStream());
                BufferedReader buffer1 = new BufferedReader(in);
                String inputLine = null;
                while ((inputLine = buffer1.readLine()) != null) {
                    reString += inputLine;
                }
                in.close();
            }
            elapsedTime = System.currentTimeMillis() - startTime;

            // As in doPost, an error status usually throws from getInputStream first when
            // getResult is true.
            retCode = urlConn.getResponseCode();

        } catch (SocketTimeoutException e) {
            LogUtil.d("HttpConnection", "Socket Timeout Exception");
            e.printStackTrace();
            reString = null;
        } catch (MalformedURLException e) {
            LogUtil.d("HttpConnection", "Malformed URL Exception");
            e.printStackTrace();
            reString = null;
        } catch (SocketException e) {
            LogUtil.d("HttpConnection", "Socket Exception");
            e.printStackTrace();
            reString = null;
        } catch (FileNotFoundException e) {
            LogUtil.d("HttpConnection", "File Not Found Exception");
            e.printStackTrace();
            reString = null;
        } catch (IllegalStateException e) {
            LogUtil.d("HttpConnection", "IllegalStateException");
            e.printStackTrace();
            reString = null;
        } catch (IOException e) {
            LogUtil.d("HttpConnection", "IO Exception");
            e.printStackTrace();
            reString = null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                    in = null;
                } catch (IOException e) {

                }
            }
            if (urlConn != null) {
                urlConn.disconnect();
                urlConn = null;
            }
        }
        // Only a 200 status keeps the result, which is "" when getResult is false.
        if (retCode != 200) {
            reString = null;
        }
        return reString;

    }

    /***************************************************************************
     * Function Name :： doGetUrlCheck
     * <p>
     * Description :： HTTP GET 方法,可指定连接和读取超时时间，读到非空内容即返回
     */
    public synchronized static String doGetUrlCheck(final String url, final boolean getResult, int connect, int read) {
        // Same as doGet, except that the timeouts come from the caller and reading stops at the
        // first non-empty line.
        String reString = "";
        int retCode = 0;
        try {

            long startTime = System.currentTimeMillis();
            URL _url = new URL(url);

            urlConn = (HttpURLConnection) _url.openConnection();
            urlConn.setDoInput(true);
            // No output: on Android's stack an output-enabled GET goes out as POST.
            urlConn.setDoOutput(false);
            urlConn.setRequestMethod("GET");
            urlConn.setUseCaches(false);
            /**** ***** begin header definition in HTTP ******** *******/
            urlConn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            urlConn.setRequestProperty("Charset", "utf-8");
            /**** ***** end header definition in HTTP ******** *******/
            urlConn.setConnectTimeout(connect);
            urlConn.setReadTimeout(read);

            urlConn.connect();

            if (getResult) {
                in = new InputStreamReader(urlConn.getInputStream());
                BufferedReader buffer1 = new BufferedReader(in);
                String inputLine = null;
                while ((inputLine = buffer1.readLine()) != null) {
                    reString += inputLine;
                    // An empty line leaves reString at length 0, so the loop goes on. For a body
                    // of "\nOK\nmore", the first line adds "", the second makes it "OK" (length 2)
                    // and the loop breaks, so "OK" is returned when the status is 200. The unread
                    // rest is dropped when the reader is closed and the connection disconnected.
                    if (reString.length() > 0) {
                        break;
                    }
                }
                in.close();
            }
            // Because the loop breaks early, this measures the time until the first non-empty line
            // rather than the full download.
            elapsedTime = System.currentTimeMillis() - startTime;

            retCode = urlConn.getResponseCode();

        } catch (SocketTimeoutException e) {
            LogUtil.d("HttpConnection", "Socket Timeout Exception");
            e.printStackTrace();
            reString = null;
        } catch (MalformedURLException e) {
            LogUtil.d("HttpConnection", "Malformed URL Exception");
            e.printStackTrace();
            reString = null;
        } catch (SocketException e) {
            LogUtil.d("HttpConnection", "Socket Exception");
            e.printStackTrace();
            reString = null;
        } catch (FileNotFoundException e) {
            LogUtil.d("HttpConnection", "File Not Found Exception");
            e.printStackTrace();
            reString = null;
        } catch (IllegalStateException e) {
            LogUtil.d("HttpConnection", "IllegalStateException");
            e.printStackTrace();
            reString = null;
        } catch (IOException e) {
            LogUtil.d("HttpConnection", "IO Exception");
            e.printStackTrace();
            reString = null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                    in = null;
                } catch (IOException e) {

                }
            }
            if (urlConn != null) {
                urlConn.disconnect();
                urlConn = null;
            }
        }
        // Even when content was read, it is returned only if the status is exactly 200.
        if (retCode != 200) {
            reString = null;
        }
        return reString;

    }

    /*************************************************************
     * Function Name :： getWIFISSID
     *
     * Description :： 获取WIFI热点名称
     */
    public static String getWIFISSID(Context context) {
        // Returns null for a null context or when Wi-Fi is disabled. Otherwise it returns the SSID
        // from the current connection info, which Android wraps in double quotes when the name
        // decodes as UTF-8.
        if (context != null && isWIFIActivate(context)) {
            WifiManager wifiInfo = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            return wifiInfo.getConnectionInfo().getSSID();
        } else return null;
    }

    /**
     *
     * Description: 清除当前连接和输入流的引用
     */
    public synchronized static void stopupload() {
        // Waits for a running request, which closes its reader and disconnects before it ends;
        // then drops the references.
        urlConn = null;
        in = null;
    }

}
