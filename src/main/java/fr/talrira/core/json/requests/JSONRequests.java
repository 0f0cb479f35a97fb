package fr.talrira.core.json.requests;

import fr.talrira.core.Requests;

import java.util.concurrent.atomic.AtomicInteger;

/** A data source that answers the app's requests with the content server's JSON. */
public interface JSONRequests extends Requests {
	final class RequestsId {
		private static final AtomicInteger sLast = new AtomicInteger();

		private RequestsId() {}

		/** Ids start at 1: 0 stands for "no request". */
		public static int nextRequestId() {
			return sLast.incrementAndGet();
		}
	}
}
