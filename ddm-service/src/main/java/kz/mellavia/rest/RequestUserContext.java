/*
 * Reads the principal of the servlet request bound to the current thread and wraps its name in a
 * User.
 */
package kz.mellavia.rest;

import java.security.Principal;

import kz.mellavia.entitlement.model.User;
import kz.mellavia.util.UserContext;

import org.springframework.stereotype.Component;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * The user signed in on the current HTTP request, or null; signing in is no part of this program.
 */
@Component
public class RequestUserContext implements UserContext {

    @Override
    public User getUser() {
        RequestAttributes attributes = RequestContextHolder.getRequestAttributes();
        // Outside a servlet request, for example on a thread with no bound request, there is no
        // user.
        if (!(attributes instanceof ServletRequestAttributes)) {
            return null;
        }
        Principal principal = ((ServletRequestAttributes) attributes).getRequest().getUserPrincipal();
        // The User gets only the principal's name.
        return principal == null ? null : new User(principal.getName());
    }
}
