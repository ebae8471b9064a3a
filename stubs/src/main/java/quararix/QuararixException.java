// Stand-in for the Quararix BI framework (the host program): only what the module calls.
package quararix;

import quararix.util.CommonErrorCode;

public class QuararixException extends RuntimeException {

	private String detail;

	public QuararixException(CommonErrorCode code) {
		super(code.name());
	}

	public QuararixException(CommonErrorCode code, Throwable cause) {
		super(code.name(), cause);
	}

	public QuararixException setDetail(String detail) {
		this.detail = detail;
		return this;
	}

	@Override
	public String getMessage() {
		return detail == null ? super.getMessage() : super.getMessage() + ": " + detail;
	}
}
