/*
 * Holds one server release description as plain mutable fields: version text, several download
 * paths, description, change notes, an admin email address and a numeric versionCode.
 * UpdateInfoParser fills every field, and UpdateManager reads them to decide whether to prompt and
 * which path to download.
 */
package com.bratara.MTSafe.update;

public class UpdateInfo {
	private String version;// 版本
	private String url;// 更新软件的路径
	/**
	 * Relative path appended to the server base address when the main client update is downloaded.
	 */
	private String simpleUrl;// 简化版
	private String mapUrl;//地图版路径
	private String serviceUrl;//服务程序更新路径
	private String storeUrl;
	private String description;// 版本描述信息	
	private String updateContent;//更新的内容
	/**
	 * Numeric release code compared against the installed and skipped codes; it stays 0 until set.
	 */
	private int versionCode = 0; 
	private String adminEmailAddress;
	
	public int getVersionCode() {
		return versionCode;
	}

	public void setVersionCode(int versionCode) {
		this.versionCode = versionCode;
	}

	public String getUpdateContent() {
		return updateContent;
	}

	public void setUpdateContent(String content) {
		this.updateContent = content;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getUrl() {
		return url;
	}
	
	public String getSimpleUrl() {
		return simpleUrl;
	}
	
	public String getMapUrl(){
		return mapUrl;
	}
	
	public String getServiceUrl(){
		return serviceUrl;
	}
	
	public String getStoreUrl(){
		return storeUrl;
	}
	
	public String getAdminEmailAddress(){
		return adminEmailAddress;
	}

	public void setUrl(String url) {
		this.url = url;
	}
	
	public void setMapUrl(String url){
		mapUrl = url;
	}
	
	public void setStoreUrl(String url){
		storeUrl = url;
	}

	public void setSimpleUrl(String url) {
		this.simpleUrl = url;
	}
	
	public void setServiceUrl(String url) {
		this.serviceUrl = url;
	}
	
	public void setAdminEmailAddress(String emailAddress){
		this.adminEmailAddress = emailAddress;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}
}
