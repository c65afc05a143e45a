/*
 * Declares the push events MainActivity handles; its implementations check the stored client
 * status before acting.
 */
package com.renneren.user;

import com.renneren.entity.Service;

interface NotificationReceiver {
	public void onServiceConfirmationReceived(Service service);
	
	public void onServiceStartReceived();
	public void onServiceCompleteReceived();
	
	public void onServiceCancellationReceived(Service service);
}
