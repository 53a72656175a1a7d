package com.syrarel.wi.bean;

/**
 * The version check's answer; MoreSetting keeps a field of this type, UpdateManager reads the
 * version code straight from SettingDao.
 */
public class Update {
}
