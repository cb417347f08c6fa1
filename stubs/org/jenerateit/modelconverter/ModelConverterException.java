/*
 * Stand-in for the outside model converter library, which can't be had: only the exception
 * that the converters throw, written from its callers.
 */
package org.jenerateit.modelconverter;

/**
 * Thrown when a model conversion can't be done.
 */
public class ModelConverterException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public ModelConverterException(String message) {
		super(message);
	}

	public ModelConverterException(String message, Throwable cause) {
		super(message, cause);
	}
}
