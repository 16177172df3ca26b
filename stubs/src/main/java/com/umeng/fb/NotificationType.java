/*
 * Stand-in for the Umeng feedback SDK (an outside feedback service that can't be had here).
 */
package com.umeng.fb;

public enum NotificationType {
	AlertDialog
}
