package com.lightbend.lagom.internal.javadsl.server;

import com.lightbend.lagom.javadsl.api.transport.HeaderFilter;
import com.lightbend.lagom.javadsl.api.transport.RequestHeader;
import com.lightbend.lagom.javadsl.api.transport.ResponseHeader;

/**
 * Stands in for Lagom's server router (lagom-javadsl-server, which brings Play 2.8): the two
 * methods the agent hooks, as Lagom has them.
 */
public class JavadslServiceRouter {
	public RequestHeader headerFilterTransformServerRequest(HeaderFilter filter, RequestHeader request) {
		return filter.transformServerRequest(request);
	}

	public ResponseHeader headerFilterTransformServerResponse(HeaderFilter filter, ResponseHeader response,
			RequestHeader request) {
		return filter.transformServerResponse(response, request);
	}
}
