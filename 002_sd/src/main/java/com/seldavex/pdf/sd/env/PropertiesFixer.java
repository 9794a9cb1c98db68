/*
 * Lets a list of Handleable fixers edit the loaded properties before Spring resolves placeholders
 * with them, then keeps the result for getFixedProperties. setFixers must be called before the
 * context processes properties.
 */
package com.seldavex.pdf.sd.env;

import com.seldavex.common.lang.Handleable;

import java.util.Collections;
import java.util.List;
import java.util.Properties;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.beans.factory.config.PropertyPlaceholderConfigurer;
import org.springframework.core.annotation.AnnotationAwareOrderComparator;

public class PropertiesFixer extends PropertyPlaceholderConfigurer {

    List<Handleable<Properties>> fixers;
    private Properties fixedProperties;

    public void setFixers(List<Handleable<Properties>> fixers) {
        // Sorts the given list in place by Ordered or @Order, so fixers with lower order values
        // run first.
        Collections.sort(fixers, AnnotationAwareOrderComparator.INSTANCE);
        this.fixers = fixers;
    }

    @Override
    protected void processProperties(ConfigurableListableBeanFactory beanFactoryToProcess, Properties props)
        throws BeansException {

        for (Handleable<Properties> fixable : fixers)
            fixable.handle(props);

        super.processProperties(beanFactoryToProcess, props);

        // Stays null until processProperties has run.
        fixedProperties = props;
    }

    public Properties getFixedProperties() {
        return fixedProperties;
    }

}
