/*
 * Exposes one accessor that returns a User from the entitlement model.
 */
package kz.mellavia.util;

import kz.mellavia.entitlement.model.User;

public interface UserContext {

	User getUser();
	
}
