/*
 * Configures the Spring validator factory so every DdmDataSet carries the class-level
 * DdmDataSetMetadataValidation constraint without the model class being annotated.
 */
package kz.mellavia.validate;

import javax.validation.Configuration;

import kz.mellavia.dao.model.DdmDataSet;
import kz.mellavia.validate.validators.DdmDataSetMetadataValidation;

import org.hibernate.validator.HibernateValidatorConfiguration;
import org.hibernate.validator.cfg.ConstraintMapping;
import org.hibernate.validator.cfg.GenericConstraintDef;
import org.springframework.stereotype.Component;
import org.springframework.validation.beanvalidation.LocalValidatorFactoryBean;

@Component
public class DdmValidatorFactoryBean extends LocalValidatorFactoryBean {
    /**
     * Spring calls this hook while building the validator factory; the cast requires Hibernate
     * Validator as the provider, otherwise it throws ClassCastException.
     */
    @Override
    protected void postProcessConfiguration(Configuration<?> configuration) {
        HibernateValidatorConfiguration hibernateConfiguration = (HibernateValidatorConfiguration) configuration;
        ConstraintMapping constraintMapping = hibernateConfiguration.createConstraintMapping();

        constraintMapping
            .type(DdmDataSet.class)
            .constraint(new GenericConstraintDef<>(DdmDataSetMetadataValidation.class));
        hibernateConfiguration.addMapping(constraintMapping);
    }
}
