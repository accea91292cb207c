package com.ixvevex.gcm;

import com.google.firebase.iid.FirebaseInstanceIdService;

import unnamed.DeleteRegistrationKeyThread;
import unnamed.GcmConfig;
import unnamed.GcmHelper;

/**
 * FirebaseInstanceIdService performs GCM instance ID registration related actions.
 */
public class FirebaseInstanceIdListenerService extends FirebaseInstanceIdService {
	@Override
	public void onTokenRefresh() {
		//This gets called when the instance ID changes
				
		GcmHelper.log("FirebaseInstanceIdService ", "onTokenRefresh");
			// When updates are turned off, a token change is ignored and the stored key is left
			// alone.
			if (GcmConfig.isReceivingUpdates() == false) {
				//do nothing if user does not want to receive updates
				return;
			}
				
						
			//now we need to delete the old key, fetch a new one and send it to the backend
			GcmHelper.log("FirebaseInstanceIdService ", "Instance ID changed and user want to receive updates. Delete old key from the server and local, fetch new key and save to local and server");

			if (GcmHelper.isRegistered(this)) {

				//First the old GCM registration key has to be deleted
				String oldGcMRegistrationKey = GcmHelper.getRegistrationKey(this);
				// An empty stored key means there is nothing to delete on the server, so stop
				// here.
				if (oldGcMRegistrationKey.isEmpty() == true) {
					return;
				}
				//delete key from the server
				new DeleteRegistrationKeyThread(this, this, oldGcMRegistrationKey).start();

			} 

		
	}

}
