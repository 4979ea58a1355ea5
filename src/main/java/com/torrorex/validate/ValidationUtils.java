/*
 * Runs Bean Validation on an entity and collects each violation in a ValidationResults list, as a
 * map of the field path and the message.
 */
package com.torrorex.validate;

import javax.validation.ConstraintViolation;
import javax.validation.Validator;

import com.google.common.collect.ImmutableMap;
import org.springframework.beans.factory.annotation.Autowired;

public class ValidationUtils
{
    @Autowired
    private Validator validator;

    public ValidationResults validateEntity(Object entity)
    {
        ValidationResults results = new ValidationResults();
        // A valid entity gives an empty list. The order follows the set that the validator
        // returns.
        for (ConstraintViolation<Object> violation : validator.validate(entity))
        {
            results.add(ImmutableMap.of("field", violation.getPropertyPath().toString(), "message", violation.getMessage()));
        }
        return results;
    }
}
