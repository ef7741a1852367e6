package com.dortaria.diffusion.client.session.impl;

import com.dortaria.diffusion.client.internal.session.InternalSession;
import com.dortaria.diffusion.client.session.Session;
import com.dortaria.diffusion.logs.i18n.I18nLogger;

import org.slf4j.Logger;

/**
 * An adapter for the external error handler and the internal error handler.
 *
 */
final class ErrorHandlerAdapter implements InternalSession.InternalErrorHandler {
	/**
	 * Exceptions thrown by the user handler are logged and swallowed so they never reach the
	 * session's internal error path; Errors and other Throwables are logged and then rethrown.
	 */
	private final static Logger LOG = I18nLogger.getLogger(ErrorHandlerAdapter.class);

	private final Session session;
	private final Session.ErrorHandler errorHandler;

	ErrorHandlerAdapter(Session session, Session.ErrorHandler errorHandler) {
		this.session = session;
		this.errorHandler = errorHandler;
	}

	@Override
	public void notifyError(Session.SessionError error) {
		try {
			errorHandler.onError(session, error);
		} catch (Exception t) {
			// Log the error thrown by OnError handler, but do not rethrow
			LOG.error("SESSION_ERROR_HANDLER_EXCEPTION", errorHandler, t);
		} catch (Throwable t) {
			// it's better to log the Throwable than not, but we must rethrow
			// Throwables so the VM can behave properly.
			LOG.error("SESSION_ERROR_HANDLER_EXCEPTION", errorHandler, t);
			// Rethrow of a caught Throwable compiles without a throws clause because the try body
			// throws no checked exceptions.
			throw t;
		}
	}
}
