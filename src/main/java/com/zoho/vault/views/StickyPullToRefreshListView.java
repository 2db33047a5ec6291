/*
 * Declares an empty public class with no fields or methods.
 */
package com.zoho.vault.views;

public class StickyPullToRefreshListView {
}
