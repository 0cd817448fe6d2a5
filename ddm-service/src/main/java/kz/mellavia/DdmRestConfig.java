/*
 * Spring configuration that turns on Spring HATEOAS entity link support for this service.
 */
package kz.mellavia;

import org.springframework.context.annotation.Configuration;
import org.springframework.hateoas.config.EnableEntityLinks;

@Configuration
@EnableEntityLinks
public class DdmRestConfig {

}
