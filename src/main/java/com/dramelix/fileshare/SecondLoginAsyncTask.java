package com.dramelix.fileshare;

/**
 * Signs in with the second-factor code: execute(code, accessPoint, secondContext, userName,
 * password, fromLoginScreen). Ends like LoginAsyncTask; a wrong code shows the server's reason.
 */
public class SecondLoginAsyncTask extends LoginAsyncTask {

	@Override
	protected Result doInBackground(String... params) {
		mUserName = params[3];
		mFromUI = params[5];
		return call(params[1], "SecondLogin", "Code", params[0], "SecondContext", params[2]);
	}
}
