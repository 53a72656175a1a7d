/*
 * Request kinds passed to HttpUtility; SettingDao uses Post and Get.
 */
package com.syrarel.wi.support.http;

public enum HttpMethod {
    Post,
    Get,
    Get_AVATAR_File,
    Get_PICTURE_FILE
}
