/*
 * Holds a state code read by Gson and compares states by that code alone. A state with a null code
 * equals only itself, and hashCode is derived from the same code.
 */
package ru.selmemex.android.model.api;

import com.google.gson.annotations.Expose;

import org.apache.commons.lang3.builder.HashCodeBuilder;

public class State {

	@Expose private String code;
	
	@Override
	public boolean equals(Object obj) {
		boolean res = false;
		if (obj != null) {
			if (obj == this) {
				res = true;
			} else if (obj instanceof State) {
				final State state = (State) obj;
				// The null check on the other code makes two null-code states unequal unless they
				// are the same instance.
				res = (state.code != null && state.code.equals(code));
			}
		}
		return res;
	}
	
	@Override
	public int hashCode() {
		return new HashCodeBuilder(17, 31).append(this.code).toHashCode();
	}

	@Override
	public String toString() {
		return "State(code: " + this.code + ")";
	}

	public String getCode() {
		return code;
	}
}
