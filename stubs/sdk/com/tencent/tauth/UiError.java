// Stand-in for the QQ Connect SDK (com.tencent.tauth): no registry serves it.
package com.tencent.tauth;

public class UiError {
	public String errorMessage;

	public UiError(String errorMessage) {
		this.errorMessage = errorMessage;
	}
}
