package com.telvelix.acl.model;

/**
 * PurchaseType Type of purchase experience
 * 
 */
public enum PurchaseType {
	/*
	 * Direct purchase through acl apis
	 */
	API_DIRECT,
	/*
	 * Purchase through a web browser
	 */
	WEB_BROWSER
}
