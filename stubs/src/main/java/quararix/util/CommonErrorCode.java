// Stand-in for the Quararix BI framework (the host program): only what the module calls.
package quararix.util;

public enum CommonErrorCode {
	UNKOWN_ERROR, ATTACH_CURRENT_VM_ERROR
}
