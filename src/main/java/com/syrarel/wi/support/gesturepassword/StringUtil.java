package com.syrarel.wi.support.gesturepassword;

import com.syrarel.wi.support.utils.StringUtility;

/**
 * The same helpers as StringUtility, under the name some screens use.
 */
public class StringUtil extends StringUtility {
}
