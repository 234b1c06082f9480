/*
 * Turns any exception that escapes a JAX-RS resource into a JSON response whose body holds the
 * exception's simple class name and message. Exceptions that are not WebApplicationException get
 * status 500. The nested Error class is the body that Jackson serializes.
 */
package net.veltano.neo.geppaequo.jaxrs;

import com.fasterxml.jackson.annotation.JsonProperty;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Provider
public class GenericExceptionMapperWithErrorEntity implements ExceptionMapper<Exception> {
	static final private Logger log = LoggerFactory.getLogger(GenericExceptionMapperWithErrorEntity.class);	
	
	@Override
	public Response toResponse(Exception ex) {
		// Only the message is logged, not the stack trace.
		log.error("Exception caught by jax-rs exception mapper: {}", ex.getMessage());

		// a WebApplicationException keeps the status it was thrown with
		return Response.status(ex instanceof WebApplicationException ? ((WebApplicationException) ex).getResponse().getStatus() : Response.Status.INTERNAL_SERVER_ERROR.getStatusCode()) 
				.entity(Error.error(ex.getClass().getSimpleName() + ": " + ex.getMessage()))
				.type("application/json")
				.build();
	}
	
	/**
	 * Serialized as a single-property object, for example {"error":"NotFoundException: ..."}.
	 */
	public static class Error {
		public static Error error(final String error) {
			return new Error(error);
		}
		
		@JsonProperty
		final String error;
		
		public Error(final String error) {
			this.error = error;
		}
		
	}
}
