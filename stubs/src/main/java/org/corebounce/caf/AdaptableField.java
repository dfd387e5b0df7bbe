// Stand-in for corebounce's AdaptableField: marks a field, getter or setter of a named adaptable field (prefix = sort key).
package org.corebounce.caf;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.FIELD, ElementType.METHOD })
public @interface AdaptableField {
	String prefix() default "";

	String name();

	Flags.Flag[] flags() default {};

	double min() default Double.NaN;

	double max() default Double.NaN;
}
