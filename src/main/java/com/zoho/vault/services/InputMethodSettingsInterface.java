/*
 * Setters for the title of the input method settings category and for the subtype enabler's icon
 * and title, each taking a resource id or a value directly.
 */
package com.zoho.vault.services;

import android.graphics.drawable.Drawable;

public interface InputMethodSettingsInterface {

	public void setInputMethodSettingsCategoryTitle(int resId);

	public void setInputMethodSettingsCategoryTitle(CharSequence title);

	public void setSubtypeEnablerIcon(int resId);

	public void setSubtypeEnablerIcon(Drawable drawable);

	public void setSubtypeEnablerTitle(int resId);

	public void setSubtypeEnablerTitle(CharSequence title);
}
