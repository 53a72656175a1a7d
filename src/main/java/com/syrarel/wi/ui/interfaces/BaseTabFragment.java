/*
 * An empty subclass that inherits all of BaseFragment unchanged.
 */
package com.syrarel.wi.ui.interfaces;

public class BaseTabFragment extends BaseFragment {

}
