/*
 * Receives SMS Retriever broadcasts and, when retrieval succeeds, passes the first run of six
 * digits in the message to the listener stored by setOtpListener. When the broadcast has no extras
 * or no status, and the receiving context is an OTPActivity or ForgotPasswordActivity, it shows a
 * warning snackbar there instead.
 */
package com.velreria.marhabarewards;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SmsReceiver extends BroadcastReceiver {

	/**
	 * Static, so one listener is shared by every receiver instance, and the one set last gets the
	 * codes.
	 */
	static OtpListener otpListener;

	public static void setOtpListener(OtpListener listener){
		otpListener = listener;
	}

	@Override
	public void onReceive(final Context context, Intent intent) {
		if (SmsRetriever.SMS_RETRIEVED_ACTION.equals(intent.getAction())) {
			Status status = null;
			Bundle extras = intent.getExtras();
			if (extras != null){
				status = (Status) extras.get(SmsRetriever.EXTRA_STATUS);
			} else {
				if (context instanceof OTPActivity){
					((OTPActivity)context).showSnackbar("OTP functionality may not work properly");
				}
                if (context instanceof ForgotPasswordActivity){
                    ((ForgotPasswordActivity)context).showSnackbar("OTP functionality may not work properly");
                }
			}
			
			if (status != null) {
				// Only SUCCESS is handled, so any other status code does nothing.
				switch(status.getStatusCode()) {
				case CommonStatusCodes.SUCCESS:

					// Get SMS message contents
					String message = (String)extras.get(SmsRetriever.EXTRA_SMS_MESSAGE);
					// Extract the six-digit code from the message and hand it to the listener
					if (message != null) {
						// find takes the first six consecutive digits: in "code 1234567" it yields
						// "123456".
						Pattern pattern = Pattern.compile("\\d{6}");
						Matcher matcher = pattern.matcher(message);

						if (matcher.find()) {
						    if (matcher.group(0) != null){
                                otpListener.onResult(matcher.group(0));
                            }

						}

					}
					break;
				}
			} else {
				if (context instanceof OTPActivity){
					((OTPActivity)context).showSnackbar("OTP functionality may not work properly");
				}
                if (context instanceof ForgotPasswordActivity){
                    ((ForgotPasswordActivity)context).showSnackbar("OTP functionality may not work properly");
                }
			}
		}
	}
}
