// Stand-in for the app's back-end servers: a refusal answer (part of the test-only stand-in server).
package com.android.opo.stubserver;

/**
 * Thrown by a handler to refuse a request: the server answers with this HTTP status and the body
 * {"msg": text} (the format agreed in /work/contract-error.md and read by OPORequest).
 */
final class Refusal extends RuntimeException {
	final int status;

	Refusal(int status, String msg) {
		super(msg);
		this.status = status;
	}
}
