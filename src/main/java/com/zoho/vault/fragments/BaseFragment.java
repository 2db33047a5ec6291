/*
 * Abstract Fragment base type that also implements the OnBackPressed interface.
 */
package com.zoho.vault.fragments;

import android.support.v4.app.Fragment;

import com.zoho.vault.interfaces.OnBackPressed;

public abstract class  BaseFragment extends Fragment implements OnBackPressed{
}
