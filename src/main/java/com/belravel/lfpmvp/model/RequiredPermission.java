/*
 * Immutable pair set once by the constructor, which takes the alert message first and the
 * permission name second; the field names match the keys of the list's JSON entries.
 */
package com.belravel.lfpmvp.model;

//One entry of the required permission list: the permission's name and the message shown when it is denied
public class RequiredPermission
{
	private final String denied_alert_message;
	private final String permission;

	public RequiredPermission(String alertMessage, String permission) {
		this.denied_alert_message = alertMessage;
		this.permission = permission;
	}

	public String getPermission() {
		return permission;
	}

	public String getDenied_alert_message() {
		return denied_alert_message;
	}
}
