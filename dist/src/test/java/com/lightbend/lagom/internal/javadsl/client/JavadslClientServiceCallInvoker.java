package com.lightbend.lagom.internal.javadsl.client;

import com.lightbend.lagom.javadsl.api.transport.HeaderFilter;
import com.lightbend.lagom.javadsl.api.transport.RequestHeader;
import com.lightbend.lagom.javadsl.api.transport.ResponseHeader;

/** Stands in for Lagom's client call invoker: the two methods the agent hooks, as Lagom has them. */
public class JavadslClientServiceCallInvoker {
	public RequestHeader headerFilterTransformClientRequest(HeaderFilter filter, RequestHeader request) {
		return filter.transformClientRequest(request);
	}

	public ResponseHeader headerFilterTransformClientResponse(HeaderFilter filter, ResponseHeader response,
			RequestHeader request) {
		return filter.transformClientResponse(response, request);
	}
}
