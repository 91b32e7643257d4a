/*
 * Links each account error case to the Android string resource used to describe it, fixed when the
 * constant is created and read through getStringId.
 */
package es.renvara.android.tinaglight.model;

import es.renvara.android.tinaglight.R;

public enum AccountError {
	/**
	 * NO_ERROR carries 0 instead of a resource id, so check for it before looking up text;
	 * NO_DATA_FOUND and NO_NAGIOS_RESPOND share the same message.
	 */
	NO_ERROR(0), NOT_CONFIGURED(R.string.AccountErrorNotConfigured), URL_INVALID(
			R.string.AccountErrorUrlInvalid), HOST_NOT_FOUND(
			R.string.AccountErrorHostNotFound), NO_RESPONSE(
			R.string.AccountErrorResponse), AUTHENTICATION_FAILED(
			R.string.AccountErrorAuthenticationFailed), NO_DATA_FOUND(
			R.string.AccountErrorNoData), NO_NAGIOS_RESPOND(
			R.string.AccountErrorNoData), CERTIFICATE_ERROR(
			R.string.AccountErrorCertificate);

	private int stringId;

	private AccountError(int id) {
		stringId = id;
	}

	public int getStringId() {
		return stringId;
	}

}
