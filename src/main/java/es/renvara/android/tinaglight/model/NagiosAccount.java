package es.renvara.android.tinaglight.model;

/**
 * 
 * Stores information for accessing a Nagios installation.
 * 
 * 
 * 
 */
public class NagiosAccount {

	public enum AccountType {
		NAGIOS, ICINGA
	};

	private String accountname;

	private AccountError error;

	private String hostname;

	private int index;
	private String password;
	private AccountStatus status;

	private String username;

	private AccountType accountType;

	/**
	 * @param isNew
	 *            <code>true</code> if account is new, otherwise <code>false</code>
	 */
	public NagiosAccount(boolean isNew) {
		// A new account begins as ERROR/NOT_CONFIGURED until a host is set; an existing one begins
		// UNKNOWN with no error.
		if (isNew) {
			setStatus(AccountStatus.ERROR);
			setError(AccountError.NOT_CONFIGURED);
		} else {
			setStatus(AccountStatus.UNKNOWN);
			setError(AccountError.NO_ERROR);
		}
		accountType = AccountType.NAGIOS;
	}

	/**
	 * @return the accountname
	 */
	public String getAccountname() {
		return accountname;
	}

	/**
	 * @return the error
	 */
	public AccountError getError() {
		return error;
	}

	/**
	 * @return the hostname
	 */
	public String getHostname() {
		// Trimmed on every read; the stored value keeps any surrounding spaces.
		return (hostname == null) ? null : hostname.trim();
	}

	/**
	 * @return the index
	 */
	public int getIndex() {
		return index;
	}

	/**
	 * @return the password
	 */
	public String getPassword() {
		return password;
	}

	/**
	 * @return the status
	 */
	public AccountStatus getStatus() {
		// Reading the status also overwrites status and error when no usable host is set, so an
		// earlier error is lost.
		if (!isConfigured()) {
			setStatus(AccountStatus.ERROR);
			setError(AccountError.NOT_CONFIGURED);
		}
		return status;
	}

	/**
	 * @return the username
	 */
	public String getUsername() {
		return username;
	}

	/**
	 * @return <code>true</code> if an account is configured
	 */
	public boolean isConfigured() {
		// Checks the trimmed value, so a host of only spaces does not count as configured.
		return (hostname != null) && (!hostname.trim().equals(""))
				&& (!hostname.equalsIgnoreCase("http://"));
	}

	/**
	 * @param accountname
	 *            the accountname to set
	 */
	public void setAccountname(String accountname) {
		this.accountname = accountname;
	}

	/**
	 * @param error
	 *            the error to set
	 */
	public void setError(AccountError error) {
		this.error = error;
	}

	/**
	 * @param hostname
	 *            the hostname to set
	 */
	public void setHostname(String hostname) {
		this.hostname = hostname;
		if (isConfigured() && error == AccountError.NOT_CONFIGURED) {
			setStatus(AccountStatus.UNKNOWN);
			setError(AccountError.NO_ERROR);
		}
	}

	/**
	 * @param index
	 *            the index to set
	 */
	public void setIndex(int index) {
		this.index = index;
	}

	/**
	 * @param password
	 *            the password to set
	 */
	public void setPassword(String password) {
		this.password = password;
	}

	/**
	 * @param status
	 *            the status to set
	 */
	public void setStatus(AccountStatus status) {
		this.status = status;
	}

	/**
	 * @param username
	 *            the username to set
	 */
	public void setUsername(String username) {
		this.username = username;
	}

	/**
	 * @return the accountType
	 */
	public AccountType getAccountType() {
		return accountType;
	}

	/**
	 * @param accountType
	 *            the accountType to set
	 */
	public void setAccountType(AccountType accountType) {
		this.accountType = accountType;
	}
}
