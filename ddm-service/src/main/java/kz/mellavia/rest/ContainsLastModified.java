/*
 * Entity type from which IfModifiedSinceFilter reads the Last-Modified date.
 */
package kz.mellavia.rest;

import java.util.Date;

/**
 * An answer that knows when what it carries was last changed.
 */
public interface ContainsLastModified {

    Date getLastModified();
}
