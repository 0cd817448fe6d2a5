/*
 * Unchecked exception that carries a caught Exception as its cause.
 */
package kz.mellavia.service.datasource;

public class ExternalDataSourceException extends RuntimeException {

	public ExternalDataSourceException(Exception e) {
		super(e);
	}
	
}
