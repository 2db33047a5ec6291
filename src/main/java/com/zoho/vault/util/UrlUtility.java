/*
 * Builds the REST endpoint URLs the app calls, each by joining a base URL from VaultDelegate with
 * a path template read from string resources. Templates with placeholders are filled by
 * String.format, and list and search queries get their parameters appended with '&'. Some builders
 * turn spaces into %20, but no other character is encoded. The builders keep no state of their own
 * between calls.
 */
package com.zoho.vault.util;

import com.zoho.vault.R;

public enum UrlUtility {
	INSTANCE;
	VaultDelegate delegate = VaultDelegate.dINSTANCE;
	
	public String getUserImageUrl(){
		// The contact image path is joined to the image base URL, not the root URL.
		return delegate.getImgUrl() + delegate.getResources().getString(R.string.contact_img_url);
	}
	
	public String getSaltUrl(){
    	return VaultDelegate.dINSTANCE.getRootUrl() + 
    	delegate.getResources().getString(R.string.get_login_url);
	}
	
	public String getSecretTypesUrl(){
    	return VaultDelegate.dINSTANCE.getRootUrl() + 
    	delegate.getResources().getString(R.string.secret_types_url);
	}
	
	public String getChambersUrl(){
    	return VaultDelegate.dINSTANCE.getRootUrl() + 
    	delegate.getResources().getString(R.string.chambers_url);
	}
	
	public String getPwdPolicyUrl(){
    	return VaultDelegate.dINSTANCE.getRootUrl() + 
    	delegate.getResources().getString(R.string.pwd_policy_url);
	}
	
	public String getOpenVaultUrl(String authPass){
    	String openVaultUrl;
    	// With a non-null authPass the template receives it along with the number 200; without
    	// one, the new-user template receives only 200.
    	if(authPass != null){
    		openVaultUrl = VaultDelegate.dINSTANCE.getRootUrl() + 
    		String.format(delegate.getResources().getString(R.string.open_vault_url), authPass, 200);
    	}
    	else{
    		openVaultUrl = delegate.getRootUrl() + 
    		String.format(delegate.getResources().getString(R.string.open_vault_new_user_url), 200);
    	}
    	return openVaultUrl;
	}
	
	public String getLogOutUrl(){
    	// The logout URL sits on the accounts base URL and carries the current auth token from
    	// VaultUtil.
    	return delegate.getAccountsUrl() + 
    	String.format(delegate.getResources().getString(R.string.delete_authtoken_url),VaultUtil.INSTANCE.getAuthToken());
	}
	
	public String getSecretColsUrl(){
    	return VaultDelegate.dINSTANCE.getRootUrl() + 
    	delegate.getResources().getString(R.string.secret_type_columns_url);
	}
	
	public String getFavUrl(){
		// replaceAll takes a regex, but a single space matches only itself, so every space becomes
		// %20 and nothing else is encoded.
		return (VaultDelegate.dINSTANCE.getRootUrl() + 
		delegate.getResources().getString(R.string.secret_favorites_url)).replaceAll(" ", "%20");
	}
	
	public String getShareDetailsUrl(long id){
		return (VaultDelegate.dINSTANCE.getRootUrl() + 
		String.format(delegate.getResources().getString(R.string.share_details_url),id)).replaceAll(" ", "%20");
	}
	
	public String getSecretsUrl(int mFilterActive, String filterId, int mStartIndex){
    	// Pages are 200 secrets long and the filter kind picks the template and parameter; for
    	// example, FILTER_CHAMBER with filterId 42 and mStartIndex 200 appends
    	// &chamberId=42&startIndex=200&limit=200. A filter kind that matches no branch returns the
    	// empty string.
    	String url="";
    	if(mFilterActive == VaultUtil.FILTER_REGULAR ){
    		// ALL sends no filter parameter; any other id goes into &filter=.
    		if(!"ALL".equals(filterId)){
    			url = VaultDelegate.dINSTANCE.getRootUrl() + 
    			VaultDelegate.dINSTANCE.getResources().getString(R.string.get_secret_url)+"&filter="+filterId+"&startIndex="+mStartIndex + "&limit=200";
    		}
    		else{
    			url = VaultDelegate.dINSTANCE.getRootUrl() + 
    			VaultDelegate.dINSTANCE.getResources().getString(R.string.get_secret_url) + "&startIndex="+mStartIndex + "&limit=200";
    		}
			
    	}
    	else if(mFilterActive == VaultUtil.FILTER_CHAMBER){
    		url = VaultDelegate.dINSTANCE.getRootUrl() + 
    		VaultDelegate.dINSTANCE.getResources().getString(R.string.chambers_secrets_url)+"&chamberId="+filterId+"&startIndex="+mStartIndex + "&limit=200";
    	}
    	else if(mFilterActive == VaultUtil.FILTER_SECRET_TYPE){
			// Secret-type pages reuse the regular template, with filter=SECRET_TYPE and the type
			// id.
			url = VaultDelegate.dINSTANCE.getRootUrl() + 
			VaultDelegate.dINSTANCE.getResources().getString(R.string.get_secret_url)+"&filter=SECRET_TYPE&secretTypeId="+filterId+"&startIndex="+mStartIndex + "&limit=200";
		}
    	return url;
	}
	
	public String getDeletionUrl(String ids){
    	return VaultDelegate.dINSTANCE.getRootUrl() + 
    	String.format(VaultDelegate.dINSTANCE.getResources().getString(R.string.delete_secret_url), ids);
	}
	
	/**
	 * Search results are unpaged (limit -1). filterId is the filter, chamber id or type id;
	 * secretName is not URL-encoded.
	 */
	public String getSearchUrl(int mFilterActive, String filterId, String secretName){
    	// Same branches as getSecretsUrl, but limit=-1 requests every match in one call and no
    	// startIndex is sent.
    	String url = "";
    	if(mFilterActive == VaultUtil.FILTER_REGULAR){
    		// The test is reversed compared with getSecretsUrl: here ALL is the branch without
    		// &filter.
    		if("ALL".equals(filterId)){
    			url = VaultDelegate.dINSTANCE.getRootUrl() + 
    			VaultDelegate.dINSTANCE.getResources().getString(R.string.get_secret_url)+"&secretName="+secretName+"&limit=-1";
    		}
    		else{
    			url = VaultDelegate.dINSTANCE.getRootUrl() + 
    			VaultDelegate.dINSTANCE.getResources().getString(R.string.get_secret_url)+"&secretName="+secretName+"&filter="+filterId+"&limit=-1";
    		}
    	}
    	else if(mFilterActive == VaultUtil.FILTER_CHAMBER){
    		url = VaultDelegate.dINSTANCE.getRootUrl() + 
    		VaultDelegate.dINSTANCE.getResources().getString(R.string.chambers_secrets_url)+"&chamberId="+filterId+"&secretName="+secretName+"&limit=-1";
    	}
    	else if(mFilterActive == VaultUtil.FILTER_SECRET_TYPE){
    		url = VaultDelegate.dINSTANCE.getRootUrl() + 
    		VaultDelegate.dINSTANCE.getResources().getString(R.string.get_secret_url)+"&filter=SECRET_TYPE&secretTypeId="+filterId+"&secretName="+secretName+"&limit=-1";
    	}
    	return url;
	}
	
	public String getAddUrl(){
    	return VaultDelegate.dINSTANCE.getRootUrl() + 
    	VaultDelegate.dINSTANCE.getResources().getString(R.string.add_secret_url);
	}
	
	public String getEditUrl(){
    	return VaultDelegate.dINSTANCE.getRootUrl() + 
    	VaultDelegate.dINSTANCE.getResources().getString(R.string.edit_secret_url);
	}
	
	/**
	 * Looks up a name across all secrets, the same URL that the regular branch of getFetchUrl
	 * builds.
	 */
	public String getEditFetchUrl(String sec_name){
    	return VaultDelegate.dINSTANCE.getRootUrl() + 
    	VaultDelegate.dINSTANCE.getResources().getString(R.string.get_secret_url) +"&secretName="+sec_name + "&limit=-1";
	}

	public String getFetchUrl(int mFilterActive, String name, long sec_type_selected){
    	// Only the regular and secret-type filters are handled; any other value, including
    	// FILTER_CHAMBER, returns the empty string.
    	String url = "";
    	if(mFilterActive == VaultUtil.FILTER_REGULAR)
    		url = VaultDelegate.dINSTANCE.getRootUrl() + 
    		VaultDelegate.dINSTANCE.getResources().getString(R.string.get_secret_url) +"&secretName="+name + "&limit=-1";
    	else if(mFilterActive == VaultUtil.FILTER_SECRET_TYPE)
    		url = VaultDelegate.dINSTANCE.getRootUrl() + 
    		VaultDelegate.dINSTANCE.getResources().getString(R.string.get_secret_url) +"&filter=SECRET_TYPE&secretTypeId="+sec_type_selected+"&secretName="+name + "&limit=-1";
    	return url;
	}
	
	public String getAuditsUrl(){
		return (VaultDelegate.dINSTANCE.getRootUrl() + 
		VaultDelegate.dINSTANCE.getResources().getString(R.string.audit_url)).replaceAll(" ", "%20");
	}
	
	/**
	 * domainName is formatted in before spaces are replaced, so any spaces in it become %20.
	 */
	public String getSamlCheckUrl(String domainName){
		return (VaultDelegate.dINSTANCE.getRootUrl() + 
		String.format(VaultDelegate.dINSTANCE.getResources().getString(R.string.saml_login_url),domainName)).replaceAll(" ", "%20");
	}
	
	public String getMakeRequestOperationUrl(Long secretId){
    	return VaultDelegate.dINSTANCE.getRootUrl() + 
    	String.format(VaultDelegate.dINSTANCE.getResources().getString(R.string.make_request_url), secretId);
	}
	
	/**
	 * View, cancel and checkout are keyed by request id, while check-in below takes a secret id.
	 */
	public String getViewRequestOperationUrl(Long reqId){
    	return VaultDelegate.dINSTANCE.getRootUrl() + 
    	String.format(VaultDelegate.dINSTANCE.getResources().getString(R.string.view_request_url), reqId);
	}
	
	public String getCancelRequestOperationUrl(Long reqId){
    	return VaultDelegate.dINSTANCE.getRootUrl() + 
    	String.format(VaultDelegate.dINSTANCE.getResources().getString(R.string.cancel_request_url), reqId);
	}
	
	public String getCheckOutRequestOperationUrl(Long reqId){
    	return VaultDelegate.dINSTANCE.getRootUrl() + 
    	String.format(VaultDelegate.dINSTANCE.getResources().getString(R.string.checkout_request_url), reqId);
	}
	
	public String getCheckInRequestOperationUrl(Long secId){
    	return VaultDelegate.dINSTANCE.getRootUrl() + 
    	String.format(VaultDelegate.dINSTANCE.getResources().getString(R.string.check_in_request_url), secId);
	}
	
	public String getAccessRequestOperationUrl(boolean reqMade, int pageNum){
		String url;
		// reqMade false selects requests received by the user and true selects those the user
		// made; pageNum fills the template.
		if(!reqMade){ // Requests arrived request
			url = VaultDelegate.dINSTANCE.getRootUrl() +
			String.format(VaultDelegate.dINSTANCE.getResources().getString(R.string.access_requests_url), pageNum);
		}
		else{
			url = VaultDelegate.dINSTANCE.getRootUrl() +
			String.format(VaultDelegate.dINSTANCE.getResources().getString(R.string.access_requests_made_url), pageNum);
		}
		return url;
	}
	
	public String getSearchAccessRequestOperationUrl(boolean reqMade, String sec_name, String req_by, int status){
		String url;
		if(!reqMade){ // Requests arrived request
			url = VaultDelegate.dINSTANCE.getRootUrl() +
			String.format(VaultDelegate.dINSTANCE.getResources().getString(R.string.search_access_requests_url), sec_name, req_by);
			// A status of 0 leaves the parameter out; spaces are replaced after it is appended, so
			// spaces in sec_name and req_by also become %20.
			if(status != 0)
				url += "&status=" + status;
			url = url.replaceAll(" ", "%20");
		}
		else{
			// The made-requests search takes no requester argument, so req_by is not used on this
			// branch.
			url = VaultDelegate.dINSTANCE.getRootUrl()+
			String.format(VaultDelegate.dINSTANCE.getResources().getString(R.string.search_access_requests_made_url), sec_name);
			if(status != 0)
				url += "&status=" + status;
			url = url.replaceAll(" ", "%20");
		}
		return url;
	}
	
	/**
	 * Approve, reject and force check-in each fill their own template with the request id.
	 */
	public String getApproveRequestOperationUrl(long reqId){
		return VaultDelegate.dINSTANCE.getRootUrl() +
		String.format(VaultDelegate.dINSTANCE.getResources().getString(R.string.approve_request_url), reqId);
	}
	
	public String getRejectRequestOperationUrl(long reqId){
		return VaultDelegate.dINSTANCE.getRootUrl() +
		String.format(VaultDelegate.dINSTANCE.getResources().getString(R.string.reject_request_url), reqId);
	}
	
	public String getForceCheckInOperationUrl(long reqId){
		return VaultDelegate.dINSTANCE.getRootUrl() +
		String.format(VaultDelegate.dINSTANCE.getResources().getString(R.string.force_check_in_url), reqId);
	}
	
	public String getDeletionRequestUrl(String ids){
    	// Mirrors getDeletionUrl, formatting the ids string into the request-deletion template.
    	return VaultDelegate.dINSTANCE.getRootUrl() + 
    	String.format(VaultDelegate.dINSTANCE.getResources().getString(R.string.delete_request_url), ids);
	}
}
