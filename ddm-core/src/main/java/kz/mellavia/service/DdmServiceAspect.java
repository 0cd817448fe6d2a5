/*
 * Wraps every method of the matched service classes so that NedbPortalBusinessException passes
 * through unchanged, while any other Exception is logged and rethrown wrapped in
 * DdmInternalException.
 */
package kz.mellavia.service;

import kz.mellavia.exception.DdmInternalException;
import kz.mellavia.rest.exception.NedbPortalBusinessException;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Aspect
@Component
public class DdmServiceAspect {

	private static final Logger LOG = LoggerFactory.getLogger(DdmServiceAspect.class);

	/**
	 * Matches classes directly in kz.mellavia.service named Ddm...Service, not subpackages.
	 */
	@Pointcut("execution(* kz.mellavia.service.Ddm*Service.*(..))")
	public void ddmDataSetServiceMethod() {}

    @Around("ddmDataSetServiceMethod()")
    public Object wrapExceptions(ProceedingJoinPoint jp) throws Throwable {
        try { 
            return jp.proceed();         
        } catch (NedbPortalBusinessException e) {
            throw e;
        } catch (Exception e) {
        	LOG.error("Unhandeled exception", e);
            throw new DdmInternalException(e);
        }
    }
}
